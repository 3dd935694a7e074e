package com.galreza.stumblr.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.ViewBlog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The older bookmarks list: the legacy "bookmarks" preferences as rows; a tap opens the blog. */
public class BookmarksTest extends AppTestCase {

    @Test
    public void listsLegacyBookmarksAndATapOpensTheBlog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session.getBookmarks(app).edit().putString("catsofday.tumblr.com", "Cats of the Day")
                .putString("oceanviews.tumblr.com", "Ocean Views").commit();

        Bookmarks screen = start(Bookmarks.class, new Intent(app, Bookmarks.class));
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(2, list.getCount());
        int ocean = -1;
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("Ocean Views".equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                ocean = i;
                assertEquals("oceanviews.tumblr.com", ((TextView) row.findViewById(R.id.name)).getText().toString());
            }
        }
        list.performItemClick(null, ocean, ocean);
        Intent next = nextScreen(screen);
        assertEquals(ViewBlog.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("blog").contains("oceanviews"));
        assertEquals(1, HistoryRecord.getDao(app).records().size());
        settle();
    }
}
