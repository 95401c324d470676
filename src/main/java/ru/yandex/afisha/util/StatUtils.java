package ru.yandex.afisha.util;

import android.app.Activity;

import com.yandex.metrica.Counter;

import ru.yandex.afisha.Constants;
import ru.yandex.common.util.Log;

/**
 * Analytics front: events and activity sessions go to the Metrica counter set up by the
 * application.
 */
public final class StatUtils {

    private static final String TAG = StatUtils.class.getSimpleName();

    private StatUtils() {
    }

    public static void logEvent(String event) {
        Counter counter = Counter.sharedInstance();
        if (counter != null) {
            counter.reportEvent(event);
        }
    }

    public static void onStartSession(Activity activity) {
        Log.d(TAG, "session started for " + Constants.FLURRY_APP_KEY + ": " + activity.getClass().getSimpleName());
    }

    public static void onEndSession(Activity activity) {
        Log.d(TAG, "session ended for " + Constants.FLURRY_APP_KEY + ": " + activity.getClass().getSimpleName());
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
