/*
 * Runs as a background IntentService that trims local storage and refreshes a list of seed blogs.
 * Each handled intent calls run, which empties the state directory, trims the cache directory to a
 * size and age limit, deletes the oldest history rows beyond a configured maximum, and then
 * rebuilds seeds.json from a downloaded name list when that file is missing or more than a week
 * old. Errors are caught and logged, never thrown; a failure while cleaning the cache skips the
 * history purge but not the seed refresh.
 */
package com.galreza.stumblr.mobile.sync;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.galreza.stumblr.mobile.db.DBHelper;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class LimitedSyncService extends IntentService implements Runnable, 
	Comparator<File> {
	
	public static boolean running = false;
	/**
	 * Static, so it is shared by all instances; if DBHelper.getInstance throws, the error is only
	 * logged and the field keeps its earlier value.
	 */
	public static DBHelper dbHelper;
	
	
	public LimitedSyncService() {
		super("SyncService");
		Log.d(this.getClass().getName(), "Limited SyncService created");
		try {
			dbHelper = DBHelper.getInstance(this);
		} catch (Exception e) {
			Log.e("syncservice","init", e);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent's contents are ignored, so every start request runs the full pass.
		run();
	}
	@Override
	public void run() {
		try {
			SharedPreferences settings = getSharedPreferences("settings", 0);
			// Cache cleanup and history purge share this try, so an exception in cleanCache skips
			// purgeHistory, while postSync below still runs.
			try {
				cleanCache(settings);
				purgeHistory();
			} catch (Exception e) {
				Log.e("syncservice","run", e);
			}
			postSync();
		} catch (Exception e) {
			Log.e("syncservice","run", e);
		}
	}
	private void postSync() {
		try {
			File filesDir = this.getFilesDir();
			File outFile = new File(filesDir, "seeds.json");
			
			// refresh the seed file once a week
			long exp = System.currentTimeMillis() - 604800000L;
			boolean refresh = false;
			// With exp at now minus seven days, a file modified eight days ago is refreshed and
			// one modified six days ago is kept.
			if (!outFile.exists() || outFile.lastModified() < exp) {
				refresh = true;
			}
			if (refresh) {
				Log.d("SyncService", "seed db update");
				// get the seed list
				List<String> names = new LinkedList<String>();
				InputStream is = null;
				try {
					URL url = new URL("http://appserver.example/seeds7.txt");
					is = url.openStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(is));
					String line = null;
					while ((line = br.readLine()) != null) {
						// Lines starting with # are skipped; every other line, including an empty
						// one, becomes a seed name.
						if (!line.startsWith("#")) {
							names.add(line);
						}
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}
				ArrayList<Blog> blogs = new ArrayList<Blog>();
				for (String seed : names) {
					try {
						// A seed whose lookup throws is logged and left out, so the written list
						// can be shorter than the name list; only name and title are copied into a
						// fresh Blog.
						Blog temp = JTumblr.instance.getBlog(seed);
						Blog add = new Blog();
						add.setName(temp.getName());
						add.setTitle(temp.getTitle());
						blogs.add(add);
					} catch (Exception e) {
						Log.e(this.getClass().getSimpleName(), "getblogs", e);
					}
				}
				JTumblr.instance.toFile(outFile, blogs);
			}
		} catch (Exception e) {
			// A failed download lands here before toFile is reached, leaving the old file and its
			// timestamp in place, so the next run tries again.
			Log.e("syncservice","run", e);
		}
	}
	
	private void purgeHistory() {
		 SimpleDAO<HistoryRecord> dao = HistoryRecord.getDao(this);
		 
		 Cursor c = null;
		 try {
			 c = dao.find("modified asc");
			 
			 SharedPreferences settings = Session.getSettings(this);
			 
			 int max = settings.getInt("history.maxrows", 500);
			 
			 int count = c.getCount();
			 
			 // Rows come oldest first by modified, so the first count - max rows are deleted; with
			 // 520 rows and the default max of 500, the 20 oldest go.
			 if (count > max) {
				 int stop = count - max;
				 for (int i = 0; i < stop; i++) {
					 if (!c.moveToNext()) {
						 break;
					 }
					 HistoryRecord h = new HistoryRecord();
					 h.load(c);
					 // Rows without a guid use the delete overload with true; rows with a guid use
					 // the one-argument delete.
					 if (h.getGuid() == null) {
						 dao.delete(h.getLuid(), true);
					 }
					 else {
						 dao.delete(h.getLuid());
					 }
				 }
			 }
		 } catch (Exception e) {
			 Log.e("startup","cleanhist", e);
		 }
		 finally {
			 if (c != null) {
				 c.close();
			 }
		 }
	}
	/**
	 * sort descending.  ex -1, 1
	 */
	@Override
	public int compare(File file1, File file2) {
		// Arguments are swapped so that newer files sort first.
		return Double.compare(file2.lastModified(), file1.lastModified());
	}
	/**
	 * removes the state files and deletes cached files once the cache exceeds
	 * the configured limit (5 MB by default) or that are older than 10 days.
	 */
	private void cleanCache(SharedPreferences settings) {
		// cache.limit is in megabytes, so the default 5 gives 5 * 1048576 = 5242880 bytes.
		long maxCacheSize = (settings.getInt("cache.limit", 5)) * 1048576;
		long stored = 0;
		long old = System.currentTimeMillis() - 864000000L;
		
		File dir = new File(this.getFilesDir(), "state");
		if (dir.exists()) {
			// remove state files
			for (File f : dir.listFiles()) {
				Log.d(this.getClass().getName(), "Removed " + f.getName() + " " + Strings.getSizeString(f.length()) + "  " + f.delete());
			}
		}
		File cacheDir = getCacheDir();
		File[] entries = cacheDir.listFiles();
		if (entries != null) {
			// Newest top-level entries come first and so are the ones kept while the budget lasts;
			// files found inside subdirectories are appended to the end of the queue unsorted.
			Arrays.sort(entries, this);
			List<File> files = new ArrayList<File>();
			files.addAll(Arrays.asList(entries));
			File file;
			while (!files.isEmpty()) {
				file = files.remove(0);
				if (file.isDirectory()) {
					for (File f : file.listFiles()) {
						files.add(f);
					}
				}
				else {
					// The budget fills greedily: with a 5 MB limit and 4 MB kept, a 2 MB file is
					// deleted, but a later 0.5 MB file is still kept; a file older than ten days
					// is deleted regardless of room.
					if ((file.length() + stored) > maxCacheSize || (file.lastModified() < old)) {
						// if the file wouldn't fit in or it is too old
						Log.d(this.getClass().getName(), Strings.getSizeString((file.length() + stored)) + " > " + Strings.getSizeString(maxCacheSize) + " deleting "  + file.getPath() + " - " + Strings.getSizeString(file.length()));
						file.delete();
					}
					else {
						stored += file.length();
						Log.d(this.getClass().getName(), Strings.getSizeString(stored) + ": " + file.getPath() + " - " + Strings.getSizeString(file.length()));
					}
				}
			}
		}
		Log.d(this.getClass().getName(), "Stored cache after: " + Strings.getSizeString(stored));
	}
	
}
