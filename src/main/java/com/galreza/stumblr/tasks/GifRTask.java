/*
 * Fetches the notes of the post behind a MobilePhoto when they are missing, then turns them into
 * at most twelve randomly chosen MobileBlog entries for the ViewPhoto activity. The background
 * step only fills the post's notes; the UI-thread step reads them and calls addResults. The pre
 * and post hooks switch the activity's background flag on and off, and errors in either step are
 * logged and dropped.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Note;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.prime.ViewPhoto;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GifRTask extends AsyncTask<Void, Void, Void> {

    private MobilePhoto mobilePhoto;
    private ViewPhoto activity;

    public GifRTask(ViewPhoto activity, MobilePhoto mobilePhoto) {
        this.mobilePhoto = mobilePhoto;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            if (!activity.dead) {
                Post post = mobilePhoto.getPost();
                if (post != null) {
                    // Notes are fetched only when none are loaded yet and the count says some
                    // exist; the full post is requested again by blog name and id.
                    if (post.getNotes() == null && post.getNote_count() > 0) {
                        Post nPost = JTumblr.instance.getPost(post.getBlog_name(), post.getId());
                        post.setNotes(nPost.getNotes());
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        activity.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Void v) {
        activity.setBackgroundActivity(false);

        try {
            Post post = mobilePhoto.getPost();
            if (post != null) {
                if (post.getNotes() != null) {
                    List<MobileBlog> blogs = new LinkedList<MobileBlog>();
                    for (Note note : post.getNotes()) {
                        // Each note becomes a blog that carries only the noting blog's name.
                        Blog b = new Blog();
                        b.setName(note.getBlog_name());
                        blogs.add(new MobileBlog(b));
                    }
                    // Shuffling before the cut makes the twelve shown a random sample; a list of
                    // twelve or fewer is passed on whole.
                    Collections.shuffle(blogs);
                    if (blogs.size() > 12) {
                        blogs = blogs.subList(0, 12);
                    }

                    activity.addResults(this, blogs);
                }
            }
        } catch (Throwable e) {
            Log.e(getClass().getName(), e.getMessage(), e);
        }
    }
}
