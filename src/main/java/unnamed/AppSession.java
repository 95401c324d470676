/*
 * Holds a client application's package name and the binder callback used to reach it; release
 * drops only the callback, and the package name stays.
 */
package unnamed;

/**
 * One application bound to the promo service.
 */
public class AppSession {

    private final String packageName;
    private ClientCallback callback;

    public AppSession(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setCallback(ClientCallback callback) {
        this.callback = callback;
    }

    /** The application has gone: its callback is not used any more. */
    public void release() {
        callback = null;
    }
}
