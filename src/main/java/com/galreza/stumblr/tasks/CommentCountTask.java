/*
 * Posts the object id and a fixed "oyc" value as a form to a counting service on a background
 * thread, parses the plain-text reply as an integer and hands it to the listener through the
 * progress channel. The listener hears started before any work, update with the count only on a
 * 200 reply whose body is a number, and completed every time, failure included. getCount stays 0
 * until a count has been parsed.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.util.Listener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Counts the comments left on one object (a blog host, e.g. "foo.tumblr.com") and reports the
 * count to the listener; 0 when the service cannot be reached.
 */
public class CommentCountTask extends AsyncTask<Void, Integer, Exception> {
	private Listener<CommentCountTask, Integer> listener;
	private String objectId;
	private int count;

	public CommentCountTask(Listener<CommentCountTask, Integer> listener, String objectId) {
		this.listener = listener;
		this.objectId = objectId;
	}

	@Override
	protected Exception doInBackground(Void... args) {
		try {
			String url = "http://service.example/r/YOUR_APP_ID/tags-count";
			// Capacity 2 matches the two form fields sent.
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("oid", objectId));
			params.add(new BasicNameValuePair("oyc", "tag"));
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(params));

			try {
				HttpResponse response = httpclient.execute(httppost);
				StatusLine status = response.getStatusLine();
				if (status.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					// The body is trimmed before parsing, so "12\n" gives 12; a body that is not a
					// number throws, the outer catch returns it, count stays 0 and no update is
					// sent.
					count = Integer.parseInt(new String(out.toByteArray()).trim());
					publishProgress(count);
				} else {
					Log.d("comment count failed", status.toString());
				}
			} finally {
				// Runs whether the request returned or threw, so each task shuts down its own
				// client's connections.
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			// The exception is returned, not thrown, so onPostExecute can log it on the UI thread.
			return e;
		}
		return null;
	}

	public int getCount() {
		return count;
	}

	@Override
	protected void onPreExecute() {
		listener.started(this);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Only one value is ever published, and it is the count.
		listener.update(this, values[0]);
	}

	@Override
	protected void onPostExecute(Exception e) {
		if (e != null) {
			Log.e(getClass().getName(), "count", e);
		}
		// Called on success and failure alike; a listener can only tell them apart by whether
		// update came first, or by getCount.
		listener.completed(this);
	}
}
