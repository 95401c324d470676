/*
 * Runs one request on a background thread through AsyncTask, showing a loading view if one was
 * given and otherwise a progress dialog. Subclasses supply getRequest and receive either onResult
 * or onException on the UI thread, after the indicator is hidden. A NetworkException thrown in the
 * background is stored in a field rather than propagated, and onPostExecute picks the callback by
 * that field. Cancelling the dialog cancels the task, so onCancelled hides the indicator and
 * neither callback runs.
 */
package ru.yandex.afisha.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import ru.yandex.afisha.network.exception.NetworkException;

public abstract class TaskLoader<Result> extends AsyncTask<Void, Void, Result> {
	private static final String LOG_TAG = TaskLoader.class.getName();
	private Context context;
	private int dialogMessageResID;
	private ProgressDialog dialog;
	private NetworkException networkException;
	private View loadingView;

	public TaskLoader(Context context, int dialogMessage) {
		this(context, dialogMessage, null);
	}

	protected TaskLoader(Context context, int dialogMessage, View loadingView) {
		dialogMessageResID = dialogMessage;
		this.context = context;
		this.loadingView = loadingView;
	}

	@Override
	protected void onPreExecute() {
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		} else {
			// Any failure while building or showing the dialog is logged and leaves dialog null,
			// so the task still runs and hideProgress has nothing to dismiss.
			try {
				dialog = new ProgressDialog(context);
				dialog.setMessage(context.getResources().getString(dialogMessageResID));

				dialog.show();
				dialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						TaskLoader.this.cancel(true);
					}
				});
			} catch (Exception e) {
				Log.d(LOG_TAG, String.valueOf(e.getMessage()));
				dialog = null;
			}
		}
		networkException = null;
	}

	@Override
	protected final Result doInBackground(Void... params) {
		// Stays null on failure, so onPostExecute decides by networkException rather than by the
		// result; a null result from a successful request still goes to onResult.
		Result result = null;
		try {
			result = doInBackground();
		} catch (NetworkException e) {
			networkException = e;
		}
		return result;
	}

	/**
	 * By default sends getRequest() synchronously on the worker thread; overriding this replaces
	 * the whole background step.
	 */
	protected Result doInBackground() throws NetworkException {
		return HTTPRequestSender.sendRequest(getRequest());
	}

	@Override
	protected void onCancelled() {
		hideProgress();
		super.onCancelled();
	}

	/**
	 * The dismiss is guarded: the dialog's window is gone if its activity was destroyed.
	 */
	private void hideProgress() {
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		} else if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				Log.d(LOG_TAG, String.valueOf(e.getMessage()));
			}
		}
	}

	@Override
	protected final void onPostExecute(Result result) {
		hideProgress();
		if (networkException != null) {
			onException(networkException);
		} else {
			onResult(result);
		}
	}

	protected abstract HTTPRequest<Result> getRequest();

	protected abstract void onResult(Result result);

	protected abstract void onException(NetworkException networkException);
}
