package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.util.FileUtil;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.JTumblr;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;

/**
 * Copies the viewer's cached picture into the cache dir and opens the Remix screen on the copy,
 * with the photo's post for the credit. Remix returns under the same request code as the editor.
 */
public class RemixTask extends AsyncTask<Void, Void, Void> {
	private BasicActivity activity;
	private MobilePhoto mobilePhoto;
	private File file, editFile, outFile;
	private Dialog dialog;

	public RemixTask(BasicActivity activity, MobilePhoto mobilePhoto, File file) {
		this.activity = activity;
		this.mobilePhoto = mobilePhoto;
		this.file = file;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			// The cache file stays untouched; Remix works on a copy.
			if (file.exists()) {
				Session.uploadsDir.mkdirs();
				String name = Strings.getFileName(mobilePhoto.getOriginalUrl(), ".jpg");
				editFile = new File(activity.getCacheDir(), "remix-" + name);
				outFile = new File(Session.uploadsDir, name);
				FileUtil.copyFile(file, editFile, 4096L, true);
			}
		} catch (Throwable e) {
			Log.e(getClass().getName(), e.getMessage(), e);
			// A partial copy is not opened in the editor.
			if (editFile != null) {
				editFile.delete();
			}
			editFile = null;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		dialog = BasicActivity.showProgressDialog(activity, "", activity.getString(R.string.pleasewait));
	}

	@Override
	protected void onPostExecute(Void v) {
		try {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
		try {
			if (editFile != null && editFile.exists()) {
				Intent intent = new Intent(activity, Remix.class);
				intent.setData(Uri.fromFile(editFile));
				intent.putExtra("output", Uri.fromFile(outFile));
				if (mobilePhoto.getPost() != null) {
					intent.putExtra("post", JTumblr.instance.toString(mobilePhoto.getPost()));
				}
				activity.startActivityForResult(intent, BasicActivity.ACTION_REQUEST_PICK_FILE);
			} else {
				BasicActivity.showErrorMessage(activity, R.string.err_sharefile, new Object[0]);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}
}
