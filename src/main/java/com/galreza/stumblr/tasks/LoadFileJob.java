/*
 * Loads a bitmap for an ImageView in up to three steps: the in-memory lookup from getFromCache,
 * then a JPEG file named by cacheKey in the app's cache directory, then a fresh download of url
 * into a temporary file. A downloaded image is decoded, downsampled when it is larger than the
 * requested width and height, and written back as a JPEG cache file when the setting allows. The
 * temporary file is removed whether or not decoding worked. A resulting bitmap goes into the
 * thumbnail cache when cacheable, and the callback fires only when a bitmap was produced; all
 * failures are only logged.
 */
package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.mobile.sync.CleanCacheService;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class LoadFileJob extends LoadImageJob
{
    public LoadFileJob(Object key, BasicActivity context, ImageView imageView, String url, Callback<LoadImageJob> callback, int width, int height, boolean cacheable)
    {
        super(key, context, imageView, url, callback, width, height, cacheable);
    }

    @Override
    public void run()
    {
        bitmap = getFromCache();
        if (bitmap==null)
            try
            {
                File cacheDir = imageView.getContext().getCacheDir();
                File cacheFile = new File(cacheDir, cacheKey);
                // The millisecond suffix gives each run its own temp file, so two jobs for the
                // same key started at different times do not write into one file.
                File tempFile = new File(cacheDir, cacheKey + "." + System.currentTimeMillis()+".tmp");
                BitmapFactory.Options options;

                if(cacheFile.exists())
                {
                    options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    // decodeFile returns null for a damaged or unreadable cache file, and the null
                    // check below then falls through to a fresh download.
                    bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                }
                if (bitmap==null)
                {
                    try
                    {
                    download(tempFile, url);
                    if (height>0 && width>0)
                    {
                        int w, h;
                        float va;
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // With inJustDecodeBounds set, this call only fills outWidth and outHeight
                        // and returns no bitmap.
                        BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                        h = options.outHeight;
                        w = options.outWidth;
                        // va is the larger of the two target-to-source ratios, so it is below 1
                        // only when both sides exceed the target; e.g. target 200x100 against an
                        // 800x600 image gives max(100/600, 200/800) = 0.25, so the image is
                        // subsampled, while a 150x90 image gives 1.33 and is decoded at full size.
                        va = Math.max(((float) height) / h, ((float) width) / w);
                        if (va < 1)
                        {
                            options.inSampleSize = GetPhotoJob.calculateInSampleSize(options, width, height);
                            // The bounds-only flag must be cleared here, otherwise this decode
                            // would again return no bitmap.
                            options.inJustDecodeBounds = false;
                            bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                        }
                        else
                        {
                            bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                        }
                    }
                    else
                    {
                        bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                    }
                    if (bitmap != null)
                    {
                        if (Session.getSettings(context).getBoolean("cacahe.enabled", true))
                        {
                            FileOutputStream entryOut = null;
                            try
                            {
                                // Quality defaults to 80 on the 0–100 JPEG scale when the setting
                                // is absent.
                                int quality = Session.getSettings(context).getInt("lcache.quality", 80);
                                entryOut = new FileOutputStream(cacheFile);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, entryOut);
                            }
                            finally
                            {
                                if (entryOut != null) entryOut.close();
                            }
                        }
                    }
                    }
                    finally
                    {
                        // Runs on success and on any exception, so no temp file is left behind by
                        // this method.
                        CleanCacheService.deleteFile(context, tempFile);
                    }
                }
            }
            catch (Throwable e)
            {
                // Throwable also catches errors such as running out of memory while decoding; if
                // the failure came after decoding, for example while writing the cache file,
                // bitmap is still set and is delivered below.
                Log.e(getClass().getName(), "run", e);
            }
        if(bitmap!=null)
        {
            if (cacheable)
                CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
            callback.finished(this);
        }
    }
    /**
     * Streams the URL into file in 4096-byte chunks; the caller decodes file only after this
     * returns normally.
     */
    private void download(File file, String url) throws ClientProtocolException, IOException
    {
        FileOutputStream entryOut = new FileOutputStream(file);
        InputStream in = null;
        try
        {
            URL u = new URL(url);
            in = u.openStream();
            BufferedOutputStream out = new BufferedOutputStream(entryOut);
            byte[] data = new byte[4096];
            int read;
            // Stops early once context.dead is set. The truncated file is then rejected with an IOException.
            while(((read=in.read(data))!=-1) && !context.dead)
            {
                out.write(data, 0, read);
            }
            if (context.dead)
                throw new IOException("Download interrupted");
            // The buffered wrapper is never closed, so this flush is what moves its last bytes
            // into the file before entryOut is closed below.
            out.flush();
        }
        finally
        {
            if (in!=null)
                in.close();
            if (entryOut!=null)
                entryOut.close();
        }
    }
}
