/*
 * Fetches one page of a user's friends off the main thread, reading the shared network cache first
 * and calling Service500 only on a miss, then hands the array to the activity on the UI thread.
 * doInBackground returns any failure instead of throwing, and onPostExecute either delivers the
 * users or logs the failure.
 */
package com.galroto.px.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galreza.stumblr.prime.UserStream;

/**
 * Loads one page of a user's friends for the side list of UserStream.
 */
public class FriendsTask extends AsyncTask<Void, Void, Exception> {
	private User user;
	private UserStream activity;
	private int pageNumber, pageSize;
	private User[] users;

	public FriendsTask(UserStream activity, User user, int pageNumber, int pageSize) {
		super();
		this.activity   = activity;
		this.user       = user;
		this.pageNumber = pageNumber;
		this.pageSize   = pageSize;
	}

	protected Exception doInBackground(Void... params) {
		try {
			// Pages are 0-based here, with Service500 adding 1; user 42, page 0 gives the key
			// "friends.42.0".
			String key = "friends." + user.getId() + "." + pageNumber;
			users      = (User[]) CacheHelper.NETWORK.get(key);
			if (users == null) {
				users = Service500.instance.getUserFriends(user.getId(), pageNumber, pageSize).getFriends();
				// A null array is not cached, so the next run for that page asks the server again.
				if (users != null) {
					CacheHelper.NETWORK.put(key, users);
				}
			}
			return null;
		} catch (Exception e) {
			return e;
		}
	}
	@Override
	protected void onPostExecute(Exception result) {
		if (result == null) {
			activity.addResults(this, users);
		} else {
			Log.e(getClass().getName(), "friends", result);
		}
	}
}
