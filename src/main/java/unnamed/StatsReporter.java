/*
 * A lazily created singleton that records splash states as events named splash_state_<state>, e.g.
 * state 6 becomes splash_state_6. Each getInstance call refreshes the held application context.
 * release clears both the context and the instance, so an old reference reports nothing and the
 * next getInstance builds a new one.
 */
package unnamed;

import android.content.Context;

/**
 * Reports the library's states into its statistics: the splash state is one of 0 (may show),
 * 5 (shown already), 6 (screen off) and 7 (shown enough).
 */
public final class StatsReporter {

    private static StatsReporter instance;

    private Context context;

    private StatsReporter(Context context) {
        this.context = context;
    }

    public static synchronized StatsReporter getInstance(Context context) {
        if (instance == null) {
            instance = new StatsReporter(context.getApplicationContext());
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void reportSplashState(int state) {
        // A released reporter has a null context and skips the event.
        if (context != null) {
            Statistics.getInstance(context).reportEvent("splash_state_" + state);
        }
    }

    /** The application ends: nothing more is reported. */
    public void release() {
        synchronized (StatsReporter.class) {
            context = null;
            instance = null;
        }
    }
}
