/*
 * Runs a Request's load on a new named thread for each execute call and posts the result, or the
 * exception it threw, to the main looper. The listener is captured when execute is called, so a
 * later setListener affects only later requests. With a null listener the outcome is dropped, and
 * only failures are logged.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Loads data off the main thread and hands it, or the failure, to its listener on the main
 * thread.
 */
public class DataRequest<T> {

    public interface Listener<T> {
        void onDataLoaded(T data);

        void onError(Exception error);
    }

    public interface Request<T> {
        T load() throws Exception;
    }

    private final String name;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread called execute.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Listener<T> listener;

    public DataRequest(String name) {
        this.name = name;
    }

    public void setListener(Listener<T> listener) {
        this.listener = listener;
    }

    public void execute(final Request<T> request) {
        final Listener<T> target = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T data = request.load();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (target != null) {
                                target.onDataLoaded(data);
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Only Exception is caught; an Error thrown by load ends the worker thread
                    // without notifying the listener.
                    Logger.e("[YSearchLib:DataRequest]", name + " failed: " + e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (target != null) {
                                target.onError(e);
                            }
                        }
                    });
                }
            }
        }, name).start();
    }
}
