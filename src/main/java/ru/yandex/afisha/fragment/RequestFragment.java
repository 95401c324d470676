/*
 * Base for fragments that load data of type T in the background and then show it. refresh starts a
 * LoadAsyncTask. Its doInBackground calls the subclass's doInBackgroundTask off the main thread,
 * and its onPostExecute hands the result to bindView or shows the network error dialog. The shared
 * fields requestInProgress, lastUpdateTime and requestCityId feed needRefresh and
 * isRequestInProgress, which subclasses check before reloading. Only one task is referenced at a
 * time.
 */
package ru.yandex.afisha.fragment;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.app.SherlockFragment;

import ru.yandex.afisha.YAApplication;
import ru.yandex.afisha.network_old.NetworkAsyncTask;
import ru.yandex.afisha.view.LoadingView;
import ru.yandex.common.util.Log;

public abstract class RequestFragment<T>
    extends SherlockFragment
{
    private boolean requestInProgress = false;
    private long lastUpdateTime;
    private LoadingView loadingView;
    /**
     * The task now referenced; it is replaced on every request and every retry.
     */
    private RequestFragment<T>.LoadAsyncTask loadAsyncTask;

    /**
     * id of the city for which the data was requested
     */
    protected int requestCityId;


    public void refresh() {
        doRequest();
    }


    protected void doRequest() {
        // A detached fragment starts nothing, and requestInProgress keeps its value.
        if (getActivity() != null) {
            requestInProgress = true;
            if (loadAsyncTask != null) {
                // A cancelled AsyncTask skips onPostExecute, so only the new task resets
                // requestInProgress.
                loadAsyncTask.cancel(true);
            }

            loadAsyncTask = new LoadAsyncTask(getActivity());
            // The view is copied into the task at this point, so call setLoadingView before
            // refresh for it to take effect.
            loadAsyncTask.setLoadingView(loadingView);
            loadAsyncTask.execute();
        }
    }


    public boolean isRequestInProgress() {
        return requestInProgress;
    }


    public void setLoadingView(LoadingView loadingView) {
        this.loadingView = loadingView;
    }


    protected YAApplication getAfishaApp() {
        // Null when detached; getCurrentCityId and the subclasses treat that as nothing to load.
        return getActivity() != null ? (YAApplication) getActivity().getApplication() : null;
    }


    protected int getCurrentCityId() {
        // Falls back to 0 while no application is reachable.
        int result = 0;
        YAApplication app = getAfishaApp();
        if (app != null) {
            result = app.getCityId();
        }
        return result;
    }


    private void cancelTask() {
        if (loadAsyncTask != null && loadAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadAsyncTask.cancel(true);
        }
    }


    /**
     * Сравнивает идентификаторы текущего, выбранного пользователем города
     * и идентификатора города, на который был сделан запрос
     *
     * @return True если город был изменен
     */
    protected boolean isCityChanged() {
        return requestCityId != getCurrentCityId();
    }


    /**
     * Необходимо ли обновление данных (прошло два часа или сменился город)
     */
    protected boolean needRefresh() {
        // 7,200,000 ms is 2 × 60 × 60 × 1000. lastUpdateTime starts at 0, so the first check is
        // always true.
        return System.currentTimeMillis() - lastUpdateTime >= 7200000L
               || isCityChanged();
    }


    protected long getLastUpdateTime() {
        return lastUpdateTime;
    }


    /**
     * Runs on the background thread; any exception it throws is caught by LoadAsyncTask and leads
     * to the error dialog instead of bindView.
     */
    protected abstract T doInBackgroundTask() throws Exception;


    /**
     * Called on the main thread, only after a load without exception while the activity is alive;
     * data may be null.
     */
    protected abstract void bindView(T data);


    protected class LoadAsyncTask
        extends NetworkAsyncTask<Void, Void, T>
    {
        private Exception exception;

        protected LoadAsyncTask(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }


        @Override
        protected void onRetry() {
            // An AsyncTask can execute only once, so a retry runs a fresh task with the same
            // loading view.
            loadAsyncTask = new LoadAsyncTask(getActivity());
            loadAsyncTask.setLoadingView(loadingView);
            loadAsyncTask.execute();
        }


        @Override
        protected void onPostExecute(T result) {
            super.onPostExecute(result);
            // requestInProgress is reset only inside this check, so it stays true when the
            // activity is gone or finishing.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (exception != null) {
                    showNetworkErrorDialog();
                } else {
                    try {
                        bindView(result);
                    } catch (IllegalStateException e) {
                        Log.e(getClass().getName(), "Error during bind view after request ", e);
                    }
                }
                requestInProgress = false;
            }
        }


        @Override
        protected T doInBackground(Void... params) {
            if (getActivity() == null) {
                return null;
            }

            // Stamped before the load starts, so needRefresh counts from the start of the last
            // attempt, even a failed one.
            lastUpdateTime = System.currentTimeMillis();
            T result = null;
            try {
                result = doInBackgroundTask();
            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
            // Read after the load whether or not it failed, so the city recorded is the one
            // current when the load finishes.
            requestCityId = getCurrentCityId();
            return result;
        }
    }
}
