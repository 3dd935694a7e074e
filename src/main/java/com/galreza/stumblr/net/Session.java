/*
 * Holds process-wide state shared across the app: the current photo and blog, shared executors,
 * counters, display flags, and lazily loaded user and device records. The user and device records
 * are read from JSON files in the private files directory on first access and cached in static
 * fields; logout and unlink clear both the cache and the file. The download methods turn a URL or
 * Photo500 into a MobilePhoto where needed, serialize it into an Intent and start DownloadService.
 * Settings and bookmarks live in two private SharedPreferences files.
 */
package com.galreza.stumblr.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Photo.AltSize;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.galroto.px.Photo500;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.TransferListAdapter;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.tasks.SaveFileTask;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public final class Session
{
    /**
     * Static, so the stack of blogs outlives any one activity.
     */
    public static final Stack<MobileBlog> backStack = new Stack<MobileBlog>();
    public static final NumberFormat numberFormat = NumberFormat.getNumberInstance();

	public static final String SETTINGS_NAME = "settings";
	public static final String SETTINGS_BOOKMARKS_NAME = "bookmarks";

    private static String userAgent;
    private static ObjectMapper mapper;
    private static User user;
    private static DeviceRecord device;
    private static String androidId;
    
    public static String introTitle;

    public static MobilePhoto currentPhoto;
    public static MobileBlog currentBlog;
    public static ArrayList<MobilePhoto> lastModel;
    public static ArrayList<Photo500> last500Model;
    public static Bitmap lastBitmap;

    /**
     * Saved images go into a subfolder of the shared Pictures directory; DownloadService shows
     * this path in its notification and scans it.
     */
    public static File externalDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Stumbler");
    public static File uploadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Stumbler Uploads");

    /**
     * Two fixed pools, of four and three threads, kept apart so that work queued in one does not
     * wait behind the other; shutdown() stops both.
     */
    public static final ThreadPoolExecutor thumbnailFetcher = (ThreadPoolExecutor) Executors.newFixedThreadPool(4); 
    public static final ThreadPoolExecutor photoThumbnailFetcher = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
    /**
     * DownloadService increments this after each saved file and shows it in the notification text
     * and badge number.
     */
    public static int downloadCount = 0;

    public static boolean hasCamera = false;
    public static boolean fullscreen;
	public static boolean kindle;
	public static long bytesInStart = 0;
    public static int versionCode;
    public static boolean showDashboard;
    public static boolean showIntro = false;
	public static boolean isTablet = false;
	public static boolean black = false;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void execute(AsyncTask<T, ?, ?> asyncTask, T... args) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		}
		else {
			asyncTask.execute(args);
		}
	}

	public static File getExternalDir()
	{
		return externalDir;
	}

	public static void init()
    {
    	
    }

    /**
     * setTheme only takes effect before the activity inflates its views, so this must run early in
     * the activity's creation. Kindle mode forces the status bar on whatever the fullscreen
     * setting is.
     */
    public static void kindleCheck(BasicActivity basicActivity)
    {
    	if(kindle) {
    		basicActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            basicActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}

    	else {
	    	if(Session.fullscreen) {
	    		basicActivity.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
	    	}
	    	else if(basicActivity.applyTheme) {
	    		basicActivity.setTheme(android.R.style.Theme_NoTitleBar);
	    	}
    	}
    }

    public static void download(Context context, String dash, String url)
    {
    	// A bare URL is wrapped as a one-size photo whose single 800x800 entry is both alt size
    	// and original. MobilePhoto.setPhoto therefore makes it the thumbnail, middle and largest
    	// size at once; the original-size override needs fewer than 640000 pixels, and 800*800 is
    	// exactly that, so it does not apply.
    	AltSize alt = new AltSize();
    	alt.setUrl(url);
    	alt.setHeight(800);
    	alt.setWidth(800);
    	AltSize[] array = new AltSize[]{alt};
    	Photo photo = new Photo();
    	photo.setAlt_sizes(array);
    	photo.setPostUrl(url);
    	photo.setOriginal_size(alt);
        MobilePhoto model = new MobilePhoto(photo);
    	Session.download(context, dash, model);
    }

    public static void download(Context context, Photo500 photo500)
    {
    	// Same wrapping as the URL version, with the description copied into the caption and no
    	// blog title sent.
    	AltSize alt = new AltSize();
    	alt.setUrl(photo500.getImage_url());
    	alt.setHeight(800);
    	alt.setWidth(800);
    	AltSize[] array = new AltSize[]{alt};
    	Photo photo = new Photo();
    	photo.setAlt_sizes(array);
    	photo.setCaption(photo500.getDescription());
    	photo.setPostUrl(photo500.getImage_url());
    	photo.setOriginal_size(alt);
        MobilePhoto model = new MobilePhoto(photo);
    	Session.download(context, null, model);
    }

    public static void download(Context context, String dash, Photo500 photo500)
    {
    	AltSize alt = new AltSize();
    	alt.setUrl(photo500.getImage_url());
    	alt.setHeight(800);
    	alt.setWidth(800);
    	AltSize[] array = new AltSize[]{alt};
    	Photo photo = new Photo();
    	photo.setAlt_sizes(array);
    	photo.setCaption(photo500.getDescription());
    	photo.setPostUrl(photo500.getImage_url());
    	photo.setOriginal_size(alt);
        MobilePhoto model = new MobilePhoto(photo);
    	Session.download(context, dash, model);
    }

    /**
     * Only the wrapped Photo and the Post go into the Intent, as JSON. DownloadService rebuilds
     * the MobilePhoto, so the size choices and any thumbnail bitmap are not sent, and the blog
     * title extra is left out when dash is null. A confirmation toast follows a started service,
     * and an error toast follows any failure while building the Intent or starting the service.
     */
    public static void download(Context context, String dash, MobilePhoto photoModel)
    {
        try
        {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("photo", JTumblr.instance.toString(photoModel.getPhoto()));
            Post post = photoModel.getPost();
            if(post != null) {
            	intent.putExtra("post", JTumblr.instance.toString(post));
            }
            if (dash != null) {
                intent.putExtra("blogtitle", dash);
            }
            context.startService(intent);

            Toast toast = Toast.makeText(context.getApplicationContext(), context.getString(R.string.saving, photoModel.getSafeName()), Toast.LENGTH_SHORT);
            toast.show();
        }
        catch (Exception e)
        {
            Toast toast = Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_unknown, photoModel.getSafeName()), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Same Intent as download but with no toast; failures are only logged.
     */
    public static void downloadSilent(Context context, String dash, MobilePhoto photoModel)
    {
        try
        {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("photo", JTumblr.instance.toString(photoModel.getPhoto()));
            Post post = photoModel.getPost();
            if(post != null) {
            	intent.putExtra("post", JTumblr.instance.toString(post));
            }
            if (dash != null) {
                intent.putExtra("blogtitle", dash);
            }
            context.startService(intent);
        }
        catch (Exception e)
        {
            Log.e("session", "getDevice", e);
        }
    }

    public static void downloadLike(Context context, String dash, MobilePhoto photoModel)
    {
        try
        {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("photo", JTumblr.instance.toString(photoModel.getPhoto()));
            // Adds a boolean like flag to the otherwise identical download Intent.
            intent.putExtra("like", true);
            Post post = photoModel.getPost();
            if(post != null) {
            	intent.putExtra("post", JTumblr.instance.toString(post));
            }
            if (dash != null) {
                intent.putExtra("blogtitle", dash);
            }
            context.startService(intent);
        }
        catch (Exception e)
        {
            Log.e("session", "getDevice", e);
        }
    }

    public static boolean accountLinked(Context context)
    {
        // Linked means a device record is cached or can be read from device.info.
        return getDevice(context) != null;
    }

    public static boolean loggedIn(Context context)
    {
    	User u = getUser(context);
        // Logged in needs a stored user with both a token and a secret present.
        return u != null && !Strings.isNull(u.getToken()) && !Strings.isNull(u.getSecret());
    }

    public static boolean unlink(Context context)
    {
        File file = getDeviceFile(context);
        // Clearing the cached record first makes later getDevice calls go back to disk, where the
        // file is gone. Returns false if the file was absent or could not be deleted.
        device = null;
        return file.delete();
    }

    public static boolean logout(Context context)
    {
        File file = getUserFile(context);
        // Same pattern as unlink, for the user record and user.info.
        user = null;
        return file.delete();
    }

    public static SharedPreferences getSettings(Context context) {
    	return context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    }

	private static TransferListAdapter transferListAdapter;

	/**
	 * The one list of SaveFileTask transfers, shared by every screen.
	 */
	public static synchronized TransferListAdapter getTransferListAdapter(Context context)
	{
		if (transferListAdapter == null)
		{
			// The application context is used so that the shared adapter does not keep an activity
			// alive.
			transferListAdapter = new TransferListAdapter(context.getApplicationContext(), R.layout.downloadrow, new ArrayList<SaveFileTask>());
		}
		return transferListAdapter;
	}

	public static SharedPreferences getBookmarks(Context context)
	{
    	return context.getSharedPreferences(SETTINGS_BOOKMARKS_NAME, Context.MODE_PRIVATE);
	}

	public static void setPref(Context context, String key, String value) {
    	SharedPreferences prefs = getSettings(context);
    	Editor edit = prefs.edit();
    	edit.putString(key, value);
    	// commit writes synchronously on the calling thread; its success result is ignored here.
    	edit.commit();
    }
    
    public static void introShown(Context context) {
    	SharedPreferences prefs = getSettings(context);
    	Editor edit = prefs.edit();
    	// Records the versionCode for which the intro was last shown.
    	edit.putInt("introshown", versionCode);
    	edit.commit();
    }

    public static String getUserAgent()
    {
        // Built once and reused, from the device's product name, brand and Android release.
        if (userAgent == null)
        {
            try
            {
                StringBuilder builder = new StringBuilder();
                builder.append("Mozilla (appmaker.example; ");
                builder.append(Build.PRODUCT);
                builder.append("; ");
                builder.append(Build.BRAND);
                builder.append("; ");
                builder.append(Build.VERSION.RELEASE);
                builder.append("; )");
                userAgent = builder.toString();
            }
            catch (Exception e)
            {
                Log.v("Session.init", e.getMessage());
                userAgent = "Mozilla (STU)";
            }
        }
        return userAgent;
    }

    public static String getAndroidId()
    {
        // Built once as brand, product and release separated by spaces, so it names the device
        // model and OS version rather than a single device.
        if (androidId == null)
        {
            try
            {
                StringBuilder builder = new StringBuilder();
                builder.append(Build.BRAND);
                builder.append(" ");
                builder.append(Build.PRODUCT);
                builder.append(" ");
                builder.append(Build.VERSION.RELEASE);
                androidId = builder.toString();
            }
            catch (Exception e)
            {
                Log.v("Session.init", e.getMessage());
                androidId = "Stumbler";
            }
        }
        return androidId;
    }

    public static File getUserFile(Context context)
    {
    	return new File(context.getFilesDir(), "user.info");
    }
    
    /**
     * Writes the user record as JSON to user.info, replacing any earlier file.
     */
    public static void save(Context context, User user) throws JsonGenerationException, JsonMappingException, IOException
    {
    	File file = getUserFile(context);
        ObjectMapper mapper = getObjectMapper();
        mapper.writeValue(file, user);
    }
    
    public static File getDeviceFile(Context context)
    {
    	return new File(context.getFilesDir(), "device.info");
    }
    
    /**
     * Uses the mapper the caller passes in, not getObjectMapper.
     */
    public static void save(Context context, ObjectMapper mapper, DeviceRecord device) throws JsonGenerationException, JsonMappingException, IOException
    {
    	File file = getDeviceFile(context);
		mapper.writeValue(file, device);
    }

    public static ObjectMapper getObjectMapper() {
		if(mapper == null) {
	    	mapper = new ObjectMapper();
	        // Unknown JSON properties are ignored, so files with fields the target classes lack
	        // still load.
	        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		return mapper;
    }

    public static DeviceRecord getDevice(Context context)
    {
        if (device == null)
        {
            // If the file is absent or unreadable the field stays null, and the next call tries
            // again.
            try
            {
            	File file = getDeviceFile(context);
            	if(file.exists()) {
	                ObjectMapper mapper = getObjectMapper();
	                device = mapper.readValue(file, DeviceRecord.class);
            	}
            }
            catch (Exception e)
            {
            	Log.e("session", "getDevice", e);
            }
        }
        return device;
    }

    public static User getUser(Context context)
    {
        if (user == null)
        {
            try
            {
            	File file = getUserFile(context);
            	if(file.exists()) {
	                ObjectMapper mapper = getObjectMapper();
	                user = mapper.readValue(file, User.class);
            	}
            }
            catch (Exception e)
            {
            	Log.e("session", "getUser", e);
            }
        }
        return user;
    }

	public static void shutdown()
	{
		// shutdownNow interrupts running tasks and drops queued ones. The executors are final and
		// never rebuilt, so any later submission to them is rejected.
		thumbnailFetcher.shutdownNow();
		photoThumbnailFetcher.shutdownNow();
	}
}
