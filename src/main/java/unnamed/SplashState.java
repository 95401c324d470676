/*
 * Keeps two values in the private file searchlib_splash, the last splash time and the shown count,
 * plus a static screen-on flag. Only initialize and update refresh that flag. isScreenOn returns
 * the cached flag, which can be stale until update runs again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import ru.yandex.YApplication;

/**
 * Whether and when the splash was shown, kept across starts, and whether the screen is on.
 */
public final class SplashState {

    private static final String PREFERENCES = "searchlib_splash";
    private static final String SPLASH_TIME = "splash_time";
    private static final String SHOWN_COUNT = "shown_count";

    private static boolean screenOn;

    private SplashState() {
    }

    private static SharedPreferences preferences() {
        return YApplication.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void initialize() {
        update();
    }

    /** Looks at the screen again. */
    public static void update() {
        PowerManager power = (PowerManager) YApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off. isInteractive is true while the device is
        // ready for the user.
        screenOn = power != null && power.isInteractive();
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    /** Long.MAX_VALUE while the splash was never shown. */
    public static long getSplashTime() {
        // With Long.MAX_VALUE as the default, a never-shown splash compares later than any real
        // time.
        return preferences().getLong(SPLASH_TIME, Long.MAX_VALUE);
    }

    public static void setSplashTime(long time) {
        preferences().edit().putLong(SPLASH_TIME, time).commit();
    }

    public static int getShownCount() {
        return preferences().getInt(SHOWN_COUNT, 0);
    }

    public static void incrementShownCount() {
        // Reads the count and commits it plus one, e.g. 2 becomes 3. An absent count starts from 0
        // and becomes 1.
        preferences().edit().putInt(SHOWN_COUNT, getShownCount() + 1).commit();
    }
}
