package com.allabex.mobilesdk.attribution;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * Reports the game app's events to the attribution SDK.
 */

public class MobileAttributionService {

    /**
     * @param eventName  The event, e.g. "af_login".
     * @param eventValues The event's values, or null.
     */
    public static void sendEvent(final Context context, final String eventName, final Map<String, Object> eventValues) {
        // Passes the caller's context, event name and values map through as given; this class adds
        // no values of its own.
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues);
    }
}
