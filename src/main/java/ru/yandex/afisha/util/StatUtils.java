/*
 * Static helpers with no state of their own, each forwarding one call to the analytics SDK that
 * handles it. The Metrica methods fetch Counter.sharedInstance() on every call and skip reporting
 * when it is null, so calls made before the counter exists are dropped instead of failing. The
 * Flurry methods pass the activity through, and on start also the key from Constants.
 */
package ru.yandex.afisha.util;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.yandex.metrica.Counter;

import ru.yandex.afisha.Constants;

/**
 * Analytics front: events and activity resumes go to the Metrica counter set up by the
 * application, activity sessions to the Flurry agent.
 */
public final class StatUtils {

    private StatUtils() {
    }

    public static void logEvent(String event) {
        Counter counter = Counter.sharedInstance();
        if (counter != null) {
            counter.reportEvent(event);
        }
    }

    public static void onStartSession(Activity activity) {
        FlurryAgent.onStartSession(activity, Constants.FLURRY_APP_KEY);
    }

    public static void onEndSession(Activity activity) {
        FlurryAgent.onEndSession(activity);
    }

    public static void onResumeActivity(Activity activity) {
        Counter counter = Counter.sharedInstance();
        if (counter != null) {
            counter.onResumeActivity(activity);
        }
    }

    public static void onPauseActivity(Activity activity) {
        Counter counter = Counter.sharedInstance();
        if (counter != null) {
            counter.onPauseActivity(activity);
        }
    }
}
