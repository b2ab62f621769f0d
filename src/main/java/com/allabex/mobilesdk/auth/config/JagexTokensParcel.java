/*
 * Flattens the access token, refresh token and expiry into an Intent extra and rebuilds them
 * through CREATOR; the tests' STORE_TOKENS Intents carry one of these under EXTRA_TOKENS.
 */
package com.allabex.mobilesdk.auth.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries the tokens that a game app obtained to the auth activity as an Intent extra.
 */

public class JagexTokensParcel implements Parcelable {

    public static final Creator<JagexTokensParcel> CREATOR = new Creator<JagexTokensParcel>() {
        @Override
        public JagexTokensParcel createFromParcel(final Parcel in) {
            // Reads two strings and then a long, matching writeToParcel; reordering either side
            // alone would swap the tokens or misread the long.
            return new JagexTokensParcel(in.readString(), in.readString(), in.readLong());
        }

        @Override
        public JagexTokensParcel[] newArray(final int size) {
            return new JagexTokensParcel[size];
        }
    };

    private final String accessToken;
    private final String refreshToken;
    /**
     * An absolute time, not a duration: the tests pass System.currentTimeMillis() + 3600000 for
     * one hour ahead, or minus 1000 for a token that has already expired.
     */
    private final long expiresIn;

    /**
     * @param expiresIn The access token's expiration time, in milliseconds since the epoch.
     */
    public JagexTokensParcel(final String accessToken, final String refreshToken, final long expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
        dest.writeLong(expiresIn);
    }
}
