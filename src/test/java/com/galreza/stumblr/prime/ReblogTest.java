/*
 * Opens the reblog screen from a catsofday photo's popup and uses the resulting intent twice. The
 * reblog helper starts a fresh Reblog, types a caption, clicks post or queue, and expects the
 * screen closed with the reblogged toast. Posting now makes the user's newest image post end with
 * the caption and share the source photo's original url. Queuing leaves the newest post's id
 * unchanged.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reblogging a photo with a caption: posted now it shows on the user's blog; queued it does not. */
public class ReblogTest extends AppTestCase {

    private static Reblog reblog(Intent intent, String caption, int button) {
        // A new Reblog is started on every call, so one intent serves both the post and the queue
        // runs.
        Reblog reblog = start(Reblog.class, intent);
        ((EditText) reblog.findViewById(R.id.caption)).setText(caption);
        reblog.findViewById(button).performClick();
        settle();
        assertTrue(reblog.isFinishing());
        assertEquals(reblog.getString(R.string.reblogged), ShadowToast.getTextOfLatestToast());
        return reblog;
    }

    @Test
    public void reblogPostsNowOrQueues() throws Exception {
        Viewer.login("demo@example.com", "demo-pass");
        ViewPhoto viewPhoto = Viewer.open("catsofday", 0);
        Viewer.page(viewPhoto).findViewById(R.id.preview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reblog).performClick();
        Intent intent = nextScreen(viewPhoto);

        reblog(intent, " Love it", R.id.post);
        Post newest = JTumblr.instance.getImagePosts("demo", 0, 1)[0];
        assertTrue(newest.getCaption().endsWith(" Love it"));
        assertEquals(newest.getPhotos()[0].getOriginal_size().getUrl(),
                JTumblr.instance.getImagePosts("catsofday", 0, 1)[0].getPhotos()[0].getOriginal_size().getUrl());

        reblog(intent, " Later", R.id.queue);
        // A queued reblog does not appear among the blog's published posts, so the newest post is
        // still the one posted above.
        assertEquals(newest.getId(), JTumblr.instance.getImagePosts("demo", 0, 1)[0].getId());
    }
}
