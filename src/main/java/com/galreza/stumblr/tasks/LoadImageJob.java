/*
 * Loads one image into an ImageView off the UI thread. It tries the in-memory THUMBNAILS cache
 * first, then a JPEG file in the app's cache directory, then an HTTP download. The view's tag
 * holds the url it currently wants: the setFromCache methods write it, and tagsMatch checks it so
 * that a reused view is not handed a stale image. On success the bitmap may be put into
 * THUMBNAILS, and the callback's finished is called on the loading thread.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadImageJob implements Runnable {
	protected ImageView imageView;
	protected String url;
	protected Callback<LoadImageJob> callback;
	protected Bitmap bitmap;
	protected BasicActivity context;
	protected int width;
	protected int height;
	protected String cacheKey;
	protected boolean cacheable;
	protected Object key;
	
	public LoadImageJob(Object key, BasicActivity context, ImageView imageView,
			String url, Callback<LoadImageJob> callback, int width, int height, boolean cacheable) {
		super();
		this.imageView = imageView;
		this.url = url;
		this.key = key;
		this.callback = callback;
		this.context = context;
		this.height = height;
		this.width = width;
		this.cacheable = cacheable;
		// For example, height 100 and width 200 give "img.100.200.<url hash>.jpg". The same key
		// names both the memory entry and the disk file, so each requested size of a url is cached
		// separately.
		this.cacheKey = "img."+height+"."+width+"."+url.hashCode()+".jpg";
	}

	public boolean tagsMatch() {
		// A null tag, or a tag for a newer url, gives false.
		return url.equals(imageView.getTag());
	}
	
	/**
	 * Returns true when no usable bitmap was cached, meaning a load is still needed.
	 */
	public boolean setFromCache() {
		Bitmap b = getFromCache();
		imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		imageView.setTag(url);

		return b == null || b.isRecycled();
	}
	public Bitmap getFromCache() {
		Bitmap b = (Bitmap)CacheHelper.THUMBNAILS.get(cacheKey);
		// A recycled bitmap cannot be drawn, so it counts as a miss.
		if (b != null && b.isRecycled()) b = null;
		return b;
	}
	
	/**
	 * Unlike setFromCache, returns true when a usable cached bitmap was set.
	 */
	public boolean setFromCacheRecycle() {
		Drawable d = imageView.getDrawable();
		Bitmap b = getFromCache();
		imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		imageView.setTag(url);
		try {
			if (d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable)d;
				Bitmap bm = bd.getBitmap();
				// The bitmap the view held is recycled unless it is the one just set; any other
				// holder of it, including THUMBNAILS, sees a recycled bitmap (getFromCache then discards it).
				if (bm != null && bm != b) bm.recycle();
			}
		} catch (Exception ex) {
			Log.e("TGA", "recycle", ex);
		}
		return b != null && !b.isRecycled();
	}
	public void run() {
		// When the activity is dead or finishing, nothing is loaded and no callback is made.
		if (tagsMatch() && !context.dead && !context.isFinishing()) {							// if it is the image we want

			bitmap = getFromCache();

			if (bitmap == null) {

				HttpURLConnection conn = null;
				FileOutputStream fos = null;
				try {
					// try a cache first
					File cacheDir = imageView.getContext().getCacheDir();
					File cacheFile = new File(cacheDir, cacheKey);
					if (cacheFile.exists()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;
						options.inInputShareable = true;
						bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
					}
					// A missing or undecodable file falls through to the download.
					if (	bitmap == null	) {																			
						URL u = new URL(url);
						conn = (HttpURLConnection)u.openConnection();
						conn.connect();
						bitmap = BitmapFactory.decodeStream(conn.getInputStream());
						if (bitmap != null) {
							// scale bitmap
							if (height > 0 && width > 0) {
								float dH = ((float)height)/((float)bitmap.getHeight());
								float dW = ((float)width)/((float)bitmap.getWidth());

								// Taking the larger ratio keeps both sides at or above the target.
								// For a 100x100 target and a 400x200 image, dH=0.5 and dW=0.25, so
								// scale=0.5 and the result is 200x100.
								float scale = Math.max(dH, dW);

								if (scale < 1) {																			// shrink only
									int newH = Math.round(bitmap.getHeight() * scale);
									int newW = Math.round(bitmap.getWidth() * scale);
									Bitmap old = bitmap;
									bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
									// Only the scaled copy is kept, so the full-size original is
									// freed at once.
									old.recycle();
								} 
							}
							// Only freshly downloaded bitmaps are written to disk, at quality 80
							// unless the setting changes it.
							if (Session.getSettings(context).getBoolean("cacahe.enabled", true)) {
								try {
									int quality = Session.getSettings(context).getInt("lcache.quality", 80);
									fos = new FileOutputStream(cacheFile);
									bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
								} finally {
									if (fos != null) {
										fos.close();
									}
								}
							}

						}
					}
				} catch (Throwable th) {
					// A failure after decoding, such as a write error, keeps the decoded bitmap,
					// which is still delivered below.
					Log.e(getClass().getName(), "run", th);
				} finally {
					if (conn != null) {
						try {
							conn.disconnect();
						} catch (Throwable th) {
							Log.e(getClass().getName(), "run", th);
						}
					}
				}
			}
			// With no bitmap the callback is never called.
			if (bitmap != null) {
				if (cacheable) {
					CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
				}
				// This runs on the job's thread, so any UI work is left to the callback.
				callback.finished(this);
			}
		}
	}
	/**
	 * Runnable wrapper that reports this job as finished wherever it is run.
	 */
	class Notify implements Runnable {

		@Override
		public void run() {
			callback.finished(LoadImageJob.this);
		}
		
	}

	public ImageView getImageView() {
		return imageView;
	}

	public Callback<LoadImageJob> getCallback() {
		return callback;
	}

	public Object getKey() {
		return key;
	}

	public String getUrl() {
		return url;
	}

	public Context getContext() {
		return context;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	/**
	 * Null until run has produced a bitmap.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
