/*
 * A singleton that writes a bundle into the preferences file of the given name and leaves keys
 * already stored there alone. Booleans stay booleans. Any other non-null value becomes its
 * toString text, e.g. an Integer 3 becomes "3". Null values are skipped.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Stores each named settings bundle of the library as the default values of the preferences file
 * of that name: what is stored already stays.
 */
public final class SettingsRegistry {

    private static final SettingsRegistry INSTANCE = new SettingsRegistry();

    private SettingsRegistry() {
    }

    public static SettingsRegistry getInstance() {
        return INSTANCE;
    }

    public void register(Context context, String name, Bundle settings) {
        SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : settings.keySet()) {
            Object value = settings.get(key);
            // The check reads the file as it was before this edit.
            if (preferences.contains(key)) {
                continue;
            }
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value != null) {
                editor.putString(key, value.toString());
            }
        }
        // One synchronous commit covers every key of the bundle.
        editor.commit();
    }
}
