package com.allabex.mobilesdk.auth.config;

import android.net.Uri;

/**
 * The game app's client configuration for the Jagex account server.
 */

public class JagexConfig {

    /**
     * Values are stored as given, with no null or format checks.
     */
    private final String clientId;
    private final String clientSecret;
    private final Uri issuerUri;
    private final Uri redirectUri;
    /**
     * Space-separated scopes, e.g. "openid offline".
     */
    private final String scope;

    /**
     * @param issuerUri The account server's base URI, with no trailing slash.
     */
    public JagexConfig(final String clientId, final String clientSecret, final Uri issuerUri, final Uri redirectUri, final String scope) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // No trailing slash, because paths are appended to it, as the tests do with issuer +
        // "/missing".
        this.issuerUri = issuerUri;
        this.redirectUri = redirectUri;
        this.scope = scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public Uri getIssuerUri() {
        return issuerUri;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    public String getScope() {
        return scope;
    }
}
