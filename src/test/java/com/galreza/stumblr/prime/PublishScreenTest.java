/*
 * Runs Publish against the test backend. A device is registered and twenty-one bookmarks are
 * saved. A publish with no title is refused, and a titled one then succeeds. The published list is
 * read back through Seeds and ViewSeed, which shows twenty blogs before more loads the last one.
 * Finally a device record the backend does not know is saved into the session, and publish fails
 * with a network error while the form stays open. toastText reads the R.id.text view inside the
 * latest toast's view, while the other toast checks use the shadow's recorded text.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.sync.RegistrationHelper;
import com.galreza.stumblr.net.Session;
import com.lorverio.android.cache.CacheHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Publish: the title is required; the bookmarks go out as a seed list that Seeds then shows. */
public class PublishScreenTest extends AppTestCase {

    private static String toastText() {
        // This throws NullPointerException if the latest toast has no view, or if its view lacks
        // R.id.text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void titleRequiredThenPublishedListShowsInSeedsAndAnUnknownDeviceFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The session is unlinked first, so the device registered below is the one Publish uses.
        Session.unlink(app);
        assertTrue(new RegistrationHelper(app).register("demo", "demo-pass"));
        SimpleDAO<BookmarkRecord> bookmarks = BookmarkRecord.getDao(app);
        // The loop saves blog1 through blog21, which is one more than the 20 rows ViewSeed shows
        // before more is clicked.
        for (int i = 1; i <= 21; i++) {
            BookmarkRecord b = new BookmarkRecord();
            b.setName("blog" + i + ".tumblr.com");
            b.setTitle("Blog " + i);
            bookmarks.save(b);
        }

        Publish publish = start(Publish.class, new Intent(app, Publish.class));
        publish.findViewById(R.id.publish).performClick();
        settle();
        // With the name field still empty, publish only shows the nulltitle toast and leaves the
        // screen open.
        assertEquals(app.getString(R.string.nulltitle), toastText());
        assertFalse(publish.isFinishing());

        ((EditText) publish.findViewById(R.id.name)).setText("Twenty one");
        ((EditText) publish.findViewById(R.id.description)).setText("All of mine");
        ((Spinner) publish.findViewById(R.id.isadult)).setSelection(0);
        publish.findViewById(R.id.publish).performClick();
        // Publishing finishes the screen asynchronously, so waitFor polls isFinishing until it
        // turns true.
        assertTrue(waitFor(publish::isFinishing));
        assertEquals(app.getString(R.string.published), ShadowToast.getTextOfLatestToast());

        // The cached seeds listing is dropped, so Seeds fetches it again and sees the list just
        // published.
        CacheHelper.NETWORK.put("seeds.100.0", null);
        Seeds seeds = SeedListsTest.seeds(app);
        // The new list is at row 0, under the registered user's name.
        assertEquals("Twenty one", SeedListsTest.row(seeds, 0, R.id.title));
        assertEquals("demo", SeedListsTest.row(seeds, 0, R.id.username));
        seeds.getListView().performItemClick(null, 0, 0);
        final ViewSeed view = start(ViewSeed.class, nextScreen(seeds));
        final ListView list = (ListView) view.findViewById(R.id.list);
        // The first page holds 20 of the 21 blogs, which is why more is still visible.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 20));
        View more = view.findViewById(R.id.more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // One click of more adds the last blog (20 + 1 = 21), and more then hides because nothing
        // is left.
        assertEquals(21, list.getAdapter().getCount());
        assertEquals(View.GONE, more.getVisibility());
        // The header shows the list's name followed by loaded/total counts.
        assertEquals("Twenty one (21/21)", ((TextView) view.findViewById(R.id.name)).getText().toString());

        // a device the backend does not know is refused: the error shows and the form stays
        DeviceRecord stranger = new DeviceRecord();
        // Id 999 with the password "nope" is a device the backend has not registered.
        stranger.setId(999);
        stranger.setPassword("nope");
        Session.unlink(app);
        // The stranger replaces the unlinked device as the session's own, so the next Publish
        // signs in with it.
        Session.save(app, Session.getObjectMapper(), stranger);
        Publish refused = start(Publish.class, new Intent(app, Publish.class));
        ((EditText) refused.findViewById(R.id.name)).setText("Again");
        refused.findViewById(R.id.publish).performClick();
        settle();
        // The refusal surfaces as the network error toast, and the screen stays open.
        assertEquals(app.getString(R.string.error_network), toastText());
        assertFalse(refused.isFinishing());
    }
}
