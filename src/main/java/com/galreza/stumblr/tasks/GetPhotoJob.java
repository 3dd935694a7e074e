/*
 * Loads a bitmap for one MobilePhoto into an ImageView. It tries, in order, an in-memory cache,
 * the photo's own thumbnail, a JPEG file in the app cache directory, and finally an HTTP download.
 * Before doing any work, run checks that the ImageView's tag still equals this job's URL and that
 * the activity is alive. On success it stores the bitmap on the photo and passes itself to the
 * callback, which can read getBitmap and getImageView. setFromCacheRecycle is a separate path that
 * shows an in-memory hit directly.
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
import com.galreza.stumblr.mobile.sync.CleanCacheService;
import com.galreza.stumblr.net.MobilePhoto;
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

public class GetPhotoJob implements Runnable {

    /**
     * Holds the photo's original URL. It is written into the ImageView tag and later compared with
     * it, so a reused view accepts only the bitmap it last asked for.
     */
    private String tag;
    private ImageView imageView;
    private BasicActivity context;
    private MobilePhoto photo;
    private Bitmap bitmap;
    private Callback<GetPhotoJob> callback;
    private int height;
    private int width;
    /**
     * Names both the in-memory cache entry and the disk file. For a 300 wide, 200 high request it
     * reads "200.300.<hash>.jpg", height first, so the same photo at another size gets its own
     * entry.
     */
    private String cacheKey;

    public GetPhotoJob(BasicActivity context, ImageView imageView, MobilePhoto photo, Handler handler, Callback<GetPhotoJob> callback, int width, int height) {
        this.imageView = imageView;
        this.photo = photo;
        this.context = context;
        this.callback = callback;
        this.height = height;
        this.width = width;

        this.tag = photo.getOriginalUrl();

        cacheKey = height+"."+width+"."+tag.hashCode()+".jpg";
    }

    /**
     * True only while the view's current tag equals this job's URL; once the view is rebound to
     * another photo, the job is stale.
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
     * Returns the memory-cache entry for cacheKey and treats a recycled bitmap as a miss, so
     * callers never get a recycled bitmap from here.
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
     * Puts the memory-cache bitmap into the view and claims the view by setting its tag. It then
     * recycles the bitmap of the drawable it replaced; errors while recycling are logged and
     * ignored.
     */
    public boolean setFromCacheRecycle() {
        Drawable d = imageView.getDrawable();
        Bitmap b = getFromCache();
        imageView.setImageDrawable(new AstrientBitmapDrawable(b));
        imageView.setTag(tag);
        try {
            if (d instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable)d;
                Bitmap bm = bd.getBitmap();
                if (bm != null)
                    bm.recycle();
            }
        } catch (Exception e) {
            Log.e("TGA", "recycle", e);
        }
        // True means no usable cached bitmap was found, so the caller still needs to run the job.
        return (b == null || b.isRecycled());
    }

    /**
     * Each guard returns silently: a stale tag, a dead activity or a finishing activity ends the
     * job without a callback.
     */
    public void run() {
        if (tagsMatch()) {
            if (!context.dead) {
                if (context.isFinishing())
                    return;
                String url = null;
                // A sized URL is requested only when both dimensions are positive. Otherwise the
                // thumbnail URL is used and the later decode is not scaled.
                if (height > 0 && width > 0) {
                    url = photo.getURL(width, height);
                } else {
                    url = photo.getThumbnailUrl();
                }
                bitmap = getFromCache();

                // Falls back to the bitmap the photo already holds before touching the disk or
                // network.
                if (bitmap == null) {
                    bitmap = photo.getThumbnail();
                }
                
                try {
                    if (bitmap == null || bitmap.isRecycled()) {
                        File cacheDir = imageView.getContext().getCacheDir();
                        File cacheFile = new File(cacheDir, cacheKey);
                        // The timestamp suffix keeps two jobs for the same key from writing into
                        // the same temporary file.
                        File tempFile = new File(cacheDir, cacheKey+"."+System.currentTimeMillis()+".tmp");
                        
                        // A disk hit is decoded at full size. If the file cannot be decoded the
                        // result is null and the code goes on to download.
                        if (cacheFile.exists()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                        }
                        
                        if (bitmap == null) {
                            download(tempFile, url);

                            // The first decode reads only the image bounds, so the dimensions are
                            // known without allocating pixels.
                            if (height > 0 && width > 0) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                                int imageHeight = options.outHeight;
                                int imageWidth = options.outWidth;

                                float dH = (float)height/imageHeight;
                                float dW = (float)width/imageWidth;
                                
                                // Subsampling is used only when both target dimensions are smaller
                                // than the image's. For example, a 200 by 200 target against an
                                // 800 wide, 600 high image gives ratios 0.33 and 0.25, max 0.33,
                                // so the image is subsampled; if either ratio reaches 1 the file
                                // is decoded at full size.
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

                            if (bitmap != null) {
                                // When this setting is on (default true), the decoded and possibly
                                // subsampled bitmap is written back as JPEG under cacheKey, so a
                                // later run hits the disk step.
                                if (Session.getSettings(context).getBoolean("cacahe.enabled", true)) {
                                    FileOutputStream fos = null;
                                    try {
                                        // JPEG quality comes from settings and is 80 when unset.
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
                            
                            // The temporary file is removed through CleanCacheService after
                            // decoding and caching; a failed download removes it inside download
                            // instead.
                            CleanCacheService.deleteFile(context, tempFile);
                        }
                    }

                } catch (OutOfMemoryError e) {
                    // Out of memory is logged and a GC is requested. bitmap keeps whatever value
                    // it had, so the final check decides whether the callback still runs.
                    Log.e(getClass().getName(), url, e);
                    Runtime.getRuntime().gc();
                } catch (Throwable e) {
                    Log.e(getClass().getName(), url+" "+e.getMessage(), e);
                }
                // The callback fires only for a usable bitmap; any failure ends the job with no
                // callback at all.
                if (bitmap != null && !bitmap.isRecycled()) {
                    photo.setThumbnail(bitmap);
                    callback.finished(this);
                }
            }
        }
    }

    public boolean isValid() {
        return tagsMatch() && !context.dead;
    }

    /**
     * Streams the response body for url into tempFile. Any exception from the first execute
     * triggers exactly one retry, and a failure of that retry propagates to run.
     */
    private void download(File tempFile, String url) throws ClientProtocolException, IOException {
        FileOutputStream fos = new FileOutputStream(tempFile);
        HttpGet get = new HttpGet(url);
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = null;
        boolean done = false;
        try {
            try {
                response = httpclient.execute(get);
            } catch (Exception e) {
                Log.e("GetPhotoJob", url, e);
                response = httpclient.execute(get);
            }
            HttpEntity entity = response.getEntity();
            entity.writeTo(fos);
            // Set only after the whole body has been written. If it stays false, the partial
            // temporary file is deleted after the stream is closed and the client shut down.
            done = true;
        } finally {
            try {
                fos.close();
            } finally {
                httpclient.getConnectionManager().shutdown();
                if (!done) {
                    tempFile.delete();
                }
            }
        }
    }

    /**
     * Picks a decode subsample factor from the bounds in options by dividing by the image's
     * smaller side. For a 1600 wide, 1200 high image and a 400 by 300 request, width is larger, so
     * the factor is round(1200 / 300) = 4. An image within both limits gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Portrait or square images use the width ratio instead: 800 wide by 1000 high against
            // 200 by 200 gives round(800 / 200) = 4.
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

}
