/*
 * Loads a preview image for a tag through the same memory-cache, disk-file, download, downscale
 * and save sequence as the url job. The difference is where the download address comes from:
 * JTumblr is asked for the latest post with the tag, and the first photo of the first post that
 * has photos is sized through MobilePhoto to the job's width and height. run proceeds only while
 * the view's tag equals url and the BasicActivity is neither flagged dead nor finishing. It then
 * reports the outcome either way, calling callback.failed when no bitmap was obtained and
 * callback.finished otherwise.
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
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadTagImageJob implements Runnable {
    protected ImageView imageView;
    protected String tag;
    protected Object key;
    protected Callback<LoadTagImageJob> callback;
    /**
     * The activity drives the liveness checks in run and provides the session user and settings,
     * while the cache directory comes from the image view's context.
     */
    protected BasicActivity context;
    protected int height;
    protected int width;
    protected boolean cacheable;
    /**
     * Used only to tag the view and match against it; the image itself comes from a photo address
     * found in run.
     */
    protected String url;
    protected Bitmap bitmap;
    protected String cacheKey;

    public LoadTagImageJob(Object key, String url, BasicActivity context, ImageView imageView, String tag, Callback<LoadTagImageJob> callback, int width, int height, boolean cacheable) {
        this.imageView = imageView;
        this.tag = tag;
        this.key = key;
        this.callback = callback;
        this.context = context;
        this.height = height;
        this.width = width;
        this.cacheable = cacheable;
        this.url = url;
        // The key uses the tag's hash, not url. For height 64 and width 64 it is img.64.64.<tag
        // hash>.jpg, so every view showing the same tag at that size shares one memory entry and
        // one disk file.
        this.cacheKey = "img."+height+"."+width+"."+tag.hashCode() +".jpg";
    }

    /**
     * Compares url, the value the setFromCache methods write into the view tag, and not the tag
     * string.
     */
    public boolean tagsMatch() {
        return url.equals(this.imageView.getTag());
    }

    public boolean setFromCache() {
        Bitmap b = getFromCache();
        this.imageView.setImageDrawable(new AstrientBitmapDrawable(b));
        this.imageView.setTag(url);
        return b == null;
    }

    /**
     * A recycled entry, such as one whose bitmap setFromCacheRecycle freed while it was still
     * cached, counts as a miss.
     */
    public Bitmap getFromCache() {
        Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(cacheKey);
        if(b != null && b.isRecycled()) {
            b = null;
        }
        return b;
    }

    /**
     * Shows the cached bitmap, or a drawable wrapping null on a miss, and frees the view's
     * previous bitmap unless it is the same object; the result is true only when a live cached
     * bitmap is shown.
     */
    public boolean setFromCacheRecycle() {
        Drawable d = this.imageView.getDrawable();
        Bitmap b = getFromCache();
        this.imageView.setImageDrawable(new AstrientBitmapDrawable(b));
        this.imageView.setTag(url);
        try {
            // Like LoadImageJob2, only an AstrientBitmapDrawable's bitmap is recycled.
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

    public void run() {
        // The activity is checked as well as the view tag, so no network or disk work starts for a
        // closed screen; in that case neither callback method runs.
        if (tagsMatch() && !context.dead && !context.isFinishing()) {
            bitmap = getFromCache();
            if (bitmap == null) {
                try {
                    File dir = this.imageView.getContext().getCacheDir();
                    File local = new File(dir, cacheKey);
                    if(local.exists()) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inPurgeable = true;
                        opts.inInputShareable = true;
                        bitmap = BitmapFactory.decodeFile(local.getAbsolutePath(),opts);
                    }
                    if (bitmap == null) {
                        User u = Session.getUser(context);

                        // Use the first photo of the latest post with this tag
                        Post[] posts = JTumblr.instance.getTaggedPosts(u, tag, System.currentTimeMillis(), 1, "raw");
                        // If posts is null or empty, or no post has a photo array, rurl stays null
                        // and the job ends in callback.failed. An empty photo array makes
                        // photos[0] throw, which the outer catch logs with the same outcome.
                        if (posts != null && posts.length > 0) {
                            String rurl = null;
                            for (Post p : posts) {
                                Photo[] photos = p.getPhotos();
                                if (photos != null) {
                                    Photo source = photos[0];
                                    MobilePhoto photo = new MobilePhoto(source);
                                    // The address is requested for this job's width and height,
                                    // and the downscale below still applies to whatever size is
                                    // returned.
                                    rurl = photo.getURL(this.width, this.height);
                                    break;
                                }
                            }

                            if (rurl != null) {
                                HttpURLConnection c = null;
                                try {
                                    // This local variable hides the url field, which keeps holding
                                    // the value the view tag is matched against.
                                    URL url = new URL(rurl);

                                    c = (HttpURLConnection) url.openConnection();
                                    c.connect();

                                    bitmap = BitmapFactory.decodeStream(c.getInputStream());

                                    if(bitmap != null) {
                                        // Downscale so the image still covers the requested size on both sides
                                        if (height > 0 && width > 0) {
                                            float hRatio = (float) height / (float) bitmap.getHeight();
                                            float wRatio = (float) width / (float) bitmap.getWidth();
                                            float ratio = Math.max(hRatio, wRatio);
                                            // For a 64x64 target, a 500-wide, 250-high photo gives
                                            // wRatio 0.128 and hRatio 0.256, so ratio is 0.256 and
                                            // the result is 128x64. A 50x50 photo has a ratio
                                            // above 1 and is kept as is.
                                            if (ratio < 1f) {
                                                int s_height = Math.round(bitmap.getHeight() * ratio);
                                                int s_width = Math.round(bitmap.getWidth() * ratio);
                                                Bitmap old = bitmap;
                                                bitmap = Bitmap.createScaledBitmap(bitmap, s_width, s_height, false);
                                                old.recycle();
                                            }
                                        }
                                        // Settings come from the activity. If the file write
                                        // throws, the outer catch logs it, but bitmap is already
                                        // set, so the job still ends in finished.
                                        boolean cache = Session.getSettings(context).getBoolean("cacahe.enabled", true);
                                        if (cache) {
                                            FileOutputStream fos = null;
                                            try {
                                                int lcq = Session.getSettings(context).getInt("lcache.quality", 80);
                                                fos = new FileOutputStream(local);
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, lcq, fos);
                                            } finally {
                                                if(fos!=null) {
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
                        }
                    }
                } catch (Throwable t) {
                    // Any Throwable is only logged, and the outcome below depends only on whether
                    // bitmap was set before it was thrown.
                    Log.e(this.getClass().getName(), "run", t);
                }
            }
            // failed covers every path without a bitmap: no usable post or photo, a failed
            // download or decode, or an exception before decoding finished. Both callbacks run on
            // the thread that called run.
            if (bitmap == null) {
                callback.failed(this);
            } else {
                if(cacheable) {
                    CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
                }
                callback.finished(this);
            }
        }
    }

    class Notify implements Runnable {
        public void run() {
            callback.finished(LoadTagImageJob.this);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    public Callback<LoadTagImageJob> getCallback() {
        return callback;
    }

    public Object getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns the activity typed as a plain Context.
     */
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
     * Null until run obtains an image, and still null when failed is called.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
