package ru.yandex.model;

import ru.yandex.network.Request;
import ru.yandex.network.Response;

/**
 * The work of a model, run off the main thread.
 */
public abstract class BackgroundWorker<T extends Response> {

    public interface StateChangedListener {
        void onStateChanged(int state);
    }

    public abstract T doInBackground(StateChangedListener listener, Request... requests);
}
