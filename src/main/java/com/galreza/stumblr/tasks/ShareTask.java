/*
 * Copies an image file to a fixed share location in the background and then opens the system
 * chooser to send it. A progress dialog covers the copy. Afterwards the dialog is dismissed and
 * either an ACTION_SEND intent for the copy is started or an error message is shown when no copy
 * exists. Setting the finish flag before execution makes the calling activity close after the
 * chooser is launched.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.util.FileUtil;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;

public class ShareTask extends AsyncTask<Void, Void, Void> {

	private Activity activity;
	private File file;
	private File shareFile;
	/**
	 * False by default, so the activity stays open after sharing unless the caller sets it.
	 */
	private boolean finish;
	private Dialog dialog;

	public ShareTask(Activity activity, File file) {
		this.file = file;
		this.activity = activity;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// A missing source leaves shareFile null, which leads to the error message after the
			// copy step.
			if (file.exists()) {
				Session.uploadsDir.mkdirs();
				// Every share reuses the same share.jpg; it is deleted first so the copy replaces
				// any earlier file.
				shareFile = new File(Session.uploadsDir, "share.jpg");
				shareFile.delete();
				// Copies with a 4096-byte buffer.
				FileUtil.copyFile(file, shareFile, 4096L, true);
			}
		} catch (Throwable e) {
			// Copy failures are only logged; if no copy exists afterwards, onPostExecute shows the
			// share error.
			Log.e(getClass().getName(), e.getMessage(), e);
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		dialog = BasicActivity.showProgressDialog(activity, "",
				activity.getString(R.string.pleasewait));
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// Dismissal errors are swallowed so the share step below still runs.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception ex) {
			// ignore
		}
		try {
			// The existence check catches both a missing source and a copy that failed partway.
			if (shareFile != null && shareFile.exists()) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("image/*");
				sendIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(shareFile));
				activity.startActivity(Intent.createChooser(sendIntent,
						activity.getString(R.string.sendto)));
				if (finish) {
					// Finishes only after the chooser has been started.
					activity.finish();
				}
			} else {
				BasicActivity.showErrorMessage(activity, R.string.err_sharefile);
			}
		} catch (Exception ex) {
			Log.e(getClass().getName(), ex.getMessage(), ex);
			BasicActivity.showErrorMessage(activity, R.string.err_sharefile);
		}
	}
}
