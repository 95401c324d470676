/*
 * Counts events as integers in the private file searchlib_statistics, one key per event name, and
 * stores the last state under the key state. Each getInstance call wraps the application context
 * in a new object. reportEvent reads, adds one and commits, so a first event becomes 1.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's usage statistics on this device: how often each event happened, and the last
 * state set. Sending them to the statistics server is not part of this build.
 */
public final class Statistics {

    private final SharedPreferences preferences;

    private Statistics(Context context) {
        preferences = context.getSharedPreferences("searchlib_statistics", Context.MODE_PRIVATE);
    }

    public static Statistics getInstance(Context context) {
        return new Statistics(context.getApplicationContext());
    }

    public void reportEvent(String event) {
        preferences.edit().putInt(event, preferences.getInt(event, 0) + 1).commit();
    }

    public void setState(int state) {
        preferences.edit().putInt("state", state).commit();
    }
}
