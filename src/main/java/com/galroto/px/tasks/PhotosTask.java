/*
 * Loads one page of a user's photo stream in the background; with the first page it also completes
 * the user's profile and may fetch a shuffled friend list. Results go to a UserStream activity:
 * photos on every success, and friends only when page 0 produced some. The User passed in is
 * updated in place, so anyone holding it sees the filled-in fields. Errors are returned from
 * doInBackground and reported on the UI thread.
 */
package com.galroto.px.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.galroto.px.FriendsResponse;
import com.galroto.px.Photo500;
import com.galroto.px.Service500;
import com.galroto.px.StreamResponse;
import com.galroto.px.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.Stats;
import com.galreza.stumblr.prime.UserStream;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public class PhotosTask extends AsyncTask<Void, Void, Exception> {
	private User user;
	private UserStream activity;
	private int pageNumber, pageSize, imageSize;
	private Photo500[] photos;
	private User[] users;

	public PhotosTask(UserStream activity, User user, int pageNumber, int pageSize, int imageSize) {
		super();
		this.user       = user;
		this.activity   = activity;
		this.pageNumber = pageNumber;
		this.pageSize   = pageSize;
		this.imageSize  = imageSize;
	}
	public PhotosTask() {
	}

	protected Exception doInBackground(Void... params) {
		try {
			// Example: user id 42 and page 0 give "photos.42.0".
			String key = "photos." + user.getId() + "." + pageNumber;
			photos     = (Photo500[])CacheHelper.NETWORK.get(key);
			// A cache hit skips this whole block, including the profile fill and the friend fetch,
			// so users stays null and only photos are delivered.
			if (photos == null) {
				String ordering      = Session.getSettings(activity).getString("sort", "created_at");
				StreamResponse sr    = Service500.instance.getUserStream(user.getId(), pageNumber, pageSize, imageSize, ordering);
				photos               = sr.getPhotos();
				if (photos != null) {
					// Only photos fetched from the network are counted; cache hits add nothing.
					Stats.views += photos.length;
					CacheHelper.NETWORK.put(key, photos);
				}
				// Profile details and friends are loaded only with the first page.
				if (pageNumber == 0) {
					// fill in the profile details if only a partial user was passed in
					if (user.getAbout() == null) {
						// A null about text marks a partial user; the fields are copied into the
						// existing object rather than replacing it.
						User full    = Service500.instance.getUser(user.getId());
						user.setFriends_count(full.getFriends_count());
						user.setAbout(full.getAbout());
						user.setFirstname(full.getFirstname());
						user.setLastname(full.getLastname());
						user.setPhotos_count(full.getPhotos_count());
						user.setUserpic_url(full.getUserpic_url());
						user.setFullname(full.getFullname());
						user.setUsername(full.getUsername());
						user.setCountry(full.getCountry());
						user.setCity(full.getCity());
						user.setDomain(full.getDomain());
						user.setAffection(full.getAffection());
						user.setFollower_count(full.getFollower_count());
						user.setIn_favorites_count(full.getIn_favorites_count());
						user.setBirthday(full.getBirthday());
						user.setState(full.getState());
					}
					boolean bValue      = Session.getSettings(activity).getBoolean("showrelated", false);
					Boolean showFriends = Session.getSettings(activity).getBoolean("today.showfriends", true);
					// Friends are fetched only if "showrelated" is on (off by default),
					// "today.showfriends" is on (on by default) and the user has at least 6
					// friends.
					if (bValue && showFriends && user.getFriends_count() >= 6) {
						FriendsResponse fr = Service500.instance.getUserFriends(user.getId(), 0, 100);
						users              = fr.getFriends();
						if (users != null) {
							// Arrays.asList writes through to the array, so users is shuffled in
							// place.
							Collections.shuffle(Arrays.asList(users));
						}
					}
				}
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
			// Friends are shown only with the first page and only when the list is not empty.
			if (pageNumber == 0 && users != null && users.length > 0) {
				activity.addResults(this, users);
			}
		} else {
			Log.e(getClass().getName(), result.getMessage(), result);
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
