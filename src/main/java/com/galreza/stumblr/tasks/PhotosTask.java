/*
 * Loads one page of a blog's image posts and turns every photo in those posts into a MobilePhoto
 * that points back to its post. The list is cached under a key built from blog name and page
 * number, so a repeat request for the same page skips the network. The activity's background
 * indicator is switched on before the work and off afterwards. On success the list is passed to
 * ViewBlog.addResults together with this task; on failure a network or generic message is shown.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Stats;
import com.galreza.stumblr.prime.ViewBlog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class PhotosTask extends AsyncTask<Void, Void, Exception>
{
    private ViewBlog activity;
    private MobileBlog blog;
    private int pageNumber, pageSize;
    private List<MobilePhoto> photos;

    public PhotosTask(ViewBlog activity, MobileBlog blog, int pageNumber, int pageSize)
    {
        this.blog = blog;
        this.activity = activity;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }

    @Override
    protected Exception doInBackground(Void... arg0)
    {
        Exception result = null;
        try
        {
            MobilePhoto mph;
            Photo photo;
            // For blog "foo" and page 2 the key is "photos.foo.2"; PostFetcher uses a separate
            // "posts." prefix for its own entries.
            String key = "photos." + blog.getName() + "." + pageNumber;
            photos = (List<MobilePhoto>) CacheHelper.NETWORK.get(key);
            if (photos == null)
            {
                photos = new LinkedList<MobilePhoto>();
                for (Post post : blog.getImagePosts(pageNumber, pageSize))
                {
                    if (post.getPhotos() != null)
                    {
                        for (Object element : post.getPhotos())
                        {
                            photo = (Photo) element;
                            mph = new MobilePhoto(photo);
                            mph.setPost((Post) post);
                            photos.add(mph);
                        }
                        // Once wrapped, the photos are detached from the post, so the post itself
                        // no longer lists them and each MobilePhoto holds its own Photo.
                        post.setPhotos(null);
                    }
                }
                // The view counter grows by the number of photos, and only on a cache miss.
                Stats.views += photos.size();
                CacheHelper.NETWORK.put(key, photos);
            }
        }
        catch (Exception e)
        {
            // The exception is handed to onPostExecute instead of being thrown, because UI
            // feedback must happen on the main thread.
            result = e;
        }
        return result;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    @Override
    protected void onPreExecute()
    {
        activity.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Exception result)
    {
        activity.setBackgroundActivity(false);
        if (result == null)
        {
            try
            {
                // The task itself is passed along, so the receiver can read the page number
                // through getPageNumber.
                activity.addResults(this, photos);
            }
            catch (Exception e)
            {
                Log.e("PhotosTask", "addresults", e);
            }
        }
        else
        {
            Log.e(getClass().getName(), result.getMessage(), result);
            if (result instanceof IOException) activity.showMessage(R.string.error_network,
                    new Object[0]);
            else activity.showMessage(R.string.error_unknown, new Object[0]);
        }
    }
}
