/*
 * Checks the two background sync services and the cache-cleaning service by calling their
 * onHandleIntent directly, so each run finishes before the asserts. The first test links an
 * account, queues a picture and turns on likes sync, then expects the follow list, saved likes,
 * the emptied queue, a synced bookmark and log rows. The second test sets small cache and history
 * limits, seeds files and history, and expects trimming, purging and a fresh seed list. It then
 * checks that a cache clean bounded by a time window removes only the cached image inside it.
 */
package com.galreza.stumblr.mobile.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.net.Session;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import standin.Media;

/** The background sync every 12 hours, and the housekeeping when the app is left. */
public class SyncServicesTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Creates the directory if needed, writes size zero bytes and backdates the file by age
     * milliseconds, so the tests can control both size and age; for example, 11 * 86400000 makes a
     * file eleven days old.
     */
    private static File file(File dir, String name, int size, long age) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    @Test
    public void syncServiceRefreshesTheUserSavesLikesPostsTheQueueAndSyncsTheAccount() throws Exception {
        // Clears any session or link left by another test before saving a fresh login, so the sync
        // runs for exactly this account.
        Session.logout(app);
        Session.unlink(app);
        Session.save(app, JTumblr.instance.login("demo@example.com", "demo-pass"));
        assertTrue(new RegistrationHelper(app).register("demo", "demo-pass"));
        Session.getSettings(app).edit().putBoolean("sync.likes", true).commit();
        // The queue file is created empty here and then overwritten with real JPEG bytes, so the
        // upload step gets a valid picture.
        File queued = file(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "stumblerq"), "up.jpg", 0, 0);
        FileOutputStream picture = new FileOutputStream(queued);
        picture.write(Media.image("up", 8, 8, "jpg"));
        picture.close();

        // onHandleIntent runs on the test thread, so everything below sees the finished sync.
        Robolectric.buildService(SyncService.class).create().get().onHandleIntent(new Intent(app, SyncService.class));

        assertTrue(new File(app.getFilesDir(), "following.json").exists());
        assertTrue(new File(Session.externalDir, "Likes").listFiles().length > 0);
        // The queued picture is gone once the sync has taken it from the queue.
        assertFalse(queued.exists());
        assertNotNull(BookmarkRecord.getDao(app).get("name", "catsofday.tumblr.com"));
        // One run writes more than one log row, so the check uses at least two rather than an
        // exact count.
        assertTrue(SyncLogRecord.getDao(app).records().size() >= 2);
    }

    @Test
    public void leavingTrimsTheCachePurgesHistoryAndRefreshesTheSeedBlogs() throws Exception {
        // With cache.limit at 1 and history.maxrows at 2, the run below must drop cache files and
        // history rows.
        Session.getSettings(app).edit().putInt("cache.limit", 1).putInt("history.maxrows", 2).commit();
        File cache = app.getCacheDir();
        File old = file(cache, "old.blog.json", 10, 11 * 86400000L);
        // Both pictures are 700000 bytes; the newer one is 1000 ms old and the older 2000 ms. The
        // asserts expect the older one deleted and the newer kept, so trimming goes oldest first.
        File newer = file(cache, "a.jpg", 700000, 1000);
        File older = file(cache, "b.jpg", 700000, 2000);
        File state = file(new File(app.getFilesDir(), "state"), "x.vpjson", 10, 0);
        // Four history rows go in and maxrows is 2, so two must remain after the run.
        for (String name : new String[] {"catsofday", "citylights", "oceanviews", "retrotexts"}) {
            HistoryRecord.track(app, name + ".tumblr.com", name);
        }

        Robolectric.buildService(LimitedSyncService.class).create().get().onHandleIntent(new Intent(app, LimitedSyncService.class));

        assertFalse(old.exists());
        assertTrue(newer.exists());
        assertFalse(older.exists());
        assertFalse(state.exists());
        assertEquals(2, HistoryRecord.getDao(app).records().size());
        // The seed list is read back from files/seeds.json. It must hold four blogs, with
        // stumblmaster first.
        Blog[] seeds = JTumblr.instance.parseFile(new File(app.getFilesDir(), "seeds.json"), Blog[].class);
        assertEquals(4, seeds.length);
        assertEquals("stumblmaster", seeds[0].getName());

        // a screen's onDestroy: cached images of its time window go, other files stay
        File shown = file(cache, "shown.png", 10, 0);
        File blog = file(cache, "kept.blog.json", 10, 0);
        long now = System.currentTimeMillis();
        // clean is given a window from one minute before now to one minute after, which covers
        // shown.png. The service run that follows deletes that image but leaves the blog JSON.
        CleanCacheService.clean(app, now - 60000, now + 60000);
        Robolectric.buildService(CleanCacheService.class).create().get().onHandleIntent(new Intent(app, CleanCacheService.class));
        assertFalse(shown.exists());
        assertTrue(blog.exists());
    }
}
