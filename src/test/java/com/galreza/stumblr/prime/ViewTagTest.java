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

import org.junit.Test;

/** A Tumblr tag from the home search: tagged photos paged by "before", favourite, reload. */
public class ViewTagTest extends AppTestCase {

    /** Types the term in the home screen's search field and returns the screen it opens. */
    static Intent search(String term) {
        MainActivity main = start(MainActivity.class, new Intent());
        ((AutoCompleteTextView) main.findViewById(R.id.searchTermField)).setText(term);
        main.findViewById(R.id.searchbutton).performClick();
        return nextScreen(main);
    }

    @Test
    public void tagPagesByBeforeFavouritesAndReloads() throws Exception {
        final ViewTag tag = start(ViewTag.class, search("#grain"));
        assertEquals("grain", ((TextView) tag.findViewById(R.id.title)).getText().toString());
        final GridView grid = (GridView) tag.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getCount() == 20));
        grid.setSelection(19);
        assertTrue(waitFor(() -> grid.getCount() == 22));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent view = nextScreen(tag);
        assertEquals(5, view.getIntExtra("mode", -1));

        final TextView bookmark = (TextView) tag.findViewById(R.id.bookmark);
        bookmark.performClick();
        assertTrue(waitFor(() -> "Bookmarked".equals(bookmark.getText().toString())));
        assertNotNull(FavoriteRecord.get(FavoriteRecord.getDao(tag), "tag", "grain"));

        tag.findViewById(R.id.title).performLongClick();
        assertTrue(waitFor(() -> grid.getCount() > 22));
        // the reload asks for the newest page again, not the last one from the old cursor
        assertEquals(42, grid.getCount());
    }

    @Test
    public void multiWordTagThatFindsNothingFallsBackToItsFirstWord() throws Exception {
        ViewTag tag = start(ViewTag.class, search("#grain lanterns"));
        final GridView grid = (GridView) tag.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getCount() == 20));
    }
}
