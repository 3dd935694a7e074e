package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.util.Listener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Counts the comments left on an object (a blog) by its visitors. The count stays 0 on any
 * failure.
 */
public class CommentCountTask extends AsyncTask<Void, Integer, Integer> {
	private Listener<CommentCountTask, Integer> listener;
	private String objectId;
	private int count;

	public CommentCountTask(Listener<CommentCountTask, Integer> listener, String objectId) {
		this.listener = listener;
		this.objectId = objectId;
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		try {
			String url = "http://service.example/r/YOUR_APP_ID/tags-count";
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("oid", objectId));
			params.add(new BasicNameValuePair("oyc", "tag"));
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				count = Integer.parseInt(EntityUtils.toString(response.getEntity()).trim());
				publishProgress(count);
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "count", e);
		}
		return count;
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
		listener.update(this, values[0]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		listener.completed(this);
	}
}
