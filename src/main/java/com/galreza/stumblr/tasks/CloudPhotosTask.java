/*
 * Loads one page of image posts from a CloudMobileBlog in the background and flattens every photo
 * of every post into a MobilePhoto list for ViewCloudBlog. doInBackground returns the cached list
 * from CacheHelper.NETWORK when one exists under the blog name and page number. Otherwise it
 * fetches the page, records an analytics event and caches the new list. onPostExecute passes the
 * list with this task to addResults, or shows a network or generic error.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.prime.ViewCloudBlog;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class CloudPhotosTask extends AsyncTask<Void, Void, Exception> {
    private CloudMobileBlog             blog;
    private int                         pageSize;
    private int                         pageNumber;
    private List<MobilePhoto>           photos;
    private ViewCloudBlog               activity;
    
    public CloudPhotosTask(ViewCloudBlog activity, CloudMobileBlog blog, int page, int pageSize) {
        this.blog = blog;
        this.activity = activity;
        this.pageNumber = page;
        this.pageSize = pageSize;
    }
    
    @Override
    protected Exception doInBackground(Void... params) {
        Exception ex = null;
        
        try {
            // Example: blog "x" at page 3 gives "photos.x.3"; BooruPhotosTask uses the same prefix
            // with the server in place of the blog name.
            String key = "photos." + this.blog.getName() + "." + this.pageNumber;
            
            this.photos = (List<MobilePhoto>) CacheHelper.NETWORK.get(key);
            if (this.photos == null) {
                this.photos = new LinkedList<MobilePhoto>(); 
            } else {
                // ex is still null here, so a cache hit counts as success and skips the fetch, the
                // analytics event and re-caching.
                return ex;
            }
            
            for (Post post : this.blog.getImagePosts(this.pageNumber, this.pageSize)) {
                // Posts with a null photo array add nothing, and a post with three photos adds
                // three entries, so the list size need not equal pageSize.
                if (post.getPhotos() != null) {
                    for (Photo photo : post.getPhotos()) {
                        MobilePhoto mp = new MobilePhoto(photo);
                        mp.setPost(null);
                        this.photos.add(mp);
                    }
                }
            }
        
            AnalyticsUtils.getInstance(activity)
                .trackEvent("Photos", "Browse", "Blog", 
                    this.photos.size());

            // Reached only when the fetch loop and analytics call complete without throwing.
            CacheHelper.NETWORK.put(key, this.photos); 

        } catch (Exception e) {
            ex = e;
        }

        return ex;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    protected void onPreExecute() {
        this.activity.setBackgroundActivity(true);
    }
    
    @Override
    protected void onPostExecute(Exception result) {
        this.activity.setBackgroundActivity(false);

        if (result == null) {
            this.activity.addResults(this, this.photos);
        } else {
            Log.e(this.getClass().getName(), result.getMessage(), result);
            if (result instanceof IOException)
                this.activity.showMessage(R.string.error_network);
            else
                this.activity.showMessage(R.string.error_unknown);            
        }
    }
}
