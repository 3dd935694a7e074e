/*
 * Seeds two history rows and one bookmark, then opens About from the Settings menu and reads its
 * list rows into maps keyed by row title. It checks the version, package, memory and directory
 * facts. It then follows the homepage row to a VIEW intent and the cache row to ViewCache. Last,
 * it runs the three export menu items and checks the six files written to the downloads export
 * folder.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.lorverio.android.util.Tuple;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** About: app and device facts, the homepage and cache rows, and the export of the user's rows. */
public class AboutTest extends AppTestCase {

    @Test
    public void showsFactsOpensHomepageAndCacheAndExportsHistoryAndBookmarks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HistoryRecord.track(app, "oceanviews.tumblr.com", "Ocean Views");
        // A title with a comma tests CSV quoting; the History.csv assert expects it wrapped in
        // double quotes.
        HistoryRecord.track(app, "commas.tumblr.com", "Cats, Dogs");
        BookmarkRecord bookmark = new BookmarkRecord();
        bookmark.setName("retrotexts");
        bookmark.setTitle("Retro Texts");
        BookmarkRecord.getDao(app).save(bookmark);

        Settings settings = start(Settings.class, new Intent(app, Settings.class));
        Shadows.shadowOf(settings).clickMenuItem(R.id.about);
        About about = start(About.class, nextScreen(settings));
        ListView list = about.getListView();
        Map<String, Integer> rows = new HashMap<String, Integer>();
        Map<String, String> values = new HashMap<String, String>();
        // Each item is a Tuple whose first value is the row title and second the shown value. rows
        // maps title to position for clicking, and values maps title to text.
        for (int i = 0; i < list.getCount(); i++) {
            @SuppressWarnings("unchecked")
            Tuple<Integer, String, String> row = (Tuple<Integer, String, String>) list.getItemAtPosition(i);
            rows.put(row.first, i);
            values.put(row.first, row.second);
        }
        assertEquals("1.0", values.get(about.getString(R.string.versionname)));
        assertEquals("com.galreza.stumblr.prime", values.get(about.getString(R.string.packagename)));
        assertTrue(values.get(about.getString(R.string.maxmemory)).length() > 0);
        // These two rows are looked up by literal text, not by string resources.
        assertEquals(app.getCacheDir().getPath(), values.get("Cache Dir"));
        assertTrue(values.get("External Dir").endsWith("Stumbler"));

        int homepage = rows.get(about.getString(R.string.homepage));
        list.performItemClick(null, homepage, homepage);
        Intent view = nextScreen(about);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://appsite.example", view.getDataString());
        list.performItemClick(null, rows.get("Cache Dir"), 0);
        assertEquals(ViewCache.class.getName(), nextScreen(about).getComponent().getClassName());

        // Each export writes off the main thread, so settle runs after every click before the
        // files are read.
        for (int item : new int[] {R.id.exporthtml, R.id.exportjson, R.id.exportcsv}) {
            Shadows.shadowOf(about).clickMenuItem(item);
            settle();
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Stumblr/export");
        Map<String, String> files = new HashMap<String, String>();
        for (File f : dir.listFiles()) {
            String name = f.getName();
            // The middle of each file name, from the first dot to the last, is dropped so keys are
            // stable. For example, Bookmarks.123.json becomes Bookmarks.json.
            files.put(name.substring(0, name.indexOf('.')) + name.substring(name.lastIndexOf('.')),
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        // Six files means two tables, history and bookmarks, in three formats each.
        assertEquals(6, files.size());
        // The HTML cell puts a newline right after the opening tag, so the match must include it.
        assertTrue(files.get("History.html").contains("<td class=\"name\">\noceanviews.tumblr.com</td>"));
        assertTrue(files.get("Bookmarks.csv").contains(",retrotexts"));
        assertTrue(files.get("History.csv").contains(",\"Cats, Dogs\""));
        JsonNode json = new ObjectMapper().readTree(files.get("Bookmarks.json"));
        assertEquals(1, json.size());
        assertEquals("Retro Texts", json.get(0).get("title").getTextValue());
        assertTrue(files.get("History.json").contains("Ocean Views"));
    }
}
