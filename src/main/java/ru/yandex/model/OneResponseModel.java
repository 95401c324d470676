package ru.yandex.model;

import android.os.AsyncTask;

import ru.yandex.network.Request;
import ru.yandex.network.Response;

/**
 * A model that runs its worker once per execute and keeps the one answer it gives. Its listener
 * hears, on the main thread, each state it goes through: STATE_RUNNING, then STATE_DONE with the
 * result, or the state the worker reported (STATE_FAILED when it gave nothing).
 */
public abstract class OneResponseModel<T extends Response> {

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 3;
    public static final int STATE_DONE = 4;
    public static final int STATE_FAILED = 10;

    public interface Listener {
        void onModelEvent(OneResponseModel model);
    }

    private final String modelId;
    private Listener listener;
    private int state = STATE_IDLE;
    private T result;

    protected OneResponseModel(String modelId) {
        this.modelId = modelId;
    }

    /**
     * @return the id that the model class describes itself with
     */
    public static String register(Class<? extends OneResponseModel> modelClass) {
        return modelClass.getName();
    }

    public abstract String describeModel();

    public abstract BackgroundWorker getBackgroundWorker();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public T getResult() {
        return result;
    }

    @SuppressWarnings("unchecked")
    public void execute(Request... requests) {
        changeState(STATE_RUNNING);
        new AsyncTask<Request, Integer, T>() {
            private int reportedState = STATE_IDLE;

            @Override
            protected T doInBackground(Request... params) {
                return (T) getBackgroundWorker().doInBackground(new BackgroundWorker.StateChangedListener() {
                    @Override
                    public void onStateChanged(int newState) {
                        reportedState = newState;
                    }
                }, params);
            }

            @Override
            protected void onPostExecute(T response) {
                result = response;
                if (response != null) {
                    changeState(STATE_DONE);
                } else {
                    changeState(reportedState != STATE_IDLE ? reportedState : STATE_FAILED);
                }
            }
        }.execute(requests);
    }

    private void changeState(int newState) {
        state = newState;
        if (listener != null) {
            listener.onModelEvent(this);
        }
    }

    @Override
    public String toString() {
        return modelId + " state " + state;
    }
}
