/*
 * Opens photos in the viewer from a tag listing, a blog listing and the dashboard, and checks that
 * swiping to the last photo of the first page makes the pager's adapter grow by the source's next
 * page. Each case waits for its grid to hold 20 photos, taps the first, starts the viewer from the
 * intent the tap launched, then jumps to position 19 and polls until the count reaches the
 * expected total. The dashboard case first follows two blogs and stores null under the first two
 * dashboard page keys of the network cache.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;

import org.junit.Test;

/**
 * Photos opened from a tag (mode 5, paged by "before"), a blog or the dashboard (mode 3, paged by
 * offset) swipe on to the next page of their source.
 */
public class ViewPhotoPagingTest extends AppTestCase {

    @Test
    public void tagAndBlogPhotosSwipeOnToTheNextPage() throws Exception {
        Blog blog = new Blog();
        blog.setName("grainlab");
        // Both listings are built against the same application, so one loop body can drive a tag
        // screen and a blog screen alike.
        Intent[] listings = {
            new Intent(Viewer.app(), ViewTag.class).putExtra("tag", "grain"),
            new Intent(Viewer.app(), ViewBlog.class).putExtra("blog", JTumblr.instance.toString(blog)),
        };
        for (Intent listing : listings) {
            // The screen class is read back from the intent's component, and asSubclass keeps the
            // started screen typed as an Activity.
            Activity screen = start(Class.forName(listing.getComponent().getClassName()).asSubclass(Activity.class), listing);
            final GridView grid = (GridView) screen.findViewById(R.id.gridview);
            assertTrue(waitFor(() -> grid.getCount() == 20));
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            // The viewer starts from the intent the tap launched, so it receives the same 20
            // photos the grid holds.
            ViewPhoto viewPhoto = start(ViewPhoto.class, nextScreen(screen));
            final ViewPager pager = (ViewPager) viewPhoto.findViewById(R.id.fragmentpager);
            assertEquals(20, pager.getAdapter().getCount());
            // Position 19 is the last of positions 0 to 19; reaching it is what asks the source
            // for its next page.
            pager.setCurrentItem(19);
            // For these sources the next page adds 2 photos, so the count goes from 20 to 22.
            assertTrue(waitFor(() -> pager.getAdapter().getCount() == 22));
        }
    }

    @Test
    public void dashboardPhotosSwipeOnToTheNextPage() throws Exception {
        // following two more blogs gives the demo user 27 dashboard photos: a page of 20, then 7
        User user = Viewer.login("demo@example.com", "demo-pass");
        JTumblr.instance.follow(user, "oceanviews.tumblr.com");
        JTumblr.instance.follow(user, "retrotexts.tumblr.com");
        // Stored before the home screen starts, so the dashboard pages are loaded with the two new
        // follows in place.
        CacheHelper.NETWORK.put("dashboard.0", null);
        CacheHelper.NETWORK.put("dashboard.1", null);
        Tumblr tumblr = start(Tumblr.class, new Intent(Viewer.app(), Tumblr.class));
        final GridView grid = (GridView) tumblr.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getCount() == 20));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ViewPhoto viewPhoto = start(ViewPhoto.class, nextScreen(tumblr));
        final ViewPager pager = (ViewPager) viewPhoto.findViewById(R.id.fragmentpager);
        assertEquals(20, pager.getAdapter().getCount());
        pager.setCurrentItem(19);
        // The message shows the count reached on failure; 27 is the page of 20 plus the 7 that
        // follow.
        assertTrue("photos: " + pager.getAdapter().getCount(), waitFor(() -> pager.getAdapter().getCount() == 27));
    }
}
