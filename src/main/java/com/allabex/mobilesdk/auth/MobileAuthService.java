/*
 * Holds only the extra names that a game app and the auth activity agree on, each prefixed with
 * this package; the private constructor keeps the class from being instantiated.
 */
package com.allabex.mobilesdk.auth;

/**
 * Keys of the extras that a game app and the auth activity exchange.
 */

public final class MobileAuthService {

    public static final String EXTRA_CONFIG = "com.allabex.mobilesdk.auth.EXTRA_CONFIG";
    public static final String EXTRA_TOKENS = "com.allabex.mobilesdk.auth.EXTRA_TOKENS";
    public static final String EXTRA_TRANSACTIONCHECK = "com.allabex.mobilesdk.auth.EXTRA_TRANSACTIONCHECK";
    public static final String EXTRA_GAME_SSO_TOKEN = "com.allabex.mobilesdk.auth.EXTRA_GAME_SSO_TOKEN";
    /**
     * A failed job's result carries the thrown exception's class name and message under these two
     * keys, and the error text under the next one.
     */
    public static final String EXTRA_EXCEPTION_CLASS = "com.allabex.mobilesdk.auth.EXTRA_EXCEPTION_CLASS";
    public static final String EXTRA_EXCEPTION_MESSAGE = "com.allabex.mobilesdk.auth.EXTRA_EXCEPTION_MESSAGE";
    public static final String EXTRA_ERROR_MESSAGE = "com.allabex.mobilesdk.auth.EXTRA_ERROR_MESSAGE";

    private MobileAuthService() {
    }
}
