package com.allabex.mobilesdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * Keeps the AppAuth authorization state in the app's shared preferences.
 */

public class AuthStateManager {

    private static final String STORE_NAME = "AuthState";

    private static final String KEY_STATE = "state";

    private final SharedPreferences mPrefs;

    private AuthState mCurrent;

    private AuthStateManager(final Context context) {
        mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Get a manager of the state stored for the given context's app.
     */
    public static AuthStateManager getInstance(final Context context) {
        // Each call makes a new manager with its own cache. Managers share only the stored
        // preferences, so a replace through one is not seen by another that has already cached its
        // state.
        return new AuthStateManager(context.getApplicationContext());
    }

    /**
     * Get the current state, read from storage on first use.
     */
    public AuthState getCurrent() {
        if (mCurrent == null) {
            final String json = mPrefs.getString(KEY_STATE, null);
            try {
                // Missing or unreadable JSON gives a new, unauthorized state instead of an error.
                mCurrent = json == null ? new AuthState() : AuthState.jsonDeserialize(json);
            } catch (JSONException ex) {
                mCurrent = new AuthState();
            }
        }
        return mCurrent;
    }

    /**
     * Replace the current state and store it.
     */
    public void replace(final AuthState state) {
        mCurrent = state;
        // commit writes synchronously, so the state is on storage before replace returns.
        mPrefs.edit().putString(KEY_STATE, state.jsonSerializeString()).commit();
    }

    /**
     * Store the current state after a token refresh may have changed it.
     */
    public void updateAfterRefresh() {
        // Writes the cached object back, so changes made to it in place are stored.
        replace(getCurrent());
    }

    /**
     * Replace the current state with one that is not authorized.
     */
    public void clear() {
        replace(new AuthState());
    }
}
