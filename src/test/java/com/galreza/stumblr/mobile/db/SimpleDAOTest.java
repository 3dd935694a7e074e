/*
 * Tests SimpleDAO against the FavoriteRecord and SuggestionRecord tables. It covers lookups, soft
 * and hard deletes, records arriving from sync, deleteAll with and without purging, clearGuids and
 * the DBHelper singleton. Each test gets its DAO from the Robolectric application in setUp.
 */
package com.galreza.stumblr.mobile.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContextWrapper;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleDAOTest {

	private Application app;
	private SimpleDAO<FavoriteRecord> dao;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dao = FavoriteRecord.getDao(app);
	}

	/**
	 * The name and title both copy the url, and both times are fixed at 1000, so a later test can
	 * check that an update leaves modified unchanged.
	 */
	private FavoriteRecord favorite(String type, String url, String guid) {
		FavoriteRecord rec = new FavoriteRecord();
		rec.setType(type);
		rec.setUrl(url);
		rec.setName(url);
		rec.setTitle(url);
		rec.setGuid(guid);
		rec.setModified(1000L);
		rec.setCreated(1000L);
		return rec;
	}

	/**
	 * Closes the cursor in finally, so every count releases it, even if getCount throws.
	 */
	private int count(Cursor c) {
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void savedRecordIsFoundAndSoftDeleteHidesItButKeepsItForSync() {
		FavoriteRecord synced = favorite("tag", "cats", "g-1");
		dao.save(synced);
		FavoriteRecord local = favorite("tag", "dogs", null);
		dao.save(local);
		// save assigns the local id to the record object itself.
		assertNotEquals(0L, synced.getLuid());
		assertEquals("cats", FavoriteRecord.get(dao, "tag", "cats").getName());
		assertEquals(2, count(dao.find("modified desc")));

		dao.delete(synced.getLuid());
		dao.delete(local.getLuid());

		// hidden from every lookup the screens use
		assertNull(FavoriteRecord.get(dao, "tag", "cats"));
		// The value is passed wrapped in double quotes.
		assertNull(dao.get("name", "\"cats\""));
		assertEquals(0, count(dao.find("modified desc")));
		assertEquals(0, dao.records().size());
		// the synced one waits for sync to send its deletion; the never-synced one is gone
		FavoriteRecord deleted = dao.get("g-1");
		assertEquals(Record.SYNC_STATE_DELETED, deleted.getSyncState());
		// A window starting a minute ago finds exactly one change: the synced record marked
		// deleted.
		assertEquals(1, count(dao.findChanges(System.currentTimeMillis() - 60000L)));

		// Passing true removes the row outright, so even its guid no longer finds it.
		dao.delete(deleted.getLuid(), true);
		assertNull(dao.get("g-1"));
	}

	@Test
	public void recordFromSyncGetsItsOwnLocalIdAndUpdatesKeepTheirTimes() {
		FavoriteRecord mine = favorite("search", "red", null);
		dao.save(mine);

		FavoriteRecord incoming = favorite("search", "blue", "g-2");
		// the sender's own id for it, which here is also the id of another local row
		incoming.setLuid(mine.getLuid());
		dao.add(incoming);

		// add gives the incoming record a new local id instead of overwriting the row whose id it
		// carried.
		assertNotEquals(mine.getLuid(), incoming.getLuid());
		assertEquals("red", FavoriteRecord.get(dao, "search", "red").getUrl());
		assertEquals(incoming.getLuid(), dao.get("g-2").getLuid());

		incoming.setTitle("Blue");
		dao.update(incoming);
		// The probe has the same type and url but no guid or title.
		FavoriteRecord stored = dao.getDupe(favorite("search", "blue", null));
		assertEquals("Blue", stored.getTitle());
		// The update kept the stored modified time of 1000.
		assertEquals(1000L, stored.getModified());
	}

	@Test
	public void deleteAllWhileLinkedThenUnlinkSendsEverythingAgain() {
		dao.save(favorite("tag", "a", "g-a"));
		dao.save(favorite("tag", "b", null));
		FavoriteRecord c = favorite("tag", "c", "g-c");
		dao.save(c);

		dao.deleteAll(false);
		assertEquals(0, count(dao.find("_id")));
		// deleteAll(false) only hides rows, so a guid still finds a synced one.
		assertNotNull(dao.get("g-a"));

		dao.save(favorite("tag", "d", "g-d"));
		dao.clearGuids();
		// deleted rows are purged, the rest lose their guid and count as never sent
		assertNull(dao.get("g-a"));
		// Only d survives, because deleteAll(false) had deleted a, b and c. With its guid cleared,
		// d is returned even for a since-time of Long.MAX_VALUE.
		assertEquals(1, count(dao.findChanges(Long.MAX_VALUE)));

		dao.deleteAll(true);
		// After deleteAll(true), not even a since-time of 0 finds anything.
		assertEquals(0, count(dao.findChanges(0L)));
	}

	@Test
	public void helperFromAServiceConstructorServesTheApp() {
		// a Service in its constructor has no base context yet
		DBHelper helper = DBHelper.getInstance(new ContextWrapper(null));
		assertNotNull(helper);

		SimpleDAO<SuggestionRecord> suggestions = SuggestionRecord.getDao(app);
		SuggestionRecord rec = new SuggestionRecord();
		rec.setTitle("kittens");
		suggestions.save(rec);
		// The lower() call and the "%kit%" pattern match "kittens".
		assertEquals(1, count(suggestions.find("lower(title) like ?", new String[] { "%kit%" }, "title")));
		// The helper obtained through the empty wrapper is the one the app gets.
		assertEquals(helper, DBHelper.getInstance(app));
	}
}
