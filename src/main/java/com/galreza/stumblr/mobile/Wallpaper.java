/*
 * Runs a live wallpaper that downloads blog photos into a private "wallpapers" directory and
 * cycles the displayed image through the stored files. Each engine runs fetchImage and swapImage
 * on a single-thread executor, once when its surface is created and again when it becomes visible
 * after the download or refresh interval has passed. fetchImage picks a post from the source
 * chosen in the preferences, or from a random bookmarked blog, and download scales its first photo
 * and saves it under one of maxFiles rotating JPEG names. swapImage decodes the next stored file
 * and drawFrame paints it, shifted by the launcher's horizontal scroll offset. Preference changes
 * update the intervals or empty the directory.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.view.util.PageList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Wallpaper extends WallpaperService {
	/**
	 * Preferences file name, also used by WallpaperSettings so both read the same settings.
	 */
	public static final String SHARED_PREFS_NAME = "wallpapersettings";
	private File wallpaperDir;
	 
	@Override
	public void onCreate() {
		super.onCreate(); 
		// Created at service start; all engines read and write images here.
		this.wallpaperDir = this.getDir("wallpapers", Context.MODE_WORLD_READABLE);
		this.wallpaperDir.mkdirs();
	}
	 
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine();
	}
	 
	class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener{
		private Bitmap currentImage;
		/**
		 * Milliseconds between image swaps, 86,400,000 (one day) unless the "refreshrate"
		 * preference overrides it.
		 */
		private long refreshRate = 1000*60*60*24;
		private Bitmap defaultBitmap; 
		private int xPixelOffset;
		/**
		 * Milliseconds between downloads, derived from refreshRate by setDownloadRate.
		 */
		private long downloadRate;
		/**
		 * Advanced on every swap to choose the next file index.
		 */
		private int drawCount = 0;
		/**
		 * Advanced on every saved download to choose the next file name.
		 */
		private int fetchCount = 0;
		private int maxFiles = 15;
		private long lastSwap = 0;
		private long lastDownload = 0;
		/**
		 * At most one worker thread, so fetch and swap tasks run one after another. Up to 4 tasks
		 * wait in the queue, and further submissions are rejected.
		 */
		private ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 300, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(4));
		/**
		 * Set while fetchImage runs, so an overlapping call returns at once.
		 */
		private boolean running;
		/**
		 * Set while swapImage runs, so an overlapping call returns at once.
		 */
		private boolean swapping;
		
		private final Runnable mSwapImage = new Runnable() {
			public void run() {
				swapImage();
			}
		};
		private final Runnable mFetchImages = new Runnable() {
			public void run() {
				fetchImage();
			}
		};
		/**
		 * Initialised before the constructor body runs, so it is ready when the listener is
		 * registered.
		 */
		private SharedPreferences mPrefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
		
		WallpaperEngine(){
			super();
			this.mPrefs.registerOnSharedPreferenceChangeListener(this);
			this.onSharedPreferenceChanged(mPrefs, null);
			defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
			currentImage = defaultBitmap;
			SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME,0);
			// The preference is stored as a string of milliseconds and parsed here.
			this.refreshRate = Long.valueOf(sp.getString("refreshrate", String.valueOf(this.refreshRate)));
			this.setDownloadRate(this.refreshRate);
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
	        super.onCreate(surfaceHolder);
	        setTouchEventsEnabled(false);
	        // Queued in this order, so the first swap runs only after the first fetch has
	        // returned.
	        executor.execute(mFetchImages);
	        executor.execute(mSwapImage);
	    }
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			this.executor.shutdownNow();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				try{
					// Each task is resubmitted only once its interval has passed since it last
					// ran; both timestamps start at 0, so the first visible call queues both.
					if(System.currentTimeMillis() > (this.refreshRate+this.lastSwap))
						executor.execute(this.mSwapImage);
					if(System.currentTimeMillis() > downloadRate+this.lastDownload)
					    executor.execute(this.mFetchImages);
				} catch(Exception e){
					Log.e(this.getClass().getName(), "visitbility change",e);
				}
			}
		}	 
		 
		void drawFrame() {
			Canvas c = null;
			SurfaceHolder holder = this.getSurfaceHolder();
			try {
				float scaledWidth = (float)getDesiredMinimumWidth();
				// Example with a desired width of 960 and an image width of 800: sizeDiff 80 and
				// base 80 - 400 = -320.
				int sizeDiff = (getDesiredMinimumWidth()-this.currentImage.getWidth())/2;
				int base = sizeDiff+((this.currentImage.getWidth()/2)*-1);
				float point = (float)currentImage.getWidth()/scaledWidth;
				// Continuing the example: point is about 0.833 and an offset of -480 gives
				// round(-480 * 0.783) = -376, which is then clamped to -320.
				int x = Math.round(this.xPixelOffset*(point-.05f));
				c = holder.lockCanvas();
		        int left=x;
		        // keep the image within the scrollable range
		        if(left > 0)
		        	left=0;
		        else if(left < base)
		        	left = base;
				
				if (c != null) {
					c.drawColor(Color.TRANSPARENT);
					// The splash bitmap is centred instead of scrolled.
					if(this.currentImage != null && this.currentImage != this.defaultBitmap)
						c.drawBitmap(currentImage, left, 0, null);
					else
						c.drawBitmap(this.defaultBitmap, (c.getWidth()>>1)-(this.defaultBitmap.getWidth()>>1), (c.getHeight()>>1)-(this.defaultBitmap.getHeight()>>1), null);
				}
			} catch(Exception e){
				Log.e(this.getClass().getName(), e.getMessage(),e);
			} finally {
				// Unlocked in finally so the surface is posted even if drawing throws.
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
		}
		 
		void swapImage() {
			
			if ( this.swapping ) return;
			this.swapping = true;
			try {
				File[] files = wallpaperDir.listFiles();
				// The early return still runs the finally block, so lastSwap updates and swapping
				// clears.
				if (files.length == 0)
					return;
				// Steps through the files in listing order, e.g. 15 files with a count of 17 gives
				// index 2.
				int randomizer = this.drawCount++ % files.length;
				File sfile = files[randomizer];
				// A file that fails to decode leaves the current image unchanged.
				Bitmap thisimage = BitmapFactory.decodeFile(sfile.getPath());
				if(thisimage != null){
					this.currentImage=thisimage;
					drawFrame();
				}
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.getMessage(),e);
			} finally {
				this.lastSwap = System.currentTimeMillis();
				this.swapping = false;
			}
		}
		 
		void fetchImage() {
			try{
				// Defaults to "myblog". "bookmarks", any other value and every source without a
				// login reach the bookmark fallback below.
				String source = mPrefs.getString("source", "myblog");
				if ( this.running ) return;
				this.running = true;
				Post[] posts = null;
				boolean loggedIn = Session.loggedIn(Wallpaper.this);
				if("myblog".equals(source) && loggedIn){
					User user = Session.getUser(Wallpaper.this);
					posts = JTumblr.instance.getImagePosts(user.getName(),0,20);
				} else if ("following".equals(source) && loggedIn){
					User user = Session.getUser(Wallpaper.this);
					Blog[] blogs = JTumblr.instance.getFollowing(user,0,20);
					if(blogs != null && blogs.length > 0){
						// Picks an index from 0 to length-1.
						int index =  (int)Math.round(Math.random()*((double)blogs.length-1));
						Blog blog = blogs[index];
						posts = JTumblr.instance.getImagePosts(blog, 0,20);
					}
				} else if ("dashboard".equals(source) && loggedIn){
					User user = Session.getUser(Wallpaper.this);
					posts = JTumblr.instance.getDashboard(user,0,20);
				} else if ("likes".equals(source) && loggedIn){
					User user = Session.getUser(Wallpaper.this);
					posts = JTumblr.instance.getLikes(user,0,20);
				}


				// fall back to a random bookmarked blog
				if(posts == null || posts.length == 0){
					SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(Wallpaper.this);
					PageList<BookmarkRecord> records = new PageList<BookmarkRecord>(dao.records());
					BookmarkRecord record = (BookmarkRecord)records.random();
					// Bookmark names lacking the ".tumblr.com" suffix get it appended before posts
					// are requested.
					if(record.getName().endsWith(".tumblr.com"))
						posts = JTumblr.instance.getImagePosts(record.getName(),0,20);
					else
						posts = JTumblr.instance.getImagePosts(record.getName()+".tumblr.com",0,20);
				}


				if(posts != null && posts.length > 0){
					int index =  (int)Math.round(Math.random()*((double)posts.length-1));
					Post post = posts[index];
					Photo[] photos = post.getPhotos();
					if(photos != null && photos.length != 0){
						// Only the first photo of the chosen post is downloaded.
						Photo photo = photos[0];
						download(photo);
					}
				}
			} catch(Exception e){
				Log.e(this.getClass().getName(), e.getMessage(),e);
			} finally {
				this.running = false;
			}
		}
		 
		/**
		 * Requests the original-size image and handles only status 200. lastDownload is set after
		 * any response, but not when an exception propagates.
		 */
		private void download(Photo photo) throws IllegalStateException,
	    IOException {
			HttpURLConnection conn=null;
			FileOutputStream fos=null;
			HttpClient httpclient = null;
			try{
			    httpclient = new DefaultHttpClient();
			    HttpGet httpget = new HttpGet(photo.getOriginal_size().getUrl());
			    HttpResponse response = httpclient.execute(httpget);
			    if(response.getStatusLine().getStatusCode() == 200){
			    	HttpEntity entity = response.getEntity();
			    	Bitmap bitmap = BitmapFactory.decodeStream(entity.getContent());
			    	if(bitmap != null){
			    		int w = this.getDesiredMinimumWidth();
			    		int h = this.getDesiredMinimumHeight();
			    		int len = Math.max(w, h);
			    		boolean upscaling = mPrefs.getBoolean("upscaling", true);
			    		double cw = len/(1.0*bitmap.getWidth());
			    		double ch = len/(1.0*bitmap.getHeight());
			    		// Fits the longer screen side and never enlarges; e.g. with w 960 and h
			    		// 800, a 1280x1024 photo gives min(0.75, 0.9375) = 0.75, which is 960x768.
			    		double scale = Math.min(cw, ch);
			    		if(scale > 1f)
			    			scale = 1f;
			    		if(upscaling && bitmap.getHeight() < this.getDesiredMinimumHeight())
			    			scale = (float)this.getDesiredMinimumHeight()/(float)bitmap.getHeight();
			    		int newHeight = (int)Math.round(bitmap.getHeight()*scale);
			    		int newWidth = (int)Math.round(bitmap.getWidth()*scale);
			    		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
			    		bitmap.recycle();
			    		// center the image vertically on a matte of screen height
			    		if(scaled.getHeight() < h || scaled.getWidth() < w){
			    			Bitmap matte = Bitmap.createBitmap(scaled.getWidth(), h, Bitmap.Config.RGB_565);
			    			Canvas canvas = new Canvas(matte);
			    			canvas.drawColor(Color.TRANSPARENT);
			    			// Offsets the image by half the height difference, e.g. (800 >> 1) -
			    			// (768 >> 1) = 16.
			    			int middle = (h>>1)-(scaled.getHeight()>>1);
			    			canvas.drawBitmap(scaled, 0, middle, null);
			    			bitmap = scaled;
			    			// The scaled copy is recycled once drawn on the matte, and the matte
			    			// is what gets saved.
			    			bitmap.recycle();
			    			scaled = matte;
			    		} 
			    		// Names cycle through 0.jpg to 14.jpg, overwriting old files, and each new
			    		// engine starts again at 0.jpg.
			    		File outFile = new File(wallpaperDir, String.valueOf(this.fetchCount++%this.maxFiles)+".jpg");
			    		fos = new FileOutputStream(outFile);
			    		scaled.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			    	}
			    } 
			    this.lastDownload = System.currentTimeMillis();
			} finally {
				if(conn != null)
					conn.disconnect();
				if(httpclient != null)
					httpclient.getConnectionManager().shutdown();
				if(fos != null)
					fos.close();
			}
		}
		
		private void setDownloadRate(long refreshRate){
			// The smaller of twice the refresh rate or the refresh rate plus 15 minutes, e.g. a
			// 10-minute rate gives 20 minutes and a one-day rate gives one day plus 15 minutes.
			long postDelay = Math.min(2*refreshRate, 1000*60*15+refreshRate);
			try{
				// While fewer than maxFiles images are stored, downloads repeat every 15 seconds;
				// if the listing fails, the computed delay is kept.
				int count = wallpaperDir.list().length;
				if(count < this.maxFiles)
					postDelay = 1000*15;
			} catch (Throwable t){ } 
			this.downloadRate = postDelay;
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
			// Stores the launcher's scroll offset and redraws at once.
			this.xPixelOffset=xPixelOffset;
			this.drawFrame();
		}
		
		public void onSharedPreferenceChanged(SharedPreferences prefs,
		        String key) {
		    // A new refresh rate also recomputes the download interval.
		    if("refreshrate".equals(key)){
		    	this.refreshRate = Long.valueOf(prefs.getString("refreshrate", String.valueOf(this.refreshRate)));
		    	this.setDownloadRate(this.refreshRate);
		    } else if ("source".equals(key) || "upscaling".equals(key))
		    	try{
					// Changing the source or upscaling deletes every stored image, and later
					// fetches refill the directory.
					if(wallpaperDir.exists()){
						File[] list = wallpaperDir.listFiles();
						if(list != null){
							for(File file : list)
								file.delete();
						}
					}
				} catch (Exception e){
					Log.e("Wallpaper", "prefs",e);
				}
		}
	}

}
