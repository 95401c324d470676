/*
 * Stand-in for the Flurry analytics client, which can't be had here. It keeps the sessions that
 * are open (each context with the API key it opened its session with) and sends nothing anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.IdentityHashMap;
import java.util.Map;

public final class FlurryAgent {

    private static final Map<Context, String> openSessions = new IdentityHashMap<Context, String>();

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions.put(context, apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        openSessions.remove(context);
    }

    public static synchronized Map<Context, String> getOpenSessions() {
        return new IdentityHashMap<Context, String>(openSessions);
    }
}
