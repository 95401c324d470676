/*
 * Reads the settingsKey boolean from the file named settings, once per object. getInstance builds
 * a new object on every call, so each call reads the file again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's registered "settings": whether the search bar may be shown at all.
 */
public final class SearchLibSettings {

    private final SharedPreferences preferences;
    private Boolean enabled;

    private SearchLibSettings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // enabled is null when the key is absent, which keeps "never set" apart from false. The
        // true default is never used, because contains was checked first.
        enabled = preferences.contains(SettingsDefaults.settingsKey) ? preferences.getBoolean(SettingsDefaults.settingsKey, true) : null;
    }

    public static SearchLibSettings getInstance(Context context) {
        return new SearchLibSettings(context);
    }

    /** Null when nothing is set. */
    public Boolean isEnabled() {
        return enabled;
    }

    public void commit() {
        // When nothing was set, commit writes nothing and the key stays absent.
        if (enabled != null) {
            preferences.edit().putBoolean(SettingsDefaults.settingsKey, enabled).commit();
        }
    }
}
