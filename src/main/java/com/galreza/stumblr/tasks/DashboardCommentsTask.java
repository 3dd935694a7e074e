/*
 * Loads one page of comment records for a blog off the UI thread and hands them to the Tumblr
 * activity. doInBackground first checks the network cache under a key built from the blog name and
 * page number. On a miss it POSTs the page number and size as form fields and parses the JSON body
 * as a list of ObjectCommentRecord. Exceptions are returned instead of thrown, so onPostExecute on
 * the UI thread chooses between delivering results and showing an error, after clearing the busy
 * flag that onPreExecute set.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Blog;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.Tumblr;

import java.io.IOException;
import java.io.InputStream;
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
import org.codehaus.jackson.map.type.TypeFactory;

public class DashboardCommentsTask extends AsyncTask<Void, Void, Exception> {
	private int pageNumber;
	private int pageSize;
	private ArrayList<ObjectCommentRecord> comments;
	private Blog blog;
	private Tumblr activity;

	public DashboardCommentsTask(Tumblr activity, Blog blog, int pageNumber, int pageSize) {
		this.blog = blog;		
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	@Override
	protected Exception doInBackground(Void... arg0) {
		Exception e = null;
		try {

			// Key is "comments.<blog name>.<page>", so blog "cats" page 2 gives "comments.cats.2";
			// page size is not part of it, so requests with the same page number but a different
			// size share one entry.
			String key = "comments." + blog.getName() + "." + pageNumber;
			comments = (ArrayList<ObjectCommentRecord>) CacheHelper.NETWORK.get(key);
			// A cache hit skips the whole request and leaves comments holding the cached list.
			if (comments == null) {
				// Create a new HttpClient and Post Header
				ObjectMapper mapper = Session.getObjectMapper();
				String url = "http://service.example/r/YOUR_APP_ID/tags-list";
				List<NameValuePair> params = new ArrayList<NameValuePair>(3);
				params.add(new BasicNameValuePair("oid", blog.getName()));
				params.add(new BasicNameValuePair("oyc", "tag"));
				params.add(new BasicNameValuePair("pn", String.valueOf(pageNumber)));
				params.add(new BasicNameValuePair("ps", String.valueOf(pageSize)));

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(entity);

				// The inner finally shuts down this client's connection manager after success, a
				// non-200 status or a thrown exception alike.
				try {
					HttpResponse response = httpclient.execute(httppost);
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == HttpStatus.SC_OK) {
						InputStream is = null;
						try {
							is = response.getEntity().getContent();
							TypeFactory typeFactory = mapper.getTypeFactory();
							// Generic element types are erased at runtime, so Jackson is given an
							// explicit collection type to build ObjectCommentRecord elements.
							comments = (ArrayList<ObjectCommentRecord>) mapper.readValue(is, typeFactory.constructCollectionType(ArrayList.class, ObjectCommentRecord.class));
						} finally {
							if (is != null) {
								is.close();
							}
						}

					} else {
						// A non-200 status becomes an IOException so onPostExecute shows the
						// network error message rather than the unknown one.
						throw new IOException("HTTP " + status.getStatusCode());
					}
				} finally {
					httpclient.getConnectionManager().shutdown();
				}

			}

		} catch (Exception ex) {
			// After a failure, comments may be null or partly set, which is why onPostExecute
			// passes it on only when no exception came back.
			e = ex;
		}
		
        return e;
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
	protected void onPostExecute(Exception e) {
		// Cleared before the branch so the busy state is reset on both success and failure.
		activity.setBackgroundActivity(false);
		if (e == null) {
			activity.addResults(this, comments);			
		}
		else {
			Log.e(getClass().getName(), e.getMessage(), e);
			if(e instanceof IOException) {
				activity.showMessage(R.string.error_network);	
			}
			else {
				activity.showMessage(R.string.error_unknown);
			}
		}
	}
}
