/*
 * Syncs likes by saving the photos of the signed-in user's liked posts into a Likes folder under
 * Session.externalDir, instead of making the base class's server round trip. sync calls
 * getLikes(user, 0, 20), derives a file name from each photo's original-size URL and downloads
 * only photos whose file is not already present. Each download counts as an incoming add. A failed
 * download is logged and skipped; the failure status is set only when the whole pass throws.
 */
package com.galreza.stumblr.mobile.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LikesDataClass extends DataClass<HistoryRecord> {

	/**
	 * Uses the HistoryRecord DAO; debug and noDupes only affect the base-class methods.
	 */
	public LikesDataClass(Context context, SharedPreferences settings) {
		super("Likes", "likes", context, HistoryRecord.getDao(context),
				settings);
		debug = false;
		noDupes = true;
	}

	@Override
	public HistoryRecord newRecord() {
		return new HistoryRecord();
	}

	@Override
	public SyncLogRecord sync() {
		synchronized (name) {
			processing = true;
			syncLog = new SyncLogRecord();
			syncLog.setCreated(System.currentTimeMillis());
			syncLog.setModified(System.currentTimeMillis());
			// modAfter ends as the timestamp of the last post in the returned array, converted
			// from seconds to milliseconds (e.g. 1500 becomes 1500000). It is stored as the
			// last-sync time only when a user is logged in.
			long modAfter = 0;
			long tm = 0;
			SharedPreferences.Editor editor = settings.edit();
			try {
				editor.putLong(tsKey + ".start", tm);

				File likesFolder = new File(Session.externalDir, "Likes");
				likesFolder.mkdirs();

				if (Session.loggedIn(context)) {
					User user = Session.getUser(context);
					Post[] posts = JTumblr.instance.getLikes(user, 0, 20);
					if (posts != null) {
						for (Post p : posts) {

							Photo pp[] = p.getPhotos();
							if (pp != null)
								for (Photo photo : pp) {

									File file = new File(
											likesFolder,
											Strings.getFileName(photo
													.getOriginal_size()
													.getUrl(), true, ".jpg"));

									// An existing file counts as already downloaded, so repeated
									// syncs fetch only new photos.
									if (!file.exists()) {
										try {
											download(photo, file);
											syncLog.inAdds++;
										} catch (Exception e) {
											Log.e(getDisplayName(), "sync",
													e);
										}
									}
								}
							modAfter = p.getTimestamp() * 1000L;
						}
					}
					editor.putLong(tsKey, modAfter);
					editor.commit();
				}
			} catch (Exception e) {
				Log.e(name, "sync err", e);
				syncLog.setStatus(SyncLogRecord.STATUS_FAILED);
				syncLog.setDescription(context.getString(R.string.syncerror, e
						.getMessage()));
			} finally {
				processing = false;
				editor.putLong(tsKey + ".end", tm);
				editor.commit();
			}
			return syncLog;
		}
	}

	/**
	 * Writes the body of a GET on the photo's original-size URL into cacheFile, but only on HTTP
	 * 200; other statuses create no file. If writing throws, the partial file is deleted and the
	 * exception propagates.
	 */
	private void download(Photo photo, File cacheFile)
			throws IllegalStateException, IOException {
		HttpURLConnection urlConn = null;
		FileOutputStream fos = null;
		boolean done = false;
		HttpClient httpclient = new DefaultHttpClient();
		try {

			HttpGet httpget = new HttpGet(photo.getOriginal_size().getUrl());

			// Execute the GET call and obtain the response
			HttpResponse getResponse = httpclient.execute(httpget);
			if (getResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity responseEntity = getResponse.getEntity();

				fos = new FileOutputStream(cacheFile);
				responseEntity.writeTo(fos);
				done = true;
			}
		} finally {
			httpclient.getConnectionManager().shutdown();
			if (urlConn != null) {
				urlConn.disconnect();
			}
			if (fos != null) {
				if (!done) {
					cacheFile.delete();
				}
				fos.close();
			}
		}
	}
}
