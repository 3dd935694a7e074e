/*
 * Likes one post through the JTumblr client for the session user and, if enabled, downloads it
 * into the "Likes" set, then shows a liked or failed message. The background step returns any
 * exception instead of throwing, and onPostExecute picks the message by whether that value is
 * null.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.MetaResponse;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

public class LikeTask extends AsyncTask<Void, Void, Exception> {

    private Post post;
    private BasicActivity context;
    private MobilePhoto mobilePhoto;

    public LikeTask(BasicActivity context, MobilePhoto photo) {
        this.post = photo.getPost();
        this.context = context;
        this.mobilePhoto = photo;
    }

    /**
     * This constructor leaves mobilePhoto null, so the optional like download receives null.
     */
    public LikeTask(BasicActivity context, Post post) {
        this.post = post;
        this.context = context;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            User user = Session.getUser(context);
            MetaResponse response = JTumblr.instance.like(user, post.getId(), post.getReblog_key());
            response.getMeta();
            // Downloading the liked photo depends on the "sync.likes" setting, off by default. An
            // exception during that download is also reported as a failed like.
            boolean downloadLikes = Session.getSettings(context).getBoolean("sync.likes", false);
            if (downloadLikes) {
                Session.downloadLike(context.getApplicationContext(), "Likes", mobilePhoto);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "background", e);
            return e;
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        context.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Exception exception) {
        context.setBackgroundActivity(false);
        if (exception == null) {
            BasicActivity.showMessage(context, R.string.liked);
        } else {
            BasicActivity.showMessage(context, R.string.likefailed);
        }
    }
}
