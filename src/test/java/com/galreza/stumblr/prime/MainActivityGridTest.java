/*
 * Checks the home grid after one bookmark is saved, a demo account logs in and the limited sync
 * service runs. Once the sync has run, the test waits until the grid holds six blogs and checks
 * their names and the title bar. It then taps the demo blog to check that ViewBlog receives it.
 * Finally it adds a 500px user and an Instagram user to the grid's adapter by hand and checks that
 * tapping each one opens the matching stream screen.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.sync.LimitedSyncService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galroto.px.User;
import com.galroto.search.InstagramUser;
import com.lorverio.jtumblr.Blog500;
import com.lorverio.jtumblr.BlogInstagram;
import com.lorverio.jtumblr.JTumblr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The home grid: bookmarks, the blogs the user follows and the seed blogs; a tap opens the blog. */
public class MainActivityGridTest extends AppTestCase {

    @Test
    public void gridListsBookmarksFollowedAndSeedBlogsAndOpensOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Bookmarks only appear in the grid while this setting is on, which the retrotexts entry
        // in the expected set depends on.
        Session.getSettings(app).edit().putBoolean("today.listbookmarks", true).commit();
        BookmarkRecord bookmark = new BookmarkRecord();
        bookmark.setName("retrotexts");
        bookmark.setTitle("Retro Texts");
        BookmarkRecord.getDao(app).save(bookmark);
        // Logging out first means the saved login is the only session, whatever an earlier test
        // left behind.
        Session.logout(app);
        Session.save(app, JTumblr.instance.login("citylights@example.com", "lights-pass"));
        // Calling run() directly on the built service does its sync on the test thread, so the
        // followed blogs are stored before the screen starts.
        Robolectric.buildService(LimitedSyncService.class).create().get().run();

        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        final GridView grid = (GridView) main.findViewById(R.id.gridview);
        // The grid fills as the blogs load, so the test waits for the six blogs it expects before
        // it reads the items.
        waitFor(() -> grid.getCount() >= 6);
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            names.add(((MobileBlog) grid.getItemAtPosition(i)).getName());
        }
        assertEquals(new HashSet<String>(Arrays.asList("retrotexts.tumblr.com", "oceanviews.tumblr.com", "demo.tumblr.com",
                "stumblmaster.tumblr.com", "catsofday.tumblr.com", "citylights.tumblr.com")), names);
        // The set removes duplicates, so a grid count equal to the set's size proves that no blog
        // appears twice.
        assertEquals(names.size(), grid.getCount());
        // The title shows the account's user name, taken from the login address used above.
        assertEquals("citylights", ((TextView) main.findViewById(R.id.apptitle)).getText().toString());
        int i = 0;
        // This loop never checks the bounds, so it relies on the set assert above having shown
        // that a demo blog is present.
        while (!((MobileBlog) grid.getItemAtPosition(i)).getName().startsWith("demo")) {
            i++;
        }
        grid.performItemClick(null, i, i);
        Intent next = nextScreen(main);
        assertEquals(ViewBlog.class.getName(), next.getComponent().getClassName());
        // The blog travels as a string extra, so the test only checks that it mentions the demo
        // name.
        assertTrue(next.getStringExtra("blog").contains("demo"));
        // nothing in the app fills the grid with 500px or Instagram users, but its tap handles them
        TodayGridAdapter2 adapter = (TodayGridAdapter2) grid.getAdapter();
        User user500 = new User();
        user500.setId(7);
        user500.setUsername("annaberg");
        adapter.add(new Blog500(user500));
        InstagramUser insta = new InstagramUser();
        insta.setId("1004");
        insta.setUsername("GoPro");
        adapter.add(new BlogInstagram(insta));
        // The two users were appended last, so the second-to-last position holds the 500px user
        // and the last holds the Instagram user.
        grid.performItemClick(null, grid.getCount() - 2, 0);
        assertEquals(UserStream.class.getName(), nextScreen(main).getComponent().getClassName());
        grid.performItemClick(null, grid.getCount() - 1, 0);
        assertEquals(InstagramUserStream.class.getName(), nextScreen(main).getComponent().getClassName());
        // The session is global app state, so logging out keeps it from leaking into later tests.
        Session.logout(app);
    }
}
