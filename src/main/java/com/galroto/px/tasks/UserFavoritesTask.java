/*
 * Loads one page of a user's favorite photos by user id and provides a Comparator that orders
 * photos newest first. It reuses the PhotosTask AsyncTask flow but declares its own activity, page
 * and photo fields, which hide the parent's. The no-argument super() call leaves the parent's
 * fields unset, so each parent method that uses them is overridden here to use these fields.
 */
package com.galroto.px.tasks;

import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Dates;
import com.galroto.px.Photo500;
import com.galroto.px.Service500;
import com.galroto.px.StreamResponse;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.UserStream;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;

public class UserFavoritesTask extends PhotosTask implements Comparator<Photo500> {
	private UserStream activity;
	private int pageNumber, pageSize, userId, imageSize;
	private Photo500[] photos;

	public UserFavoritesTask(UserStream activity, int userId, int pageNumber, int pageSize, int imageSize) {
		super();
		this.userId     = userId;
		this.activity   = activity;
		this.pageNumber = pageNumber;
		this.pageSize   = pageSize;
		this.imageSize  = imageSize;
	}

	private Date getDate(Photo500 p) {
		// The pattern expects year-month-day, a literal T, then hours, minutes and seconds.
		return Dates.parse(p.getCreated_at(), "yyyy-MM-dd'T'HH':'mm':'ss");
	}
	/**
	 * Newest first by creation date; falls back to descending id when a date can't be read.
	 */
	@Override
	public int compare(Photo500 p1, Photo500 p2) {
		// If getDate returns null, compareTo throws, and that also reaches the fallback; example:
		// ids 5 and 9 give Integer(9).compareTo(5) > 0, so id 9 sorts first.
		try {
			Date d1 = getDate(p1);
			Date d2 = getDate(p2);
			return d2.compareTo(d1);
		} catch (Exception e) {
			Log.e(getClass().getName(), "date", e);
			return new Integer(p2.getId()).compareTo(p1.getId());
		}
	}
	protected Exception doInBackground(Void... params) {
		try {
			// Example: user 7 and page 1 give "favs.7.1".
			String key = "favs." + userId + "." + pageNumber;
			photos     = (Photo500[])CacheHelper.NETWORK.get(key);
			if (photos == null) {
				String ordering   = Session.getSettings(activity).getString("sort", "created_at");
				// Fetched as the "user_favorites" stream, sorted by the "sort" setting.
				StreamResponse sr = Service500.instance.getStream("user_favorites", userId, pageNumber, pageSize, imageSize, ordering);
				photos = sr.getPhotos();
			}
			return null;
		} catch (Exception e) {
			return e;
		}
	}
	@Override
	public int getPageNumber() {
		return pageNumber;
	}
	@Override
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	@Override
	protected void onPreExecute() {
		// Overridden because the parent's activity field is never set through super().
		activity.setBackgroundActivity(true);
	}
	@Override
	protected void onPostExecute(Exception result) {
		activity.setBackgroundActivity(false);
		if (result == null) {
			activity.addResults(this, photos);
		} else {
			Log.e(getClass().getName(), result.getMessage(), result);
			if (result instanceof IOException) {
				activity.showMessage(R.string.error_network);
			} else {
				activity.showMessage(R.string.error_unknown);
			}
		}
	}
}
