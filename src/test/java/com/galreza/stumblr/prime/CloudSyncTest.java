/*
 * Runs cloud sync through its screens. cloud() follows the Transfers menu's cloud item, which
 * leads to SyncIntro while no account is linked and to Sync once one is. The first test refuses a
 * bad login and a bad account creation, then links, and checks the first sync, the half-day alarm
 * and a fresh account. The second test, already registered, syncs a new bookmark, reads the log,
 * clears it and unlinks. It then poses as another device to fetch that bookmark, and as an unknown
 * device to get null.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.sync.BookmarksDataClass;
import com.galreza.stumblr.mobile.sync.RegistrationHelper;
import com.galreza.stumblr.net.Session;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Cloud sync: SyncIntro links or creates an account; Sync logs, syncs with the other devices, clears, unlinks. */
public class CloudSyncTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test starts with no linked account.
     */
    @Before
    public void notLinked() {
        Session.unlink(app);
    }

    /** The screen the basic menu's "cloud" item opens now. */
    private Intent cloud() {
        // The target of the cloud item depends on the link state, so callers check which screen
        // the returned intent names.
        Transfers from = start(Transfers.class, new Intent(app, Transfers.class));
        from.onOptionsItemSelected(new RoboMenuItem(R.id.cloud));
        return nextScreen(from);
    }

    private static void type(SyncIntro intro, String user, String password, String email) {
        ((EditText) intro.findViewById(R.id.username)).setText(user);
        ((EditText) intro.findViewById(R.id.password)).setText(password);
        ((EditText) intro.findViewById(R.id.email)).setText(email);
    }

    @Test
    public void syncIntroRefusesBadLoginsThenLinksOrCreatesAndOpensSync() throws Exception {
        Intent open = cloud();
        assertEquals(SyncIntro.class.getName(), open.getComponent().getClassName());
        SyncIntro intro = start(SyncIntro.class, open);
        // A wrong password must leave the screen open and the account unlinked; the screen
        // finishes only on success.
        type(intro, "demo", "wrong", "");
        intro.findViewById(R.id.link).performClick();
        settle();
        assertFalse(intro.isFinishing());
        assertFalse(Session.accountLinked(app));
        // Creating an account under demo is refused here, even though demo links with demo-pass a
        // few steps later.
        type(intro, "demo", "pw", "demo@example.com");
        intro.findViewById(R.id.createaccount).performClick();
        settle();
        assertFalse(Session.accountLinked(app));

        type(intro, "demo", "demo-pass", "");
        intro.findViewById(R.id.link).performClick();
        // Linking works in the background, so the test waits for the screen to finish instead of
        // calling settle.
        assertTrue(waitFor(intro::isFinishing));
        assertEquals(app.getString(R.string.linked), ShadowToast.getTextOfLatestToast());
        assertEquals(Sync.class.getName(), nextScreen(intro).getComponent().getClassName());
        assertEquals("demo", Session.getDevice(app).getUsername());
        // the first sync brought the bookmark the account's other device made
        assertNotNull(BookmarkRecord.getDao(app).get("name", "catsofday.tumblr.com"));
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A successful link schedules a repeating alarm every half day
        // (AlarmManager.INTERVAL_HALF_DAY).
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarms.getNextScheduledAlarm().getIntervalMs());

        // The link is dropped first, so cloud() leads back to SyncIntro for the account creation.
        Session.unlink(app);
        SyncIntro create = start(SyncIntro.class, cloud());
        type(create, "newbie", "secret", "newbie@example.com");
        create.findViewById(R.id.createaccount).performClick();
        assertTrue(waitFor(create::isFinishing));
        assertEquals("newbie", Session.getDevice(app).getUsername());
    }

    @Test
    public void syncNowSendsAndFetchesClearEmptiesTheLogAndUnlinkForgets() throws Exception {
        // Registering first makes cloud() open Sync directly, with an empty log.
        assertTrue(new RegistrationHelper(app).register("demo", "demo-pass"));
        Intent open = cloud();
        assertEquals(Sync.class.getName(), open.getComponent().getClassName());
        Sync sync = start(Sync.class, open);
        assertTrue(((TextView) sync.findViewById(R.id.username)).getText().toString().startsWith("demo ("));
        assertEquals(0, sync.getListAdapter().getCount());

        SimpleDAO<BookmarkRecord> bookmarks = BookmarkRecord.getDao(app);
        BookmarkRecord made = new BookmarkRecord();
        made.setName("oceanviews.tumblr.com");
        made.setTitle("Ocean Views");
        made.setCreated(System.currentTimeMillis());
        made.setModified(System.currentTimeMillis());
        // The new bookmark has no guid until a sync sends it.
        bookmarks.save(made);
        sync.findViewById(R.id.syncnow).performClick();
        settle();
        assertNotNull(bookmarks.get("name", "catsofday.tumblr.com"));
        // After syncing, the server's bookmark has arrived and the local one has a guid, which
        // shows it was sent.
        assertNotNull(bookmarks.get("name", "oceanviews.tumblr.com").getGuid());
        assertEquals(1, sync.getListAdapter().getCount());
        Cursor row = (Cursor) sync.getListAdapter().getItem(0);
        // The row's created time, formatted as MMMM d h:mm:ss a, must match the text of the
        // rendered timestamp view.
        String when = new SimpleDateFormat("MMMM d h:mm:ss a").format(new Date(row.getLong(row.getColumnIndex("created"))));
        assertEquals(when, ((TextView) sync.getListAdapter().getView(0, null, sync.getListView()).findViewById(R.id.timestamp)).getText().toString());

        sync.findViewById(R.id.clear).performClick();
        assertEquals(0, sync.getListAdapter().getCount());

        sync.onOptionsItemSelected(new RoboMenuItem(R.id.unlink));
        assertFalse(Session.accountLinked(app));
        // Unlinking removes the guid from the bookmark, so it would count as new on a later link.
        assertNull(bookmarks.get("name", "oceanviews.tumblr.com").getGuid());
        assertEquals(MainActivity.class.getName(), nextScreen(sync).getComponent().getClassName());

        // the account's other device (device 1 of the stand-in's data) now gets the new bookmark
        DeviceRecord other = new DeviceRecord();
        other.setId(1);
        // The device record with id 1 and this password is saved as the current device, so
        // BookmarksDataClass syncs as that device.
        other.setPassword("0fabf4db4fc9e28984e52b5d08b5f9df");
        Session.save(app, Session.getObjectMapper(), other);
        // A separate preferences file, device1, keeps this device's sync state apart from the
        // app's own.
        BookmarksDataClass device1 = new BookmarksDataClass(app, app.getSharedPreferences("device1", 0));
        // The bookmark sent earlier comes back as the only update for device 1.
        List<BookmarkRecord> arrived = device1.fetchServerUpdates(new ArrayList<NameValuePair>());
        assertEquals(1, arrived.size());
        assertEquals("oceanviews.tumblr.com", arrived.get(0).getName());

        // a device the backend does not know gets nothing
        other.setPassword("nope");
        // The link is dropped before saving the record with a bad password, so no earlier device
        // state remains.
        Session.unlink(app);
        Session.save(app, Session.getObjectMapper(), other);
        // For a device the server does not accept, fetchServerUpdates returns null, not an empty
        // list.
        assertNull(new BookmarksDataClass(app, app.getSharedPreferences("device1", 0)).fetchServerUpdates(new ArrayList<NameValuePair>()));
    }
}
