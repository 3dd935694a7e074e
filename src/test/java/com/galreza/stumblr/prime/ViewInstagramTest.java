/*
 * Starts the popular photo stream from a home category and opens a viewer from its grid. It then
 * types a tag into the search, which starts the tag screen, where the grid pages by following each
 * response's next url until none is left. The test checks the total after paging, opens a viewer
 * from the tag grid and bookmarks the tag. Two cache keys are set first, for the popular stream
 * and the tag's first page.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.lorverio.android.cache.CacheHelper;

import org.junit.Test;

/** Instagram popular from the home categories; its search opens a tag that pages by next url. */
public class ViewInstagramTest extends AppTestCase {

    @Test
    public void popularOpensATagThatPagesByNextUrlAndIsFavourited() throws Exception {
        CacheHelper.NETWORK.put("dphotos.popular.0", null);
        CacheHelper.NETWORK.put("tdphotos.beach.null.0", null);
        ViewInstagram popular = start(ViewInstagram.class, SearchStreamTest.category("Instagram: popular"));
        final GridView grid = (GridView) popular.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getCount() > 0));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Popular posts open the viewer with mode 10, and tagged posts below use mode 11.
        assertEquals(10, nextScreen(popular).getIntExtra("mode", -1));
        ((AutoCompleteTextView) popular.findViewById(R.id.searchTermField)).setText("beach");
        popular.findViewById(R.id.searchbutton).performClick();

        ViewInstagramTag tag = start(ViewInstagramTag.class, nextScreen(popular));
        final GridView tagged = (GridView) tag.findViewById(R.id.gridview);
        // two pages by next url (the video left out), then the chain ends: no page twice
        assertTrue(waitFor(() -> tagged.getCount() == 5));
        // The count is checked again after settle, so a page loaded a second time after 5 is first
        // reached would fail the test.
        settle();
        assertEquals(5, tagged.getCount());
        tagged.performItemClick(tagged.getChildAt(0), 0, 0);
        assertEquals(11, nextScreen(tag).getIntExtra("mode", -1));
        final TextView bookmark = (TextView) tag.findViewById(R.id.bookmark);
        bookmark.performClick();
        assertTrue(waitFor(() -> "Bookmarked".equals(bookmark.getText().toString())));
        // The bookmark is stored with type "Instagram Tag" and the tag text as its key.
        assertNotNull(FavoriteRecord.get(FavoriteRecord.getDao(tag), "Instagram Tag", "beach"));
    }
}
