/*
 * Inflates every layout in a table, without a parent, and checks that each listed id resolves to a
 * view of the listed class, or that the root view carries the listed id. A second test checks
 * layout facts the code depends on beyond lookups. These are frames that already hold a child
 * before index 1, info pagers inside drawer content, a row layout whose root is a TextView, and
 * views that start GONE. Both tests use the inflater field built from the Robolectric application.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galreza.stumblr.mobile.R;
import com.lorverio.android.ui.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The layouts m to z hold the views their code looks up, of the types it casts them to: each row
 * is a layout, then id and type pairs; an id of 0 names the root view's own id instead.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsBTest {

    /**
     * The class named is the one the code casts to, not what the id suggests: mass and viewlikes
     * list gridview as a ListView. For viewphoto, the 0 at index 1 means that index 2,
     * fragmentmain, is the root's own id, and pairs resume at index 3 with slidingDrawer1. Rows
     * naming ViewGroup, such as tags or ad_view, pass for any container.
     */
    private static final Object[][] LAYOUTS = {
        { R.layout.mass, R.id.title, TextView.class, R.id.gridview, ListView.class, R.id.ok, View.class },
        { R.layout.popupmenu_dialog, R.id.download, View.class, R.id.sendto, View.class, R.id.close, View.class,
            R.id.reblog, View.class, R.id.edit, View.class, R.id.like, View.class, R.id.authrequired, View.class },
        { R.layout.npopupmenu_dialog, R.id.download, View.class, R.id.sendto, View.class, R.id.close, View.class,
            R.id.reblog, View.class, R.id.edit, View.class, R.id.authrequired, View.class },
        { R.layout.photoinfo_left, R.id.details, ListView.class },
        { R.layout.photoinfo_center, R.id.avatar, ImageView.class, R.id.blogname, TextView.class, R.id.title,
            TextView.class, R.id.subtitle, TextView.class, R.id.description, TextView.class, R.id.tags, ViewGroup.class },
        { R.layout.photoinfo_right, R.id.rightfollowing, ListView.class, R.id.right_title, TextView.class },
        { R.layout.photothumbnail_black, R.id.icon, ImageView.class },
        { R.layout.photothumbnaildetailed, R.id.icon, ImageView.class, R.id.notecount, TextView.class,
            R.id.description, TextView.class, R.id.author, TextView.class, R.id.timestamp, TextView.class,
            R.id.mediatype, TextView.class },
        { R.layout.smallfavthumbnail, R.id.icon, ImageView.class },
        { R.layout.widedashboardthumbnail, R.id.icon, ImageView.class },
        { R.layout.widedashboardthumbnaildetailed, R.id.icon, ImageView.class, R.id.notecount, TextView.class },
        { R.layout.todaythumbnail_black, R.id.icon, ImageView.class, R.id.titleLine, TextView.class },
        { R.layout.tagrow, R.id.icon, ImageView.class, R.id.flag, ImageView.class, R.id.titleLine, TextView.class,
            R.id.description, TextView.class, R.id.timestamp, TextView.class, R.id.date, TextView.class },
        { R.layout.tagthumbnail, R.id.icon, ImageView.class, R.id.titleLine, TextView.class },
        { R.layout.seedrow, R.id.title, TextView.class, R.id.description, TextView.class, R.id.username,
            TextView.class, R.id.sizeviews, TextView.class },
        { R.layout.suggestionrow, R.id.title, TextView.class },
        { R.layout.synclog_row, R.id.timestamp, TextView.class, R.id.status, TextView.class, R.id.description,
            TextView.class, R.id.indeletes, TextView.class, R.id.inadds, TextView.class, R.id.inupdates,
            TextView.class, R.id.outdeletes, TextView.class, R.id.outadds, TextView.class, R.id.outupdates,
            TextView.class },
        { R.layout.tag, R.id.textview, TextView.class },
        { R.layout.tupleslist, R.id.first, TextView.class, R.id.second, TextView.class },
        { R.layout.tupleslist2, R.id.first, TextView.class, R.id.second, TextView.class },
        { R.layout.picconfirm, R.id.pic, ImageView.class, R.id.publish, View.class, R.id.queue, View.class,
            R.id.description, EditText.class, R.id.close, View.class },
        { R.layout.publish, R.id.name, EditText.class, R.id.description, EditText.class, R.id.isadult,
            Spinner.class, R.id.publish, View.class },
        { R.layout.reblog, R.id.caption, EditText.class, R.id.post, View.class, R.id.queue, View.class },
        { R.layout.remix, R.id.pic, ImageView.class, R.id.post, View.class, R.id.sendto, View.class, R.id.content,
            ViewGroup.class },
        { R.layout.xauth, R.id.username, EditText.class, R.id.password, EditText.class, R.id.login, View.class,
            R.id.createaccount, View.class },
        { R.layout.syncintro, R.id.username, EditText.class, R.id.password, EditText.class, R.id.email,
            EditText.class, R.id.link, View.class, R.id.createaccount, View.class },
        { R.layout.search_black, R.id.title, TextView.class, R.id.description, TextView.class, R.id.viewpager,
            ViewPager.class, R.id.bookmark, TextView.class, R.id.ad_view, ViewGroup.class },
        { R.layout.searchstream, R.id.gridview, GridView.class, R.id.bookmark, TextView.class, R.id.title,
            TextView.class },
        { R.layout.seeds, android.R.id.list, ListView.class },
        { R.layout.sync_main, android.R.id.list, ListView.class, R.id.username, TextView.class, R.id.syncnow,
            View.class, R.id.clear, View.class, R.id.avatar, ImageView.class },
        { R.layout.viewcache, android.R.id.list, ListView.class, R.id.total, TextView.class },
        { R.layout.splash, R.id.splash, ImageView.class },
        { R.layout.today_black, R.id.viewpager, ViewPager.class, R.id.searchTermField, AutoCompleteTextView.class,
            R.id.mainicon, ImageView.class, R.id.apptitle, TextView.class, R.id.searchbutton, View.class,
            R.id.menubutton, View.class, R.id.camera, View.class },
        { R.layout.today_center_black, R.id.gridview, GridView.class, R.id.slidingDrawer1, SlidingDrawer.class,
            R.id.categories, ListView.class, R.id.rate, View.class, R.id.follow, View.class, R.id.like, View.class,
            R.id.bytesin, TextView.class, R.id.networktype, TextView.class, R.id.networkstate, TextView.class,
            R.id.whatsnew, TextView.class },
        { R.layout.today_left, R.id.history, ListView.class, R.id.clearhistory, View.class },
        { R.layout.today_right, R.id.shortcuts, ExpandableListView.class, R.id.clearbookmarks, View.class,
            R.id.importitem, View.class, R.id.exportitem, View.class },
        { R.layout.transfers, R.id.gridview, GridView.class, R.id.dir, TextView.class },
        { R.layout.tumblr, R.id.viewpager, ViewPager.class, R.id.camera, View.class, R.id.title, TextView.class,
            R.id.icon, ImageView.class },
        { R.layout.tumblr_center, R.id.gridview, GridView.class, R.id.updates, TextView.class, R.id.visitors,
            TextView.class, R.id.comments, ListView.class },
        { R.layout.tumblr_left, R.id.followers, ListView.class },
        { R.layout.tumblr_right, R.id.following, ListView.class },
        { R.layout.tumblrlogin, R.id.webview, WebView.class },
        { R.layout.userstream_black, R.id.viewpager, ViewPager.class, R.id.title, TextView.class, R.id.followers,
            GridView.class, R.id.bookmark, TextView.class, R.id.avatar, ImageView.class, R.id.ad_view,
            ViewGroup.class },
        { R.layout.userstream_center_black, R.id.gridview, GridView.class },
        { R.layout.userstream_left, R.id.largeavatar, ImageView.class, R.id.details, ListView.class,
            R.id.description, TextView.class, R.id.favs, GridView.class, R.id.favtitle, View.class },
        { R.layout.userstream_right, R.id.rightfriends, ListView.class },
        { R.layout.viewblog_black, R.id.viewpager, ViewPager.class, R.id.title, TextView.class, R.id.avatar,
            ImageView.class, R.id.tags, View.class, R.id.bookmark, TextView.class, R.id.ad_view, ViewGroup.class },
        { R.layout.viewblog_center_black, R.id.flipper, ViewFlipper.class, R.id.gridview, GridView.class,
            R.id.followers, GridView.class, R.id.comments, ListView.class, R.id.comment, EditText.class },
        { R.layout.viewblog_left, R.id.largeavatar, ImageView.class, R.id.follow, View.class, R.id.unfollow,
            View.class, R.id.description, TextView.class, R.id.url, TextView.class, R.id.likes, TextView.class,
            R.id.posts, TextView.class },
        { R.layout.viewblog_right, R.id.rightfollowing, ListView.class, R.id.followall, View.class },
        { R.layout.viewbooru, R.id.searchTermField, AutoCompleteTextView.class, R.id.gridview, GridView.class,
            R.id.title, TextView.class, R.id.searchbutton, View.class },
        { R.layout.viewimgur, R.id.searchTermField, AutoCompleteTextView.class, R.id.gridview, GridView.class },
        { R.layout.viewinstagram, R.id.searchTermField, AutoCompleteTextView.class, R.id.gridview, GridView.class },
        { R.layout.viewcloudblog, R.id.gridview, GridView.class, R.id.title, TextView.class, R.id.avatar,
            ImageView.class },
        { R.layout.viewlikes, R.id.title, TextView.class, R.id.gridview, ListView.class, R.id.more, View.class,
            R.id.avatar, ImageView.class, R.id.bookmark, TextView.class },
        { R.layout.viewpage, R.id.frame, ViewGroup.class, R.id.queue, TextView.class, R.id.title, TextView.class,
            R.id.forward, View.class, R.id.back, View.class },
        { R.layout.viewseed, R.id.name, TextView.class, R.id.description, TextView.class, R.id.list, ListView.class,
            R.id.save, View.class, R.id.more, View.class },
        { R.layout.viewtag, R.id.gridview, GridView.class, R.id.title, TextView.class, R.id.bookmark,
            TextView.class },
        { R.layout.viewphoto, 0, R.id.fragmentmain, R.id.slidingDrawer1, SlidingDrawer.class, R.id.infopager,
            ViewPager.class, R.id.preview, TouchImageView.class, R.id.status, TextView.class, R.id.remix,
            View.class },
        { R.layout.viewphotogif, 0, R.id.fragmentmain, R.id.slidingDrawer1, SlidingDrawer.class, R.id.infopager,
            ViewPager.class, R.id.frame, FrameLayout.class },
    };

    /**
     * JUnit builds a new instance for each test method, so each test gets its own inflater from
     * the application of that run.
     */
    private final LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

    @Test
    public void eachLayoutHoldsTheViewsItsCodeFinds() {
        // Rows are checked in order, and the first failing assertion stops the whole test, so one
        // broken layout hides any later ones.
        for (Object[] row : LAYOUTS) {
            // With a null parent the returned view is the layout's own root, which the root id
            // check relies on.
            View root = inflater.inflate((Integer) row[0], null);
            // getResourceEntryName turns the layout id into its entry name, such as tupleslist,
            // for the messages.
            String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName((Integer) row[0]);
            // Each step takes an id at i and its class or root id at i + 1, so every row must have
            // an odd length. tupleslist, for example, has five entries: the layout and two pairs.
            for (int i = 1; i < row.length; i += 2) {
                // The cast unboxes the stored Integer. Because 0 is never a valid Android resource
                // id, it only marks a root check.
                if ((Integer) row[i] == 0) {
                    // The expected root id stays a boxed Integer and getId is boxed to match, so
                    // assertEquals compares them with equals.
                    assertEquals(name + " root id", row[i + 1], root.getId());
                    continue;
                }
                // findViewById looks through the root and all its descendants, and returns null
                // when none of them has the id.
                View view = root.findViewById((Integer) row[i]);
                // For tupleslist, the id second at i = 3 is reported as view 1, since i / 2
                // numbers the pairs from 0.
                assertNotNull(name + " lacks view " + i / 2, view);
                // isInstance also accepts subclasses, so a View.class row only checks that the id
                // exists, and the message names the class actually found.
                assertTrue(name + " view " + i / 2 + " is " + view.getClass(), ((Class<?>) row[i + 1]).isInstance(view));
            }
        }
    }

    /**
     * Checks layout properties that lookups by id cannot show: child counts, nesting and starting
     * visibility.
     */
    @Test
    public void placesTheCodeReliesOn() {
        // the WebView goes in at index 1 of these frames
        for (int layout : new int[] { R.layout.viewpage, R.layout.viewphotogif }) {
            // ViewGroup.addView with index 1 throws IndexOutOfBoundsException when the group has
            // no child, so each frame needs at least one child from the layout.
            assertTrue(((ViewGroup) inflater.inflate(layout, null).findViewById(R.id.frame)).getChildCount() >= 1);
        }
        // the info pager is looked up inside the drawer
        for (int layout : new int[] { R.layout.viewphoto, R.layout.viewphotogif }) {
            SlidingDrawer drawer = (SlidingDrawer) inflater.inflate(layout, null).findViewById(R.id.slidingDrawer1);
            // getContent is the drawer's content view, so a pager placed in the handle or outside
            // the drawer fails this check.
            assertNotNull(drawer.getContent().findViewById(R.id.infopager));
        }
        // an ArrayAdapter without a text view id needs a TextView row
        assertTrue(inflater.inflate(R.layout.pxcatrow, null) instanceof TextView);
        // views the code only ever shows start hidden
        View center = inflater.inflate(R.layout.today_center, null);
        // This checks today_center, not the today_center_black listed in the table, and its
        // categories list must start GONE.
        assertEquals(View.GONE, center.findViewById(R.id.categories).getVisibility());
        View popup = inflater.inflate(R.layout.popupmenu_dialog, null);
        // The plain popup's authrequired entry starts GONE, like the one in bpopupmenu_dialog.
        assertEquals(View.GONE, popup.findViewById(R.id.authrequired).getVisibility());
        // In remix the post button also starts GONE.
        assertEquals(View.GONE, inflater.inflate(R.layout.remix, null).findViewById(R.id.post).getVisibility());
    }
}
