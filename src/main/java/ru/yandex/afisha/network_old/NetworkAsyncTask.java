/*
 * Base for background network tasks that belong to a FragmentActivity. A LoadingView passed to
 * setLoadingView before execution is shown in onPreExecute and hidden in onPostExecute; if none is
 * set, both steps are skipped. When a subclass calls showNetworkErrorDialog, the loading view is
 * hidden and a full-screen lost-connection message is shown. Tapping the message closes the dialog
 * and calls onRetry. Cancelling the dialog sends a back press to the activity.
 */
package ru.yandex.afisha.network_old;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import ru.yandex.afisha.R;
import ru.yandex.afisha.view.FullScreenDialog;
import ru.yandex.afisha.view.LoadingView;

public abstract class NetworkAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private LoadingView loadingView;
    private FragmentActivity fragmentActivity;

    protected NetworkAsyncTask(FragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The view is only shown if it was set before execute, because onPreExecute runs once at
        // that point.
        if (loadingView != null) {
            loadingView.show();
        }
    }

    protected void showNetworkErrorDialog() {
        // Once the activity is finishing, nothing is done, so no dialog is attached to a window
        // that is going away.
        if (!fragmentActivity.isFinishing()) {
            if (loadingView != null) {
                loadingView.hide();
            }
            View dialogView = View.inflate(fragmentActivity, R.layout.dialog_message, null);
            final FullScreenDialog errorDlg = new FullScreenDialog(fragmentActivity);
            errorDlg.setContentView(dialogView);
            TextView errorTextView = (TextView) dialogView.findViewById(R.id.error_message_text);
            errorTextView.setText(fragmentActivity.getResources().getString(R.string.lost_connection));
            // The text view acts as the retry button: it dismisses before calling onRetry, so a
            // subclass that starts a new task does not leave the old dialog open.
            errorTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorDlg.dismiss();
                    onRetry();
                }
            });
            // Cancelling, for example with the back key, counts as giving up on the screen, so the
            // activity handles it as a back press.
            errorDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (fragmentActivity != null) {
                        fragmentActivity.onBackPressed();
                    }
                }
            });
            if (!fragmentActivity.isFinishing()) {
                errorDlg.show();
            }
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // Hidden on every completion, success or failure, because subclasses decide what a failure
        // means.
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    /**
     * Override this method for custom behavior.
     * It will execute after user will touch on connection error dialog.
     */
    protected void onRetry() {
    }

    public void setLoadingView(LoadingView loadingDialog) {
        loadingView = loadingDialog;
    }

    protected LoadingView getLoadingView() {
        return loadingView;
    }
}
