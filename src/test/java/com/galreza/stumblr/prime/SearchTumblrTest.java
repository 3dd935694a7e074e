/*
 * Exercises Search's Tumblr-side tabs through the SearchScreen helpers. The first test covers the
 * default tab set, tag results, the blogs tab, web images and their reload after a pause, the
 * verify setting, and the removal of the web tab. The second test bookmarks a search and reopens
 * it from the home screen's shortcuts. blogs reads the blogs tab's names into one string.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Search's Tumblr tags, web images and blogs tabs, and the search kept as a shortcut. */
public class SearchTumblrTest extends AppTestCase {

    private static String blogs(Search search) throws Exception {
        AdapterView<?> grid = SearchScreen.grid(SearchScreen.tab(search, "blogs"));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++) {
            // Stripping ".tumblr.com" and joining with spaces gives strings such as "citylights
            // retrotexts"; trim removes the trailing space.
            b.append(((MobileBlog) grid.getItemAtPosition(i)).getName().replace(".tumblr.com", "")).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void tagsWebImagesAndBlogsTabsFindTheTerm() throws Exception {
        Search cats = SearchScreen.open("cats");
        assertEquals("cats", ((TextView) cats.findViewById(R.id.title)).getText().toString());
        // With default settings there are seven tabs, in this order.
        assertEquals(Arrays.asList("tumblr", "web", "blogs", "brilliance", "instagram", "imgur", "flickr"), SearchScreen.titles(cats));
        // The tumblr tab must hold 12 results, and its photos open in mode 5 with the tag in the
        // args bundle.
        Intent photo = SearchScreen.tapFirst(cats, "tumblr", 12);
        assertEquals(ViewPhoto.class.getName(), photo.getComponent().getClassName());
        assertEquals(5, photo.getIntExtra("mode", 0));
        assertEquals("cats", photo.getBundleExtra("args").getString("tag"));
        // a one-word term is also a blog's name
        assertEquals("catsofday", blogs(cats));
        Intent blog = SearchScreen.tapFirst(cats, "blogs", 1);
        assertEquals(ViewBlog.class.getName(), blog.getComponent().getClassName());
        assertTrue(blog.getStringExtra("blog").contains("catsofday"));

        photo = SearchScreen.tapFirst(SearchScreen.open("cat"), "web", 3);
        // Web results open in mode 12.
        assertEquals(12, photo.getIntExtra("mode", 0));
        // a pause releases the web tab's thumbnails, and the resume loads them again
        ActivityController<Search> paused = Robolectric.buildActivity(Search.class, SearchScreen.open("cat").getIntent()).setup();
        AdapterView<?> web = SearchScreen.grid(SearchScreen.tab(paused.get(), "web"));
        // Thumbnails must be loaded before the pause, so the check after the resume shows them
        // loaded again rather than never loaded.
        assertTrue(waitFor(() -> web.getCount() == 3 && ((MobilePhoto) web.getItemAtPosition(0)).getThumbnail() != null));
        paused.pause().resume();
        assertTrue(waitFor(() -> ((MobilePhoto) web.getItemAtPosition(0)).getThumbnail() != null));
        // blogs found on the web; verified, only those with more than three posts stay
        assertEquals("citylights retrotexts", blogs(SearchScreen.open("city")));
        // With verify on, retrotexts drops out and only citylights is left.
        SearchScreen.set("search.verify", true);
        assertEquals("citylights", blogs(SearchScreen.open("city")));
        SearchScreen.set("search.cloudsearch", false);
        // With cloudsearch off, the web tab is absent, so indexOf gives -1.
        assertEquals(-1, SearchScreen.titles(SearchScreen.open("cats")).indexOf("web"));
    }

    @Test
    public void bookmarkedSearchOpensFromTheShortcuts() throws Exception {
        Search search = SearchScreen.open("night");
        TextView bookmark = (TextView) search.findViewById(R.id.bookmark);
        // The label reads bookmark before the click and bookmarked after it.
        assertEquals(search.getString(R.string.bookmark), bookmark.getText().toString());
        bookmark.performClick();
        settle();
        assertEquals(search.getString(R.string.bookmarked), bookmark.getText().toString());

        MainActivity main = start(MainActivity.class, new Intent());
        main.showBookmarks();
        settle();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.shortcuts);
        // Child 0 of group 0 is the first shortcut. getFlatListPosition turns its packed position
        // into the flat position that performItemClick needs.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(null, flat, list.getItemIdAtPosition(flat));
        Search again = start(Search.class, nextScreen(main));
        assertEquals("night", ((TextView) again.findViewById(R.id.title)).getText().toString());
        // The reopened search keeps its bookmarked label, and its tumblr tab loads results again.
        assertEquals(again.getString(R.string.bookmarked), ((TextView) again.findViewById(R.id.bookmark)).getText().toString());
        assertTrue(waitFor(() -> SearchScreen.grid(SearchScreen.tab(again, "tumblr")).getCount() > 0));
    }
}
