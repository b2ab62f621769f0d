package com.allabex.mobilesdk.auth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration of the actions the auth activity can perform.
 */

public enum AuthAction {

    FETCH_GAME_SSO_TOKEN("FETCH_GAME_SSO_TOKEN"),
    STORE_TOKENS("STORE_TOKENS"),
    LOGOUT("LOGOUT");

    private final String action;

    private AuthAction(final String action) {
        // Intent action strings are qualified with this enum's package, so LOGOUT maps to
        // "com.allabex.mobilesdk.auth.LOGOUT".
        this.action = String.format("%s.%s", getClass().getPackage().getName(), action);
    }

    private static final Map<String, AuthAction> valueMap;

    static {
        final Map<String, AuthAction> map = new HashMap<>();
        for (final AuthAction actionValue : AuthAction.values()) {
            map.put(actionValue.action, actionValue);
        }

        // The lookup is keyed by the qualified string, not by the bare constant name.
        valueMap = Collections.unmodifiableMap(map);
    }

    /**
     * Get the corresponding enumeration for the given action string.
     *
     * @param action ID to check.
     * @return Corresponding enumeration value.
     */
    public static AuthAction fromAction(final String action) {
        // Returns null for a null, unqualified or unknown action string.
        return valueMap.get(action);
    }

    public String getAction() {
        return action;
    }
}
