/*
 * Drives the batch screen, Mass, through two flows and checks what its rows and its ok button do.
 * In the first flow, a blog's follow-all button starts Mass. One row is swiped away, another is
 * long-pressed to save its avatar, and ok follows what is left. In the second flow, a page's
 * images are collected from a console message and the queue button starts Mass. The same queue
 * intent is then run twice: a long press on ok downloads each image, and a plain click queues
 * them. swipeAway and title are the helpers that move a row and read one back.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ListView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.MobileBlog;
import com.lorverio.jtumblr.User;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The batch list (Mass): follow-all from a blog's related blogs, queue-all from a page's images. */
public class MassTest extends AppTestCase {

    /** Swipes the row at position sideways out of the list, as a finger does. */
    static void swipeAway(ListView list, int position) {
        // getChildAt takes an index among the rows on screen, not an adapter position, so the
        // first visible position is subtracted. A row scrolled out of view gives null, and the
        // next line throws.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Every event is placed at the row's vertical centre, so the finger stays on that one row
        // while it slides.
        float y = row.getTop() + row.getHeight() / 2f;
        // All four events share the down time t, which groups them into one gesture; their event
        // times step 50 ms apart.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The finger moves from x = 10 to half the width and then to width - 10 (for example 10,
        // 240, 470 on a 480-pixel list), so the drag covers most of the row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, list.getWidth() - 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, list.getWidth() - 10, y, 0));
        // The main looper is advanced twice, so delayed work the swipe schedules has run before
        // the caller reads the adapter.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String title(ListView list, int position) {
        // The adapter's items must be MobileBlog objects, or the cast throws.
        return ((MobileBlog) list.getAdapter().getItem(position)).getTitle();
    }

    @Test
    public void followAllFollowsTheRowsLeftAndSavesAvatars() throws Exception {
        User user = Viewer.login("citylights@example.com", "lights-pass");
        ViewBlog blog = ViewBlogTest.related("stumblmaster");
        blog.findViewById(R.id.followall).performClick();
        settle();
        Mass mass = start(Mass.class, nextScreen(blog));
        ListView list = (ListView) mass.findViewById(R.id.gridview);
        // The related blogs come in as two rows: the catsofday blog and the user's own citylights
        // blog.
        assertEquals("catsofday.tumblr.com citylights.tumblr.com", ViewBlogTest.names(list));

        // The ternary picks whichever row holds citylights, so the swipe does not depend on row
        // order.
        swipeAway(list, "citylights".equals(title(list, 0)) ? 0 : 1); // one's own blog
        // Two rows minus the one swiped away leaves catsofday alone at position 0.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("catsofday", title(list, 0));

        // The long-click listener is called directly for position 0. It sends DownloadService an
        // intent whose photo extra holds the blog's avatar url.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Intent save = AppTestCase.nextService(mass, DownloadService.class);
        assertEquals(DownloadService.class.getName(), save.getComponent().getClassName());
        assertTrue(save.getStringExtra("photo").contains("catsofday.tumblr.com/avatar"));

        // Checking before ok shows that it is ok, not the long press, that does the follow.
        assertFalse(ViewBlogTest.following(user).contains("catsofday"));
        mass.findViewById(R.id.ok).performClick();
        settle();
        // The +1 in the toast counts the single row left after the swipe.
        assertEquals("Followed +1", ShadowToast.getTextOfLatestToast());
        assertTrue(ViewBlogTest.following(user).contains("catsofday"));
        assertTrue(mass.isFinishing());
    }

    @Test
    public void queueAllFromAPagesImagesOrDownloadsThem() throws Exception {
        Viewer.login("demo@example.com", "demo-pass");
        Intent search = new Intent(Viewer.app(), ViewPage.class);
        search.putExtra("url", "http://media.tumblr.com/tumblr_p1007_1_500x281.jpg");
        ViewPage page = start(ViewPage.class, search);
        // the page's script dumps its body to the console; its images are collected from it
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The message begins with MAGIC and carries body html with two img tags; the second has an
        // alt attribute before its src, and both images are still picked up.
        Shadows.shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("MAGIC<p><img src=\""
                + IMAGE_1 + "\"></p><div><img alt=\"x\" src=\"" + IMAGE_2 + "\"></div>", "", 1, ConsoleMessage.MessageLevel.LOG));
        page.findViewById(R.id.queue).performClick();
        settle();
        Intent queue = nextScreen(page);
        // The queue button hands Mass an intent whose namespace extra is 1.
        assertEquals(1, queue.getIntExtra("namespace", -1));

        Mass mass = start(Mass.class, queue);
        ListView list = (ListView) mass.findViewById(R.id.gridview);
        // One row for each img tag in the console message.
        assertEquals(2, list.getAdapter().getCount());
        // A long press on ok downloads instead of queuing. It sends one DownloadService intent per
        // row, in page order, and shows Done.
        mass.findViewById(R.id.ok).performLongClick();
        settle();
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(AppTestCase.nextService(mass, DownloadService.class).getStringExtra("photo").contains(IMAGE_1));
        assertTrue(AppTestCase.nextService(mass, DownloadService.class).getStringExtra("photo").contains(IMAGE_2));

        // A second Mass from the same queue intent shows that a plain click on ok queues the
        // images and closes the screen.
        mass = start(Mass.class, queue);
        mass.findViewById(R.id.ok).performClick();
        settle();
        assertEquals("Added to your queue", ShadowToast.getTextOfLatestToast());
        assertTrue(mass.isFinishing());
    }

    /**
     * The two image urls are written into the console message and matched against the photo extras
     * of the download intents.
     */
    static final String IMAGE_1 = "http://media.tumblr.com/tumblr_p1006_1_500x400.jpg";
    static final String IMAGE_2 = "http://media.tumblr.com/tumblr_p1004_1_500x375.jpg";
}
