// Stand-in for the support library's AppCompatActivity, which cannot run outside the Android Gradle plugin's
// resource merge: AuthActivity uses nothing of it beyond android.app.Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty here, unlike the support library class, which adds toolbar and theme support.
 */
public class AppCompatActivity extends Activity {
}
