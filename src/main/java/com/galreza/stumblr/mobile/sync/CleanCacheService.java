/*
 * Deletes files in the background: the static methods queue work into two shared lists and start
 * the service, and onHandleIntent drains those lists on the IntentService worker thread. clean
 * queues an age-range filter that is applied to the image files directly inside the app cache
 * folder. deleteFile queues single files and starts the service only once more than 20 are
 * waiting. Both lists are guarded by synchronizing on the list itself; each item is removed under
 * the lock and processed outside it, so callers can keep adding while deletion runs.
 */
package com.galreza.stumblr.mobile.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorverio.android.util.Strings;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class CleanCacheService extends IntentService {

	private static boolean running = false;

	public CleanCacheService() {
		super("CleanCacheService");
		Log.d(getClass().getName(), "CleanCacheService created");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Skips this intent if a pass is already marked as running; that pass keeps looping until
		// both lists are empty.
		if (running)
			return;

		running = true;
		try {
			File cacheFolder = getCacheDir();
			long sizeRemoved = 0;
			while (true) {
				AgeFilter filter;
				synchronized (filters) {
					if (filters.isEmpty())
						break;
					filter = filters.remove(0);
				}
				// The folder is listed again for each filter, so files removed by an earlier
				// filter are not seen again. list() returns null if the folder can't be read, and
				// that filter is then dropped.
				String cfi[] = cacheFolder.list();
				if (cfi != null) {
					sizeRemoved = 0;
					for (String fileName : cfi) {
						File cacheFile = new File(cacheFolder, fileName);
						if (filter.accept(cacheFile)) {
							sizeRemoved += cacheFile.length();
							cacheFile.delete();
						}
					}
					Log.d(getClass().getName(), "removed: "
							+ Strings.getSizeString(sizeRemoved));
				}
			}
			// Queued single files are deleted only after every queued filter has been applied.
			while (true) {
				File file;
				synchronized (files) {
					if (files.isEmpty())
						break;
					file = files.remove(0);
				}
				sizeRemoved += file.length();
				file.delete();
			}
		} catch (Throwable t) {
			Log.e("syncservice", "run", t);
		} finally {
			running = false;
		}
	}

	/**
	 * Accepts non-directories whose lastModified lies in the inclusive range start to end and
	 * whose name ends in .jpg, .bmp, .png or .jpg.tmp; e.g. with start=1000 and end=2000, a.png
	 * modified at 2000 is accepted but one modified at 2001 is not.
	 */
	static class AgeFilter implements FileFilter {
		long start, end;

		@Override
		public boolean accept(File f) {
			return !f.isDirectory()
					&& f.lastModified() >= start && f.lastModified() <= end
					&& (f.getName().endsWith(".jpg")
							|| f.getName().endsWith(".bmp")
							|| f.getName().endsWith(".png") || f.getName()
							.endsWith(".jpg.tmp"));
		}

	}

	private static ArrayList<AgeFilter> filters = new ArrayList<AgeFilter>();
	private static ArrayList<File> files = new ArrayList<File>();

	public static void clean(Context context, long start, long end) {
		AgeFilter filter = new AgeFilter();
		filter.start = start;
		filter.end = end;
		synchronized (filters) {
			filters.add(filter);
		}
		try {
			Intent intent = new Intent(context.getApplicationContext(),
					CleanCacheService.class);
			context.getApplicationContext().startService(intent);
		} catch (Exception e) {
			Log.e("main", "SyncService", e);
		}
	}

	static public void deleteFile(Context context, File file) {
		int queued;
		synchronized (files) {
			files.add(file);
			queued = files.size();
		}
		// Single deletions are batched: the 21st queued file is the first to start the service,
		// and each later call starts it again until the list is drained.
		if (queued > 20) {
			try {
				Intent intent = new Intent(context.getApplicationContext(),
						CleanCacheService.class);
				context.getApplicationContext().startService(intent);
			} catch (Exception e) {
				Log.e("main", "SyncService", e);
			}

		}
	}
}
