/*
 * Loads a thumbnail bitmap for an ImageView and hands it to a Callback. run works through three
 * sources in order, stopping at the first that yields a bitmap: the shared in-memory THUMBNAILS
 * cache, then a JPEG file in the app cache directory, then a download from url. A downloaded image
 * is downscaled toward the requested size and, if the setting allows, saved as that disk file. The
 * setFromCache methods show a cached bitmap right away and tag the view with url, and run later
 * compares against that tag before doing any work.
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
import com.galreza.stumblr.util.Symbiot;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LoadImageJob2 implements Runnable {
    protected ImageView imageView;
    protected String url;
    protected Object key;
    protected Callback<LoadImageJob2> callback;
    protected int height;
    protected int width;
    protected Symbiot symbiot;
    protected boolean cacheable;
    /**
     * Holds the result of run, which the callback reads through getBitmap.
     */
    protected Bitmap bitmap;
    /**
     * One key names both the memory-cache entry and the disk file, so both tiers hit for the same
     * url at the same size.
     */
    protected String cacheKey;

    public LoadImageJob2(Object key, Symbiot symbiot, ImageView imageView, String url, Callback<LoadImageJob2> callback, int width, int height, boolean cacheable) {
        this.imageView = imageView;
        this.url = url;
        this.key = key;
        this.callback = callback;
        this.height = height;
        this.width = width;
        this.symbiot = symbiot;
        this.cacheable = cacheable;
        // Height comes before width, so height 100 and width 200 give img.100.200.<url hash>.jpg;
        // the same url at another size gets its own entries.
        this.cacheKey = "img."+height+"."+width+"."+url.hashCode() +".jpg";
    }

    /**
     * True only while the view is still tagged with this url, so a view re-tagged for another
     * image makes a queued job do nothing; a null tag gives false.
     */
    public boolean tagsMatch() {
        return url.equals(this.imageView.getTag());
    }

    /**
     * The drawable is replaced even on a miss, wrapping a null bitmap, and the view is tagged
     * either way; the return says whether a live cached bitmap is now shown.
     */
    public boolean setFromCache() {
        Bitmap b = getFromCache();
        this.imageView.setImageDrawable(new AstrientBitmapDrawable(b));
        this.imageView.setTag(url);
        return b != null && !b.isRecycled();
    }

    /**
     * Before swapping in the cached bitmap, it keeps the view's old drawable. Afterwards it
     * recycles that drawable's bitmap only if the drawable is an AstrientBitmapDrawable and the
     * bitmap is not the one just set, so the displayed bitmap is never destroyed. Errors while
     * recycling are only logged.
     */
    public boolean setFromCacheRecycle() {
        Drawable d = this.imageView.getDrawable();
        Bitmap b = getFromCache();
        this.imageView.setImageDrawable(new AstrientBitmapDrawable(b));
        this.imageView.setTag(url);
        try {
            if (d instanceof AstrientBitmapDrawable) {
                BitmapDrawable abd = (BitmapDrawable) d;
                Bitmap old = abd.getBitmap();
                if (old != null && old != b) {
                    old.recycle();
                }
            }
        } catch (Exception e) {
            Log.e("TGA", "recycle", e);
        }
        return b != null && !b.isRecycled();
    }

    /**
     * A recycled entry counts as a miss, so this never returns a recycled bitmap.
     */
    public Bitmap getFromCache() {
        Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(cacheKey);
        if (b != null && b.isRecycled()) {
            b = null;
        }
        return b;
    }

    public void run() {
        // When the view has moved on or the Symbiot is not alive, the job returns without touching
        // any cache or calling the callback.
        if (tagsMatch() && symbiot.alive) {
            bitmap = getFromCache();
            if (bitmap == null) {
                try {
                    File dir = this.imageView.getContext().getCacheDir();
                    File local = new File(dir, cacheKey);
                    if (local.exists()) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // The stored file is decoded as is, with no sampling; these options let
                        // the platform reclaim the decoded bitmap's pixel memory.
                        opts.inPurgeable = true;
                        opts.inInputShareable = true;
                        bitmap = BitmapFactory.decodeFile(local.getAbsolutePath(), opts);
                    }
                    // Reached when there is no disk file or it could not be decoded.
                    if (bitmap == null) {
                        HttpURLConnection c = null;
                        try {
                            boolean proxy = false;
                            if (proxy) {
                                url = "http://images.example/imageproxy?key=PROXY_KEY_PLACEHOLDER&f=JPEG&u=" + URLEncoder.encode(url) + "&w=" + width + "&h=" + height;
                            }
                            URL u = new URL(url);
                            c = (HttpURLConnection) u.openConnection();
                            c.connect();
                            bitmap = BitmapFactory.decodeStream(c.getInputStream());

                            if (bitmap != null) {
                                // Downscale so the image still covers the requested size on both sides
                                if (height > 0 && width > 0) {
                                    float hRatio = (float) height / (float) bitmap.getHeight();
                                    float wRatio = (float) width / (float) bitmap.getWidth();
                                    // max keeps the larger ratio so neither side falls below its
                                    // target. For example, a 400-wide, 300-high image with width
                                    // 200 and height 100 gives wRatio 0.5 and hRatio 0.33, so
                                    // ratio is 0.5 and the result is 200x150. A ratio of 1 or more
                                    // leaves small images unscaled.
                                    float ratio = Math.max(hRatio, wRatio);
                                    if (ratio < 1f) {
                                        int s_height = Math.round(bitmap.getHeight() * ratio);
                                        int s_width = Math.round(bitmap.getWidth() * ratio);
                                        Bitmap old = bitmap;
                                        bitmap = Bitmap.createScaledBitmap(bitmap, s_width, s_height, false);
                                        // The original is recycled once the scaled copy exists, so
                                        // only the scaled bitmap is kept and saved.
                                        old.recycle();
                                    }
                                }
                                boolean cache = Session.getSettings(this.imageView.getContext()).getBoolean("cacahe.enabled", true);
                                // The scaled bitmap is saved under cacheKey, so the next run for
                                // this url and size stops at the disk step. Quality defaults to 80
                                // on JPEG's 0 to 100 scale.
                                if (cache) {
                                    FileOutputStream fos = null;
                                    try {
                                        int lcq = Session.getSettings(this.imageView.getContext()).getInt("lcache.quality", 80);
                                        fos = new FileOutputStream(local);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, lcq, fos);
                                    } finally {
                                        if (fos != null) {
                                            fos.close();
                                        }
                                    }
                                }
                            }
                        } finally {
                            if (c != null) {
                                c.disconnect();
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any Throwable, including out-of-memory errors, is only logged. If it is
                    // thrown after decoding, for example while writing the file, bitmap is already
                    // set and is still delivered below.
                    Log.e(this.getClass().getName(), "run", t);
                }
            }
            // finished runs on the thread that called run, and only when a bitmap was obtained; a
            // failed load triggers no callback at all.
            if (bitmap != null) {
                if (cacheable) {
                    CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
                }
                callback.finished(this);
            }
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public Callback<LoadImageJob2> getCallback() {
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
     * Null until run obtains an image.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
