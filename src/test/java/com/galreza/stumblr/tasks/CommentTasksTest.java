/*
 * Drives the comment tasks against the backend the tests run against: a blank comment is refused,
 * a real one is added and listed, the blog's owner deletes it, and a second delete of the same
 * record is refused. The list is read each time by opening the blog screen afresh and tapping its
 * tags view, so it reflects what the backend holds after each task. Refusals are checked through
 * the text of the latest toast.
 */
package com.galreza.stumblr.tasks;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.widget.ListView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.ViewBlog;
import com.lorverio.jtumblr.JTumblr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The backend's comment path: add, list, delete, and the refusals the tasks report. */
public class CommentTasksTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Logging out first makes the saved session the given account's alone, so the delete below
     * runs as the blog's owner.
     */
    private void login(String email, String password) throws Exception {
        Session.logout(app);
        Session.save(app, JTumblr.instance.login(email, password));
    }

    /** The comments that citylights' blog screen lists (CommentsTask), opened as showBlog opens it. */
    private ListView comments() throws Exception {
        // A bare activity serves only as the screen that showBlog launches from; its next intent
        // is then started as the blog screen.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        BasicActivity.showBlog(from, null, new MobileBlog(JTumblr.instance.getBlog("citylights")), false, true);
        ViewBlog screen = start(ViewBlog.class, nextScreen(from));
        // The comments list is loaded by tapping the tags view; settle lets that load finish
        // before the list is read.
        screen.findViewById(R.id.tags).performClick();
        settle();
        return (ListView) screen.findViewById(R.id.comments);
    }

    /**
     * Every comment is written as demo, on the citylights blog, with object type "tag", the same
     * target the list above reads.
     */
    private static ObjectCommentRecord comment(String text) {
        ObjectCommentRecord record = new ObjectCommentRecord();
        record.setName("demo");
        record.setComment(text);
        record.setObjectId("citylights.tumblr.com");
        record.setObjectType("tag");
        return record;
    }

    /**
     * get blocks until the background work is done, and settle then runs what the task posted to
     * the main thread, such as its toast.
     */
    private static void run(AsyncTask<Void, ?, ?> task) throws Exception {
        task.execute().get();
        settle();
    }

    @Test
    public void addListAndDelete() throws Exception {
        login("demo@example.com", "demo-pass");
        ListView list = comments();
        assertEquals(0, list.getAdapter().getCount());
        Activity screen = (Activity) list.getContext();
        // A comment of a single space is refused, and the task reports the backend's status text.
        run(new CommentTask(screen, comment(" ")));
        assertEquals("Bad Request", ShadowToast.getTextOfLatestToast());
        run(new CommentTask(screen, comment("Bright nights")));

        // The screen is opened again so the list is fetched anew rather than read from the earlier
        // adapter.
        list = comments();
        assertEquals(1, list.getAdapter().getCount());
        ObjectCommentRecord listed = (ObjectCommentRecord) list.getAdapter().getItem(0);
        assertEquals("Bright nights", listed.getComment());
        assertEquals("demo", listed.getName());

        // The delete is made as the owner of the blog the comment was left on.
        login("citylights@example.com", "lights-pass");
        run(new DeleteCommentTask(screen, listed));
        assertEquals(0, comments().getAdapter().getCount());
        // a comment that is gone already is refused
        run(new DeleteCommentTask(screen, listed));
        assertEquals("Not Found", ShadowToast.getTextOfLatestToast());
    }
}
