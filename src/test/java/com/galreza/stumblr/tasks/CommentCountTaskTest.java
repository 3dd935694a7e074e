package com.galreza.stumblr.tasks;

import com.galreza.stumblr.AppTestCase;

import static org.junit.Assert.assertEquals;

import com.lorverio.android.util.Listener;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The visitor count of a blog: the comments left on it, as the stand-in backend counts them. */
public class CommentCountTaskTest extends AppTestCase {

    /** Runs the count and returns what the listener saw: "started,update N,completed". */
    private static String count(String objectId) throws Exception {
        final StringBuilder seen = new StringBuilder();
        CommentCountTask task = new CommentCountTask(new Listener<CommentCountTask, Integer>() {
            public void started(CommentCountTask t) { seen.append("started,"); }
            public void update(CommentCountTask t, Integer n) { seen.append("update ").append(n).append(','); }
            public void completed(CommentCountTask t) { seen.append("completed ").append(t.getCount()); }
        }, objectId);
        task.execute().get();
        ShadowLooper.idleMainLooper();
        return seen.toString();
    }

    @Test
    public void countsOnlyTheCommentsOnThatBlog() throws Exception {
        assertEquals("started,update 1,completed 1", count("demo.tumblr.com"));
        assertEquals("started,update 0,completed 0", count("oceanviews.tumblr.com"));
    }
}
