/*
 * Sets up likes through the client, then reaches the likes list from the main Tumblr screen's
 * menu. The test pages the list with the "more" button while the title tracks the page. It then
 * opens a liked post in the viewer and bookmarks the user's blog. The session is rebuilt and both
 * likes cache keys are set before the screen opens.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.net.Session;
import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The user's likes from the Tumblr menu: pages by "more", opens the viewer, bookmarks the blog. */
public class ViewLikesTest extends AppTestCase {

    @Test
    public void ownLikesPageByMoreOpenTheViewerAndBookmarkTheBlog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User user = JTumblr.instance.login("demo@example.com", "demo-pass");
        // Each like sends the post's reblog key, read from the post of that id on the same blog.
        for (long id : new long[] {1001, 1002, 1004, 1005}) {
            JTumblr.instance.like(user, id, JTumblr.instance.getPost("catsofday", id).getReblog_key());
        }
        // The session is cleared and then saved with a fresh login, so the app acts as this user.
        Session.logout(app);
        Session.save(app, JTumblr.instance.login("demo@example.com", "demo-pass"));
        CacheHelper.NETWORK.put("likes.user.0", null);
        CacheHelper.NETWORK.put("likes.user.1", null);

        // Only create is run on the Tumblr activity; that is enough for the menu click to start
        // the likes screen.
        Tumblr tumblr = Robolectric.buildActivity(Tumblr.class, new Intent()).create().get();
        Shadows.shadowOf(tumblr).clickMenuItem(R.id.likes);
        final ViewLikes likes = start(ViewLikes.class, nextScreen(tumblr));
        final ListView list = (ListView) likes.findViewById(R.id.gridview);
        final TextView title = (TextView) likes.findViewById(R.id.title);
        assertTrue(waitFor(() -> list.getCount() > 0));
        // The title reads "(1/2)" for page 1 of 2; after "more" it reads "(2/2)", the list has
        // grown, and the button is hidden because no page is left.
        assertEquals("Likes (1/2)", title.getText().toString());
        View more = likes.findViewById(R.id.more);
        assertEquals(View.VISIBLE, more.getVisibility());
        int first = list.getCount();
        more.performClick();
        assertTrue(waitFor(() -> "Likes (2/2)".equals(title.getText().toString())));
        assertTrue(list.getCount() > first);
        assertEquals(View.GONE, more.getVisibility());

        // The item click passes a null view for position 0; the viewer must get mode 2.
        list.performItemClick(null, 0, 0);
        Intent view = nextScreen(likes);
        assertEquals(ViewPhoto.class.getName(), view.getComponent().getClassName());
        assertEquals(2, view.getIntExtra("mode", -1));

        likes.findViewById(R.id.bookmark).performClick();
        final TextView bookmark = (TextView) likes.findViewById(R.id.bookmark);
        assertTrue(waitFor(() -> "Bookmarked".equals(bookmark.getText().toString())));
        // The bookmark is the user's own blog, looked up by its quoted name.
        assertEquals("demo.tumblr.com", BookmarkRecord.getDao(app).get("name", "\"demo.tumblr.com\"").getName());
    }
}
