// Stand-in for the AppsFlyer attribution SDK (not served here; an ad service): keeps the events it is given.
package com.appsflyer;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public final List<String> loggedEvents = new CopyOnWriteArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void logEvent(final Context context, final String eventName, final Map<String, Object> eventValues) {
        // Only records the name. The real SDK sends events out.
        loggedEvents.add(eventName);
    }
}
