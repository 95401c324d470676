/*
 * Copies every bundle entry into one private preferences file. Boolean, Integer, Long and Float
 * use their typed put, and any other value is stored as its toString text.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Writes the values of a bundle into a named preferences file.
 */
public class PreferencesUpdater {

    private final SharedPreferences preferences;

    public PreferencesUpdater(Context context, String preferencesName) {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public void apply(Bundle values) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null value is skipped, so the stored entry keeps its old value. A Double 1.5 becomes
        // the string "1.5". The whole bundle goes into one synchronous commit.
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value != null) {
                editor.putString(key, value.toString());
            }
        }
        editor.commit();
    }
}
