/*
 * Mounts external storage, turns on per-blog grouping of downloads, opens a photo and taps
 * Download in its popup. It then runs the captured DownloadService intent synchronously. The test
 * expects one non-empty file in a folder named after the blog's title, one notification, and the
 * Transfers grid listing that same file.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.Session;
import com.lorverio.android.util.Strings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Saving a photo: the service writes it to the pictures folder, per blog, tells, and Transfers lists it. */
public class DownloadTest extends AppTestCase {

    @Test
    public void savedPhotoLandsInItsBlogFolderIsNotifiedAndListed() throws Exception {
        // Without a mounted external storage state the service would have nowhere to write the
        // picture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Viewer.login(null, null);
        // downloads.group true makes the service save into a subfolder per blog rather than
        // straight into the external directory.
        Session.getSettings(Viewer.app()).edit().putBoolean("downloads.group", true).commit();
        ViewPhoto viewPhoto = Viewer.open("catsofday", 0);

        Viewer.page(viewPhoto).findViewById(R.id.preview).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.download).performClick();
        Intent save = AppTestCase.nextService(viewPhoto, DownloadService.class);
        // The intent captured from the viewer is run at once with handleIntent, so the file exists
        // before the asserts.
        Robolectric.buildIntentService(DownloadService.class, save).create().handleIntent();

        // the folder is named after the blog's title on the stand-in
        File[] saved = new File(Session.externalDir, Strings.safeName("Cats of the Day", true)).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        NotificationManager nm = (NotificationManager) Viewer.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(nm).size());

        Transfers transfers = start(Transfers.class, new Intent(Viewer.app(), Transfers.class));
        GridView grid = (GridView) transfers.findViewById(R.id.gridview);
        // Transfers fills its grid asynchronously, so the test waits for the one file before
        // comparing it.
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 1));
        assertEquals(saved[0], grid.getAdapter().getItem(0));
    }
}
