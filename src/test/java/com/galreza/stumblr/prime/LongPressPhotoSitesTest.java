/*
 * Runs one long press per photo site, each under its own browse.longclick mode, and judges the
 * result by what it leaves behind. save must start a DownloadService intent, and quickqueue must
 * show a Posting toast with the newest post unchanged. The reblog modes must add a new post to the
 * demo blog. A final press after the server is reset must show the failure text.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galroto.px.Photo500;
import com.lorverio.jtumblr.JTumblr;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Long-pressing a 500px, Instagram, Imgur, subreddit or booru photo posts its URL, queues it or saves it. */
public class LongPressPhotoSitesTest extends AppTestCase {

    /**
     * Returns the id of the newest image post in the demo blog, read from a page of one. Comparing
     * it before and after a press shows whether the press made a post.
     */
    private static long newest() throws Exception {
        return JTumblr.instance.getImagePosts("demo", 0, 1)[0].getId();
    }

    @Test
    public void longPressPostsQueuesOrSavesByTheSetting() throws Exception {
        Viewer.login("demo@example.com", "demo-pass");
        // Each row pairs a listing's intent with a mode: quickqueue is tried on two sites, and
        // each of the other three modes on one.
        Object[][] rows = {
            {new Intent(Viewer.app(), SearchStream.class).putExtra("term", "Landscapes").putExtra("userid", -100), "quickreblog"},
            {new Intent(Viewer.app(), ViewInstagram.class).putExtra("source", "popular"), "reblog"},
            {new Intent(Viewer.app(), ViewSubreddit.class).putExtra("subreddit", "aww"), "quickqueue"},
            {new Intent(Viewer.app(), ViewImgur.class).putExtra("source", "hot"), "quickqueue"},
            {new Intent(Viewer.app(), ViewBooru.class).putExtra("source", "danbooru.donmai.us"), "save"},
        };
        for (Object[] row : rows) {
            Intent listing = (Intent) row[0];
            String mode = (String) row[1];
            Session.getSettings(Viewer.app()).edit().putString("browse.longclick", mode).commit();
            // The activity class is taken from the intent's component, so each row needs only its
            // intent.
            Activity screen = start(Class.forName(listing.getComponent().getClassName()).asSubclass(Activity.class), listing);
            final AdapterView<?> grid = (AdapterView<?>) screen.findViewById(R.id.gridview);
            assertTrue(mode, waitFor(() -> grid.getCount() > 0));
            Object item = grid.getItemAtPosition(0);
            // The id is read before the press, so a post made by the press shows up as a different
            // newest id.
            final long before = newest();
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
            settle();
            Intent save = nextService(Viewer.app(), DownloadService.class);
            if ("save".equals(mode)) {
                assertNotNull(save);
                // The save and quickqueue branches cast the item to MobilePhoto, so the listings
                // in those rows must hold that type.
                assertTrue(save.getStringExtra("photo").contains(((MobilePhoto) item).getOriginalUrl()));
            } else if ("quickqueue".equals(mode)) {
                assertNull(save);
                assertEquals("Posting " + ((MobilePhoto) item).getOriginalUrl(), ShadowToast.getTextOfLatestToast());
                assertEquals(before, newest());
            } else {
                // Both quickreblog and reblog land here. No save may start, and a new newest post
                // must appear. Its caption must hold the 500px page link for a Photo500 item, or
                // the item's own caption otherwise.
                assertNull(save);
                assertTrue(mode, waitFor(() -> newest() != before));
                String caption = JTumblr.instance.getImagePosts("demo", 0, 1)[0].getCaption();
                assertTrue(caption, caption.contains(item instanceof Photo500
                        ? "500px.com/photo/" + ((Photo500) item).getId() : ((MobilePhoto) item).getCaption()));
            }
        }

        // a post that fails, here for a session the server has since forgotten, says so
        StandInServer.reset();
        // The mode is set back to quickreblog so that the press attempts a post.
        Session.getSettings(Viewer.app()).edit().putString("browse.longclick", "quickreblog").commit();
        Activity screen = start(ViewSubreddit.class, new Intent(Viewer.app(), ViewSubreddit.class).putExtra("subreddit", "aww"));
        final AdapterView<?> grid = (AdapterView<?>) screen.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getCount() > 0));
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        settle();
        // The failure toast is the postfailed string formatted with the first item's original URL.
        assertEquals(screen.getString(R.string.postfailed, ((MobilePhoto) grid.getItemAtPosition(0)).getOriginalUrl()),
                ShadowToast.getTextOfLatestToast());
    }
}
