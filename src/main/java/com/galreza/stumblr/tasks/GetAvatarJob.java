/*
 * Loads a blog's avatar bitmap and hands it to the UI through a Handler. It looks in three places
 * in turn: the blog's in-memory thumbnail (only when fullsize is false), then a JPEG in the app
 * cache directory named from the URL's hash and the fullsize flag, then an HTTP download. In
 * non-fullsize mode a downloaded image is scaled to 256x256 before it is cached, and the result is
 * stored back as the blog's thumbnail. Call setFullsize before run, because run reads the flag
 * several times. The drawing itself happens later, in SetImage, which the Handler runs.
 */
package com.galreza.stumblr.tasks;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetAvatarJob implements Runnable
{
    private ImageView imageView;
    private MobileBlog blog;
    private Handler handler;
    /**
     * When false, the blog thumbnail is both read and written, downloads are scaled, and the flag
     * also goes into the cache file name, so full-size and thumbnail copies never overwrite each
     * other.
     */
    private boolean fullsize;
    private Context context;
    /**
     * Stays null unless the five-argument constructor sets it; run then falls back to
     * blog.getAvatarUrl().
     */
    private String url;

    /**
     * Loads the avatar at url instead of the blog's default avatar URL.
     */
    public GetAvatarJob(Context ctx, String url, ImageView iv, MobileBlog blg, Handler hnd)
    {
        // The delegated constructor leaves url null, so it is assigned afterwards.
        this(ctx, iv, blg, hnd);
        this.url = url;
    }

    public GetAvatarJob(Context ctx, ImageView iv, MobileBlog blg, Handler hnd)
    {
        this.imageView = iv;
        this.blog = blg;
        this.handler = hnd;
        this.context = ctx;
    }

    public boolean isFullsize()
    {
        return fullsize;
    }

    public void setFullsize(boolean fullsize)
    {
        this.fullsize = fullsize;
    }

    /**
     * Runs on the Handler's thread. It sets the drawable, then tells the owning context that its
     * data changed.
     */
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
            imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
            imageView.invalidate();

            // A BasicActivity gets a dataChanged callback. A ListActivity instead has its adapter
            // refreshed.
            if (context instanceof BasicActivity)
            {
                ((BasicActivity)context).dataChanged(this);
            }
            else if (context instanceof ListActivity)
            {
                // Any failure is swallowed, for example a ClassCastException when the adapter is
                // not an ArrayAdapter.
                try
                {
                    ListActivity list = (ListActivity)context;
                    ((ArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    public void run()
    {
        try
        {
            Bitmap bitmap = null;
            String url = this.url != null ? this.url : blog.getAvatarUrl();

            if (!fullsize)
            {
                bitmap = blog.getThumbnail();
            }

            // A recycled bitmap can no longer be drawn, so it is treated as missing.
            if (bitmap == null || bitmap.isRecycled())
            {
                File cdir = imageView.getContext().getCacheDir();
                // For a URL hashing to 12345 in thumbnail mode this gives "u_12345.false.jpg"; a
                // negative hash gives names like "u_-42.true.jpg".
                File file = new File(cdir, "u_" + Integer.toString(url.hashCode()) + "." + fullsize + ".jpg");
                HttpURLConnection conn = null;

                // The cached file is decoded inside the condition; if the file exists but decoding
                // returns null, the code falls through to a fresh download.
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
                            if (!fullsize)
                            {
                                // The image is stretched to 256x256 without keeping its aspect
                                // ratio. createScaledBitmap can return the same object when the
                                // size already matches, and recycling it then would destroy the
                                // result.
                                Bitmap nbitmap = Bitmap.createScaledBitmap(bitmap, 256, 256, false);
                                if (nbitmap != bitmap)
                                {
                                    bitmap.recycle();
                                }
                                bitmap = nbitmap;
                            }

                            // Caching defaults to on and JPEG quality to 80 when these settings
                            // are absent. The file stores the scaled bitmap, so later cache hits
                            // skip scaling.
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
                catch (IOException io)
                {
                    // If writing the cache fails, the downloaded bitmap is still kept and shown
                    // below.
                    Log.e(this.getClass().getName(), io.getMessage(), io);
                }
                finally
                {
                    // Runs whether the download succeeded or not; conn stays null on the cache-hit
                    // path.
                    if (conn != null)
                    {
                        conn.disconnect();
                    }
                }
            }

            // A null bitmap means every source failed; nothing is posted and the view keeps its
            // old image.
            if (bitmap != null)
            {
                if (!fullsize)
                {
                    blog.setThumbnail(bitmap);
                }
                handler.post(new SetImage(imageView, bitmap));
            }
        }
        catch (Throwable t)
        {
            // Catching Throwable also covers OutOfMemoryError while decoding, so a failed load
            // only gets logged.
            Log.e(this.getClass().getName(), t.getMessage(), t);
        }
    }
}
