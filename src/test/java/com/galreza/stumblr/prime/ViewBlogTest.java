/*
 * Exercises one blog's screen against the test Tumblr client and comment backend. blogIntent
 * builds the intent the app's own showBlog sends, and each test starts ViewBlog from it and works
 * one page of its pager. The tests cover the paged photo grid with viewer and save, the bookmark
 * with stored reading position (skip and resume), profile counts and links, follow and unfollow
 * with their toasts, related blogs with follow-all, and comments, including deleting one's own.
 * Static settings and Session fields are shared across tests, so related writes a setting before
 * starting the screen and one test clears Session.lastModel.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.CommentCountTask;
import com.lorverio.android.util.Listener;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The jobs of one blog's screen, against the stand-in Tumblr and backend. */
public class ViewBlogTest extends AppTestCase {

    /** The ViewBlog intent that showBlog builds for the named blog (page size 0: the default). */
    static Intent blogIntent(String name, int page, int size) throws Exception {
        // A plain, fully set-up Activity acts as the caller, so the intent that showBlog starts
        // can be read back from it.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        MobileBlog blog = new MobileBlog(JTumblr.instance.getBlog(name));
        // A size of 0 selects the overload without paging, and page is then ignored; for example,
        // blogIntent("catsofday", 0, 4) passes page 0 and 4 posts a page.
        if (size == 0) {
            BasicActivity.showBlog(from, null, blog, false, true);
        } else {
            BasicActivity.showBlog(from, null, blog, false, true, page, size);
        }
        return nextScreen(from);
    }

    /**
     * Returns the names from one getFollowing call, so a follow is seen only if that single call
     * returns it.
     */
    static List<String> following(User user) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Blog b : JTumblr.instance.getFollowing(user, 0, 20)) {
            names.add(b.getName());
        }
        return names;
    }

    @Test
    public void photoGridPagesOpensViewerAndSavesOnLongPress() throws Exception {
        Viewer.login(null, null);
        ViewBlog screen = start(ViewBlog.class, blogIntent("catsofday", 0, 4));
        final GridView grid = (GridView) screen.findViewById(R.id.gridview);
        // four posts a page; the grid asks for the next pages while its end is in sight
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 9));

        // Tapping position 1 must send that position, the user-stream mode, the blog's host name
        // inside args, and a page number above 0.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent viewer = nextScreen(screen);
        assertEquals(ViewPhoto.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals(BasicActivity.MODE_USER_STREAM, viewer.getIntExtra("mode", -1));
        assertEquals("catsofday.tumblr.com", viewer.getBundleExtra("args").getString("blogname"));
        assertTrue(viewer.getIntExtra("pagenumber", 0) > 0);

        // The long-click listener is called directly for position 2, and the save intent's photo
        // extra must name that post's image.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
        Intent save = AppTestCase.nextService(screen, DownloadService.class);
        assertEquals(DownloadService.class.getName(), save.getComponent().getClassName());
        assertTrue(save.getStringExtra("photo").contains("tumblr_p1006_1"));
    }

    @Test
    public void bookmarkKeepsReadingPageForResumeAndSkip() throws Exception {
        Viewer.login(null, null);
        Intent intent = blogIntent("oceanviews", 0, 0);
        // The controller is kept so that the screen can later be paused and stopped; the stored
        // reading position is checked only after that.
        ActivityController<ViewBlog> controller = Robolectric.buildActivity(ViewBlog.class, intent).setup();
        ViewBlog screen = controller.get();
        settle();
        final GridView grid = (GridView) screen.findViewById(R.id.gridview);
        int firstPage = grid.getAdapter().getCount();
        assertTrue(firstPage > 0);
        TextView bookmark = (TextView) screen.findViewById(R.id.bookmark);
        bookmark.performClick();
        settle();
        assertEquals("Bookmarked", bookmark.getText().toString());
        // The DAO compares the name column with a quoted JSON string, so the quotes are part of
        // the value matched.
        assertNotNull(BookmarkRecord.getDao(screen).get("name", "\"oceanviews.tumblr.com\""));

        Shadows.shadowOf(screen).clickMenuItem(R.id.skip);
        settle();
        assertEquals("Skipping ahead to page 3", ShadowToast.getTextOfLatestToast());
        controller.pause().stop();
        FavoriteRecord kept = FavoriteRecord.get(FavoriteRecord.getDao(screen), "index", "oceanviews.tumblr.com");
        // The record stores page 3 while its title says "Page 4": the stored number counts from 0
        // and the title counts from 1.
        assertEquals(3, kept.getPageNumber());
        assertEquals("Page 4 of Ocean Views", kept.getTitle());

        ViewBlog again = start(ViewBlog.class, blogIntent("oceanviews", 0, 0));
        GridView grid2 = (GridView) again.findViewById(R.id.gridview);
        // A new screen for the same blog opens on the first page again, with the same item count
        // as before.
        assertEquals(firstPage, grid2.getAdapter().getCount());
        Shadows.shadowOf(again).clickMenuItem(R.id.resume);
        settle();
        assertEquals("Going back to page 3", ShadowToast.getTextOfLatestToast());
        // Right after resume, the grid holds no items: the first page is dropped as the screen
        // goes back to page 3.
        assertEquals(0, grid2.getAdapter().getCount());

        // Here a tap on the title removes the bookmark, and both the label and the stored record
        // show it.
        again.findViewById(R.id.title).performClick();
        settle();
        assertEquals("Bookmark", ((TextView) again.findViewById(R.id.bookmark)).getText().toString());
        assertNull(BookmarkRecord.getDao(screen).get("name", "\"oceanviews.tumblr.com\""));
    }

    @Test
    public void profilePageShowsCountsAndOpensPostsLikesAndAvatar() throws Exception {
        Viewer.login(null, null);
        ViewBlog screen = start(ViewBlog.class, blogIntent("citylights", 0, 0));
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(0);
        settle();
        assertEquals("Cities after dark.", ((TextView) screen.findViewById(R.id.description)).getText().toString());
        // Each count is shown after a symbol: 6 posts and 2 likes.
        assertEquals("\u2652 6", ((TextView) screen.findViewById(R.id.posts)).getText().toString());
        TextView likes = (TextView) screen.findViewById(R.id.likes);
        assertEquals("\u2665 2", likes.getText().toString());
        assertEquals(View.VISIBLE, likes.getVisibility());

        // A tap on the address opens the posts list with the blog's JSON, and a long press opens
        // the blog's web address.
        screen.findViewById(R.id.url).performClick();
        Intent posts = nextScreen(screen);
        assertEquals(ViewPost.class.getName(), posts.getComponent().getClassName());
        assertTrue(posts.getStringExtra("blog").contains("\"name\":\"citylights\""));
        likes.performClick();
        Intent liked = nextScreen(screen);
        assertEquals(ViewLikes.class.getName(), liked.getComponent().getClassName());
        assertTrue(liked.getStringExtra("blog").contains("\"name\":\"citylights\""));
        screen.findViewById(R.id.url).performLongClick();
        assertEquals("http://citylights.tumblr.com/", nextScreen(screen).getDataString());

        Session.lastModel = null; // a grid tap of an earlier test may have left its photos here
        screen.findViewById(R.id.largeavatar).performClick();
        ViewPhoto preview = start(ViewPhoto.class, nextScreen(screen));
        ViewPager photos = (ViewPager) preview.findViewById(R.id.fragmentpager);
        // The avatar preview pages exactly one photo.
        assertEquals(1, photos.getAdapter().getCount());
        screen.findViewById(R.id.largeavatar).performLongClick();
        Intent save = AppTestCase.nextService(screen, DownloadService.class);
        assertEquals(DownloadService.class.getName(), save.getComponent().getClassName());
        assertTrue(save.getStringExtra("photo").contains("citylights.tumblr.com/avatar"));
    }

    @Test
    public void followAndUnfollowShowInFollowingList() throws Exception {
        // The logged-in user is kept so the following list can be checked after each toggle.
        User user = Viewer.login("demo@example.com", "demo-pass");
        ViewBlog screen = start(ViewBlog.class, blogIntent("retrotexts", 0, 0));
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(0);
        View follow = screen.findViewById(R.id.follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        settle();
        assertEquals("Followed retrotexts.tumblr.com", ShadowToast.getTextOfLatestToast());
        assertTrue(following(user).contains("retrotexts"));
        screen.findViewById(R.id.unfollow).performClick();
        settle();
        assertEquals("Unfollowed retrotexts.tumblr.com", ShadowToast.getTextOfLatestToast());
        assertFalse(following(user).contains("retrotexts"));
    }

    @Test
    public void followThatTheServerRefusesShowsTheFailure() throws Exception {
        Viewer.login("demo@example.com", "demo-pass");
        // The blog is built locally with only a name and sent as JSON, so the follow request names
        // a blog the server refuses, and the screen must show the followfailed string.
        Blog blog = new Blog();
        blog.setName("nosuchblog");
        ViewBlog screen = start(ViewBlog.class, new Intent(Viewer.app(), ViewBlog.class).putExtra("blog", JTumblr.instance.toString(blog)));
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(0);
        settle();
        screen.findViewById(R.id.follow).performClick();
        settle();
        assertEquals(screen.getString(R.string.followfailed), ShadowToast.getTextOfLatestToast());
    }

    /** The ViewBlog's related pages (needs "showrelated"), shown up to its right-hand list. */
    static ViewBlog related(String name) throws Exception {
        // commit writes the setting before the screen starts, so the setting is already on when
        // the screen reads it; page 2 of the pager holds the related lists.
        Session.getSettings(Viewer.app()).edit().putBoolean("showrelated", true).commit();
        ViewBlog screen = start(ViewBlog.class, blogIntent(name, 0, 0));
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        return screen;
    }

    /** The names in a list of blogs, sorted (related blogs come shuffled). */
    static String names(ListView list) {
        // Sorting makes the joined result independent of shuffle order; two names give "a b" with
        // one space between them.
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((MobileBlog) list.getAdapter().getItem(i)).getName());
        }
        Collections.sort(names);
        return TextUtils.join(" ", names);
    }

    @Test
    public void relatedBlogsOpenAndFollowAllGoesToMass() throws Exception {
        Viewer.login("demo@example.com", "demo-pass");
        related("stumblmaster");
        ViewBlog screen = related("stumblmaster"); // the second visit finds them in the cache
        GridView strip = (GridView) screen.findViewById(R.id.followers);
        ListView list = (ListView) screen.findViewById(R.id.rightfollowing);
        // the blogs linked from stumblmaster's own pages
        assertEquals(2, strip.getAdapter().getCount());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("catsofday.tumblr.com citylights.tumblr.com", names(list));

        // a related blog is fetched in full before it opens
        strip.performItemClick(strip.getChildAt(0), 0, 0);
        // The open waits for the full fetch, so the test waits until an activity start appears
        // before reading it.
        assertTrue(waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivity() != null));
        Blog opened = JTumblr.instance.parseString(nextScreen(screen).getStringExtra("blog"), Blog.class);
        // The title must equal the one fetched directly and the post count must be positive, which
        // shows that the passed blog is the full one.
        assertEquals(JTumblr.instance.getBlog(opened.getName()).getTitle(), opened.getTitle());
        assertTrue(opened.getPosts() > 0);

        screen.findViewById(R.id.followall).performClick();
        settle();
        Intent mass = nextScreen(screen);
        assertEquals(Mass.class.getName(), mass.getComponent().getClassName());
        // Follow-all must start Mass with namespace 0.
        assertEquals(0, mass.getIntExtra("namespace", -1));
    }

    /** The count of comments the backend holds on a blog, as the Tumblr screen asks for it. */
    static int commentCount(String host) throws Exception {
        // The listener ignores every callback; execute().get() blocks until the task ends, so
        // getCount is read only after the count has arrived.
        CommentCountTask task = new CommentCountTask(new Listener<CommentCountTask, Integer>() {
            public void started(CommentCountTask source) {}
            public void update(CommentCountTask source, Integer value) {}
            public void completed(CommentCountTask source) {}
        }, host);
        task.execute().get();
        return task.getCount();
    }

    @Test
    public void commentsListPostAndDeleteOwn() throws Exception {
        Viewer.login("demo@example.com", "demo-pass");
        ViewBlog screen = start(ViewBlog.class, blogIntent("demo", 0, 0));
        // The tags view opens the comments list, which holds one existing comment.
        screen.findViewById(R.id.tags).performClick();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.comments);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Lovely colours", ((ObjectCommentRecord) list.getAdapter().getItem(0)).getComment());

        EditText box = (EditText) screen.findViewById(R.id.comment);
        box.setText("Nice shots");
        // The enter key-down is passed straight to onEditorAction, as a keyboard would send it;
        // the new comment must appear first and the backend count must rise to 2.
        screen.onEditorAction(box, 0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Nice shots", ((ObjectCommentRecord) list.getAdapter().getItem(0)).getComment());
        assertEquals(2, commentCount("demo.tumblr.com"));

        // comments on one's own blog may be deleted
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Nice shots", ((ObjectCommentRecord) list.getAdapter().getItem(0)).getComment());
        assertEquals(1, commentCount("demo.tumblr.com"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
