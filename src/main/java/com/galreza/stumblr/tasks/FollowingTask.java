/*
 * Builds one page of related blogs for a blog shown in ViewBlog. Names come from the follower
 * lookup only when the "showrelated" setting is on; otherwise the name list stays empty and every
 * page is empty. Names are shuffled, a page slice is cut, and each name becomes a MobileBlog
 * wrapping a new Blog; the page is cached per blog name and page number. Success delivers the list
 * to the activity, while any failure is only logged.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.ViewBlog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FollowingTask extends AsyncTask<Void, Void, Throwable> {
	private MobileBlog mobileBlog;
	private int pageNumber;
	private int pageSize;
	private List<MobileBlog> blogs;

	private ViewBlog activity;

	public FollowingTask(ViewBlog activity, MobileBlog mobileBlog, int pageNumber, int pageSize) {
		this.mobileBlog = mobileBlog;
		this.activity = activity;
		this.pageSize = pageSize;
		this.pageNumber = pageNumber;
	}

	@Override
	protected Throwable doInBackground(Void... arg0) {
		Throwable e = null;
		try {

			String key = "blogs." + mobileBlog.getName() + "." + pageNumber;
			blogs = (List<MobileBlog>) CacheHelper.NETWORK.get(key);
			if (blogs == null) {
				blogs = new LinkedList<MobileBlog>();
				List<String> names = new ArrayList<String>();
				boolean showRelated = Session.getSettings(activity).getBoolean("showrelated", false);
				if (showRelated) {
					 names = JTumblr.instance.getFollowersSlow(mobileBlog, 0, 15);
					 names.isEmpty();
				}
				// Shuffling happens on each cache miss, so pages built from separate misses can
				// repeat or skip names.
				Collections.shuffle(names);
				// With 15 names and size 6, page 2 takes indexes 12 to 15, clamped by Math.min;
				// page 3 starts at 18, past the end, so it gets an empty list.
				if(names.size() > (pageNumber * pageSize)) {
					names = names.subList(pageNumber * pageSize, Math.min(names.size(), (pageNumber * pageSize) + pageSize));
				} else {
					names = new ArrayList<String>();
				}
				for (String name : names) {
					Blog blog = new Blog();
					// Strips the host suffix to leave the bare blog name.
					blog.setName(name.replaceAll(".tumblr.com", "").replaceAll("tumblr.com", ""));
					blogs.add(new MobileBlog(blog));
				}
				// Empty pages are cached as well, so they are not rebuilt under the same key.
				CacheHelper.NETWORK.put(key, blogs);
			}
		} catch (OutOfMemoryError oom) {
			e = oom;
			// A collection is requested before the OutOfMemoryError is returned like any other
			// failure.
			System.gc();
		}
		catch (Throwable t) {
			e = t;
		}
		return e;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Throwable e) {
		if (e == null) {
			activity.addResults(this, blogs);
		}
		else {
			// On failure the activity receives no results, so it gets no call for this page.
			Log.e("following", "post", e);
		}
	}

}
