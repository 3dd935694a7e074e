/*
 * Fills the app's cache directory with three files of known sizes and an empty subdirectory, then
 * opens the cache viewer. The test checks that the list is ordered by size and that the total is
 * shown. It then checks both deletions: a long press on a row removes one file, and a long press
 * on the total removes the rest. cached writes each file, and name reads a row's file name from
 * the list's tuple items.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.lorverio.android.util.Tuple;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The cache viewer: files largest first; a long press deletes a file, on the total every file. */
public class ViewCacheTest extends AppTestCase {

    /**
     * Writes exactly size zero bytes, so the file's length equals size.
     */
    private static File cached(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[size]);
        out.close();
        return f;
    }

    @SuppressWarnings("unchecked")
    private static String name(ListView list, int position) {
        // Each list item is a tuple whose first element is the file shown.
        return ((Tuple<File, String, String>) list.getItemAtPosition(position)).first;
    }

    @Test
    public void listsLargestFirstAndLongPressDeletesOneOrAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File small = cached(app.getCacheDir(), "a.blog.json", 100);
        File big = cached(app.getCacheDir(), "b.jpg", 3000);
        File middle = cached(app.getCacheDir(), "c.jpg", 2000);
        // The subdirectory is never listed, since the row count is 3, and it survives the
        // delete-all below.
        new File(app.getCacheDir(), "images").mkdirs();

        // the intent About's "Cache Dir" row sends
        ViewCache screen = start(ViewCache.class, new Intent(app, ViewCache.class));
        ListView list = screen.getListView();
        TextView total = (TextView) screen.findViewById(R.id.total);
        assertEquals(3, list.getCount());
        assertEquals("b.jpg", name(list, 0));
        assertEquals("c.jpg", name(list, 1));
        assertEquals("a.blog.json", name(list, 2));
        // The files add up to 100 + 3000 + 2000 = 5100 bytes, shown as "5 KB"; after the 3000-byte
        // file goes, 2100 bytes show as "2.1 KB".
        assertEquals("5 KB", total.getText().toString());

        // Position 0 is the largest file, b.jpg, so only it is deleted.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        settle();
        assertFalse(big.exists());
        assertEquals(2, list.getCount());
        assertEquals("2.1 KB", total.getText().toString());

        // A long press on the total deletes every listed file and leaves "0 B".
        total.performLongClick();
        settle();
        assertFalse(middle.exists() || small.exists());
        assertTrue(new File(app.getCacheDir(), "images").isDirectory());
        assertEquals(0, list.getCount());
        assertEquals("0 B", total.getText().toString());
    }
}
