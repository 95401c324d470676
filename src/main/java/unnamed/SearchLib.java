/*
 * init keeps the given context in a static field and logs a start message; createSettings packs a
 * boolean under the given key and the clid string under clid into a new Bundle.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * Start-up of the search bar library.
 */
public final class SearchLib {

    private static Context context;

    private SearchLib() {
    }

    public static void init(Context appContext) {
        context = appContext;
        // init needs a non-null context, since its package name is read here.
        Logger.d("[YSearchLib:SearchLib]", "search library started for " + context.getPackageName());
    }

    /** The library's settings: the value of the settings key, and the search plugin clid. */
    public static Bundle createSettings(String settingsKey, boolean settingsValue, String clid) {
        Bundle settings = new Bundle();
        settings.putBoolean(settingsKey, settingsValue);
        settings.putString("clid", clid);
        return settings;
    }
}
