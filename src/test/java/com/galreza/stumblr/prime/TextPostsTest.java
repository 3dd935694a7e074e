/*
 * Follows a text blog from the home screen into its post pager. One test reaches the blog from a
 * bookmark shortcut, the other from an "@" search. Each waits for the blog's post count, taps the
 * blog url and expects a pager of three posts. The second test then moves to the last post,
 * shares, reblogs and likes it, and opens its photo pager. It also opens the notes drawer and taps
 * a note to reach the noting blog. page finds the showing post by a view tag, and the @Before step
 * drops a cached grid reply so each test fetches again.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

/** A text blog's posts: opened from the blog's url, swiped, shared, reblogged, liked, notes, photos. */
public class TextPostsTest extends AppTestCase {

    /** The fragment view of the post page the pager shows. */
    private static View page(ViewPager pager) {
        // The pager also keeps neighbouring pages as children, so the page is matched by its
        // R.id.handle tag against the current index. The method returns null if no child matches.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i).findViewById(R.id.root);
            if (Integer.valueOf(pager.getCurrentItem()).equals(v.getTag(R.id.handle))) {
                return v;
            }
        }
        return null;
    }

    /** The blog's counts come with its grid's first fetch, which an earlier test may have cached. */
    @Before
    public void fetchTheGridAgain() {
        // Putting null under the grid's first-page key drops any cached reply.
        CacheHelper.NETWORK.put("photos.retrotexts.tumblr.com.0", null);
    }

    @Test
    public void textPostsOpenFromABookmarkAfterTheBlogsGrid() throws Exception {
        // shortcuts and tapChild are helpers from MainActivityJobsTest. tapChild here taps child 0
        // of group 1 and gives back the Intent that ViewBlog is started with.
        MainActivity main = MainActivityJobsTest.shortcuts("retrotexts.tumblr.com", "Retro Texts");
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.shortcuts);
        ViewBlog blog = start(ViewBlog.class, MainActivityJobsTest.tapChild(main, list, 1, 0));
        final View count = blog.findViewById(R.id.posts);
        // The posts counter shows only once the blog's counts have arrived with the grid's first
        // fetch.
        assertTrue(waitFor(() -> count.getVisibility() == View.VISIBLE));
        ((ViewPager) blog.findViewById(R.id.viewpager)).setCurrentItem(0);
        settle();
        // Tapping the url starts ViewPost, whose intent nextScreen returns.
        blog.findViewById(R.id.url).performClick();
        final ViewPager pager = (ViewPager) start(ViewPost.class, nextScreen(blog)).findViewById(R.id.fragmentpager);
        // The text blog has three posts, so the adapter count must reach exactly 3.
        assertTrue(waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3));
    }

    @Test
    public void textPostsSwipeShareReblogLikeAndOpenNotesAndPhotos() throws Exception {
        // The logged-in user is kept so the test can read back the user's likes later.
        User user = Viewer.login("demo@example.com", "demo-pass");
        // "@retrotexts" opens the blog by its name alone: its first page tells its post count
        MainActivity main = start(MainActivity.class, new Intent(Viewer.app(), MainActivity.class));
        ((AutoCompleteTextView) main.findViewById(R.id.searchTermField)).setText("@retrotexts");
        main.findViewById(R.id.searchbutton).performClick();
        final ViewBlog blog = start(ViewBlog.class, nextScreen(main));
        final TextView count = (TextView) blog.findViewById(R.id.posts);
        assertTrue(waitFor(() -> count.getVisibility() == View.VISIBLE));
        // The counter text is a fixed symbol, a space and the post count, 3.
        assertEquals("\u2652 3", count.getText().toString());
        ((ViewPager) blog.findViewById(R.id.viewpager)).setCurrentItem(0);
        settle();
        blog.findViewById(R.id.url).performClick();
        Intent posts = nextScreen(blog);
        assertEquals(ViewPost.class.getName(), posts.getComponent().getClassName());

        final ViewPost viewPost = start(ViewPost.class, posts);
        final ViewPager pager = (ViewPager) viewPost.findViewById(R.id.fragmentpager);
        assertTrue(waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3));
        // The pager opens on the first post; index 2 is the last of the three.
        assertEquals("Plain words", ((TextView) page(pager).findViewById(R.id.title)).getText().toString());
        pager.setCurrentItem(2);
        settle();
        View post = page(pager);
        assertEquals("Notes on old cameras", ((TextView) post.findViewById(R.id.title)).getText().toString());

        Shadows.shadowOf(viewPost).clickMenuItem(R.id.sendto);
        // Sharing goes through a chooser, so the real share intent is the EXTRA_INTENT inside it.
        // Its text is the post URL for id 1041.
        Intent share = nextScreen(viewPost).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://retrotexts.tumblr.com/post/1041", share.getStringExtra(Intent.EXTRA_TEXT));
        Shadows.shadowOf(viewPost).clickMenuItem(R.id.reblog);
        Shadows.shadowOf(viewPost).clickMenuItem(R.id.like);
        // The like completes in the background. The wait ends once the user's newest like is post
        // 1041.
        assertTrue(waitFor(() -> JTumblr.instance.getLikes(user, 0, 1)[0].getId() == 1041));
        // The reblog is read back as the newest text post on the user's own blog, and it keeps the
        // original title.
        Post reblog = JTumblr.instance.getPosts(viewPost, "demo", JTumblr.PostType.text, 0, 1, 0, false).getPosts()[0];
        assertEquals("Notes on old cameras", reblog.getTitle());

        // the post's picture opens the post's photos
        post.findViewById(R.id.preview).performClick();
        ViewPostPhotos photos = start(ViewPostPhotos.class, nextScreen(viewPost));
        final ViewPager photoPager = (ViewPager) photos.findViewById(R.id.fragmentpager);
        // This post has one picture, so the photo pager has one page.
        assertEquals(1, photoPager.getAdapter().getCount());
        // The wait ends once the page's preview view carries the "recycle" tag.
        assertTrue(waitFor(() -> "recycle".equals(photoPager.getChildAt(0).findViewById(R.id.preview).getTag())));

        // the notes list the like and the reblog, and open the blog
        ((android.widget.SlidingDrawer) post.findViewById(R.id.drawer)).open();
        final ListView notes = (ListView) post.findViewById(R.id.rightfollowing);
        // The two notes are the like and the reblog made above.
        assertTrue(waitFor(() -> notes.getCount() == 2));
        notes.performItemClick(null, 0, 0);
        Intent noted = nextScreen(viewPost);
        assertEquals(ViewBlog.class.getName(), noted.getComponent().getClassName());
        // The blog extra is JSON, parsed back with JTumblr; the first note belongs to the demo
        // blog.
        assertEquals("demo", JTumblr.instance.parseString(noted.getStringExtra("blog"), Blog.class).getName());
    }
}
