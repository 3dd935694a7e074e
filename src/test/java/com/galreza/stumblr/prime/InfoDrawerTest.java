/*
 * Checks the photo viewer's info drawer on three kinds of listing. A blog photo's drawer must open
 * its media URL, the poster's blog, tag view or search by short or long press, and a note's blog.
 * An Instagram-style listing's poster opens a user stream and its tag a tag stream. A booru
 * listing's tag opens a tag view carrying its server. open and drawer are shared helpers that
 * start a screen from an intent and move to an info page.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galroto.px.Service500;
import com.galroto.search.InstagramUser;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;

import org.junit.Test;

/** The photo's info drawer: URLs, the poster, tags (Tumblr, Instagram, booru) and notes. */
public class InfoDrawerTest extends AppTestCase {

    /** Opens the listing, taps its photo at position and starts the viewer from that intent. */
    static ViewPhoto open(Intent listing, int position) throws Exception {
        // The screen class is taken from the intent's component name, so any listing activity with
        // a gridview can be opened.
        Activity screen = start(Class.forName(listing.getComponent().getClassName()).asSubclass(Activity.class), listing);
        final AdapterView<?> grid = (AdapterView<?>) screen.findViewById(R.id.gridview);
        // Waiting until the count exceeds position makes sure the tapped child exists.
        assertTrue(waitFor(() -> grid.getCount() > position));
        grid.performItemClick(grid.getChildAt(position), position, 0);
        ViewPhoto viewPhoto = start(ViewPhoto.class, nextScreen(screen));
        // The test treats the preview's recycle tag as the sign that the shown page is ready.
        assertTrue(waitFor(() -> "recycle".equals(Viewer.page(viewPhoto).findViewById(R.id.preview).getTag())));
        return viewPhoto;
    }

    /** Opens the drawer of the page shown, on the info page given; returns the page. */
    private static View drawer(ViewPhoto viewPhoto, int infoPage) {
        // The drawer is opened and settled before the pager moves, so the info page's views are
        // laid out.
        View page = Viewer.page(viewPhoto);
        ((SlidingDrawer) page.findViewById(R.id.slidingDrawer1)).open();
        settle();
        ((ViewPager) page.findViewById(R.id.infopager)).setCurrentItem(infoPage);
        settle();
        return page;
    }

    /** Taps (or long-presses) the page's first tag; returns the screen it opens. */
    private static Intent tag(ViewPhoto viewPhoto, View page, boolean longPress) {
        // Only the first tag is used. A short press and a long press lead to different screens, so
        // the caller picks one with longPress.
        View tag = ((ViewGroup) page.findViewById(R.id.tags)).getChildAt(0).findViewById(R.id.textview);
        if (longPress) {
            tag.performLongClick();
        } else {
            tag.performClick();
        }
        return nextScreen(viewPhoto);
    }

    /**
     * Asserts the intent opens ViewBlog, then parses its blog extra and returns the blog name.
     */
    private static String blogOf(Intent intent) throws Exception {
        assertEquals(ViewBlog.class.getName(), intent.getComponent().getClassName());
        return JTumblr.instance.parseString(intent.getStringExtra("blog"), Blog.class).getName();
    }

    @Test
    public void drawerOpensUrlsPosterTagsAndNotes() throws Exception {
        // a Tumblr photo (post 1005), liked by citylights
        ViewPhoto viewPhoto = Viewer.open("catsofday", 3);
        // Post 1005 is at position 3 of catsofday, and it has one note, from citylights.
        View page = drawer(viewPhoto, 0);
        ListView details = (ListView) page.findViewById(R.id.details);
        details.performItemClick(null, 0, 0);
        Intent url = nextScreen(viewPhoto);
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertTrue(url.getDataString().startsWith("http://media.tumblr.com/tumblr_p1005_1"));
        page.findViewById(R.id.blogname).performClick();
        assertEquals("catsofday", blogOf(nextScreen(viewPhoto)));
        Intent tag = tag(viewPhoto, page, false);
        assertEquals(ViewTag.class.getName(), tag.getComponent().getClassName());
        assertEquals("cats", tag.getStringExtra("tag"));
        // A long press on the same tag opens Search with the tag as the term, instead of ViewTag.
        Intent search = tag(viewPhoto, page, true);
        assertEquals(Search.class.getName(), search.getComponent().getClassName());
        assertEquals("cats", search.getStringExtra("term"));
        ((ViewPager) page.findViewById(R.id.infopager)).setCurrentItem(2);
        // Info page 2 holds the notes list, which loads asynchronously.
        final ListView notes = (ListView) page.findViewById(R.id.rightfollowing);
        assertTrue(waitFor(() -> notes.getCount() == 1));
        notes.performItemClick(null, 0, 0);
        assertEquals("citylights", blogOf(nextScreen(viewPhoto)));

        // an Instagram photo: the poster opens the user, a tag the Instagram tag
        viewPhoto = open(new Intent(Viewer.app(), ViewInstagram.class).putExtra("source", "popular"), 0);
        // Here the poster and tags are on info page 1, not page 0.
        page = drawer(viewPhoto, 1);
        page.findViewById(R.id.blogname).performClick();
        Intent user = nextScreen(viewPhoto);
        assertEquals(InstagramUserStream.class.getName(), user.getComponent().getClassName());
        // The user extra is parsed back to check that its full name matches the label and that it
        // has an id.
        InstagramUser poster = Service500.instance.parseString(user.getStringExtra("user"), InstagramUser.class);
        assertEquals(((TextView) page.findViewById(R.id.blogname)).getText().toString(), poster.getFull_name());
        assertTrue(poster.getId() != null);
        tag = tag(viewPhoto, page, false);
        assertEquals(ViewInstagramTag.class.getName(), tag.getComponent().getClassName());
        assertEquals(((TextView) ((ViewGroup) page.findViewById(R.id.tags)).getChildAt(0).findViewById(R.id.textview))
                .getText().toString(), tag.getStringExtra("tag"));

        // a booru photo: a tag opens the tag search on its board
        viewPhoto = open(new Intent(Viewer.app(), ViewBooru.class).putExtra("source", "danbooru.donmai.us"), 0);
        tag = tag(viewPhoto, drawer(viewPhoto, 1), false);
        assertEquals(ViewBooruTag.class.getName(), tag.getComponent().getClassName());
        assertEquals("http://danbooru.donmai.us", tag.getStringExtra("server"));
    }
}
