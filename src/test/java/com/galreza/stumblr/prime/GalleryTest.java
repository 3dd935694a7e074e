/*
 * Opens a search category's photo grid, taps the first photo into Gallery, and works each popup
 * action. Download queues DownloadService, share starts a chooser wrapping ACTION_SEND, and reblog
 * opens PicConfirm with a caption linking the photo page. With the long-click setting on
 * quickreblog, a long press posts straight to the demo blog. The second test swipes to the last
 * photo of the first page and expects the pager to grow with the next page.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.Session;
import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Swiping 500px photos opened from a category: download, share, reblog and a quick post. */
public class GalleryTest extends AppTestCase {

    /**
     * Tapping the preview shows the action dialog; the latest dialog is returned so a button can
     * be clicked.
     */
    private static Dialog popup(View preview) {
        preview.performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void photoPageDownloadsSharesAndPostsToTumblr() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session.logout(app);
        Session.save(app, JTumblr.instance.login("demo@example.com", "demo-pass"));
        // Search cache keys follow search.<category>.-100.<page>; the key for Landscapes page 0 is
        // set to null before the stream opens.
        CacheHelper.NETWORK.put("search.Landscapes.-100.0", null);
        SearchStream stream = start(SearchStream.class, SearchStreamTest.category("Landscapes"));
        final GridView grid = (GridView) stream.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getCount() == 3));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        final Gallery gallery = start(Gallery.class, nextScreen(stream));
        View preview = gallery.findViewById(R.id.preview);
        // The wait holds until the full picture is cached as p_ plus the file name of the first
        // photo's image URL, so the popup actions have an image to use.
        assertTrue(waitFor(() -> new java.io.File(app.getCacheDir(), "p_" + com.lorverio.android.util.Strings
                .getFileName(((com.galroto.px.Photo500) grid.getItemAtPosition(0)).getImage_url(), true, null)).exists()));

        popup(preview).findViewById(R.id.download).performClick();
        assertNotNull(nextService(app, DownloadService.class));
        popup(preview).findViewById(R.id.sendto).performClick();
        // Sharing starts its chooser only after background work, so the test polls for a started
        // activity before reading it.
        assertTrue(waitFor(() -> Shadows.shadowOf(gallery).peekNextStartedActivity() != null));
        Intent share = nextScreen(gallery);
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        popup(preview).findViewById(R.id.reblog).performClick();
        Intent confirm = nextScreen(gallery);
        assertEquals(PicConfirm.class.getName(), confirm.getComponent().getClassName());
        // A reblog caption carries the link to the photo's page, here for photo 301.
        assertTrue(confirm.getStringExtra("captionextra").contains("500px.com/photo/301"));

        Session.getSettings(app).edit().putString("browse.longclick", "quickreblog").commit();
        preview.performLongClick();
        // The quick reblog posts in the background; success shows up as the newest post on the
        // demo blog with the same link.
        assertTrue(waitFor(() -> {
            Post[] posts = JTumblr.instance.getImagePosts("demo", 0, 1);
            return posts.length > 0 && posts[0].getCaption().contains("500px.com/photo/301");
        }));
    }

    @Test
    public void swipingToTheEndLoadsTheNextPage() throws Exception {
        CacheHelper.NETWORK.put("search.Food.-100.0", null);
        // Both page keys are set, since the test reaches the second page.
        CacheHelper.NETWORK.put("search.Food.-100.1", null);
        SearchStream stream = start(SearchStream.class, SearchStreamTest.category("Food"));
        final GridView grid = (GridView) stream.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getCount() == 20));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Gallery gallery = start(Gallery.class, nextScreen(stream));
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.fragmentpager);
        assertEquals(20, pager.getAdapter().getCount());
        pager.setCurrentItem(19);
        // Moving to index 19, the last of the first 20, loads the next page. The count of 25 means
        // the second page holds five photos.
        assertTrue(waitFor(() -> pager.getAdapter().getCount() == 25));
        pager.setCurrentItem(24);
        settle();
        // Item 24 is the last of those five, and its photo JSON carries id 701.
        assertTrue(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(24).getArguments()
                .getString("photo").contains("\"id\":701"));
    }
}
