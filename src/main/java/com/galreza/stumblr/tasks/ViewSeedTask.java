/*
 * Fetches the seed blog list for one guid and delivers it to a ViewSeed activity as a PageList of
 * MobileBlog. The BookmarkRecord list is read from the network cache under a seeds.<guid> key. On
 * a miss it is requested by a POST with the guid as form field id, parsed from a JSON array and
 * cached. Each record becomes a Blog holding its name and a title built from its title and name.
 * Results go to addResults from the background thread, while onPreExecute and onPostExecute toggle
 * the activity's busy state and turn a returned exception into a network or generic message.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.ViewSeed;
import com.galreza.stumblr.view.util.PageList;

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

public class ViewSeedTask extends AsyncTask<Void, Void, Exception> {

	private String					guid;
	private ViewSeed				activity;

	public ViewSeedTask(ViewSeed activity, String guid) {
		this.activity=activity;
		this.guid=guid;
	}

	@Override
	protected Exception doInBackground(Void... args) {
		try {
			String key="seeds."+guid;
			List<BookmarkRecord> seeds=(List<BookmarkRecord>)CacheHelper.NETWORK.get(key);

			if (seeds==null) {
				String uri="http://seeds.example/r/YOUR_APP_KEY//seed";

		    List<NameValuePair> pairs=new ArrayList<NameValuePair>(3);
		    pairs.add(new BasicNameValuePair("id", guid));
		    
				UrlEncodedFormEntity entity=new UrlEncodedFormEntity(pairs);

				HttpClient httpclient=new DefaultHttpClient();
				HttpPost httppost=new HttpPost(uri);
				httppost.setEntity(entity);
				try {
				HttpResponse response=httpclient.execute(httppost);
				StatusLine statusLine=response.getStatusLine();

				// Any other status leaves seeds null, so no results are delivered and no error
				// message is shown.
				if (statusLine.getStatusCode()==200) {
					InputStream is=response.getEntity().getContent();
					try {
					ObjectMapper mapper=new ObjectMapper();
					// JSON properties that BookmarkRecord lacks are skipped instead of failing the
					// whole read.
					mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					TypeFactory fac=mapper.getTypeFactory();
					seeds=mapper.readValue(is, fac.constructCollectionType(ArrayList.class, BookmarkRecord.class));
					}
					finally {
						is.close();
					}
				}
				}
				finally {
					// Runs even when execute or parsing throws, so the client's connections are
					// released on every path.
					httpclient.getConnectionManager().shutdown();
				}
				CacheHelper.NETWORK.put(key, seeds);
      }

			if (seeds!=null) {
				PageList<MobileBlog> data=new PageList<MobileBlog>();
				Blog blog;
				for (BookmarkRecord seed: seeds) {
					blog=new Blog();
					blog.setName(seed.getName());
					blog.setTitle(Strings.ifNull(seed.getTitle(), seed.getName()));
					data.add(new MobileBlog(blog));
				}
				// addResults is called here, on the background thread, not in onPostExecute.
				activity.addResults(this, data);
      }
		}
		catch (Exception e) {
			return e;
		}
		return null;
	}

	/**
	 * Marks the activity busy; onPostExecute clears the mark on success and failure alike.
	 */
	@Override
	protected void onPreExecute() {activity.setBackgroundActivity(true);}

	@Override
	protected void onPostExecute(Exception exception) {
		activity.setBackgroundActivity(false);
		if (exception!=null) {
			Log.e(getClass().getName(), exception.getMessage(), exception);
			// Any IOException, including JSON parse errors, which Jackson reports as IOException
			// subclasses, shows the network message; other exceptions show the generic one.
			if (exception instanceof IOException)
				BasicActivity.showMessage(activity, R.string.error_network);
			else BasicActivity.showMessage(activity, R.string.error_unknown);
		}
	}
}
