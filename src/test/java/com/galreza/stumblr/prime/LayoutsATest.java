/*
 * Inflates each layout named in a table, without a parent, and checks that every listed id
 * resolves to a view of the listed class, or that the root carries the listed id. A second pass
 * checks that the post and preview drawers nest their pagers inside the drawer content. It also
 * checks that the source line and the logged-in menu entry start hidden.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.view.util.AstrientViewPager;
import com.galreza.stumblr.view.util.HorizontalListView;
import com.lorverio.android.ui.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The layouts a to l hold the views their code looks up, of the types it casts them to: each row
 * is a layout, then id and type pairs; an id of 0 names the root view's own id instead.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsATest {

    /**
     * Rows are read as pairs from index 1. For blogrow, indexes 1 and 3 hold icon and titleLine,
     * with ImageView and TextView after them. For errortoast, the 0 at index 1 makes index 2,
     * toast_layout_root, the id the root itself must carry. fragment_post does the same with root
     * and then resumes its pairs at index 3 with drawer.
     */
    private static final Object[][] LAYOUTS = {
        { R.layout.about, android.R.id.list, ListView.class },
        { R.layout.bookmarks, android.R.id.list, ListView.class },
        { R.layout.blogrow, R.id.icon, ImageView.class, R.id.titleLine, TextView.class },
        { R.layout.blogthumbnail3, R.id.icon, ImageView.class, R.id.titleLine, TextView.class },
        { R.layout.blogthumbnail2, R.id.icon, ImageView.class, R.id.mediatype, TextView.class },
        { R.layout.blogthumbnail4_black, R.id.icon, ImageView.class },
        { R.layout.blogthumbnail5, R.id.icon, ImageView.class },
        { R.layout.cloudphotothumbnail, R.id.icon, ImageView.class },
        { R.layout.dashboardthumbnail, R.id.icon, ImageView.class },
        { R.layout.dashboardthumbnaildetailed, R.id.icon, ImageView.class, R.id.author, TextView.class,
            R.id.timestamp, TextView.class, R.id.notecount, TextView.class, R.id.description, TextView.class },
        { R.layout.likesthumbnail, R.id.icon, ImageView.class, R.id.notecount, TextView.class },
        { R.layout.bookmark_group_row, R.id.title, TextView.class },
        { R.layout.bookmark_english_row, R.id.icon, ImageView.class, R.id.nameinenglish, TextView.class,
            R.id.title, TextView.class, R.id.description, TextView.class },
        { R.layout.bookmarkrow, R.id.icon, ImageView.class, R.id.title, TextView.class, R.id.name, TextView.class },
        { R.layout.historyrow, R.id.hicon, ImageView.class, R.id.title, TextView.class, R.id.name, TextView.class,
            R.id.timestamp, TextView.class },
        { R.layout.friendrow, R.id.icon, ImageView.class, R.id.titleLine, TextView.class },
        { R.layout.followingrow, R.id.icon, ImageView.class, R.id.title, TextView.class },
        { R.layout.followerthumbnail, R.id.icon, ImageView.class },
        { R.layout.lounge_thumbnail, R.id.icon, ImageView.class, R.id.titleLine, TextView.class,
            R.id.posts, TextView.class, R.id.description, TextView.class, R.id.name, TextView.class },
        { R.layout.downloadrow, R.id.icon, ImageView.class, R.id.downloadProgress, ProgressBar.class,
            R.id.titleLine, TextView.class, R.id.progressDescription, TextView.class },
        { R.layout.bpopupmenu_dialog, R.id.download, View.class, R.id.sendto, View.class, R.id.close, View.class,
            R.id.reblog, View.class, R.id.authrequired, View.class },
        { R.layout.delete_dialog, R.id.text, TextView.class, R.id.no, View.class, R.id.yes, View.class },
        { R.layout.error_dialog, R.id.errortext, TextView.class },
        { R.layout.errortoast, 0, R.id.toast_layout_root, R.id.text, TextView.class },
        { R.layout.intro_dialog, R.id.maintitle, TextView.class, R.id.text, TextView.class, R.id.icon, ImageView.class,
            R.id.close, Button.class },
        { R.layout.brilliance_adpreviewfragment, R.id.preview, ImageView.class },
        { R.layout.fragment_viewtag, R.id.gridview, GridView.class },
        { R.layout.fragment_searchweb, R.id.gridview, GridView.class },
        { R.layout.lounge, R.id.gridview, GridView.class },
        { R.layout.fragment_post, 0, R.id.root, R.id.drawer, SlidingDrawer.class, R.id.handle, TextView.class,
            R.id.viewpager, ViewPager.class, R.id.title, TextView.class, R.id.subtitle, TextView.class,
            R.id.description, TextView.class, R.id.source, View.class, R.id.sourcetitle, TextView.class,
            R.id.preview, ImageView.class },
        { R.layout.brilliance_previewfragment, 0, R.id.fragmentmain, R.id.preview, TouchImageView.class,
            R.id.slidingDrawer1, SlidingDrawer.class, R.id.infopager, ViewPager.class },
        { R.layout.gallery, R.id.fragmentpager, AstrientViewPager.class },
        { R.layout.activity_viewphotopager, R.id.fragmentpager, AstrientViewPager.class },
        { R.layout.activity_view_post, R.id.fragmentpager, AstrientViewPager.class, R.id.avatar, ImageView.class,
            R.id.title, TextView.class, R.id.bookmark, TextView.class },
        { R.layout.fragment_searchblogs, R.id.list, HorizontalListView.class },
    };

    @Test
    public void eachLayoutHoldsTheViewsItsCodeFinds() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        for (Object[] row : LAYOUTS) {
            // A null parent returns the layout's own top view, so the root id check sees that view
            // and not a wrapper.
            View root = inflater.inflate((Integer) row[0], null);
            // The entry name, such as blogrow, labels each failure message.
            String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName((Integer) row[0]);
            // Rows must have an odd length, since each id slot at i is read together with its
            // partner at i + 1.
            for (int i = 1; i < row.length; i += 2) {
                // Android never issues 0 as a resource id, so 0 can mark the root check without
                // clashing with a real id.
                if ((Integer) row[i] == 0) {
                    // Both sides compare as Integer objects, the row entry as stored and getId
                    // boxed, so equals decides the result.
                    assertEquals(name + " root id", row[i + 1], root.getId());
                    continue;
                }
                // findViewById searches the root and all its descendants, so an id set on the root
                // itself also matches.
                View view = root.findViewById((Integer) row[i]);
                // i / 2 numbers the pairs from 0: i = 1 gives view 0 and i = 3 gives view 1.
                assertNotNull(name + " lacks view " + i / 2, view);
                // isInstance accepts subclasses, so rows naming View.class check only that the id
                // is present.
                assertTrue(name + " view " + i / 2 + " is " + view.getClass(), ((Class<?>) row[i + 1]).isInstance(view));
            }
        }
        // the code looks for the pagers inside the drawers' content, and only ever shows the
        // source line and the logged-in buttons
        View post = inflater.inflate(R.layout.fragment_post, null);
        // A fresh inflation is needed because the loop keeps none of its views.
        SlidingDrawer drawer = (SlidingDrawer) post.findViewById(R.id.drawer);
        // getContent returns the drawer's content view, so the pager must sit there and not in the
        // handle.
        assertNotNull(drawer.getContent().findViewById(R.id.viewpager));
        assertEquals(View.GONE, post.findViewById(R.id.source).getVisibility());
        // The preview fragment's drawer must nest its info pager the same way.
        drawer = (SlidingDrawer) inflater.inflate(R.layout.brilliance_previewfragment, null).findViewById(R.id.slidingDrawer1);
        assertNotNull(drawer.getContent().findViewById(R.id.infopager));
        assertEquals(View.GONE, inflater.inflate(R.layout.bpopupmenu_dialog, null).findViewById(R.id.authrequired).getVisibility());
    }
}
