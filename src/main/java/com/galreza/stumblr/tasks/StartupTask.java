/*
 * Runs the launch work on a background thread, then either opens the main screen or shows an error
 * dialog. doInBackground copies bookmarks from preferences into the database once, deletes cached
 * state files and trims history. It then fills static Session fields such as the version, the
 * intro flag, device flags, fullscreen, the dashboard flag and a traffic baseline, and pads the
 * run to at least two seconds. An Exception that escapes this work becomes the task's result, and
 * onPostExecute branches on it on the UI thread. The class also acts as a Comparator that orders
 * files by modification time.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.MainActivity;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.util.Comparator;
import java.util.Iterator;

import org.joda.time.chrono.ISOChronology;

public class StartupTask extends AsyncTask<Void, Void, Exception> implements Comparator<File>
{
	/**
	 * Host activity: used as the Context for all background work and for the UI calls in
	 * onPostExecute.
	 */
	private Activity activity;

	public StartupTask(Activity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	protected Exception doInBackground(Void... params)
	{
		// start and sleep set a minimum duration; if the work takes 500 ms, the thread later
		// sleeps about 1500 ms more, so the startup screen stays up for at least 2 s.
		long start = System.currentTimeMillis();
		long sleep = 2000;
		Session.downloadCount = 0;
		// Stays null unless an Exception reaches the outer catch. The inner blocks catch Throwable
		// and only log, so their failures never fail startup.
		Exception init = null;
		try
		{
			//initialize tracker in background then continue
			AnalyticsUtils.getInstance(activity);
			
			// migrateBookmarks and purgeHistory catch their own errors. An exception from
			// cleanCache is not caught locally, so it reaches the outer catch and produces the
			// startup error dialog.
			migrateBookmarks();
            cleanCache();
			purgeHistory();
			SharedPreferences settings = Session.getSettings(activity);
			if(Session.accountLinked(activity))
			{
				// Registration only happens for a linked account, and it receives the application
				// context rather than the activity.
				BasicActivity.registerSync(activity.getApplicationContext());
			}
            Session.getUser(activity);
            try
                {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    Session.versionCode = packageInfo.versionCode;
                    // The stored value is compared with the installed version code; the default 0
                    // never equals a real one, so a first run and any upgrade both set showIntro.
                    int versionCode = settings.getInt("introshown", 0);
                    if(versionCode != Session.versionCode)
                    {
                        Session.showIntro = true;
                        Session.introTitle = activity.getString(R.string.intro_title, Session.versionCode);
                    }
                    // Both conditions must hold. Null build fields are passed through
                    // Strings.ifNull with an empty default before the substring test.
                    if(Strings.ifNull(android.os.Build.MANUFACTURER, "").indexOf("Amazon") != -1 && Strings.ifNull(android.os.Build.MODEL, "").indexOf("Kindle Fire") != -1)
                    {
                        Session.kindle = true;
                    }
                    Session.fullscreen = settings.getBoolean("stumblr.fullscreen", true);
                }
                catch (Throwable ex)
                {
                    Log.e("startup", "packageinfo", ex);
                }
            try
            {
                 // Touches Joda-Time's ISO chronology on this thread so its setup cost is paid off
                 // the UI thread; a failure here, or in the camera check, is only logged.
                 ISOChronology.getInstance();
                PackageManager manager = activity.getPackageManager();
                if(manager.hasSystemFeature(PackageManager.FEATURE_CAMERA))
                {
                    Session.hasCamera = true;
                }

            }
            catch(Throwable ex)
            {
                Log.e("startup", "isochron", ex);
            }
            try
            {
                Session.isTablet = isTablet();
                long passed = System.currentTimeMillis() - start;
                if (passed < sleep) {
                    // Sleeps for the rest of the two seconds, recomputed from the clock; an
                    // interrupt is swallowed and startup simply continues early.
                    Thread.sleep(sleep - System.currentTimeMillis() + start);
                }

            }
            catch(InterruptedException ex)
            {
            }
            Session.showDashboard = settings.getBoolean("today.dashboard", false);
			int uid = android.os.Process.myUid();
			// Records the bytes received so far by this app's uid as Session.bytesInStart.
			Session.bytesInStart = TrafficStats.getUidRxBytes(uid);
		}
		catch(Exception ex)
		{
			init = ex;
		}
		return init;
	}

	protected void onPostExecute(Exception result)
	{
	    if (result == null)
	    {
            // On success, MainActivity is started and this activity finished, so Back does not
            // return to the startup screen.
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            activity.finish();
	    }
	    else
	    {
	        // On failure, the dialog's only button finishes the activity, so the app never
	        // proceeds past startup.
	        Log.e(getClass().getName(), "Init", result);
	        String message = activity.getString(R.string.error_startup);
            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            adb.setTitle(activity.getString(R.string.error));
            adb.setMessage(message);
            adb.setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					activity.finish();					
				}
            });
            adb.show();
	    }
	}
	
	/**
	 * Runs once: the "migratebookmarks" flag defaults to true and is committed false only after
	 * the loop. If an exception happens first, the flag stays true and the copy is retried next
	 * launch; the name lookups keep retries from adding duplicates.
	 */
	private void migrateBookmarks()
	{
		try
		{
			SharedPreferences settings = Session.getSettings(activity);
			if(settings.getBoolean("migratebookmarks", true))
			{
				SharedPreferences check = Session.getBookmarks(activity);
				SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(activity);
				BookmarkRecord first = new BookmarkRecord();
				first.setTitle("Stumblr Android");
				first.setName("stumblmaster.tumblr.com");
				// The lookup value is wrapped in double quotes, so key a.example is passed as
				// "a.example" including the quotes.
				if(dao.get("name", "\"stumblmaster.tumblr.com\"") == null)
				{
					dao.save(first);
				}
				
				
				Iterator<String> keys = check.getAll().keySet().iterator();
				while(keys.hasNext())
				{
					String key = keys.next();
					
					BookmarkRecord fake = dao.get("name", "\"" + key + "\"");
					if(fake == null)
					{
						BookmarkRecord bookmark = new BookmarkRecord();
						bookmark.setName(key);
						// The title comes from the stored preference string, falling back to the
						// key itself.
						bookmark.setTitle(check.getString(key, key));
						dao.save(bookmark);
						Log.d("migrate", key +" added to db as  " + bookmark.getLuid());
					}
				}
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("migratebookmarks", false);
				editor.commit();
			}
		}
		catch(Exception ex)
		{
			Log.e("migrate", ex.getMessage());
		}
	}

	/**
	 * Orders older files first; equal timestamps compare as 0.
	 */
	public int compare(File object1, File object2)
	{
		return Double.compare(object1.lastModified(), object2.lastModified());
	}

	/**
	 * Keeps at most history.maxrows rows (default 500) by deleting the oldest. With 520 rows,
	 * toDelete is 20, and the ascending "modified" order makes the first 20 rows the oldest.
	 */
	private void purgeHistory()
	{
		SimpleDAO<HistoryRecord> dao = HistoryRecord.getDao(activity);
		Cursor cursor = null;
		try
		{
			cursor = dao.find("modified asc");
			SharedPreferences settings = Session.getSettings(activity);
			int max = settings.getInt("history.maxrows", 500);
			int count = cursor.getCount();
			if(count > max)
			{
				int toDelete = count - max; 
				for(int x = 0; x < toDelete; x++)
				{
					// The cursor starts before the first row, so each moveToNext takes the
					// next-oldest row; if the cursor runs out, the remaining iterations do
					// nothing.
					if(cursor.moveToNext())
					{
						HistoryRecord h = new HistoryRecord();
						h.load(cursor);
						// Rows without a guid are deleted with the extra true flag; the others use
						// the one-argument delete.
						if(h.getGuid() == null)
						{
							dao.delete(h.getLuid(), true);						
						}
						else
						{
							dao.delete(h.getLuid());
						}
					}
				}
			}
			
		}
		catch(Exception ex)
		{
			Log.e("startup", "cleanhist", ex);
		}
		finally
		{
			// Closed on every path, including when find or load throws.
			if(cursor != null)
				cursor.close();
		}
		
	}

	private void cleanCache()
	{
		File statesCache =
			new File(activity.getFilesDir(), "state");

		if(statesCache.exists())
		{
			// Deletes every entry directly under files/state on each launch; the log line shows
			// each entry's size and whether delete succeeded.
			for(File f : statesCache.listFiles())
			{
				Log.d(getClass().getName(), "Removed " + f.getName() + " " + Strings.getSizeString(f.length()) + "  " + f.delete());
			}
		}
	}
	
	
	private boolean isTablet()
	{
	    boolean result = false;
	    try
	    {
    		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    		// Each side is measured in fractional inches before the diagonal is taken.
    		// For example, 1280x800 at 213 dpi gives about 6.0 and 3.76, so ≈ 7.1 counts as a
    		// tablet. 1920x1080 at 480 dpi gives 4 and 2.25, so ≈ 4.6 does not.
    		double widthInches = (double) metrics.widthPixels / metrics.densityDpi;
    		double heightInches = (double) metrics.heightPixels / metrics.densityDpi;
    		double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
    		// Any error while reading metrics leaves result false, so the device is treated as a
    		// phone.
    		result = diagonalInches >= 6.5;
    		} catch (Exception e) {
    			Log.e("WALLPAPER", "istablet", e);
    		}
    	return result;
	}
	
}
