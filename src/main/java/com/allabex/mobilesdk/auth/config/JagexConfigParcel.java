/*
 * Flattens a JagexConfig into five strings so it can travel in an Intent, and CREATOR rebuilds a
 * config from them on the receiving side; the two URIs travel as their string forms and are parsed
 * back.
 */
package com.allabex.mobilesdk.auth.config;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries a JagexConfig to the auth activity as an Intent extra.
 */

public class JagexConfigParcel implements Parcelable {

    public static final Creator<JagexConfigParcel> CREATOR = new Creator<JagexConfigParcel>() {
        @Override
        public JagexConfigParcel createFromParcel(final Parcel in) {
            // Reads in writeToParcel's order: client id, secret, issuer, redirect URI, scope;
            // changing one side alone would mix the fields up.
            return new JagexConfigParcel(new JagexConfig(in.readString(), in.readString(),
                    Uri.parse(in.readString()), Uri.parse(in.readString()), in.readString()));
        }

        @Override
        public JagexConfigParcel[] newArray(final int size) {
            return new JagexConfigParcel[size];
        }
    };

    private final JagexConfig config;

    public JagexConfigParcel(final JagexConfig config) {
        this.config = config;
    }

    public JagexConfig getConfig() {
        return config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(config.getClientId());
        dest.writeString(config.getClientSecret());
        // Both URIs must be non-null, since toString is called on them.
        dest.writeString(config.getIssuerUri().toString());
        dest.writeString(config.getRedirectUri().toString());
        dest.writeString(config.getScope());
    }
}
