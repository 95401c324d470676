/*
 * Stand-in for the Metrica analytics client, which can't be had here. It keeps what it is given
 * (the API key, the reported events) and sends nothing anywhere.
 */
package com.yandex.metrica;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Counter {

    private static Counter instance;

    private String apiKey;
    private final List<String> events = new ArrayList<String>();
    private Object resumedActivity;

    public static synchronized void initialize(Context context) {
        instance = new Counter();
    }

    public static synchronized Counter sharedInstance() {
        return instance;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public synchronized void reportEvent(String event) {
        events.add(event);
    }

    /** An event with its parameters is kept as "name {key=value, ...}". */
    public synchronized void reportEvent(String event, Map<String, ?> parameters) {
        events.add(event + " " + new TreeMap<String, Object>(parameters));
    }

    public synchronized List<String> getReportedEvents() {
        return new ArrayList<String>(events);
    }

    public synchronized void onResumeActivity(Object activity) {
        resumedActivity = activity;
    }

    public synchronized void onPauseActivity(Object activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }
}
