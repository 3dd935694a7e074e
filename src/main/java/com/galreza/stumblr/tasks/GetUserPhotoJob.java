/*
 * Loads a blog's avatar into an ImageView through a chain of sources: the memory cache, the blog's
 * stored thumbnail, a JPEG in the app cache directory, then an HTTP download that is decoded,
 * optionally subsampled and written back to disk. The tag and cache key come from the avatar URL
 * at construction. run proceeds only while the ImageView still carries that tag and the activity
 * is neither dead nor finishing. Instagram-backed blogs are refreshed first, and the download URL
 * is read after that refresh. A usable result is stored on the blog and reported to the callback.
 */
package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.BlogInstagram;
import com.galreza.stumblr.mobile.sync.CleanCacheService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetUserPhotoJob implements Runnable {

    /**
     * Holds the avatar URL passed through Strings.ifNull with "null" as the fallback argument. It
     * claims the view via setTag and later checks that the view still wants this avatar.
     */
    private String tag;
    private ImageView imageView;
    private BasicActivity context;
    private MobileBlog blog;
    private Bitmap bitmap;
    private Callback<GetUserPhotoJob> callback;
    private int height;
    private int width;
    /**
     * Serves as both the memory-cache key and the disk file name, laid out as height, width, then
     * the tag's hash, e.g. "48.48.<hash>.jpg" for a 48 by 48 request.
     */
    private String cacheKey;

    public GetUserPhotoJob(BasicActivity context, ImageView imageView, MobileBlog blog, Handler handler, Callback<GetUserPhotoJob> callback, int width, int height) {
        this.imageView = imageView;
        this.blog = blog;
        this.context = context;
        this.callback = callback;
        this.height = height;
        this.width = width;

        this.tag = Strings.ifNull(blog.getAvatarUrl(), "null");

        cacheKey = height + "." + width + "." + tag.hashCode() + ".jpg";

    }

    /**
     * True only while the view still carries this avatar's tag.
     */
    public boolean tagsMatch() {
        return tag.equals(imageView.getTag());
    }

    public ImageView getImageView() {
        return imageView;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * A recycled bitmap in the memory cache counts as a miss.
     */
    public Bitmap getFromCache() {
        Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(cacheKey);
        if (b == null) {
            return b;
        }
        if (b.isRecycled()) {
            return null;
        }
        return b;
    }

    /**
     * Shows the memory-cache bitmap, takes over the view's tag and recycles the bitmap behind the
     * drawable it displaced. Returns true when nothing usable was cached, meaning the job still
     * has to run.
     */
    public boolean setFromCacheRecycle() {
        Drawable d = imageView.getDrawable();
        Bitmap b = getFromCache();
        imageView.setImageDrawable(new AstrientBitmapDrawable(b));
        imageView.setTag(tag);
        try {
            if (d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) d;
                Bitmap bm = bd.getBitmap();
                if (bm != null)
                    bm.recycle();
            }
        } catch (Exception e) {
            Log.e("TGA", "recycle", e);
        }
        return (b == null || b.isRecycled());
    }

    /**
     * A stale tag, a dead activity or a finishing activity each end the run early without calling
     * back.
     */
    public void run() {
        if (tagsMatch()) {
            if (!context.dead) {
                if (context.isFinishing())
                    return;
                // Refresh failures are logged and ignored, so the run continues with whatever
                // avatar URL the blog then holds. tag and cacheKey still reflect the URL read in
                // the constructor.
                if (blog instanceof BlogInstagram) {
                    BlogInstagram bi = (BlogInstagram) blog;
                    try {
                        bi.refresh(context);
                    } catch (Exception e) {
                        Log.e("bi.refresh", e.getMessage(), e);
                    }
                }
                String url = blog.getAvatarUrl();

                bitmap = getFromCache();

                if (bitmap == null) {
                    bitmap = blog.getThumbnail();
                }

                try {
                    // The job touches the disk only when neither the memory cache nor the blog
                    // holds a live bitmap.
                    if (bitmap == null || bitmap.isRecycled()) {
                        File cacheDir = imageView.getContext().getCacheDir();
                        File cacheFile = new File(cacheDir, cacheKey);
                        // Builds a per-run temporary name with the current time appended, so
                        // parallel jobs for one key write separate files.
                        File tempFile = new File(cacheDir, cacheKey + "." + System.currentTimeMillis() + ".tmp");

                        // A readable disk file skips the download; an undecodable one yields null
                        // and falls through to the download.
                        if (cacheFile.exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                        }

                        if (bitmap == null) {

                            download(tempFile, url);

                            // With a positive target size, the bounds are read first without
                            // decoding pixels. The file is then subsampled only if both target
                            // dimensions are below the image's; for example, 48 by 48 against a
                            // 512 by 512 image gives a factor of round(512 / 48) = 11.
                            if (height > 0 && width > 0) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                                int imageHeight = options.outHeight;
                                int imageWidth = options.outWidth;

                                float dH = (float) height / imageHeight;
                                float dW = (float) width / imageWidth;

                                float size = Math.max(dH, dW);

                                if (size < 1.0f) {
                                    options.inSampleSize = calculateInSampleSize(options, width, height);
                                    options.inJustDecodeBounds = false;
                                    bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                                } else {
                                    bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                                }
                            } else {
                                bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                            }

                            // Writing to disk follows the "cacahe.enabled" setting (default true),
                            // at the "lcache.quality" setting (default 80).
                            if (bitmap != null) {
                                if (Session.getSettings(context).getBoolean("cacahe.enabled", true)) {
                                    FileOutputStream fos = null;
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

                            // The temporary file is removed once decoding and caching have
                            // finished.
                            CleanCacheService.deleteFile(context, tempFile);
                        }
                    }

                } catch (OutOfMemoryError e) {
                    // Out of memory is logged and a GC is requested; the final check below still
                    // decides whether the callback runs.
                    Log.e(getClass().getName(), url, e);
                    Runtime.getRuntime().gc();
                } catch (Throwable e) {
                    Log.e(getClass().getName(), e.getMessage(), e);
                }
                // Only a live bitmap is stored on the blog and reported; every failure path ends
                // without a callback.
                if (bitmap != null && !bitmap.isRecycled()) {
                    blog.setThumbnail(bitmap);
                    callback.finished(this);
                }
            }
        }
    }

    public boolean isValid() {
        return tagsMatch() && !context.dead;
    }

    /**
     * Downloads url into tempFile in a single attempt with no retry. The output stream is opened
     * only after the response arrives, and the stream is closed and the connection manager shut
     * down on every path.
     */
    private void download(File tempFile, String url) throws ClientProtocolException, IOException {
        HttpGet get = new HttpGet(url);
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(get);
            HttpEntity entity = response.getEntity();
            FileOutputStream fos = new FileOutputStream(tempFile);
            try {
                entity.writeTo(fos);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Computes the subsample factor from the decoded bounds, based on the image's smaller side. A
     * landscape 600 wide, 400 high image against 100 by 100 uses height: round(400 / 100) = 4. Any
     * image within both limits gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

}
