/*
 * Runs a photo search off the UI thread and hands one page of results to a SearchStream activity.
 * A cache key built from term, category and page is checked first; on a miss, the category chooses
 * among the Service500 calls, all sorted by the "sort" setting, which defaults to "created_at".
 * Exceptions are returned rather than thrown, so onPostExecute can report them on the UI thread.
 */
package com.galroto.px;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Tuple;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.SearchStream;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;

public class Search500Task extends AsyncTask<Void, Void, Exception> {
	private SearchStream activity;
	private String term;
	private int pageNumber, pageSize, category, imageSize;
	private Photo500[] photos;

	public Search500Task(SearchStream activity, int category, String term, int pageNumber, int pageSize, int imageSize) {
		super();
		this.term       = term;
		this.activity   = activity;
		this.pageNumber = pageNumber;
		this.pageSize   = pageSize;
		this.category   = category;
		this.imageSize  = imageSize;
	}
	public Search500Task() {
	}

	protected Exception doInBackground(Void... params) {
		try {
			// Example: term "cats", category 3 and page 2 give "search.cats.3.2".
			String key = "search." + term + "." + category + "." + pageNumber;
			photos     = (Photo500[])CacheHelper.NETWORK.get(key);
			if (photos == null) {
				String ordering              = Session.getSettings(activity).getString("sort", "created_at");
				Tuple<Integer, String, String> cat = Service500.FEATURES.get(category);
				// A category missing from FEATURES is either the value -100, which loads a
				// category stream, or an ordinary text search.
				if (cat == null) {
					if (category == -100) {
						StreamResponse sr = Service500.instance.getCategory(term, pageNumber, pageSize, imageSize, ordering);
						photos = sr.getPhotos();					
					} else {
						SearchResponse sr = Service500.instance.find(term, pageNumber, pageSize, imageSize, ordering);
						photos = sr.getPhotos();
					}
				} else {
					StreamResponse sr;
					// Example: with cat.second "X", the term "X, All, None" splits into X, All and
					// None, so both filters become null; a term with fewer than three ", " parts
					// makes bits[2] throw, and that comes back as an unknown error.
					if (term.startsWith(cat.second + ',')) {
						// term is "<feature>, <category or All>, <subcategory or None>"
						String[] bits = term.split(", ");
						String category = "All".equals(bits[1]) ? null : bits[1], subCategory = "None".equals(bits[2]) ? null : bits[2];
						sr = Service500.instance.getStream(cat.first, category, subCategory, pageNumber, pageSize, imageSize, ordering);
					} else {
						sr = Service500.instance.getStream(cat.first, pageNumber, pageSize, imageSize, ordering);
					}
					photos = sr.getPhotos();
				}
			}
			// This also runs on cache hits, so every successful load is tracked and its entry is
			// put into the cache again.
			if (photos != null) {
				AnalyticsUtils.getInstance(activity).trackEvent("Search", "500pxSearch", term, photos.length);
				CacheHelper.NETWORK.put(key, photos);
			}
			return null;
		} catch (Exception e) {
			return e;
		}
	}
	@Override
	protected void onPreExecute() {
		activity.setBackgroundActivity(true);
	}
	@Override
	protected void onPostExecute(Exception result) {
		activity.setBackgroundActivity(false);
		if (result == null) {
			activity.addResults(this, photos);
		} else {
			Log.e(getClass().getName(), result.getMessage(), result);
			// An IOException shows the network message; any other exception, including one from
			// parsing the term, shows the generic message.
			if (result instanceof IOException) {
				activity.showMessage(R.string.error_network);
			} else {
				activity.showMessage(R.string.error_unknown);
			}
		}
	}
	public int getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
}
