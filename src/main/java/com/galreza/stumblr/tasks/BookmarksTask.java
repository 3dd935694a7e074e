/*
 * Reads the bookmarked blogs from the bookmarks SharedPreferences on a background thread and feeds
 * them to the Bookmarks activity. Each key is taken as a blog name and its string value as the
 * title. An exception is returned and, once the task ends, shown as a network or general error
 * message.
 */
package com.galreza.stumblr.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.galreza.stumblr.mobile.R;
import com.lorverio.jtumblr.Blog;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.mobile.Bookmarks;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;

import java.io.IOException;

public class BookmarksTask extends AsyncTask<Void, Void, Exception> {
	protected Bookmarks main = null;

	public BookmarksTask(Bookmarks main) {
		this.main = main;
	}

	@Override
	protected Exception doInBackground(Void... arg0) {
		Exception ret = null;
		try {
			SharedPreferences sp = Session.getBookmarks(main);
			// Clear is called before any add. Both post to the activity's handler in order, so the
			// list empties before new rows appear.
			main.clear();
			
			for (String blogName : sp.getAll().keySet()) {
				Blog blog = new Blog();
				blog.setName(blogName);
				blog.setTitle(sp.getString(blogName, ""));				
				main.addResult(this, new MobileBlog(blog));
			}
			
		} catch (Exception e) {
			ret = e;
		}
		return ret;
	}

	@Override
	protected void onPreExecute() {}

	@Override
	protected void onPostExecute(Exception ret) {
		if (ret != null) {
			Log.e(this.getClass().getName(), ret.getMessage(), ret);
			if (ret instanceof IOException) {
				BasicActivity.showMessage(main, R.string.error_network, new Object[0]);
			} else {
				BasicActivity.showMessage(main, R.string.error_unknown, new Object[0]);
			}
		}
	}
}
