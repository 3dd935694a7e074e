/*
 * Runs one background maintenance pass: it trims the app cache, refreshes the logged-in user and a
 * rotating slice of followed blogs, optionally records liked posts, syncs history, bookmarks and
 * favorites when an account is linked, and finally turns files dropped in a download folder into
 * posts. The order of those stages is fixed by run(), and each stage catches and logs its own
 * failures so later stages still get a chance. The static running flag stops overlapping syncs,
 * and the static dbHelper set by the constructor gates the browser sync. The service is also its
 * own Comparator, ordering files oldest first for cache trimming.
 */
package com.galreza.stumblr.mobile.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.db.DBHelper;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.Stats;
import com.galreza.stumblr.net.UploadService;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class SyncService extends IntentService implements Runnable, Comparator<File> {
	/**
	 * Static, so it is shared across instances; it is set and cleared only inside sync().
	 */
	public static boolean running = false;
	/**
	 * Static and reassigned by every constructor; sync() does nothing while it is null, for
	 * example when getInstance threw.
	 */
	public static DBHelper dbHelper;

	public SyncService() {
		super("SyncService");
		Log.d(getClass().getName(), "SyncService created");

		try {
			// A failure is only logged, which leaves dbHelper at whatever value it already had.
			dbHelper = DBHelper.getInstance(this);
		} catch (Exception e) {
			Log.e("syncservice", "init", e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent's contents are ignored; every delivery triggers the same full pass on the
		// IntentService worker thread.
		run();
	}

	@Override
	public void run() {
		try {
			SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
			try {
				// Cache cleanup has its own catch so that a failure here, including a null
				// directory listing, does not skip the user, sync and queue stages.
				cleanCache(settings);
			} catch (Exception e) {
				Log.e("syncservice", "run", e);
			}
			if (Session.loggedIn(this)) {
				updateUser();
				getLikes(settings);
			}
			if (Session.accountLinked(this)) {
				sync(getApplicationContext(), settings);
			}
			// The queue needs a logged-in user because every upload and post is made as the
			// session user.
			if (Session.loggedIn(this)) {
				checkQueue();
			}
		} catch (Exception e) {
			Log.e("syncservice", "run", e);
		}
	}

	/**
	 * Get likes if enabled
	 * @param settings
	 */
	public void getLikes(SharedPreferences settings) {
		// Likes sync is off unless enabled, and its log record is saved even when nothing changed,
		// unlike the per-class records in sync().
		if (settings.getBoolean("sync.likes", false)) {
			try {
				DataClass<?> s = new LikesDataClass(this, settings);
				SyncLogRecord slr = s.sync();
				SimpleDAO<SyncLogRecord> dao = SyncLogRecord.getDao(this);
				dao.save(slr);
			} catch (Exception e) {
				Log.e("syncservice", "run", e);
			}
		}
	}

	/**
	 * Keep the following/blogs updated
	 */
	public void updateUser() {
		try {
			User ru = Session.getUser(this);
			// The stored session user is refreshed from the server and saved back, so the
			// following count used below is current.
			User user = JTumblr.instance.getUser(ru);
			
			Session.save(this, user);

			int followingCount = user.getFollowing();

			File f = new File(getFilesDir(), "following.json");

			// These empty defaults make a missing cache file always trigger a refresh: lastSync 0
			// is more than a day old.
			Blog[] le = new Blog[0];
			
			long lastSync = 0;
			
			if (f.exists()) {
				le = JTumblr.instance.parseFile(f, Blog[].class);
				lastSync = f.lastModified();
			}
			try {
				// Refresh when the cache holds fewer blogs than the account follows, or the file
				// is older than 86400000 ms, which is 24 hours.
				if (le.length < followingCount || lastSync < System.currentTimeMillis() - 86400000L) {
                    // Ceiling division into pages of 20; for example, 45 followed blogs gives (45
                    // + 19) / 20 = 3 pages.
                    int pages = (followingCount + 19) / 20;

                    HashMap<String, Blog> blogMap = new HashMap<String, Blog>();

                    // Cached blogs are keyed by name, so a freshly fetched blog with the same name
                    // replaces its cached entry.
                    for (Blog l : le) {
                        blogMap.put(l.getName(), l);
                    }

                    // rotate through the pages of followed blogs by day of year
                    int n = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % Math.max(pages, 1);
                    

                    // Only one page is fetched per run. With 3 pages on day 100, n = 100 % 3 = 1,
                    // so offset 20 and limit 20. Math.max avoids a modulo by zero when nothing is
                    // followed.
                    le = JTumblr.instance.getFollowing(user, 20 * n, 20);

                    for (Blog l : le) {
                        blogMap.put(l.getName(), l);
                    }

                    le = blogMap.values().toArray(new Blog[] {});

                    // The kept 200 are whichever come first in HashMap iteration order, not the
                    // newest.
                    if (le.length > 200) {
                        Blog[] destination = new Blog[200];
                        System.arraycopy(le, 0, destination, 0, destination.length);
                        le = destination;
                    }

                    // An empty result is not written, so the old file and its old timestamp stay
                    // and the refresh is retried next run.
                    if (le.length > 0) {
                        JTumblr.instance.toFile(f, le);
                    }
                }
			} catch (Exception e) {
				Log.e(getClass().getName(), "updateUser", e);
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "updateUser", e);
		}
	}

	/**
	 * Do the actual browser data sync
	 * 
	 * @param context
	 * @param settings
	 */
	public void sync(Context context, SharedPreferences settings) {
		// A sync already in progress makes this call a no-op; past this point the finally block
		// clears the flag on every path.
		if (running) {
			return;
		} else {
			Log.d(getClass().getName(), "Starting synchronzation");
			running = true;
			try {
				// Both a database helper and a registered device are needed; otherwise nothing is
				// synced, though the flag is still reset.
				if (dbHelper != null) {
				DeviceRecord device = Session.getDevice(context);
				if (device != null) {
						try {
							ArrayList<DataClass<?>> dataClasses = new ArrayList<DataClass<?>>(3);

							dataClasses.add(new HistoryDataClass(context, settings));
							dataClasses.add(new BookmarksDataClass(context, settings));
							dataClasses.add(new FavoritesDataClass(context, settings));
	
							SimpleDAO<SyncLogRecord> dao = SyncLogRecord.getDao(context);
	
							for (DataClass<?> t : dataClasses) {
	
								SyncLogRecord slr = t.sync();
								slr.setDescription(t.getDisplayName());
								// A record is stored only if some count is non-zero or the status
								// is non-zero, but the analytics event below is sent for every
								// class.
								if (slr.inAdds > 0 || slr.inDeletes > 0 || slr.inUpdates > 0 || slr.outAdds > 0 || slr.outDeletes > 0 || slr.outUpdates > 0 || slr.getStatus() != 0) {
									dao.save(slr);
								}
	
								AnalyticsUtils.getInstance(context).trackEvent("Sync", t.getName(), "" + slr.inAdds + "," + "," + slr.inDeletes + "," + slr.inUpdates + " i<>o " + slr.outAdds + "," + slr.outDeletes + "," + slr.outUpdates, 1L);
							}
						} catch (Exception e) {
							// An exception from one data class ends the loop, so the remaining
							// classes are not synced on this pass.
							Log.e(getClass().getName(), "onHandleIntent", e);
						}
					}
				}
			} catch (Exception e) {
				Log.e("syncservice", "run", e);
			} finally {
				running = false;
			}
		}
	}

	/**
	 * Upload queued images from the stumblerq download directory and post
	 * the image URLs listed in the first .queue and .post files found there
	 */
	private void checkQueue() {
		try {
            // The queue folder lives in the public Downloads directory; if it is absent there is
            // nothing to process.
            File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "stumblerq");
            if (!root.exists()) {
                return;
            }
            SharedPreferences settings = Session.getSettings(this);
            boolean override = settings.getBoolean("post.twitteroverride", false);
            User user = Session.getUser(this);
            UploadService uploadService = new UploadService();
            // listFiles gives no particular order, so which items fall within the limit varies.
            File[] files = root.listFiles();
            // The variable i counts handled items across images, queue files and post files, with
            // at most 5 per pass. An image whose upload throws never reaches the increment, so
            // failures do not use up the limit.
            int limit = 5;
            int i = 0;
            int postCount = 0;
            int queueCount = 0;
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.US);
                if (name.endsWith(".jpg") || name.endsWith(".gif") || name.endsWith(".png") || name.endsWith(".bmp")) {
                    try {
                        String url = "http://upload.example/u";
                        String imageUrl = uploadService.upload(url, user, file);
                        // The image is deleted only when the post reports status "201", so a
                        // failed post leaves the file for the next pass.
                        if ("201".equals(JTumblr.instance.postPic(user, imageUrl, "", override, true).getMeta().getStatus())) {
                            Stats.uploads++;
                            file.delete();
                        }
                        if (++i >= limit) {
                            break;
                        }
                    } catch (Throwable t) {
                        Log.e("syncservice", "run", t);
                    }
                } else if (name.endsWith(".queue")) {
                    // Only the first .queue file per pass is read; any later ones are counted and
                    // skipped.
                    if (queueCount++ < 1) {
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(file);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                try {
                                    // only post lines that are valid URLs
                                    new URL(line.trim());

                                    JTumblr.instance.postPic(user, line.trim(), "", override, true);

                                } catch (Exception e) {
                                    Log.e("syncservice", "run", e);
                                }
                            }
                        } catch (Throwable t) {
                            Log.e("syncservice", "run", t);
                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (Exception e) {
                                    // ignored
                                }
                            }
                            // Deleting in finally means a queue file is consumed once, even if
                            // some or all of its lines failed.
                            file.delete();
                        }
                        if (++i >= limit) {
                            break;
                        }
                    }
                } else if (name.endsWith(".post")) {
                    // This is handled like .queue except that postPic receives false as its last
                    // argument instead of true.
                    if (postCount++ < 1) {
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(file);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                            String line;
                            while ((line = reader.readLine()) != null) {
                                try {
                                    // only post lines that are valid URLs
                                    new URL(line.trim());

                                    JTumblr.instance.postPic(user, line.trim(), "", override, false);

                                } catch (Exception e) {
                                    Log.e("syncservice", "run", e);
                                }
                            }
                        } catch (Throwable t) {
                            Log.e("syncservice", "run", t);
                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (Exception e) {
                                    // ignored
                                }
                            }
                            file.delete();
                        }
                        if (++i >= limit) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("syncservice", "run", e);
        }
    }

	@Override
	public int compare(File object1, File object2) {
		// Comparing millisecond timestamps gives an ascending sort, so the oldest file comes
		// first.
		return Double.compare(object1.lastModified(), object2.lastModified());
	}

    /**
     * Remove old and extra cache files
     * @param settings
     */
    private void cleanCache(SharedPreferences settings) {
		// The limit is in megabytes, with a default of 5, giving 5 * 1024 * 1024 = 5242880 bytes.
		int cacheSize = settings.getInt("cache.limit", 5) * 1024 * 1024;

		int cacheTime = 3;
			long cacheTemp = 0;
			long cacheLength = 0;

			// Three days is 259200000 ms, which fits in int arithmetic.
			long threshold = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * cacheTime);

			File cacheFolder = getCacheDir();

			for (File f : cacheFolder.listFiles()) {
				// Stale files that are deleted add nothing; fresh files and stale files whose
				// delete fails count toward the total.
				if (f.lastModified() < threshold && f.delete()) {
				} else {
					cacheLength += f.length();
				}
			}

        // The folder is listed again after the deletions, then the oldest files are removed until
        // the total is within the limit. For example, 7 MB against 5 MB deletes the oldest files
        // until at least 2 MB has been subtracted.
        File[] files = cacheFolder.listFiles();
        Arrays.sort(files, this);
        Log.d(getClass().getName(), files.length + " Stored cache before: " + Strings.getSizeString(cacheLength));
        for (int i = 0, limit = files.length; cacheLength > cacheSize && i < limit; i++) {
            cacheTemp = files[i].length();
            cacheLength -= cacheTemp;
            files[i].delete();
        }
        Log.d(getClass().getName(), "Stored cache after: " + Strings.getSizeString(cacheLength));
    }

}
