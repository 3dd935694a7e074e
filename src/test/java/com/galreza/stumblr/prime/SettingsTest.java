/*
 * Drives the settings screen end to end under Robolectric and checks that each stored value has
 * the type the app reads it with. The screen is reached from the Transfers menu. The test clicks
 * every list row and three checkbox rows, picks the last entry in each list dialog, and records
 * the chosen values in the picked map. It then checks the stored types and reopens the screen to
 * see the choices again. Last, it starts MainActivity with one saved bookmark and checks that the
 * home grid lists that bookmark alone.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.GridView;
import android.widget.ListView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Settings: every row stores its key as the type the app reads it with, and the app follows it. */
public class SettingsTest extends AppTestCase {

    @Test
    public void eachRowStoresItsReadersTypeAndTheAppFollowsTheChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test opens Settings with the intent that the Transfers settings menu item starts,
        // after checking that intent's target class.
        Transfers from = start(Transfers.class, new Intent(app, Transfers.class));
        from.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        Intent open = nextScreen(from);
        assertEquals(Settings.class.getName(), open.getComponent().getClassName());
        Settings settings = start(Settings.class, open);

        // the user picks the last entry of every list and flips the home screen's sources
        List<String> boxes = Arrays.asList("today.showdefault", "today.listfollowing", "today.listbookmarks");
        ListView rows = settings.getListView();
        Map<String, String> picked = new HashMap<String, String>();
        // Each adapter item is a Preference. Clicking a ListPreference opens its choice dialog,
        // and clicking one of the three listed checkbox keys toggles it. Any other row is not
        // clicked.
        for (int i = 0; i < rows.getCount(); i++) {
            Preference row = (Preference) rows.getItemAtPosition(i);
            if (boxes.contains(row.getKey()) || row instanceof ListPreference) {
                rows.performItemClick(null, i, rows.getItemIdAtPosition(i));
                // Idling the main looper lets the click open its dialog or store its toggle before
                // the next step reads either.
                ShadowLooper.idleMainLooper();
            }
            if (row instanceof ListPreference) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ListView entries = dialog.getListView();
                // Position count-1 is the last entry; with four entries, index 3 is clicked.
                entries.performItemClick(null, entries.getCount() - 1, entries.getCount() - 1);
                ShadowLooper.idleMainLooper();
                CharSequence[] values = ((ListPreference) row).getEntryValues();
                // The recorded value is the entry value at that same last index, so it should
                // match what the dialog stored.
                picked.put(row.getKey(), values[values.length - 1].toString());
            }
        }
        SharedPreferences stored = Session.getSettings(app);
        for (String key : Arrays.asList("today.maxblogs", "quality", "cache.limit", "lcache.quality", "history.maxrows")) {
            // These five keys must come back as Integer objects. A stored value "20" is compared
            // as Integer.valueOf("20"), so a key stored as a String fails here.
            assertEquals(key, Integer.valueOf(picked.get(key)), stored.getAll().get(key));
        }
        // This key alone must be stored as a Long.
        assertEquals(Long.valueOf(picked.get("dashboard.updatedelay")), stored.getAll().get("dashboard.updatedelay"));
        for (String key : Arrays.asList("browse.longclick", "sort", "search.maxresults")) {
            assertEquals(key, picked.get(key), stored.getAll().get(key));
        }
        // Nine list rows are expected: five Integer keys, one Long and three String ones. Adding
        // or removing a list preference changes this count.
        assertEquals(9, picked.size());
        // After a single click each, listfollowing reads false and listbookmarks reads true. The
        // clicked showdefault box is not asserted.
        assertEquals(Boolean.FALSE, stored.getAll().get("today.listfollowing"));
        assertEquals(Boolean.TRUE, stored.getAll().get("today.listbookmarks"));

        // opened again, the screen shows the stored choices
        Settings again = start(Settings.class, open);
        for (Map.Entry<String, String> choice : picked.entrySet()) {
            // Every picked key belongs to a ListPreference, so the cast holds for all of them.
            assertEquals(choice.getValue(), ((ListPreference) again.findPreference(choice.getKey())).getValue());
        }

        // the home grid now lists the bookmarks alone
        BookmarkRecord bookmark = new BookmarkRecord();
        bookmark.setName("retrotexts");
        bookmark.setTitle("Retro Texts");
        // With following turned off and bookmarks turned on, this one saved bookmark should be the
        // grid's only item.
        BookmarkRecord.getDao(app).save(bookmark);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        final GridView grid = (GridView) main.findViewById(R.id.gridview);
        // The grid fills in the background, so the test waits for a first item before counting.
        waitFor(() -> grid.getCount() > 0);
        assertEquals(1, grid.getCount());
        // The grid item's name has the host suffix added to the bookmark's plain name.
        assertEquals("retrotexts.tumblr.com", ((MobileBlog) grid.getItemAtPosition(0)).getName());
    }
}
