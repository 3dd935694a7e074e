/*
 * Logs in, turns on sync.likes and likes the first photo of a blog through the preview's popup
 * menu. It then checks that the like reaches the account and that a save of the liked post starts.
 */
package com.galreza.stumblr.prime;

import com.galreza.stumblr.net.DownloadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Liking a photo's post: it shows in the user's likes, and with sync.likes the photo is saved. */
public class LikeTest extends AppTestCase {

    @Test
    public void likedPostShowsInLikesAndIsSavedWithSyncLikes() throws Exception {
        User user = Viewer.login("demo@example.com", "demo-pass");
        // The setting is committed before the photo opens, so it is already in place when the like
        // is made.
        Session.getSettings(Viewer.app()).edit().putBoolean("sync.likes", true).commit();
        ViewPhoto viewPhoto = Viewer.open("catsofday", 0);

        Viewer.page(viewPhoto).findViewById(R.id.preview).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.like).performClick();
        // Post 1008 must head the first page of up to 20 likes.
        assertTrue(waitFor(() -> JTumblr.instance.getLikes(user, 0, 20)[0].getId() == 1008));

        Intent save = AppTestCase.nextService(Viewer.app(), DownloadService.class);
        // The save is filed under the title Likes and carries the post as a string, which is
        // parsed back to read its id.
        assertEquals("Likes", save.getStringExtra("blogtitle"));
        assertEquals(1008, JTumblr.instance.parseString(save.getStringExtra("post"), Post.class).getId());
    }
}
