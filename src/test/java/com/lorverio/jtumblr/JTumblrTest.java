/*
 * Exercises JTumblr.instance: xAuth login and the browser OAuth flow, blog lookups, photo posts by
 * URL and by file, reblogs, the dashboard, likes, follows, tagged-post paging, rebloggers and
 * related blogs, and JSON round trips of MobileBlog and MobilePhoto. Several tests write posts,
 * likes or follows and then read the result back, so they check the newest item or membership
 * rather than fixed totals.
 */
package com.lorverio.jtumblr;

import com.galreza.stumblr.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

public class JTumblrTest extends AppTestCase {

    private static final JTumblr T = JTumblr.instance;

    /**
     * Linear scan for a post id; an empty array gives false.
     */
    private static boolean has(Post[] posts, long id) {
        for (Post p : posts) {
            if (p.getId() == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void logsInWithXauthAndOauthAndRefusesWrongCredentials() throws Exception {
        // A wrong password must make login throw IllegalArgumentException, not IOException.
        try {
            T.login("demo@example.com", "wrong");
            fail("wrong password accepted");
        } catch (IllegalArgumentException expected) {
        }
        User user = T.login("demo@example.com", "demo-pass");
        assertEquals("demo", user.getName());
        assertNotNull(user.getToken());
        assertNotNull(user.getSecret());
        assertEquals(3, T.getUser(user).getFollowing());

        // the WebView flow: the authorize page's form, sent as the user would, calls back to tumblr://
        String auth = T.getAuthURL();
        String token = Uri.parse(auth).getQueryParameter("oauth_token");
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.tumblr.com/oauth/authorize").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(("oauth_token=" + token + "&email=citylights%40example.com&password=lights-pass").getBytes("UTF-8"));
        out.close();
        String callback = c.getHeaderField("Location");
        assertTrue(callback, callback.startsWith("tumblr://"));
        // After parseToken gets the verifier, getUser() with no argument must return the newly
        // authorised account, citylights.
        T.parseToken(Uri.parse(callback).getQueryParameter("oauth_verifier"));
        User city = T.getUser();
        assertEquals("citylights", city.getName());
        assertNotNull(city.getToken());
    }

    @Test
    public void failsOnABlogThatDoesNotExist() throws Exception {
        try {
            T.getBlog("nosuchblog");
            fail("no error for a missing blog");
        } catch (IOException expected) {
        }
        try {
            T.getImagePosts("nosuchblog", 0, 20);
            fail("no error for a missing blog");
        } catch (IOException expected) {
        }
        Blog blog = T.getBlog("catsofday.tumblr.com");
        assertEquals("Cats of the Day", blog.getTitle());
        assertEquals(8, blog.getPosts());
    }

    @Test
    public void postsAndReblogsShowUpInListings() throws Exception {
        User user = T.login("demo@example.com", "demo-pass");
        // Status arrives as the string "201". The new post is then the newest of demo's image
        // posts, read back with offset 0 and limit 1.
        MetaResponse made = T.postPic(user, "http://media.tumblr.com/tumblr_p1001_1_500x375.jpg", "<p>by url</p>", false, false);
        assertEquals("201", made.getMeta().getStatus());
        assertEquals("<p>by url</p>", T.getImagePosts("demo", 0, 1)[0].getCaption());

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.png");
        // Writes a 300x200 PNG to the app cache dir so the upload has real image bytes, and its
        // original width, 300, is read back from the post.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
        assertEquals("201", T.postPic(user, file, "<p>by file</p>", false, false).getMeta().getStatus());
        Post upload = T.getImagePosts("demo", 0, 1)[0];
        assertEquals(300, upload.getPhotos()[0].getOriginal_size().getWidth());
        assertEquals("400 Error uploading photo.", refusal(() -> T.postPic(user, "http://media.tumblr.com/none.txt", "", false, false)));

        Post original = T.getImagePosts("oceanviews", 0, 1)[0];
        // After the first reblog, demo's newest image post is still the upload, so that reblog
        // does not show in the image-post listing. The second reblog shows as the first note on
        // the original.
        assertEquals("201", T.reblog(user, String.valueOf(original.getId()), original.getReblog_key(), "<p>wow</p>", false, true).getMeta().getStatus());
        assertEquals(upload.getId(), T.getImagePosts("demo", 0, 1)[0].getId());
        assertEquals("201", T.reblog(user, String.valueOf(original.getId()), original.getReblog_key(), null, false, false).getMeta().getStatus());
        assertEquals("reblog", T.getPost("oceanviews", original.getId()).getNotes()[0].getType());
        assertEquals("404 Not Found", refusal(() -> T.reblog(user, String.valueOf(original.getId()), "badkey", null, false, false)));

        // the dashboard: newest first; since an id, only what was posted after it
        Post[] dash = T.getDashboard(user, 0);
        assertTrue(dash[0].getId() > dash[1].getId());
        User city = T.login("citylights", "lights-pass");
        T.postPic(city, dash[0].getPhotos()[0].getOriginal_size().getUrl(), "", false, false);
        Post[] since = T.getDashboard(user, dash[0].getId());
        assertEquals(1, since.length);
        assertEquals("citylights", since[0].getBlog_name());

        // The three text posts of retrotexts are counted, and the second body keeps raw HTML,
        // including a meta tag.
        PostsResponse texts = T.getPosts(RuntimeEnvironment.getApplication(), "retrotexts", JTumblr.PostType.text, 0, 2, 60000L, true);
        assertEquals(3, texts.getResponse().getTotal_posts());
        assertTrue(texts.getPosts()[1].getBody().contains("<meta"));
    }

    /** The status and message of the IOException that a refused write throws. */
    private static String refusal(Callable<MetaResponse> write) throws Exception {
        try {
            write.call();
            return "done";
        } catch (IOException e) {
            return e.getMessage().split(": ")[0];
        }
    }

    @Test
    public void likesAndFollowsAreListed() throws Exception {
        User user = T.login("demo@example.com", "demo-pass");
        // Likes the third of the three newest oceanviews posts. The later unlike removes it again,
        // so the listing ends as it started.
        Post post = T.getImagePosts("oceanviews", 0, 3)[2];
        assertFalse(has(T.getLikes(user, 0, 20), post.getId()));
        assertEquals("200", T.like(user, post.getId(), post.getReblog_key()).getMeta().getStatus());
        assertEquals(post.getId(), T.getLikes(user, 0, 1)[0].getId());
        Blog demo = T.getBlog("demo");
        assertEquals(post.getId(), T.getLikes(demo, 0, 1)[0].getId());
        assertEquals("demo", T.getPost("oceanviews", post.getId()).getNotes()[0].getBlog_name());
        try {
            T.getLikes(T.getBlog("catsofday"), 0, 20);
            fail("likes that are not shared were listed");
        } catch (IOException expected) {
        }
        T.unlike(user, post.getId(), post.getReblog_key());
        assertFalse(has(T.getLikes(user, 0, 20), post.getId()));

        T.follow(user, "oceanviews.tumblr.com");
        assertEquals("oceanviews", T.getFollowing(user, 0, 1)[0].getName());
        assertTrue(T.getFollowing("http://demo.tumblr.com/", "test").contains("oceanviews.tumblr.com"));
        try {
            T.getBlogFollowers(user, "oceanviews", 0, 20);
            fail("another blog's followers were listed");
        } catch (IOException expected) {
        }
        User city = T.login("citylights@example.com", "lights-pass");
        assertEquals("demo", T.getBlogFollowers(city, "citylights", 0, 20)[0].getName());
        T.unfollow(user, "citylights.tumblr.com");
        // Once demo unfollows, demo is no longer first among citylights' followers.
        assertFalse("demo".equals(T.getBlogFollowers(city, "citylights", 0, 20)[0].getName()));
        assertEquals("404 Not Found", refusal(() -> T.follow(user, "nosuchblog.tumblr.com")));
    }

    @Test
    public void pagesTaggedPostsBackwardsWithBefore() throws Exception {
        HashSet<Long> seen = new HashSet<Long>();
        // Starts from the current time in seconds. Each post's timestamp becomes the next before,
        // so the following page starts older than the last post seen, and the loop stops at the
        // first empty page.
        long before = System.currentTimeMillis() / 1000;
        Post[] page;
        while ((page = T.getTaggedPosts(null, "Cats", before, 4, "raw")).length > 0) {
            for (Post p : page) {
                assertTrue(p.getTimestamp() < before);
                assertTrue(java.util.Arrays.asList(p.getTags()).contains("cats"));
                // seen.add returns false on a repeated id, so overlapping pages fail the test.
                // Eleven distinct tagged posts are expected across all pages.
                assertTrue(seen.add(p.getId()));
                before = p.getTimestamp();
            }
        }
        assertEquals(11, seen.size());
        // An unknown tag must yield an empty array, not null or an exception.
        assertEquals(0, T.getTaggedPosts(null, "nosuchtag", System.currentTimeMillis(), 4, "raw").length);
    }

    @Test
    public void readsRebloggersAndRelatedBlogsFromThePages() throws Exception {
        Photo photo = T.getPost("catsofday", 1001).getPhotos()[0];
        // Rebloggers come back as host names such as citylights.tumblr.com, and the related-blog
        // list must leave out the blog that was asked about.
        HashSet<String> rebloggers = photo.getRebloggers("test");
        assertTrue(rebloggers.toString(), rebloggers.contains("stumblmaster.tumblr.com"));
        assertTrue(rebloggers.toString(), rebloggers.contains("citylights.tumblr.com"));
        List<String> related = T.getFollowersSlow(new MobileBlog(T.getBlog("stumblmaster")), 0, 15);
        assertTrue(related.toString(), related.contains("catsofday.tumblr.com"));
        assertFalse(related.contains("stumblmaster.tumblr.com"));
    }

    @Test
    public void mobileBlogAndPhotoGoThroughJsonAndBack() throws Exception {
        MobileBlog blog = new MobileBlog(T.getBlog("oceanviews"));
        // Serialises the MobileBlog, parses it as a Blog and wraps it again, so every getter
        // compared below must survive that path.
        MobileBlog back = new MobileBlog(T.parseString(T.toString(blog), Blog.class));
        assertEquals(blog.getName(), back.getName());
        assertEquals(blog.getTitle(), back.getTitle());
        assertEquals(blog.getUrl(), back.getUrl());
        assertEquals(blog.getPosts(), back.getPosts());
        assertEquals(blog.getUpdated(), back.getUpdated());
        assertEquals(blog.getSmallAvatarUrl(), back.getSmallAvatarUrl());
        assertEquals(null, T.parseString(T.toString(null), Post.class));

        Post post = T.getPost("oceanviews", 1022);
        MobilePhoto photo = new MobilePhoto(post.getPhotos()[1]);
        // The post and username are set on the photo so that the round trip also covers them,
        // including the reblog key and the post URL reached through getPhoto().
        photo.setPost(post);
        photo.setUsername("someone");
        MobilePhoto again = T.parseString(T.toString(photo), MobilePhoto.class);
        assertEquals(photo.getPreviewUrl(), again.getPreviewUrl());
        assertEquals(photo.getThumbnailUrl(), again.getThumbnailUrl());
        assertEquals("someone", again.getUsername());
        assertEquals(post.getReblog_key(), again.getPost().getReblog_key());
        assertEquals(post.getPost_url(), again.getPhoto().getPostUrl());
    }
}
