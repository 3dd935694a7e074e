/*
 * Loads a photo's preview bitmap off the UI thread for a ViewPhoto screen. onPreExecute shows a
 * thumbnail placeholder and sets the activity's background-activity flag. doInBackground looks for
 * the preview first in the PREVIEWS memory cache, then in the cache file on disk, and finally
 * downloads it into that file. onPostExecute clears the flag and, when a bitmap came back, shows
 * it and makes the image clickable. Errors are logged and lead to a null bitmap, which leaves the
 * placeholder in place.
 */
package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.Note;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.prime.ViewPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PreviewImageTask extends AsyncTask<Void, Void, Bitmap>
{
    private ViewPhoto activity;
    private ImageView imageView;
    private MobilePhoto mobilePhoto;
    
    /**
     * Second-level cache on disk: a download is written here and then decoded back from the file,
     * so the returned bitmap always comes from this file and not from the response stream.
     */
    public File cacheFile;
    
    public PreviewImageTask(ViewPhoto activity,ImageView imageView,MobilePhoto mobilePhoto, File cacheFile)
    {
        this.imageView = imageView;
        this.mobilePhoto = mobilePhoto;
        this.activity = activity;
        this.cacheFile = cacheFile;
    }
    
    @Override
    protected Bitmap doInBackground(Void... arg0)
    {
        Bitmap bitmap = null;
        String url = mobilePhoto.getPreviewUrl();
        boolean disconnect = false;
        HttpURLConnection uc = null;
        // The memory cache is keyed by the preview URL; a hit returns at once and skips both the
        // disk and the network.
        bitmap = (Bitmap) CacheHelper.PREVIEWS.get(url);
        if(bitmap != null)
        {
            return bitmap;
        }
        try
        {
            // use the cached file if it decodes, otherwise download it again
            if(!cacheFile.exists() || (bitmap = BitmapFactory.decodeFile(cacheFile.getPath())) == null)
            {
                // A new client is made for each download, and its connection manager is shut down
                // in the finally below even when execute or the write fails.
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                try
                {
                    HttpResponse response = httpclient.execute(httpGet);
                    FileOutputStream fos = null;
                    try 
                    {
                        // FileOutputStream truncates an existing file, so a cached copy that
                        // failed to decode is overwritten by the new download.
                        fos = new FileOutputStream(cacheFile);
                        // The body is stored without a status check; if it is not a decodable
                        // image, decodeFile below returns null and so does the task.
                        response.getEntity().writeTo(fos);
                    } 
                    finally 
                    {
                        if(fos != null)
                        {
                            fos.close();
                        }
                    }
                }
                finally
                {
                    httpclient.getConnectionManager().shutdown();
                }
                // Decoding again from the file just written keeps the disk copy and the returned
                // bitmap identical.
                bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
            }
        }
        catch(OutOfMemoryError oom)
        {
            // An OutOfMemoryError from decoding a large image is caught and logged here instead of
            // crashing the worker thread, and the task then returns null.
            Log.e(getClass().getName(),oom.getMessage(),oom);
        }
        catch(Throwable throwable)
        {
            Log.e(getClass().getName(),throwable.getMessage(),throwable);
        }
        finally
        {
            if(disconnect)
            {
                uc.disconnect();
            }
        }
        return bitmap;
    }
    
    @Override
    protected void onPreExecute()
    {
        try
        {
            // The thumbnail bitmap held on the photo is preferred; otherwise the THUMBNAILS cache,
            // keyed by thumbnail URL, is tried, and if neither has one the view is left unchanged.
            if(mobilePhoto.getThumbnail() != null)
            {
                AstrientBitmapDrawable d = 
                    new AstrientBitmapDrawable(mobilePhoto.getThumbnail());
                imageView.setImageDrawable(d);
            }
            else
            {
                Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(mobilePhoto.getThumbnailUrl());
                if(b != null)
                {
                    AstrientBitmapDrawable d = 
                        new AstrientBitmapDrawable(b);
                    imageView.setImageDrawable(d);
                }
            }
        }
        catch(Exception x)
        {
            Log.e(getClass().getName(),x.getMessage(),x);
        }
        // This runs after the try block, so the flag is set even when the placeholder step threw
        // and was logged; onPostExecute clears it.
        activity.setBackgroundActivity(true);
    }
    
    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        // Cleared before the null check, so a failed load still ends the state set in
        // onPreExecute.
        activity.setBackgroundActivity(false);
        if(bitmap != null)
        {
            AstrientBitmapDrawable d = new AstrientBitmapDrawable(bitmap);
            imageView.setImageDrawable(d);
            // The activity becomes the click listener only after a preview has loaded.
            imageView.setOnClickListener(activity);
            Post post = mobilePhoto.getPost();
            if(post != null && post.getNotes() != null)
            {
                try
                {
                    // A MobileBlog is built from each note's blog name and the list is shuffled;
                    // with 20 notes, for example, the size check passes and subList(0,12) is
                    // called.
                    List<MobileBlog> blogs = new LinkedList<MobileBlog>();
                    Note[] notes = post.getNotes();
                    for(Note note : notes)
                    {
                        Blog blog = new Blog();
                        blog.setName(note.getBlog_name());
                        blogs.add(new MobileBlog(blog));
                    }
                    Collections.shuffle(blogs);
                    if(blogs.size() > 12)
                    {
                        blogs.subList(0,12);
                    }
                } 
                catch(Throwable x)
                {
                    // A failure while building the list is logged and does not affect the image
                    // already shown.
                    Log.e(getClass().getName(),x.getMessage(),x);
                }
            }
        }
    }

}
