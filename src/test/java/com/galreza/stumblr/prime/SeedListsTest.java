/*
 * Checks shared seed lists against the test backend. Seeds shows one list while the adult filter
 * is on and two when it is off. A tap opens ViewSeed with the list's name, description and guid.
 * In ViewSeed, a long press removes a blog and save imports the rest as bookmarks. forgetListings
 * drops the cached listing before each test and again after the filter change, so every Seeds load
 * fetches afresh. PublishScreenTest reuses seeds and row.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.net.Session;
import com.lorverio.android.cache.CacheHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Shared seed lists: Seeds lists them (adult filter), ViewSeed shows one, removes and imports. */
public class SeedListsTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetListings() {
        // This is the same listing key that PublishScreenTest clears.
        CacheHelper.NETWORK.put("seeds.100.0", null);
    }

    /** The Seeds screen as MainActivity's "import" opens it. */
    static Seeds seeds(Application app) throws Exception {
        final Seeds seeds = start(Seeds.class, new Intent(app, Seeds.class));
        // The wait's result is not checked, so a listing that stays empty reaches callers as zero
        // rows.
        waitFor(() -> seeds.getListAdapter().getCount() > 0);
        return seeds;
    }

    static String row(Seeds seeds, int position, int id) {
        // The row is built straight from the adapter with no recycled view, so it works for rows
        // that are not on screen.
        View row = seeds.getListAdapter().getView(position, null, seeds.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void seedsHideAdultListsUnlessTheFilterIsOffAndATapOpensViewSeed() throws Exception {
        Seeds safe = seeds(app);
        assertEquals(1, safe.getListAdapter().getCount());
        assertEquals("Starter photo blogs", row(safe, 0, R.id.title));
        assertEquals("demo", row(safe, 0, R.id.username));
        // The sizeviews text ends with the list's view count.
        assertTrue(row(safe, 0, R.id.sizeviews).endsWith("seen 12 times"));

        Session.getSettings(app).edit().putBoolean("search.cloudfilter", false).commit();
        // The listing is cleared again, so the next Seeds load fetches with the filter off.
        forgetListings();
        Seeds all = seeds(app);
        assertEquals(2, all.getListAdapter().getCount());
        // Late night comes first, which pushes Starter photo blogs to position 1, the row clicked
        // below.
        assertEquals("Late night", row(all, 0, R.id.title));

        all.getListView().performItemClick(null, 1, 0);
        Intent open = nextScreen(all);
        assertEquals(ViewSeed.class.getName(), open.getComponent().getClassName());
        assertEquals("Starter photo blogs", open.getStringExtra("name"));
        assertEquals("A few blogs to begin with", open.getStringExtra("description"));
        assertTrue(open.getStringExtra("guid").length() > 0);
    }

    @Test
    public void viewSeedListsItsBlogsLongPressRemovesOneAndSaveImportsTheRest() throws Exception {
        Seeds seeds = seeds(app);
        seeds.getListView().performItemClick(null, 0, 0);
        final ViewSeed view = start(ViewSeed.class, nextScreen(seeds));
        final ListView list = (ListView) view.findViewById(R.id.list);
        // Two blogs fit on one page, so more stays hidden.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        assertEquals(View.GONE, view.findViewById(R.id.more).getVisibility());

        // The long press at position 1 removes the second blog and leaves catsofday.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        assertEquals(1, list.getAdapter().getCount());
        view.findViewById(R.id.save).performClick();
        settle();
        assertTrue(view.isFinishing());
        // Only the remaining blog is saved, with the name and title taken from the list.
        List<BookmarkRecord> saved = BookmarkRecord.getDao(app).records();
        assertEquals(1, saved.size());
        assertEquals("catsofday.tumblr.com", saved.get(0).getName());
        assertEquals("Cats of the Day", saved.get(0).getTitle());

        // a list the backend does not know shows nothing
        Intent unknown = new Intent(app, ViewSeed.class).putExtra("name", "gone").putExtra("guid", "no-such-guid");
        // A guid the backend does not know gives an empty list.
        ViewSeed empty = start(ViewSeed.class, unknown);
        assertEquals(0, ((ListView) empty.findViewById(R.id.list)).getAdapter().getCount());
        // Opening that unknown list imports no citylights bookmark.
        assertNull(BookmarkRecord.getDao(app).get("name", "citylights.tumblr.com"));
    }
}
