/*
 * Checks the saved-files grid. It writes files under Session.externalDir with chosen sizes and
 * ages, then opens Transfers. Only non-empty files at most one folder deep should be listed,
 * newest first. The test then checks the view intent a tap starts, and that refresh finds a file
 * written afterwards.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

/** Transfers: saved files newest first, one folder level deep, empty ones left out; tap views; refresh. */
public class TransfersTest extends AppTestCase {

    /**
     * Writes size zero bytes and then backdates the file by age milliseconds; age 300000 makes it
     * five minutes old. mkdirs creates nested folders in one call.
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
    public void listsSavedFilesNewestFirstTapViewsByTypeAndRefreshFindsNewOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = Session.externalDir;
        File old = file(root, "old.jpg", 10, 300000);
        File inBlog = file(new File(root, "Cats of the Day"), "cat.PNG", 10, 100000);
        // This file is the newest, but it is empty, so it must be left out.
        file(root, "empty.jpg", 0, 0);
        // This file sits two folder levels deep, in a/b, so it must be left out.
        file(new File(new File(root, "a"), "b"), "deep.jpg", 10, 0);

        final Transfers transfers = start(Transfers.class, new Intent(app, Transfers.class));
        final GridView grid = (GridView) transfers.findViewById(R.id.gridview);
        ListAdapter files = grid.getAdapter();
        // Of the four files, only two qualify. cat.PNG, 100000 ms old, comes before old.jpg at
        // 300000 ms.
        assertEquals(2, files.getCount());
        assertEquals(inBlog, files.getItem(0));
        assertEquals(old, files.getItem(1));

        grid.performItemClick(null, 0, 0);
        Intent view = nextScreen(transfers);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The type is image/png even though the extension is upper case.
        assertEquals("image/png", view.getType());
        assertEquals(inBlog.getPath(), view.getData().getPath());

        File fresh = file(root, "new.gif", 10, 0);
        transfers.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        settle();
        assertEquals(3, grid.getAdapter().getCount());
        // new.gif has age 0, so it heads the list and the count goes from 2 to 3.
        assertEquals(fresh, grid.getAdapter().getItem(0));
    }
}
