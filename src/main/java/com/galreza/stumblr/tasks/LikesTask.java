/*
 * Loads one page of liked posts, either the session user's or a given blog's, and flattens them
 * into MobilePhoto entries for the ViewLikes activity. The background step first checks the
 * network cache under a per-source, per-page key and calls JTumblr only on a miss, storing the
 * built list back. The result reaches the activity through addResults. If the background step
 * returns an exception, a network or generic error message is shown instead.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.ViewLikes;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class LikesTask extends AsyncTask<Void, Void, Exception> {

    private ViewLikes activity;
    private int pageNumber;
    private int pageSize;
    private List<MobilePhoto> photos;
    private Blog blog;

    public LikesTask(ViewLikes activity, Blog blog, int pageNumber, int pageSize) {
        this.activity = activity;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.blog = blog;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            // Keys look like "likes.user.2" for the signed-in user or "likes.<blog name>.2" for a
            // blog, so each source and page is cached separately.
            String key = "likes."+(blog == null ? "user" : blog.getName())+"."+pageNumber;
            photos = (List<MobilePhoto>) CacheHelper.NETWORK.get(key);
            if (photos == null) {
                Post[] posts = null;
                if (blog == null) {
                    User user = Session.getUser(activity);
                    // The offset is pageNumber times pageSize, so page 2 with size 20 asks for
                    // posts from 40 onward.
                    posts = JTumblr.instance.getLikes(user, pageNumber * pageSize, pageSize);
                } else {
                    posts = JTumblr.instance.getLikes(blog, pageNumber * pageSize, pageSize);
                }
                // A null reply leaves photos null and caches nothing; an empty array produces and
                // caches an empty list.
                if (posts != null) {
                    photos = new LinkedList<MobilePhoto>();
                    for (Post post : posts) {
                        if (post.getPhotos() != null) {
                            // Each photo of a post becomes its own entry linked back to the post;
                            // posts without photos add nothing.
                            for (Photo p : post.getPhotos()) {
                                MobilePhoto mp = new MobilePhoto(p);
                                mp.setPost(post);
                                photos.add(mp);
                            }
                            // After wrapping, the post's photo list is cleared, so its photos are
                            // reached only through the entries built here.
                            post.setPhotos(null);
                        }
                    }
                    CacheHelper.NETWORK.put(key, photos);
                }
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    /**
     * Exposes the page this task loads; addResults receives the task itself, so the page can be
     * read from it.
     */
    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    protected void onPreExecute() {
        activity.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Exception exception) {
        activity.setBackgroundActivity(false);
        if (exception == null) {
            activity.addResults(this, photos);
        } else {
            Log.e(getClass().getName(), exception.getMessage(), exception);
            // An IOException maps to the network error message; every other exception gets the
            // generic one.
            if (exception instanceof IOException) {
                activity.showMessage(R.string.error_network);
            } else {
                activity.showMessage(R.string.error_unknown);
            }
        }
    }
}
