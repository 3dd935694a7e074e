/*
 * Opens an image board from the home search text, then runs a tag search on it, and checks how
 * many posts each grid loads. The board shows 5 posts and the first tag search shows 2. The tag
 * search is then bookmarked. A second tag is searched after two rating and filter settings are
 * turned off, and it shows 3 posts. The helper loaded ties these steps together by waiting for
 * each grid and checking its count.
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
import com.galreza.stumblr.net.Session;

import org.junit.Test;

/** A booru board from the home search, then a tag search on it: ratings filtered by settings. */
public class ViewBooruTest extends AppTestCase {

    /**
     * Waits until the grid has any item, then requires the exact count, so the first load must
     * bring all the expected posts.
     */
    private static GridView loaded(android.app.Activity screen, int count) throws Exception {
        final GridView grid = (GridView) screen.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getCount() > 0));
        assertEquals(count, grid.getCount());
        return grid;
    }

    @Test
    public void boardShowsSafePostsAndItsTagSearchFiltersBySettings() throws Exception {
        ViewBooru board = start(ViewBooru.class, ViewTagTest.search("*b danbooru.donmai.us"));
        GridView grid = loaded(board, 5);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // A board post opens the viewer with mode 6.
        assertEquals(6, nextScreen(board).getIntExtra("mode", -1));

        ((AutoCompleteTextView) board.findViewById(R.id.searchTermField)).setText("touhou");
        board.findViewById(R.id.searchbutton).performClick();
        Intent search = nextScreen(board);
        assertEquals("http://danbooru.donmai.us", search.getStringExtra("server"));
        ViewBooruTag tag = start(ViewBooruTag.class, search);
        loaded(tag, 2);
        final TextView bookmark = (TextView) tag.findViewById(R.id.bookmark);
        bookmark.performClick();
        assertTrue(waitFor(() -> "Bookmarked".equals(bookmark.getText().toString())));
        // The bookmark is stored with type "booru" and a key made of the server, "/" and the tag.
        assertNotNull(FavoriteRecord.get(FavoriteRecord.getDao(tag), "booru", "http://danbooru.donmai.us/touhou"));

        // The settings are committed before the next screen starts; the copied intent keeps the
        // server and replaces the tag.
        Session.getSettings(board).edit().putBoolean("plugins.imageboards.safe", false)
                .putBoolean("search.cloudfilter", false).commit();
        loaded(start(ViewBooruTag.class, new Intent(search).putExtra("tag", "original")), 3);
    }
}
