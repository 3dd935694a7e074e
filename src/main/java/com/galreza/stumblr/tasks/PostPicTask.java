/*
 * Posts a picture off the UI thread. onPreExecute shows a "posting" toast, doInBackground reads
 * the Twitter override setting and the current user from Session and passes the source, caption
 * and queue flag to JTumblr, and onPostExecute shows a failure toast if the background step set
 * failed.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;

/**
 * Posts a picture in the background. A failure is logged and shown in a toast; nothing is reported
 * back to the caller.
 */
public class PostPicTask extends AsyncTask<Void, Void, Void> {
	private String caption;
	private String source;
	private Context context;
	private boolean queue;
	/**
	 * Set on the background thread and read in onPostExecute, which AsyncTask runs only after
	 * doInBackground has returned.
	 */
	private boolean failed;

	public PostPicTask(Context context, String source, String caption, boolean queue) {
		this.source = source;
		this.caption = caption;
		this.context = context;
		this.queue = queue;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			SharedPreferences prefs = Session.getSettings(context);
			// If the setting is absent, the value defaults to false.
			boolean twitterOverride = prefs.getBoolean("post.twitteroverride", false);
			User user = Session.getUser(context);
			JTumblr.instance.postPic(user, source, caption, twitterOverride, queue);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
			failed = true;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (failed) {
			Toast.makeText(context, context.getString(R.string.postfailed, source), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPreExecute() {
		try {
			Toast.makeText(context, context.getString(R.string.posting, source), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}
}
