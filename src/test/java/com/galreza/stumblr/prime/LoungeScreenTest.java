/*
 * Logs the demo account in, opens the lounge from the Transfers menu, and waits until the user is
 * checked in and at least two blogs are listed. It then taps and long-presses the stumblmaster
 * blog, expecting a ViewBlog screen and an avatar save. Finally it pauses and stops the lounge,
 * after which the user must be checked out.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.lorverio.jtumblr.JTumblr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The lounge screen: open checks the user in, the list shows checked-in blogs, tap, long-press, leave. */
public class LoungeScreenTest extends AppTestCase {

    @Test
    public void openChecksInListsBlogsOpensOneSavesAvatarAndLeaveChecksOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Logging out first leaves the session with only the login made on the next line.
        Session.logout(app);
        Session.save(app, JTumblr.instance.login("demo@example.com", "demo-pass"));

        Transfers from = start(Transfers.class, new Intent(app, Transfers.class));
        from.onOptionsItemSelected(new RoboMenuItem(R.id.lounge));
        // The lounge is built from the intent that Transfers started, and setup takes it through
        // create, start and resume.
        ActivityController<Lounge> screen = Robolectric.buildActivity(Lounge.class, nextScreen(from)).setup();
        final Lounge lounge = screen.get();
        final GridView grid = (GridView) lounge.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> Session.getUser(lounge).isCheckedin() && grid.getAdapter().getCount() >= 2));

        ListAdapter adapter = grid.getAdapter();
        int at = -1;
        // The scan keeps the last matching position, and at stays -1 if the blog is missing, which
        // the assertion below catches.
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("stumblmaster.tumblr.com".equals(((MobileBlog) adapter.getItem(i)).getName())) {
                at = i;
            }
        }
        assertTrue(at >= 0);

        grid.performItemClick(null, at, 0);
        Intent blog = nextScreen(lounge);
        assertEquals(ViewBlog.class.getName(), blog.getComponent().getClassName());
        assertTrue(blog.getStringExtra("blog").contains("stumblmaster"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, at, 0);
        Intent save = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), save.getComponent().getClassName());
        assertTrue(save.getStringExtra("photo").contains("/blog/stumblmaster.tumblr.com/avatar/"));

        // The check-out is awaited only after pause and stop, the lifecycle steps that leave the
        // screen.
        screen.pause().stop();
        assertTrue(waitFor(() -> !Session.getUser(lounge).isCheckedin()));
    }
}
