/*
 * Asks the comment service to delete one comment record for the current user and marks the
 * record's status with the outcome. The record is serialized to JSON and, with the user name,
 * encrypted using a password derived from a fixed string; both go in a form POST. A 200 response
 * sets status 1; any other status sets 2 and raises an exception. Failures are returned from
 * doInBackground and shown as a message on the UI thread, while success shows nothing.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.util.StringEncryptor;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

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
import org.codehaus.jackson.map.ObjectMapper;

public class DeleteCommentTask extends AsyncTask<Void, Void, Throwable> {
	private ObjectCommentRecord record;
	private Activity activity;

	public DeleteCommentTask(Activity activity, ObjectCommentRecord record) {
		this.activity = activity;
		this.record = record;
	}

	@Override
	protected Throwable doInBackground(Void... arg0) {
		Throwable e = null;
		try {
			User user = Session.getUser(activity);
			StringEncryptor se = new StringEncryptor();
			ObjectMapper mapper = Session.getObjectMapper();

			// The password is the hex of a fixed string's hashCode, so it is identical on every
			// run and must match what the service decrypts with.
			String PASSWORD = Integer.toHexString("YOUR_SECRET".hashCode());
			// getBytes here and below uses the platform default charset.
			String objectString = se.encryptToString(PASSWORD, (mapper.writeValueAsString(record).getBytes()));
			String username = se.encryptToString(PASSWORD, user.getName().getBytes());
			String url = "http://service.example/r/YOUR_APP_ID/tags-delete";
			List<NameValuePair> params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair("object", objectString));

			params.add(new BasicNameValuePair("id", username));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);

			httppost.setEntity(entity);

			try {
				HttpResponse response = httpclient.execute(httppost);
				StatusLine status = response.getStatusLine();
				// Status is set before throwing so the record reflects the failure even though the
				// exception skips everything after it.
				if (status.getStatusCode() != HttpStatus.SC_OK) {
					record.setStatus(2);
					Log.d(record.getName() + ": " + record.getComment() + ": delete failed ", response.getStatusLine().toString());
					throw new Exception(response.getStatusLine().getReasonPhrase());
				} else {
					record.setStatus(1);
				}
			} finally {
				// Runs on every path, including the throw for a non-200 status.
				httpclient.getConnectionManager().shutdown();
			}

		} catch (Throwable t) {
			e = t;
		}
		return e;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(Throwable e) {
		if (e != null) {
			// For a non-200 response the shown text is the HTTP reason phrase.
			BasicActivity.showMessage(activity, e.getMessage());
			Log.e("vote", "post", e);
		}
	}
}
