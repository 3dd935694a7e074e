/*
 * Tests the live wallpaper's settings list and its engine, one source at a time. The settings
 * screen is checked for its five source values, then a user is logged in and the service is built
 * once. For each source the test commits the source preference, creates a fresh engine and waits
 * until the wallpapers directory holds one file and exactly one frame has been posted. The
 * shadow's surface holder counts posted frames in the shared static counter, which the test resets
 * before each source. The bookmarks source runs last, logged out, and also checks that a
 * visibility change redraws only once the refresh rate has passed.
 */
package com.galreza.stumblr.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.net.Session;
import com.lorverio.jtumblr.JTumblr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The live wallpaper: each source draws a photo of that source from the stand-in, and the engine
 * draws again once the refresh rate has passed. Robolectric cannot attach an engine to a window,
 * so the shadow below gives the engine the screen size and surface that the system would.
 */
@Config(shadows = WallpaperTest.ScreenEngine.class)
public class WallpaperTest extends AppTestCase {

    /**
     * Static so the shadow's proxy and the test method share one count; atomic so the waiting test
     * reads each increment whichever thread posts the frame.
     */
    static final AtomicInteger frames = new AtomicInteger();

    @Implements(WallpaperService.Engine.class)
    public static class ScreenEngine {
        @Implementation
        protected int getDesiredMinimumWidth() {
            // Matches the 480x800 bitmap that lockCanvas hands out, so the engine draws into a
            // canvas of the size it asked for.
            return 480;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return 800;
        }

        @Implementation
        protected SurfaceHolder getSurfaceHolder() {
            // The proxy acts on two SurfaceHolder methods by name: lockCanvas returns a canvas
            // over a fresh bitmap, and unlockCanvasAndPost counts one frame; any other call
            // returns null.
            return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                    (p, m, a) -> {
                        if (m.getName().equals("lockCanvas")) {
                            return new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
                        }
                        if (m.getName().equals("unlockCanvasAndPost")) {
                            frames.incrementAndGet();
                        }
                        return null;
                    });
        }
    }

    @Test
    public void eachSourceDrawsAPhotoAndTheEngineRedrawsAfterTheRefreshRate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WallpaperSettings screen = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
        // Lets the screen finish loading before its preferences are read.
        settle();
        ListPreference sources = (ListPreference) screen.findPreference("source");
        assertArrayEquals(new String[] {"myblog", "bookmarks", "following", "dashboard", "likes"}, sources.getEntryValues());
        assertEquals("My Blog", sources.getEntries()[0].toString());

        // Clears any earlier session, so the login below starts from a known state.
        Session.logout(app);
        Session.save(app, JTumblr.instance.login("demo@example.com", "demo-pass"));
        Wallpaper service = Robolectric.buildService(Wallpaper.class).create().get();
        final File dir = app.getDir("wallpapers", Context.MODE_PRIVATE);
        SharedPreferences prefs = app.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, 0);
        // no bookmark yet, so only the chosen source can give a photo
        for (String source : new String[] {"myblog", "following", "dashboard", "likes", "bookmarks"}) {
            // Bookmarks comes last in the loop, and the test logs out before it, so the one saved
            // bookmark is the only place a photo can come from.
            if (source.equals("bookmarks")) {
                Session.logout(app);
                BookmarkRecord bookmark = new BookmarkRecord();
                bookmark.setName("oceanviews");
                bookmark.setTitle("Ocean Views");
                BookmarkRecord.getDao(app).save(bookmark);
            }
            // Committed before the engine is created, so the engine reads this iteration's source.
            prefs.edit().putString("source", source).commit();
            // The directory must be empty before each source, so the next check counts only this
            // source's file.
            assertEquals(0, dir.list().length);
            frames.set(0);
            WallpaperService.Engine engine = service.onCreateEngine();
            engine.onCreate(engine.getSurfaceHolder());
            // The source is the assertion message, naming which source failed.
            assertTrue(source, waitFor(() -> dir.list().length == 1 && frames.get() == 1));
            if (!source.equals("bookmarks")) {
                engine.onDestroy();
                continue;
            }
            // within the refresh rate (a day by default) a look at the screen draws nothing new
            engine.onVisibilityChanged(true);
            Thread.sleep(300);
            // 300 ms gave any redraw time to happen; the count is still the first frame.
            assertEquals(1, frames.get());
            // With the rate set to "200" and 300 ms waited, the next visibility change must draw a
            // second frame.
            prefs.edit().putString("refreshrate", "200").commit();
            Thread.sleep(300);
            engine.onVisibilityChanged(true);
            assertTrue(waitFor(() -> frames.get() == 2));
            engine.onDestroy();
        }
    }
}
