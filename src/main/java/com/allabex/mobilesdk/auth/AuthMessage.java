/*
 * Fixed texts that the auth activity puts in its result's error message extra; the tests compare
 * that extra with the expected constant's getMessage().
 */
package com.allabex.mobilesdk.auth;

/**
 * Enumeration of the error messages the auth activity finishes with.
 */

public enum AuthMessage {

    NOT_AUTHORIZED("Not authorized"),
    BAD_REQUEST_URL("Bad request URL"),
    JAGEX_ACCESS_ERROR("Could not access the Jagex account server"),
    ACTION_AUTH_ERROR("Authorization failed for the requested action"),
    /**
     * Ends with a colon and a space so that an HTTP status can be appended, giving for example
     * "HTTP response not OK: 401".
     */
    HTTP_RESPONSE_NOT_OK("HTTP response not OK: "),
    PENDING_TRANSACTION_ERROR("Pending transactions must be applied first");

    private final String message;

    private AuthMessage(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
