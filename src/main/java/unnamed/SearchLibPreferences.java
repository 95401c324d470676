/*
 * Caches four preference values in static fields guarded by the class lock. Getters return the
 * cache, refresh reloads all four from the file, and setVisible updates both cache and file. A
 * value another writer puts into the file reaches the getters only after refresh.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import ru.yandex.YApplication;

/**
 * What the bar reads from the preferences file searchlib_preferences, which the user's choices
 * and other applications with the library write: whether it is visible, how often its promo was
 * dismissed, and which informers it shows. refresh() reads the file again.
 */
public final class SearchLibPreferences {

    public static final String PREFERENCES = "searchlib_preferences";
    public static final String VISIBLE = "visible";
    public static final String DISMISS_COUNT = "dismiss_count";
    public static final String WEATHER = "weather";
    public static final String JAMS = "jams";

    private static boolean visible;
    private static int dismissCount;
    /**
     * weather and jams start true, the same defaults refresh uses, so both count as on before the
     * first refresh. visible starts false and dismissCount 0.
     */
    private static boolean weather = true;
    private static boolean jams = true;

    private SearchLibPreferences() {
    }

    private static SharedPreferences preferences() {
        // The file is opened through YApplication's context on every call, so this class needs no
        // setup of its own.
        return YApplication.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized void setVisible(boolean isVisible) {
        visible = isVisible;
        // commit writes synchronously, so the file holds the new value when setVisible returns.
        preferences().edit().putBoolean(VISIBLE, isVisible).commit();
    }

    public static synchronized void refresh() {
        SharedPreferences preferences = preferences();
        visible = preferences.getBoolean(VISIBLE, false);
        dismissCount = preferences.getInt(DISMISS_COUNT, 0);
        weather = preferences.getBoolean(WEATHER, true);
        jams = preferences.getBoolean(JAMS, true);
    }

    public static synchronized boolean isEnabled() {
        return visible;
    }

    /** The promo in the bar may show. */
    public static boolean isBarEnabled() {
        // Not synchronized and not cached: the answer comes from YApplication on every call.
        return YApplication.isBarEnabled();
    }

    public static synchronized int getDismissCount() {
        return dismissCount;
    }

    public static synchronized boolean isWeatherEnabled() {
        return weather;
    }

    public static synchronized boolean isJamsEnabled() {
        return jams;
    }
}
