/*
 * Fetches one page of the signed-in user's dashboard and flattens the photos of each post into a
 * list of MobilePhoto, each linked back to its post. The list is stored in the network cache under
 * the page number, so a repeat request for that page skips the fetch. Exceptions are returned from
 * the background step and turned into a user message in onPostExecute, and the pre and post hooks
 * bracket the activity's busy state.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.Tumblr;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class DashboardTask extends AsyncTask<Void, Void, Exception> {
	private int pageNumber;
	private int pageSize;
	private List<MobilePhoto> photos;
	private Tumblr activity;

	public DashboardTask(Tumblr activity, int pageNumber, int pageSize) {
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	@Override
	protected Exception doInBackground(Void... arg0) {
		Exception e = null;
		try {

			String key = "dashboard." + pageNumber;
			photos = (List<MobilePhoto>) CacheHelper.NETWORK.get(key);
			// The user is looked up even on a cache hit, so a failure here aborts the task before
			// the cached list is delivered.
			User user = Session.getUser(activity);
			if (photos == null) {
				photos = new LinkedList<MobilePhoto>();

				// Offset is pageNumber * pageSize: page 2 with size 20 asks for posts starting at
				// 40.
				for (Post post : JTumblr.instance.getDashboard(user, pageNumber * pageSize, pageSize)) {
					// Posts without photos add nothing to the page.
					if (post.getPhotos() != null) {
						for (Photo photo : post.getPhotos()) {
							MobilePhoto mobilePhoto = new MobilePhoto(photo);
							mobilePhoto.setPost(post);
							photos.add(mobilePhoto);
						}
						// Each post's own photo list is set to null once its photos have been
						// wrapped.
						post.setPhotos(null);
					}

				}
				// Analytics fires only when the page has at least one photo, with the count as the
				// event value.
				if (photos.size() > 0) {
					AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Browse", "Dashboard", photos.size());
				}
				// An empty list is cached too, so an empty page is not fetched again under the
				// same key.
				CacheHelper.NETWORK.put(key, photos);
			}

		} catch (Exception ex) {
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
		activity.setBackgroundActivity(false);
		if (e == null) {
			activity.addResults(this, photos);			
		}
		else {
			Log.e(getClass().getName(), e.getMessage(), e);
			if(e instanceof IOException) {
				activity.showMessage(R.string.err_tumblr_unknown);	
			}
			else {
				activity.showMessage(R.string.error_unknown);
			}
		}
	}
}
