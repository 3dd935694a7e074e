/*
 * Loads a follower's small avatar, with the same steps as the full avatar loader: in-memory
 * thumbnail, then a cache file named "f_" plus the URL's hash, then an HTTP download cached as
 * JPEG when enabled. It never scales, and it always reads and updates the blog's thumbnail. Its
 * SetImage does not touch the ImageView; it only notifies a BasicActivity context.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetFollowerAvatarJob implements Runnable
{
    /**
     * Only its Context is used here, to find the cache directory; the bitmap is never set on it.
     */
    private ImageView imageView;
    private MobileBlog blog;
    private Handler handler;
    private Context context;

    public GetFollowerAvatarJob(Context ctx, ImageView iv, MobileBlog blg, Handler hnd)
    {
        this.imageView = iv;
        this.blog = blg;
        this.handler = hnd;
        this.context = ctx;
    }

    class SetImage implements Runnable
    {
        ImageView imageView;
        Bitmap bitmap;

        public SetImage(ImageView imageView, Bitmap bitmap)
        {
            this.bitmap = bitmap;
            this.imageView = imageView;
        }

        public void run()
        {
            // The bitmap may have been recycled between posting and running, so the callback is
            // skipped then.
            if (!bitmap.isRecycled() && (context instanceof BasicActivity))
            {
                ((BasicActivity)context).dataChanged(this);
            }
        }
    }

    public void run()
    {
        String url = blog.getSmallAvatarUrl();
        Bitmap bitmap = blog.getThumbnail();

        // When Strings.isNull reports the blog name as null, nothing is loaded, but an existing
        // usable thumbnail is still posted below.
        if (!Strings.isNull(blog.getName()) && (bitmap == null || bitmap.isRecycled()))
        {
            File cdir = imageView.getContext().getCacheDir();
            // For a URL hashing to 12345 this gives "f_12345.jpg".
            File file = new File(cdir, "f_" + Integer.toString(url.hashCode()) + ".jpg");
            HttpURLConnection conn = null;
            
            try
            {
                // only download when there is no usable cached copy
                if (!file.exists() || (bitmap = BitmapFactory.decodeFile(file.getPath())) == null)
                {
                    URL u = new URL(url);
                    conn = (HttpURLConnection)u.openConnection();
                    conn.connect();
                    bitmap = BitmapFactory.decodeStream(conn.getInputStream());

                    if (bitmap != null)
                    {
                        // Caching defaults to on and quality to 80 when these settings are absent.
                        if (Session.getSettings(context).getBoolean("cacahe.enabled", true))
                        {
                            FileOutputStream fos = null;

                            try
                            {
                                int quality = Session.getSettings(context).getInt("lcache.quality", 80);
                                fos = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                            }
                            finally
                            {
                                if (fos != null)
                                {
                                    fos.close();
                                }
                            }
                        }
                    }
                }
            }
            catch (OutOfMemoryError oom)
            {
                // After an OutOfMemoryError the bitmap may still be null, and garbage collection
                // is requested before continuing.
                Log.e(this.getClass().getName(), oom.getMessage(), oom);
                Runtime.getRuntime().gc();
            }
            catch (Throwable t)
            {
                Log.e(this.getClass().getName(), t.getMessage(), t);
            }
            finally
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }

        // A thumbnail that was already present also passes here, so it is stored again and
        // re-posted.
        if (bitmap != null && !bitmap.isRecycled())
        {
            blog.setThumbnail(bitmap);
            handler.post(new SetImage(imageView, bitmap));
        }
    }
}
