/*
 * Supplies the Intents and the launcher that the tests use, and runs the three jobs once in order,
 * printing each result. start sends every Intent through a Parcel round trip before AuthActivity
 * sees it, then pumps the main looper until the activity finishes or ten seconds pass.
 */
package com.allabex.mobilesdk.auth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import com.allabex.mobilesdk.auth.config.JagexConfig;
import com.allabex.mobilesdk.auth.config.JagexConfigParcel;
import com.allabex.mobilesdk.auth.config.JagexTokensParcel;
import com.jagex.account.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays a game app's part: starts AuthActivity for each job against the account server stand-in
 * and prints what it gives back. Run with: mvn -B test -Dtest=AuthExample
 */
@RunWith(RobolectricTestRunner.class)
public class AuthExample {

    static final String CLIENT_ID = "game-client";
    static final String CLIENT_SECRET = "game-secret";

    static JagexConfig config(final String issuer, final String clientSecret) {
        // The client secret is a parameter so that tests can send wrong credentials; the redirect
        // URI and scope are fixed.
        return new JagexConfig(CLIENT_ID, clientSecret, Uri.parse(issuer), Uri.parse("com.example.game:/oauth"), "openid offline");
    }

    /** The Intent that a game app starts AuthActivity with. */
    static Intent intent(final AuthAction action, final JagexConfig config) {
        return new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .setAction(action.getAction())
                .putExtra(MobileAuthService.EXTRA_CONFIG, new JagexConfigParcel(config));
    }

    static Intent storeTokens(final JagexConfig config, final long expirationTime) {
        // These default tokens are the ones the tests look up with gameToken and expect in the
        // revoke body.
        return storeTokens(config, "access-token", "refresh-token", expirationTime);
    }

    static Intent storeTokens(final JagexConfig config, final String accessToken, final String refreshToken, final long expirationTime) {
        return intent(AuthAction.STORE_TOKENS, config).putExtra(MobileAuthService.EXTRA_TOKENS,
                new JagexTokensParcel(accessToken, refreshToken, expirationTime));
    }

    /** Starts AuthActivity with the Intent parcelled, as the system hands it on, and waits until it finishes. */
    static ShadowActivity start(final Intent intent) throws InterruptedException {
        final Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start so that createFromParcel reads what was just written; this forces
        // both the config and tokens parcels through writeToParcel and CREATOR, as when the system
        // delivers the Intent.
        parcel.setDataPosition(0);
        final ActivityController<AuthActivity> controller =
                Robolectric.buildActivity(AuthActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        parcel.recycle();
        final long deadline = System.currentTimeMillis() + 10000;
        // Idling runs posted main-thread work, and the 20 ms sleep lets network threads progress;
        // after 10 s the loop gives up and the result is read as it stands.
        while (!controller.get().isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Ends the activity's lifecycle before the shadow's result code and Intent are read.
        controller.pause().stop().destroy();
        return shadowOf(controller.get());
    }

    private static void print(final String job, final ShadowActivity result) {
        System.out.println(job + ": result code " + result.getResultCode()
                + (result.getResultIntent() == null ? "" : ", extras " + result.getResultIntent().getExtras()));
    }

    @Test
    public void run() throws Exception {
        // Asserts nothing, so it passes whatever the jobs return; its use is the printed output.
        final AccountServer accountServer = new AccountServer(CLIENT_ID, CLIENT_SECRET);
        final JagexConfig config = config(accountServer.issuer(), CLIENT_SECRET);
        print("STORE_TOKENS", start(storeTokens(config, System.currentTimeMillis() + 3600000)));
        print("FETCH_GAME_SSO_TOKEN", start(intent(AuthAction.FETCH_GAME_SSO_TOKEN, config)));
        print("LOGOUT", start(intent(AuthAction.LOGOUT, config)));
        accountServer.server.shutdown();
    }
}
