/*
 * Runs an AsyncTask that shows a title-less dialog holding a LoadingView only if the task outlasts
 * the delay. onPreExecute schedules the show on a Handler, and onPostExecute drops that pending
 * show and dismisses the dialog if it already appeared. Subclasses supply doInBackground and call
 * setDelayTime before execute.
 */
package com.quavotec.Altimeter.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Window;

import com.quavotec.Altimeter.widgets.LoadingView;

/**
 * AsyncTask that shows a loading dialog once the delay time has passed and dismisses it when the
 * task ends.
 */
public abstract class LoadingDialog<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private final Dialog mDialog;
	private final Handler mHandler = new Handler();
	private long mDelayTime = 0;

	private final Runnable mShowDialog = new Runnable() {
		@Override
		public void run() {
			mDialog.show();
		}
	};

	public LoadingDialog(Context context, boolean cancelable) {
		mDialog = new Dialog(context);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(new LoadingView(context));
		mDialog.setCancelable(cancelable);
	}

	/**
	 * Milliseconds between the start of the task and the dialog showing.
	 */
	public void setDelayTime(long delayTime) {
		mDelayTime = delayTime;
	}

	@Override
	protected void onPreExecute() {
		mHandler.postDelayed(mShowDialog, mDelayTime);
	}

	@Override
	protected void onPostExecute(Result result) {
		// Removing the callback first stops a task that finished within the delay from showing the
		// dialog afterwards.
		mHandler.removeCallbacks(mShowDialog);
		if (mDialog.isShowing()) mDialog.dismiss();
	}
}
