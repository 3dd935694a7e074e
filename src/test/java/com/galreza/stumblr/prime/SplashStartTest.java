/*
 * Checks the cold start from Splash to MainActivity. launch builds and resumes a Splash, waits for
 * it to start MainActivity, drives the splash through to destroy, and starts the main screen from
 * the captured intent. The single test calls launch twice. It expects the intro dialog after the
 * first call and none after the second. Between the two, it waits for the home grid and a bitmap
 * in its first cell.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start: Splash runs StartupTask, then MainActivity shows the grid; the intro once per version. */
public class SplashStartTest extends AppTestCase {

    private static MainActivity launch() throws Exception {
        // setup() takes the activity through create, start and resume, so the splash image is
        // already set when it is read.
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        final Splash splash = controller.get();
        // an earlier splash, destroyed, released its own picture and not this one
        assertFalse(((BitmapDrawable) ((ImageView) splash.findViewById(R.id.splash)).getDrawable()).getBitmap().isRecycled());
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it finds. If waitFor gives up, it
        // returns false and the test fails.
        assertTrue(waitFor(() -> (next[0] = nextScreen(splash)) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The splash is destroyed before MainActivity starts, matching the order of a real
        // hand-off.
        controller.pause().stop().destroy();
        return start(MainActivity.class, next[0]);
    }

    @Test
    public void freshInstallShowsTheIntroOnceAndTheGridFromTheStandIn() throws Exception {
        MainActivity main = launch();
        Dialog intro = ShadowDialog.getLatestDialog();
        assertNotNull(intro);
        assertTrue(intro.isShowing());
        String title = ((TextView) intro.findViewById(R.id.maintitle)).getText().toString();
        assertTrue(title, title.length() > 0);
        // The intro is closed before the grid is checked.
        intro.findViewById(R.id.close).performClick();

        final GridView grid = (GridView) main.findViewById(R.id.gridview);
        // The grid loads in the background, so its count is polled.
        assertTrue(waitFor(() -> grid.getCount() > 0));
        // the cells' pictures come from the stand-in's avatars
        assertTrue(waitFor(() -> {
            ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.icon);
            return icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
        }));

        // the next start of the same version shows no intro
        launch();
        // If no dialog was made after the intro, or the newest dialog is hidden, the second start
        // showed no intro.
        assertTrue(ShadowDialog.getLatestDialog() == intro || !ShadowDialog.getLatestDialog().isShowing());
    }
}
