/*
 * Loads an image into an ImageView owned by a fragment, trying an in-memory thumbnail cache first,
 * then a JPEG file in the app cache directory, and finally an HTTP download that is downscaled and
 * written back to that file. The setFromCache methods fill the view at once and tag it with the
 * URL. run later checks that tag to tell whether the view still wants this image. When run obtains
 * a bitmap, it stores it in the memory cache if cacheable and passes the job to the callback.
 */
package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FragmentLoadImageJob implements Runnable {
	protected ImageView imageView;
	protected Callback<FragmentLoadImageJob> callback;
	protected BasicFragment fragment;

	protected String url;
	protected String cacheKey;
	protected Bitmap bitmap;
	protected int width;
	protected int height;
	protected boolean cacheable;
	protected Object key;

	public FragmentLoadImageJob(Object key, BasicFragment fragment, ImageView imageView, String url,
			Callback<FragmentLoadImageJob> callback, int width, int height, boolean cacheable) {
		super();
		this.imageView = imageView;
		this.url = url;
		this.key = key;
		this.callback = callback;
		this.fragment = fragment;
		this.height = height;
		this.width = width;
		this.cacheable = cacheable;
		// The target size is part of the key, so one URL gets separate memory and disk entries per
		// size. For example, height 100 and width 200 give "img.100.200.<hash>.jpg".
		cacheKey = "img." + height + "." + width + "." + url.hashCode() + ".jpg";
	}

	public boolean tagsMatch() {
		return url.equals(imageView.getTag());
	}
	
	public boolean setFromCache() {
		Bitmap b = getFromCache();
		imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		imageView.setTag(url);

		// The view always gets a drawable wrapping the bitmap, even a null one. A true result
		// means no usable cached bitmap was found and the caller still needs to load it.
		return (b == null) || b.isRecycled();
	}

    public boolean setFromCacheRecycle() {
        Drawable d = imageView.getDrawable();
        Bitmap b = getFromCache();
        imageView.setImageDrawable(new AstrientBitmapDrawable(b));
        imageView.setTag(url);

        try {
            // The previous bitmap is recycled only when it differs from the one just set, since
            // recycling the displayed bitmap would break drawing. Errors are logged rather than
            // thrown.
            if(d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) d;
                Bitmap bm = bd. getBitmap();
                if(bm != null && bm != b) {
                	bm.recycle();
                }
            }
        }catch (Exception e) {
            Log.e("TGA", "recycle", e);
        }

        return (b == null) || b.isRecycled();
    }


	public Bitmap getFromCache() {
		Bitmap bitmap = (Bitmap) CacheHelper.THUMBNAILS.get(cacheKey);

		// A recycled bitmap can no longer be drawn, so it counts as a cache miss.
		if (bitmap != null && bitmap.isRecycled()) {
			bitmap = null;
		}

		return bitmap;
	}

	public void run() {
		// If the view was retagged for another URL, this job is stale and does nothing.
		if (!tagsMatch()) {
			return;
		}
		
		if (fragment.dead || fragment.getActivity() == null) return;

		bitmap = getFromCache();

		if (bitmap == null) {
			try {
				File cacheDir = imageView.getContext().getCacheDir();
				File cacheFile = new File(cacheDir, cacheKey);

				if (cacheFile.exists()) {

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					options.inInputShareable = true;

					bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
				}

				if (bitmap == null) {
					HttpURLConnection conn = null;

					try {
						URL u = new URL(url);
						conn = (HttpURLConnection) u.openConnection();
						conn.connect();
						bitmap = BitmapFactory.decodeStream(conn.getInputStream());

						if (bitmap != null) {
							if (height > 0 && width > 0) {
								float dH = (float) height / bitmap.getHeight();
								float dW = (float) width / bitmap.getWidth();
								// The larger ratio keeps the image covering both target sides, and
								// only downscaling happens. For example, a 400x300 bitmap with
								// target width 200 and height 100 gives dW 0.5 and dH 0.333. It
								// scales by 0.5 to 200x150.
								float scale = Math.max(dH, dW);

								if (scale < 1f) {
									int newH = Math.round(bitmap.getHeight() * scale);
									int newW = Math.round(bitmap.getWidth() * scale);
									bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
								}
							}

							// The disk copy is written only when this setting is on (default
							// true), using the JPEG quality setting (default 80).
							boolean enabled = Session.getSettings(fragment.getActivity()).getBoolean("cacahe.enabled", true);

							if (enabled) {
								FileOutputStream fos = null;

								try {
									int quality = Session.getSettings(fragment.getActivity()).getInt("lcache.quality", 80);
									fos = new FileOutputStream(cacheFile);
									bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
								} finally {
									if (fos != null) {
										fos.close();
									}
								}
							}
						}
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}

				}
			} catch (Throwable e) {
				// Any failure is only logged and may leave bitmap null, in which case no callback
				// follows.
				Log.e(this.getClass().getName(), "run", e);
			}
		}

		if (bitmap != null) {
			if (cacheable) {
				CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
			}
			// The callback runs on whatever thread executes run.
			callback.finished(FragmentLoadImageJob.this);
		}
	}

	class Notify implements Runnable {
		public void run() {
			callback.finished(FragmentLoadImageJob.this);
		}
	}

	public ImageView getImageView() {
		return imageView;
	}

	public Callback<FragmentLoadImageJob> getCallback() {
		return callback;
	}

	public Object getKey() {
		return key;
	}

	public String getUrl() {
		return url;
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
	 * This is null until run has produced a bitmap.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
