/*
 * Checks a user in and out of the lounge and reads who is checked in, through the check-in and
 * listing tasks. A small callback records which of started, finished or failed ran last, and each
 * task is run to completion with the main looper idled so those callbacks have run before they are
 * read. Each listing uses a different page size, and a user with a blank name must fail to check
 * in and stay out.
 */
package com.galreza.stumblr.tasks;

import com.galreza.stumblr.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.lorverio.jtumblr.User;
import com.lorverio.jtumblr.UserCheckin;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The lounge: checking in and out, and who is checked in, against the stand-in backend. */
public class LoungeTest extends AppTestCase {

    /**
     * Keeps only the last callback it was given, so after a task has run it holds the task's final
     * outcome.
     */
    static class Outcome<T> implements Callback<T> {
        String last;
        public void started(T item) { last = "started"; }
        public void finished(T item) { last = "finished"; }
        public void failed(T item) { last = "failed"; }
    }

    /**
     * Returns the same task so its results can be read once its callbacks have run.
     */
    private static <T extends AsyncTask<Void, ?, ?>> T run(T task) throws Exception {
        task.execute().get();
        ShadowLooper.idleMainLooper();
        return task;
    }

    private static String checkin(User user, boolean in) throws Exception {
        Outcome<CheckinTask> outcome = new Outcome<CheckinTask>();
        run(new CheckinTask(user, in, outcome));
        return outcome.last;
    }

    /** Who is checked in, newest first; the page size keeps each call out of the task's cache. */
    private static List<UserCheckin> lounge(int pageSize) throws Exception {
        Outcome<CheckinsTask> outcome = new Outcome<CheckinsTask>();
        // Page 0 is asked for; the listing must report finished before its records are read.
        CheckinsTask task = run(new CheckinsTask(RuntimeEnvironment.getApplication().getCacheDir(), outcome, 0, pageSize));
        assertEquals("finished", outcome.last);
        return task.getRecords();
    }

    /**
     * A linear scan by user name; false for an empty list.
     */
    private static boolean listed(List<UserCheckin> lounge, String name) {
        for (UserCheckin c : lounge) {
            if (c.getUsername().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void checkinListsTheUserFirstWithTheirBlogAndCheckoutRemovesThem() throws Exception {
        User user = new User();
        user.setName("citylights");
        // Before checking in, the user is absent, so the later checks show the check-in's own
        // effect.
        assertFalse(listed(lounge(11), "citylights"));

        assertEquals("finished", checkin(user, true));
        assertTrue(user.isCheckedin());
        List<UserCheckin> after = lounge(12);
        // The user just checked in comes first, with a blog attached, and others are listed after
        // them.
        assertEquals("citylights", after.get(0).getUsername());
        assertNotNull(after.get(0).getBlog());
        assertTrue(after.size() > 1);

        // Checking out also clears the user's checked-in flag and removes them from the next
        // listing.
        assertEquals("finished", checkin(user, false));
        assertFalse(user.isCheckedin());
        assertFalse(listed(lounge(13), "citylights"));
    }

    @Test
    public void aRefusedCheckinFailsAndLeavesTheUserOut() throws Exception {
        User user = new User();
        user.setName(" ");
        // A name of one space is refused: the task reports failed and the flag stays unset.
        assertEquals("failed", checkin(user, true));
        assertFalse(user.isCheckedin());
    }
}
