/*
 * Caches the set of packages whose services resolve the clid service action. The set is built
 * lazily on first use, and stop or remove throws it away, so the next call asks the package
 * manager again. All access is synchronized on the singleton.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.HashSet;
import java.util.Set;

import ru.yandex.YApplication;

/**
 * The other applications with the search bar library: those whose clid service answers the
 * IClidService action.
 */
public final class ClidPackageTracker {

    public static final String CLID_SERVICE_ACTION = "ru.yandex.common.clid.IClidService";

    private static final ClidPackageTracker INSTANCE = new ClidPackageTracker();

    private Set<String> tracked;

    private ClidPackageTracker() {
    }

    public static ClidPackageTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call after a reset asks the package manager; later calls return the same set.
     */
    private synchronized Set<String> tracked() {
        if (tracked == null) {
            tracked = new HashSet<String>();
            for (ResolveInfo info : YApplication.getAppContext().getPackageManager()
                    .queryIntentServices(new Intent(CLID_SERVICE_ACTION), 0)) {
                tracked.add(info.serviceInfo.packageName);
            }
        }
        return tracked;
    }

    public synchronized boolean isTracked(String packageName) {
        return packageName != null && tracked().contains(packageName);
    }

    /** The package was removed or replaced: the next question looks again. */
    public synchronized void remove(String packageName) {
        stop();
    }

    /** Forgets what it found; the next question looks again. */
    public synchronized void stop() {
        tracked = null;
    }

    synchronized Set<String> getTrackedPackages() {
        // Returns a copy, so changes the caller makes never reach the cache.
        return new HashSet<String>(tracked());
    }
}
