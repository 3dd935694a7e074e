/*
 * Loads one page of seed file records in the background and hands them to the Seeds screen. Pages
 * are kept in the shared network cache under a key built from page size and number. On a miss, the
 * page size, page number and adult flag are posted as a form, and the JSON array reply is parsed
 * into FileRecord objects and cached. The activity shows as busy until completion, then gets
 * either the list or a network or generic error message.
 */
package com.galreza.stumblr.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FileRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.Seeds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class SeedsTask extends AsyncTask<Void, Void, Exception> {

	/**
	 * Read back through getPageNumber, e.g. by the activity, which receives this task itself in
	 * addResults.
	 */
	private int pageNumber;

	private Seeds activity;

	/**
	 * Stays null when the server answers other than 200; that null is still cached and handed to
	 * the activity.
	 */
	private List<FileRecord> files;

	private int pageSize;

	public SeedsTask(Seeds activity, int pageNumber, int pageSize) {
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			// E.g. page size 20 and page 3 give the key "seeds.20.3".
			String key = "seeds." + pageSize + "." + pageNumber;
			files = (List<FileRecord>) CacheHelper.NETWORK.get(key);
			if (files == null) {
				SharedPreferences settings = Session.getSettings(activity);
				// The adult flag is the inverse of the filter setting, so it is false by default.
				boolean isAdult = !settings.getBoolean("search.cloudfilter",
						true);
				String url = "http://api.example/r/YOUR_APP_ID//seeds";
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						3);
				nameValuePairs.add(new BasicNameValuePair("ps", String
						.valueOf(pageSize)));
				nameValuePairs.add(new BasicNameValuePair("pn", String
						.valueOf(pageNumber)));
				nameValuePairs.add(new BasicNameValuePair("isadult", String
						.valueOf(isAdult)));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						nameValuePairs);
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpPost httppost = new HttpPost(url);
					httppost.setEntity(entity);
					HttpResponse response = httpclient.execute(httppost);
					StatusLine status = response.getStatusLine();
					// Only a 200 reply is parsed; any other body is consumed so the connection can
					// be released.
					if (status.getStatusCode() == 200) {
						InputStream in = response.getEntity().getContent();
						ObjectMapper mapper = new ObjectMapper();
						// JSON properties that FileRecord lacks are ignored instead of failing the
						// parse.
						mapper.configure(
								DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
								false);
						TypeFactory tf = mapper.getTypeFactory();
						files = mapper.readValue(
								in,
								tf.constructCollectionType(ArrayList.class,
										FileRecord.class));
					} else if (response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
				} finally {
					// Runs whether the request succeeded or threw, so the client's connections are
					// always released.
					httpclient.getConnectionManager().shutdown();
				}
				// Reached only when no exception occurred, so a failed request leaves the cache
				// untouched.
				CacheHelper.NETWORK.put(key, files);
			}
		} catch (Exception e) {
			return e;
		}
		return null;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	protected void onPreExecute() {
		activity.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(Exception result) {
		activity.setBackgroundActivity(false);
		// A null result means success, even when files is null.
		if (result == null) {
			activity.addResults(this, files);
		} else {
			Log.e(getClass().getName(), result.getMessage(), result);
			if (result instanceof IOException) {
				BasicActivity.showMessage(activity, R.string.error_network);
			} else {
				BasicActivity.showMessage(activity, R.string.error_unknown);
			}
		}
	}

}
