/*
 * Builds, on a background thread, a list of blogs that reblogged a photo and passes it to the
 * ViewPhoto activity. The list is cached in CacheHelper.NETWORK under a key built from the photo's
 * preview URL, so a later task for the same photo skips the fetch. Any Throwable is logged, and no
 * result is delivered.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Blog;
import com.galreza.stumblr.mobile.ViewPhoto;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class RebloggersTask extends AsyncTask<Void, Void, Throwable> {
	
	private ViewPhoto activity = null;
	private MobilePhoto mobilePhoto = null;
	private List<MobileBlog> blogs;

	public RebloggersTask(ViewPhoto activity, MobilePhoto mobilePhoto, int pageNumber) {
		this.mobilePhoto = mobilePhoto;
		this.activity = activity;
	}

	@Override
	protected Throwable doInBackground(Void... arg0) {
			Throwable ret = null;

			try {
				final String key = "blogs." + mobilePhoto.getPreviewUrl();
				blogs = (List<MobileBlog>) CacheHelper.NETWORK.get(key);
				if (blogs == null) {
					blogs = new LinkedList<MobileBlog>();
					
					ArrayList<String> rebloggers = new ArrayList<String>();
					rebloggers.addAll(mobilePhoto.getRebloggers(Session.getUserAgent()));
					// Shuffled so that the list shows a random subset of the rebloggers when it is
					// built.
					Collections.shuffle(rebloggers);
					
					int i = 0;
					for (String reblogger : rebloggers) {
						Blog blog = new Blog();
						// The host suffix is removed so that only the blog name is set.
						blog.setName(reblogger.replaceAll(".tumblr.com", ""));
						blogs.add(new MobileBlog(blog));
						// i counts blogs already added before the check, so the loop stops after
						// the twelfth: at most 12 are kept.
						if (++i > 11) {
							break;
						}
					}
					CacheHelper.NETWORK.put(key, blogs);
				}
			} catch (OutOfMemoryError e) {
				ret = e;
			} catch (Throwable e) {
				ret = e;
			}
			return ret;
	}

	@Override
	protected void onPreExecute() {}

	@Override
	protected void onPostExecute(Throwable ret) {
		if (ret == null) {
			activity.addResults(this, blogs);
		} else {
			Log.e(this.getClass().getName(), "failed", ret);
		}
	}

}
