/*
 * Walks from a home category into an image section, then searches a subreddit from that screen and
 * bookmarks it. A short first section page of 4 is expected to end the section, and a tap on it
 * starts the preview with mode 8 at page 0. The subreddit screen is then checked for its title,
 * its paged grid, mode 9 on a tap, and a favourite record written by the bookmark button.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.lorverio.android.cache.CacheHelper;

import org.junit.Test;

/** Imgur's sections from the home categories, and a subreddit through Imgur: pages, favourite. */
public class ViewSubredditTest extends AppTestCase {

    @Test
    public void imgurSectionOpensASubredditThatPagesAndIsFavourited() throws Exception {
        // Null is stored under the section's and the subreddit's page keys before any screen
        // starts, so their pages are loaded while the test runs.
        CacheHelper.NETWORK.put("fimgphotos.hot.0", null);
        CacheHelper.NETWORK.put("fphotos.earthporn.0", null);
        CacheHelper.NETWORK.put("fphotos.earthporn.1", null);
        ViewImgur imgur = start(ViewImgur.class, SearchStreamTest.category("Imgur: hot"));
        final GridView hot = (GridView) imgur.findViewById(R.id.gridview);
        // a short first page (under the 20 asked for) ends the section: no page is skipped
        assertTrue(waitFor(() -> hot.getCount() == 4));
        hot.performItemClick(hot.getChildAt(0), 0, 0);
        Intent preview = nextScreen(imgur);
        // A tap in the section grid starts the preview in mode 8, on page 0.
        assertEquals(8, preview.getIntExtra("mode", -1));
        assertEquals(0, preview.getIntExtra("pagenumber", -1));
        ((AutoCompleteTextView) imgur.findViewById(R.id.searchTermField)).setText("earthporn");
        imgur.findViewById(R.id.searchbutton).performClick();

        ViewSubreddit sub = start(ViewSubreddit.class, nextScreen(imgur));
        assertEquals("earthporn", ((TextView) sub.findViewById(R.id.title)).getText().toString());
        final GridView grid = (GridView) sub.findViewById(R.id.gridview);
        // both pages of four fit the screen, so the grid pages on to the end
        assertTrue(waitFor(() -> grid.getCount() == 5));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Photos tapped in a subreddit open in mode 9, not the section's mode 8.
        assertEquals(9, nextScreen(sub).getIntExtra("mode", -1));
        final TextView bookmark = (TextView) sub.findViewById(R.id.bookmark);
        bookmark.performClick();
        // The label changes once the bookmark is stored; the record is then read back by type and
        // name.
        assertTrue(waitFor(() -> "Bookmarked".equals(bookmark.getText().toString())));
        assertNotNull(FavoriteRecord.get(FavoriteRecord.getDao(sub), "subreddit", "earthporn"));
    }
}
