package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Swiping photos: the viewer opens on the tapped photo and fetches the next page at the end. */
public class ViewPhotoTest extends AppTestCase {

    @Test
    public void blogPhotosSwipeOnToTheNextPage() throws Exception {
        Blog blog = new Blog();
        blog.setName("catsofday");
        Intent i = new Intent().putExtra("blog", JTumblr.instance.toString(blog)).putExtra("pagesize", 4);
        ViewBlog viewBlog = start(ViewBlog.class, i.setClass(org.robolectric.RuntimeEnvironment.getApplication(), ViewBlog.class));
        final GridView grid = (GridView) viewBlog.findViewById(R.id.gridview);
        // the grid pages on while its end is in sight, so it holds all 9 photos; tap the last one laid out
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 9));
        int count = grid.getChildCount();
        grid.performItemClick(grid.getChildAt(count - 1), count - 1, 0);
        Intent next = nextScreen(viewBlog);
        assertEquals(ViewPhoto.class.getName(), next.getComponent().getClassName());
        ViewPhoto viewPhoto = start(ViewPhoto.class, next);
        Intent opened = next;
        final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewPhoto.findViewById(R.id.fragmentpager);
        assertEquals(count - 1, pager.getCurrentItem());
        waitFor(() -> pager.getAdapter().getCount() == 9);
        assertEquals(9, pager.getAdapter().getCount());

        // the last photo of the new page was reblogged and liked: the bar lists both blogs and opens it
        pager.setCurrentItem(8);
        final GridView bar = (GridView) viewPhoto.findViewById(R.id.bottombar);
        assertTrue(waitFor(() -> bar.getAdapter().getCount() == 2));
        bar.performItemClick(null, 0, 0);
        next = nextScreen(viewPhoto);
        assertEquals(ViewBlog.class.getName(), next.getComponent().getClassName());
        String name = ((com.galreza.stumblr.net.MobileBlog) bar.getAdapter().getItem(0)).getName();
        assertEquals(name, JTumblr.instance.parseString(next.getStringExtra("blog"), Blog.class).getName() + ".tumblr.com");

        // a pause keeps the list in a state file; leaving by back deletes it, and the pause after that writes none
        ActivityController<ViewPhoto> c = Robolectric.buildActivity(ViewPhoto.class, opened).setup();
        c.pause().resume();
        File state = new File(c.get().getFilesDir(), "state");
        assertEquals(1, state.list().length);
        c.get().onBackPressed();
        settle();
        c.pause().stop().destroy();
        assertEquals(0, state.list().length);
    }
}
