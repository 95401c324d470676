/*
 * Keeps a process-wide list of clids and decides, for each application and type, which reporting
 * package owns it. ClidSettings.update feeds in this application's own clids. refresh prunes
 * departed packages and then binds the other packages' clid services through DelayedClidTask,
 * whose connections call putClids and setReady. Listeners hear every change. Callbacks registered
 * before setReady run once when it comes, and later ones run at once. The instance lock guards the
 * lists, but listeners and callbacks are called outside it.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.yandex.YApplication;

/**
 * The clids known on this device: this application's own and those that the clid services of the
 * other applications with the library hand over. Among the applications that report a clid for an
 * application and type, the one installed first owns it: its value and package are the answer.
 * The registry is ready once the clid services have answered.
 */
public final class ClidRegistry {

    /** Keys of getClidValue: the owner's clid, and the owner's package. */
    public static final String[] CLID_KEYS = {"clid", "package"};
    /** The clid type of the search bar. */
    public static final String CLID_TYPE = "bar";

    /** Hears every update of the registry. */
    public interface Listener {
        void onClidsUpdated();
    }

    /** Called once, when the registry becomes ready. */
    public interface Callback {
        void onReady();
    }

    private static final ClidRegistry INSTANCE = new ClidRegistry();

    private final List<Clid> clids = new ArrayList<Clid>();
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private volatile boolean ready;

    private ClidRegistry() {
    }

    public static ClidRegistry getInstance() {
        return INSTANCE;
    }

    public static boolean isReady() {
        return INSTANCE.ready;
    }

    /** Loads this application's own clids. */
    public void initialize() {
        ClidSettings.getInstance().update();
    }

    /**
     * Looks again for the applications with the library, drops the clids of those that are gone,
     * tells the listeners and asks the clid services of the others for their clids.
     */
    public void refresh() {
        // Resets the tracker first, so the isTracked check below sees the packages installed now.
        ClidPackageTracker.getInstance().stop();
        synchronized (this) {
            for (Iterator<Clid> it = clids.iterator(); it.hasNext(); ) {
                Clid clid = it.next();
                // Own clids always survive; any other clid survives only while its package still
                // answers the clid service action.
                if (!clid.packageName.equals(ClidSettings.getInstance().getOwnPackage())
                        && !ClidPackageTracker.getInstance().isTracked(clid.packageName)) {
                    it.remove();
                }
            }
        }
        notifyListeners();
        new DelayedClidTask(YApplication.getAppContext()).run();
    }

    /** Replaces the clids that the packages of the given clids reported before. */
    public void putClids(List<Clid> reported) {
        synchronized (this) {
            for (Clid clid : reported) {
                // Each reported package's old entries go before the new ones are added, so a
                // package that reports again replaces its clids and does not duplicate them; e.g.
                // [A:x, B:y] plus a report [A:z] gives [B:y, A:z].
                for (Iterator<Clid> it = clids.iterator(); it.hasNext(); ) {
                    if (it.next().packageName.equals(clid.packageName)) {
                        it.remove();
                    }
                }
            }
            clids.addAll(reported);
        }
        notifyListeners();
    }

    /** The clid services have answered: waiting callbacks run once. */
    public void setReady() {
        List<Callback> waiting;
        synchronized (this) {
            ready = true;
            // Copying and clearing under the lock makes each waiting callback run exactly once,
            // even when a later connection calls setReady again; running them outside the lock
            // lets them call into the registry.
            waiting = new ArrayList<Callback>(callbacks);
            callbacks.clear();
        }
        for (Callback callback : waiting) {
            callback.onReady();
        }
        notifyListeners();
    }

    public synchronized void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void registerCallback(Callback callback) {
        synchronized (this) {
            // The ready check and the add share one lock with setReady, so a callback is either
            // queued before setReady copies the list or runs right here, and never lost.
            if (!ready) {
                callbacks.add(callback);
                return;
            }
        }
        callback.onReady();
    }

    private void notifyListeners() {
        List<Listener> current;
        synchronized (this) {
            // Takes a snapshot under the lock, so listeners may add or remove themselves while
            // being notified.
            current = new ArrayList<Listener>(listeners);
        }
        for (Listener listener : current) {
            listener.onClidsUpdated();
        }
    }

    private synchronized Clid owner(String application, String type) {
        Clid owner = null;
        for (Clid clid : clids) {
            // Among matching clids the earliest installTime wins, and equal times go to the
            // lexicographically smaller package; e.g. b.pkg at 100 and a.pkg at 100 gives a.pkg,
            // while any clid at 50 beats both. A null type matches every type.
            if (clid.application.equals(application) && (type == null || clid.type.equals(type))
                    && (owner == null || clid.installTime < owner.installTime
                    || (clid.installTime == owner.installTime && clid.packageName.compareTo(owner.packageName) < 0))) {
                owner = clid;
            }
        }
        return owner;
    }

    /** The owner's clid of the application and type; null when nobody reports one. */
    public String getClid(String application, String type) {
        Clid owner = owner(application, type);
        return owner == null ? null : owner.value;
    }

    /** For the application's bar clid: the owner's clid (CLID_KEYS[0]) or package (CLID_KEYS[1]). */
    public String getClidValue(String application, String key) {
        Clid owner = owner(application, CLID_TYPE);
        if (owner == null) {
            return null;
        }
        // Any key other than CLID_KEYS[1] returns the clid value.
        return CLID_KEYS[1].equals(key) ? owner.packageName : owner.value;
    }

    public synchronized List<Clid> getClids() {
        return new ArrayList<Clid>(clids);
    }
}
