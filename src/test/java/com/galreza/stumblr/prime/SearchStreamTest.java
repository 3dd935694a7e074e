/*
 * Opens the Landscapes 500px category from the home screen's list and checks its photo grid,
 * bookmark and gallery hand-off. category clicks the matching row and waits until the home screen
 * starts another activity. first waits for the grid to fill, expects three photos and returns the
 * first photo's name. The cached search is dropped before each load, so changing the sort setting
 * to rating forces a new fetch with a different first photo.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.net.Session;
import com.galroto.px.Photo500;
import com.lorverio.android.cache.CacheHelper;

import org.junit.Test;
import org.robolectric.Shadows;

/** A 500px category from the home screen's list: ordered by the sort setting, favourite, Gallery. */
public class SearchStreamTest extends AppTestCase {

    /** Opens the home screen's category row with this label and returns the screen it starts. */
    static Intent category(String label) throws Exception {
        final MainActivity main = start(MainActivity.class, new Intent());
        ListView cats = (ListView) main.findViewById(R.id.categories);
        for (int i = 0; i < cats.getCount(); i++) {
            // Rows are compared with the label as items. If no row matches, nothing is clicked and
            // the wait below simply runs out.
            if (label.equals(cats.getItemAtPosition(i))) {
                cats.performItemClick(null, i, i);
            }
        }
        // The click starts the next screen asynchronously. peekNextStartedActivity looks without
        // consuming, so the intent is still there for nextScreen.
        waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null);
        return nextScreen(main);
    }

    private static String first(SearchStream stream) throws Exception {
        final GridView grid = (GridView) stream.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getCount() > 0));
        assertEquals(3, grid.getCount());
        return ((Photo500) grid.getItemAtPosition(0)).getName();
    }

    @Test
    public void categoryFollowsSortFavouritesAndOpensGallery() throws Exception {
        // Dropping the cached Landscapes search makes the stream fetch its photos afresh.
        CacheHelper.NETWORK.put("search.Landscapes.-100.0", null);
        Intent intent = category("Landscapes");
        SearchStream stream = start(SearchStream.class, intent);
        assertEquals("Landscapes", ((TextView) stream.findViewById(R.id.title)).getText().toString());
        assertEquals("Alpine lake", first(stream));

        final TextView bookmark = (TextView) stream.findViewById(R.id.bookmark);
        bookmark.performClick();
        // The bookmark label changes asynchronously. The stored favourite is then found under the
        // type "500px Category" and the category's name.
        assertTrue(waitFor(() -> "Bookmarked".equals(bookmark.getText().toString())));
        assertNotNull(FavoriteRecord.get(FavoriteRecord.getDao(stream), "500px Category", "Landscapes"));

        GridView grid = (GridView) stream.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent gallery = nextScreen(stream);
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        // Tapping position 1 hands the same position on to Gallery.
        assertEquals(1, gallery.getIntExtra("position", -1));

        CacheHelper.NETWORK.put("search.Landscapes.-100.0", null);
        // With sort set to rating, a new stream from the same intent must put a different photo
        // first.
        Session.getSettings(stream).edit().putString("sort", "rating").commit();
        assertEquals("Northern lights", first(start(SearchStream.class, intent)));
    }
}
