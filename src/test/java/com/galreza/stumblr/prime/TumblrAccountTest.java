/*
 * Exercises the account screen Tumblr, its two login screens and its lists against the JTumblr
 * client. Helpers log in directly through JTumblr and Session, drop keys from CacheHelper.NETWORK
 * so a screen fetches fresh pages, and wait on adapter counts because lists fill in the
 * background. The tests cover OAuth login through the WebView callback and xAuth login with a
 * wrong and then a right password. They also cover the dashboard grid and its paging, new-post
 * polling, followers and following, menu likes and logout, long-press actions for each
 * browse.longclick value, and the visitors list. The tests share account data and the reply cache,
 * which is why most of them start by logging in again and forgetting keys.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertNotNull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.aviary.android.feather.FeatherActivity;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;

import org.junit.Test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Tumblr account: login, dashboard, followers, visitors, menu and quick actions. */
public class TumblrAccountTest extends AppTestCase {

    /**
     * This is the Robolectric application that Session reads and writes the login through.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Logs in with xAuth as the login screen does, forgetting any user of an earlier test. */
    private User login(String email, String password) throws Exception {
        // Logging out first means getUser returns the user just saved, not one left by another
        // test.
        Session.logout(app);
        Session.save(app, JTumblr.instance.login(email, password));
        return Session.getUser(app);
    }

    /** Drops what earlier tests left in the app's in-memory reply cache. */
    private static void forget(String... keys) {
        for (String key : keys) {
            // Putting null for a key drops its cached reply, so the next load goes back to the
            // client.
            CacheHelper.NETWORK.put(key, null);
        }
    }

    /** Waits for the list to hold n rows, as a person waits for a page to load. */
    private static void assertCount(int n, final Adapter adapter) throws Exception {
        // The message is built before waiting starts, so on failure it shows the count at the
        // start of the wait.
        assertTrue("rows: " + adapter.getCount(), waitFor(() -> adapter.getCount() == n));
    }

    private static long postId(PhotosGridAdapter adapter, int position) {
        // Returns the id of the post behind the photo at that grid position.
        return adapter.getItem(position).getPost().getId();
    }

    /** The login screen that the dashboard opens for a logged-out user. */
    private XauthLogin loginScreen() {
        Session.logout(app);
        // When logged out, the Tumblr screen starts a login screen. The test expects XauthLogin
        // here, while oauthLogin sets tumblr.xauth to false to get TumblrLogin.
        Tumblr tumblr = start(Tumblr.class, new Intent(app, Tumblr.class));
        Intent login = nextScreen(tumblr);
        assertEquals(XauthLogin.class.getName(), login.getComponent().getClassName());
        return start(XauthLogin.class, login);
    }

    private static void type(XauthLogin screen, String user, String password) throws Exception {
        ((TextView) screen.findViewById(R.id.username)).setText(user);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login).performClick();
        // settle lets the login work finish before the caller checks the toast or the session.
        settle();
    }

    /** The user allows the app on the page the WebView shows; the page sends the callback URL. */
    private static String allow(String authorizePage, String email, String password) throws Exception {
        // The request token is taken from the authorize page's query and posted back with the
        // credentials as a form.
        String token = Uri.parse(authorizePage).getQueryParameter("oauth_token");
        HttpURLConnection c = (HttpURLConnection) new URL(authorizePage).openConnection();
        // Redirects are not followed, so the 302's Location header can be read as the callback
        // URL.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("oauth_token=" + token + "&email=" + email + "&password=" + password).getBytes("UTF-8"));
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void oauthLogin() throws Exception {
        Session.getSettings(app).edit().putBoolean("tumblr.xauth", false).commit();
        Session.logout(app);
        Intent login = nextScreen(start(Tumblr.class, new Intent(app, Tumblr.class)));
        TumblrLogin screen = start(TumblrLogin.class, login);
        WebView web = (WebView) screen.findViewById(R.id.webview);
        String page = Shadows.shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://www.tumblr.com/oauth/authorize?oauth_token="));

        String callback = allow(page, "citylights@example.com", "lights-pass");
        assertTrue(callback, callback.startsWith("tumblr://authorize?"));
        // The callback is handed to the WebView client as if the page had navigated there, which
        // completes the login.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        settle();
        assertEquals("citylights", Session.getUser(app).getName());
        assertTrue(Session.loggedIn(app));
        assertEquals(Tumblr.class.getName(), nextScreen(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dashboard() throws Exception {
        User user = login("demo@example.com", "demo-pass");
        // Following two blogs fills the dashboard. Both page keys are forgotten so the screen
        // fetches them fresh.
        JTumblr.instance.follow(user, "oceanviews.tumblr.com");
        JTumblr.instance.follow(user, "retrotexts.tumblr.com");
        forget("dashboard.0", "dashboard.1");
        Tumblr screen = start(Tumblr.class, new Intent(app, Tumblr.class));
        assertEquals("demo", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        PhotosGridAdapter adapter = (PhotosGridAdapter) grid.getAdapter();
        // The first page holds 20 posts, with id 1008 first.
        assertCount(20, adapter);
        assertEquals(1008, postId(adapter, 0));

        // Selecting the last loaded row loads the next page, bringing the total to 27 with id 1001
        // last.
        grid.setSelection(19);
        settle();
        assertCount(27, adapter);
        assertEquals(1001, postId(adapter, 26));

        grid.performItemClick(grid.getChildAt(3), 3, 3);
        Intent preview = nextScreen(screen);
        assertEquals(ViewPhoto.class.getName(), preview.getComponent().getClassName());
        // The ViewPhoto intent carries mode 3 and the tapped position 3. Session.lastModel holds
        // all 27 loaded items.
        assertEquals(3, preview.getIntExtra("mode", 0));
        assertEquals(3, preview.getIntExtra("position", 0));
        assertEquals(27, Session.lastModel.size());
    }

    @Test
    public void newDashboardPosts() throws Exception {
        User user = login("demo@example.com", "demo-pass");
        // With page 0 forgotten, the 21 rows checked below come from a fresh fetch.
        forget("dashboard.0");
        // the screen's own timer stops on pause; the test runs its check in its place
        Tumblr screen = Robolectric.buildActivity(Tumblr.class, new Intent(app, Tumblr.class)).setup().pause().get();
        settle();
        PhotosGridAdapter adapter = (PhotosGridAdapter) ((GridView) screen.findViewById(R.id.gridview)).getAdapter();
        assertCount(21, adapter);
        TextView counter = (TextView) screen.findViewById(R.id.updates);
        User lights = JTumblr.instance.login("citylights@example.com", "lights-pass");
        String pic = adapter.getItem(5).getPhoto().getOriginal_size().getUrl();
        // Two posts by another account become pending updates.
        JTumblr.instance.postPic(lights, pic, "first", false, false);
        JTumblr.instance.postPic(lights, pic, "second", false, false);

        screen.new UpdateTask(user).run();
        settle();
        // The counter shows 2 pending posts while the grid stays at 21 rows.
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("2", counter.getText().toString());
        assertEquals(21, adapter.getCount());
        // Tapping the counter adds both posts at the top, the newer one ("second") first, and
        // hides the counter.
        counter.performClick();
        assertEquals(23, adapter.getCount());
        assertEquals("second", adapter.getItem(0).getPost().getCaption());
        assertEquals(View.GONE, counter.getVisibility());

        // With dashboard.autopopulate on, the next check adds the new post straight to the grid
        // and the counter stays hidden.
        Session.getSettings(app).edit().putBoolean("dashboard.autopopulate", true).commit();
        JTumblr.instance.postPic(lights, pic, "third", false, false);
        screen.new UpdateTask(user).run();
        settle();
        assertEquals(24, adapter.getCount());
        assertEquals("third", adapter.getItem(0).getPost().getCaption());
        assertEquals(View.GONE, counter.getVisibility());
    }

    private static String blogOf(Intent intent) {
        assertEquals(ViewBlog.class.getName(), intent.getComponent().getClassName());
        // The blog extra is a JSON string, so the callers look for the quoted blog name in it.
        return intent.getStringExtra("blog");
    }

    @Test
    public void followersAndFollowing() throws Exception {
        login("demo@example.com", "demo-pass");
        forget("follower.demo.0", "follower.demo.1", "following.demo.0");
        Tumblr screen = start(Tumblr.class, new Intent(app, Tumblr.class));
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
        pager.setCurrentItem(0);
        settle();
        ListView followers = (ListView) screen.findViewById(R.id.followers);
        // Followers load 20 at a time. Selecting row 19 loads the next page, which adds one row,
        // fan19, at index 20.
        assertCount(20, followers.getAdapter());
        followers.setSelection(19);
        settle();
        assertCount(21, followers.getAdapter());
        assertEquals("fan19.tumblr.com", ((MobileBlog) followers.getAdapter().getItem(20)).getName());
        followers.performItemClick(null, 1, 1);
        assertTrue(blogOf(nextScreen(screen)).contains("\"citylights\""));

        // The following list is on page 2 of the pager.
        pager.setCurrentItem(2);
        settle();
        ListView following = (ListView) screen.findViewById(R.id.following);
        assertCount(3, following.getAdapter());
        following.performItemClick(null, 0, 0);
        assertTrue(blogOf(nextScreen(screen)).contains("\"stumblmaster\""));
    }

    @Test
    public void menuLikesAndLogout() throws Exception {
        login("demo@example.com", "demo-pass");
        forget("likes.user.0");
        Tumblr screen = start(Tumblr.class, new Intent(app, Tumblr.class));
        Shadows.shadowOf(screen).clickMenuItem(R.id.likes);
        ViewLikes likes = start(ViewLikes.class, nextScreen(screen));
        PhotosGridAdapter liked = (PhotosGridAdapter) ((ListView) likes.findViewById(R.id.gridview)).getAdapter();
        // Four liked posts are listed, with id 1022 at the top.
        assertCount(4, liked);
        assertEquals(1022, postId(liked, 0));

        Shadows.shadowOf(screen).clickMenuItem(R.id.logout);
        assertFalse(Session.loggedIn(app));
        // Logout deletes the stored user file as well as ending the session.
        assertFalse(Session.getUserFile(app).exists());
        Intent home = nextScreen(screen);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Home is started with FLAG_ACTIVITY_CLEAR_TOP, and this screen finishes.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    /** Long-presses the dashboard's first photo with the given browse.longclick setting. */
    private static void longPress(Tumblr screen, String mode) {
        Session.getSettings(screen).edit().putString("browse.longclick", mode).commit();
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        // The listener must return true, which consumes the long press. settle then runs the work
        // the action queued.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0));
        settle();
    }

    @Test
    public void longPressQuickActions() throws Exception {
        User user = login("demo@example.com", "demo-pass");
        forget("dashboard.0");
        Tumblr screen = start(Tumblr.class, new Intent(app, Tumblr.class));
        ShadowActivity shadow = Shadows.shadowOf(screen);
        MobilePhoto photo = ((PhotosGridAdapter) ((GridView) screen.findViewById(R.id.gridview)).getAdapter()).getItem(0);
        Post post = photo.getPost();
        // The blog's post count is taken before the actions, so a queued post can be told apart
        // from a published one.
        int published = JTumblr.instance.getBlog("demo").getPosts();

        shadow.clearStartedServices();
        longPress(screen, "save");
        // Clearing started services first ensures the DownloadService found is the one started by
        // "save".
        assertNotNull(AppTestCase.nextService(RuntimeEnvironment.getApplication(), DownloadService.class));

        longPress(screen, "like");
        assertEquals(post.getId(), JTumblr.instance.getLikes(user, 0, 1)[0].getId());

        longPress(screen, "reblog");
        Intent reblog = nextScreen(screen);
        assertEquals(Reblog.class.getName(), reblog.getComponent().getClassName());
        assertEquals(String.valueOf(post.getId()), reblog.getStringExtra("id"));
        assertEquals(post.getReblog_key(), reblog.getStringExtra("reblogkey"));

        longPress(screen, "quickqueue");
        assertEquals(app.getString(R.string.reblogged), ShadowToast.getTextOfLatestToast());
        // quickqueue shows the same reblogged toast, but the published count does not change;
        // quickreblog raises it by one.
        assertEquals(published, JTumblr.instance.getBlog("demo").getPosts());

        longPress(screen, "quickreblog");
        assertEquals(app.getString(R.string.reblogged), ShadowToast.getTextOfLatestToast());
        assertEquals(published + 1, JTumblr.instance.getBlog("demo").getPosts());
        Post mine = JTumblr.instance.getImagePosts("demo", 0, 1)[0];
        // The new post on the user's blog uses the original photo's URL.
        assertEquals(photo.getPhoto().getOriginal_size().getUrl(), mine.getPhotos()[0].getOriginal_size().getUrl());

        longPress(screen, "remix");
        Intent remix = nextScreen(screen);
        assertEquals(FeatherActivity.class.getName(), remix.getComponent().getClassName());
        // remix starts the image editor activity with a local, non-empty copy of the photo.
        assertTrue(new File(remix.getData().getPath()).length() > 0);

        // Logged out, a long press set to like starts DownloadService instead. The user's newest
        // like is still the one made above.
        Session.logout(app);
        shadow.clearStartedServices();
        longPress(screen, "like");
        assertNotNull(AppTestCase.nextService(RuntimeEnvironment.getApplication(), DownloadService.class));
        assertEquals(post.getId(), JTumblr.instance.getLikes(user, 0, 1)[0].getId());
    }

    /** Opens the comment list under the visitors counter. */
    private static ListView visitors(Tumblr screen) {
        screen.findViewById(R.id.visitors).performClick();
        settle();
        ListView list = (ListView) screen.findViewById(R.id.comments);
        // The comment list under the counter must be visible after the tap.
        assertEquals(View.VISIBLE, list.getVisibility());
        return list;
    }

    @Test
    public void visitors() throws Exception {
        login("demo@example.com", "demo-pass");
        Tumblr screen = start(Tumblr.class, new Intent(app, Tumblr.class));
        TextView counter = (TextView) screen.findViewById(R.id.visitors);
        // The counter text is the visitorcount string formatted with one visitor.
        assertEquals(app.getString(R.string.visitorcount, 1), counter.getText().toString());
        ListView list = visitors(screen);
        assertCount(1, list.getAdapter());
        assertEquals("Lovely colours", ((ObjectCommentRecord) list.getAdapter().getItem(0)).getComment());

        list.performItemClick(null, 0, 0);
        assertTrue(blogOf(nextScreen(screen)).contains("\"citylights\""));

        // A long press deletes the only comment.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        settle();
        assertEquals(0, list.getAdapter().getCount());
        // A freshly started screen also shows no comments, so the deletion was stored and not only
        // removed from this adapter.
        assertEquals(0, visitors(start(Tumblr.class, new Intent(app, Tumblr.class))).getAdapter().getCount());
    }

    @Test
    public void xauthLogin() throws Exception {
        XauthLogin screen = loginScreen();
        type(screen, "demo@example.com", "wrong");
        // With a wrong password, the error appears in a custom toast view and no user file is
        // written.
        TextView error = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(app.getString(R.string.errxauthcreds), error.getText().toString());
        assertFalse(Session.getUserFile(app).exists());

        screen.findViewById(R.id.createaccount).performClick();
        Intent register = nextScreen(screen);
        assertEquals(Intent.ACTION_VIEW, register.getAction());
        // The create account button opens the registration page with ACTION_VIEW.
        assertEquals("https://www.tumblr.com/register", register.getDataString());

        type(screen, "demo@example.com", "demo-pass");
        assertTrue(Session.loggedIn(app));
        assertEquals("demo", Session.getUser(app).getName());
        // After a successful login, the screen starts Tumblr and finishes.
        assertEquals(Tumblr.class.getName(), nextScreen(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
