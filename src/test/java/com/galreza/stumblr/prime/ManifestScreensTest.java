/*
 * Opens every activity declared in the manifest from an intent like the one the app sends it, and
 * fails if any of them crashes. Each screen is registered under its class name with a factory that
 * builds its intent. row() builds intents from fixed extras, sent() asks the app's own starter
 * methods for them, and the other factories tap through earlier screens. The test first checks
 * that the registered names match the manifest exactly. It then sets up, settles and tears down
 * each screen in turn, catching both thrown exceptions and uncaught ones from other threads.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.EditText;

import com.aviary.android.feather.FeatherActivity;
import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.Bookmarks;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.WallpaperSettings;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.tasks.Remix;
import com.galroto.px.Service500;
import com.galroto.search.ImageQuery;
import com.galroto.search.Instagram;
import com.galroto.search.SearchResponse;
import com.galroto.search.YahooSearch;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

/** Every screen of the manifest opens, from the intent the app sends it, without a crash. */
public class ManifestScreensTest extends AppTestCase {

    /**
     * Keys are activity class names, and the values build each intent only when the loop calls
     * them. Insertion order fixes the order in which screens are opened.
     */
    private final Map<String, Callable<Intent>> screens = new LinkedHashMap<>();
    /**
     * The uncaught-exception handler can add to this list from background threads, so it is
     * synchronized.
     */
    private final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
    /**
     * The plain activity on which the sent() starters run. It is set up in the test before any
     * factory is called.
     */
    private Activity host;

    /** A row: the screen and its extras as key, value pairs (a Uri is the intent's data). */
    private void row(Class<? extends Activity> screen, Object... extras) {
        screens.put(screen.getName(), () -> {
            Intent i = new Intent(Viewer.app(), screen);
            // The extras are read in key, value pairs. An odd count of extras fails with
            // ArrayIndexOutOfBoundsException when the intent is built. A value that is not a Uri,
            // Integer, Boolean or String fails with ClassCastException.
            for (int k = 0; k < extras.length; k += 2) {
                Object v = extras[k + 1];
                // A Uri under the key "data" becomes the intent's data, while a Uri under any
                // other key is added as a parcelable extra.
                if (v instanceof Uri && "data".equals(extras[k])) {
                    i.setData((Uri) v);
                } else if (v instanceof Uri) {
                    i.putExtra((String) extras[k], (Uri) v);
                } else if (v instanceof Integer) {
                    i.putExtra((String) extras[k], (Integer) v);
                } else if (v instanceof Boolean) {
                    i.putExtra((String) extras[k], (Boolean) v);
                } else {
                    i.putExtra((String) extras[k], (String) v);
                }
            }
            return i;
        });
    }

    /** A row whose intent the app's own starter builds on the host screen. */
    private void sent(Class<? extends Activity> screen, Callable<?> starter) {
        screens.put(screen.getName(), () -> {
            // The starter runs for its side effect of starting a screen from the host, and that
            // started intent is what the row gives back.
            starter.call();
            return nextScreen(host);
        });
    }

    /** Opens the screen and taps the first item of its grid; returns the screen it starts. */
    private static Intent tapFirst(Class<? extends Activity> screen, Intent intent) throws Exception {
        Activity a = start(screen, intent);
        final AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getCount() > 0));
        // The first grid child's view is passed in case the click handler reads the tapped view.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return nextScreen(a);
    }

    private static Uri picture() throws Exception {
        // Downloads the original-size photo of the first oceanviews image post into the cache
        // directory, so screens that take an image get a local file Uri.
        String url = JTumblr.instance.getImagePosts("oceanviews", 0, 1)[0].getPhotos()[0].getOriginal_size().getUrl();
        File file = new File(Viewer.app().getCacheDir(), "picked.jpg");
        try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        return Uri.fromFile(file);
    }

    private static String blog(String name) throws Exception {
        // A Blog with only its name set, turned into the string form the app passes as the blog
        // extra.
        Blog blog = new Blog();
        blog.setName(name);
        return JTumblr.instance.toString(blog);
    }

    @Test
    public void everyScreenOpensFromItsIntentWithoutACrash() throws Exception {
        TreeSet<String> manifest = new TreeSet<>();
        // The names of the activities declared in the manifest, sorted so they can be compared
        // with the registered keys as sets.
        for (ActivityInfo info : Viewer.app().getPackageManager().getPackageInfo(Viewer.app().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            manifest.add(info.name);
        }
        Viewer.login("demo@example.com", "demo-pass");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        Uri picture = picture();
        Post first = JTumblr.instance.getImagePosts("catsofday", 0, 1)[0];
        String post = JTumblr.instance.toString(first);
        MobilePhoto photo = new MobilePhoto(first.getPhotos()[0]);
        photo.setPost(first);

        // The splash screen is reached as the launcher reaches it, with the MAIN action and the
        // LAUNCHER category.
        screens.put(Splash.class.getName(), () -> new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(Viewer.app(), Splash.class));
        row(MainActivity.class);
        row(Tumblr.class);
        row(XauthLogin.class, "today", true);
        row(TumblrLogin.class, "today", true);
        row(ViewBlog.class, "blog", blog("catsofday"), "pagenumber", 1, "pagesize", 4);
        row(ViewLikes.class, "blog", blog("citylights"));
        // The photo screen has no fixed intent, so its intent is the one ViewBlog sends when its
        // first grid item is tapped.
        screens.put(ViewPhoto.class.getName(), () -> tapFirst(ViewBlog.class,
                new Intent(Viewer.app(), ViewBlog.class).putExtra("blog", blog("catsofday"))));
        row(ViewPost.class, "blog", blog("retrotexts"), "guid", "1a2b", "position", 0, "pagenumber", 0, "pagesize", 10);
        sent(ViewPostPhotos.class, () -> { BasicActivity.showPhotos(host, JTumblr.instance.getImagePosts("gifloop", 0, 1)[0]); return null; });
        sent(ViewCloudBlog.class, () -> {
            CloudMobileBlog cloud = new CloudMobileBlog();
            SearchResponse rsp = new YahooSearch().execute(new ImageQuery("cats"));
            rsp.setQuery(new ImageQuery("cats"));
            cloud.setSearchResponse(rsp);
            BasicActivity.showBlog(host, null, cloud, false, false);
            return null;
        });
        row(ViewTag.class, "tag", "cats");
        row(ViewSubreddit.class, "subreddit", "pics");
        row(ViewImgur.class, "source", "hot");
        row(ViewInstagram.class, "source", "popular");
        row(ViewInstagramTag.class, "tag", "sunset");
        row(ViewBooru.class, "source", "danbooru.donmai.us");
        row(ViewBooruTag.class, "tag", "landscape", "server", "http://sonohara.donmai.us", "title", "sonohara.donmai.us");
        row(Search.class, "term", "cats");
        row(SearchStream.class, "term", "Landscapes", "userid", -100);
        screens.put(Gallery.class.getName(), () -> tapFirst(SearchStream.class,
                new Intent(Viewer.app(), SearchStream.class).putExtra("term", "Landscapes").putExtra("userid", -100)));
        sent(UserStream.class, () -> { BasicFragment.showUserStream(host, null, Service500.instance.getUser(7), false, false); return null; });
        sent(InstagramUserStream.class, () -> { BasicFragment.showInstagramStream(host, Instagram.instance.getUserByName(host, "dvl")); return null; });
        row(ViewPage.class, "url", photo.getPreviewUrl());
        row(Mass.class, "namespace", 0);
        row(Reblog.class, "id", String.valueOf(photo.getPost().getId()), "reblogkey", photo.getPost().getReblog_key());
        row(PicConfirm.class, "data", picture, "captionextra", "from the camera", "post", post);
        row(Remix.class, "data", picture, "output", Uri.fromFile(new File(Viewer.app().getCacheDir(), "remix.jpg")), "post", post);
        row(FeatherActivity.class, "data", picture, "output", Uri.fromFile(new File(Viewer.app().getCacheDir(), "edit.jpg")));
        row(Lounge.class);
        row(Seeds.class);
        screens.put(ViewSeed.class.getName(), () -> {
            // The seed screen is reached by tapping the first list of the Seeds screen that
            // SeedListsTest sets up.
            Seeds seeds = SeedListsTest.seeds(Viewer.app());
            seeds.getListView().performItemClick(null, 0, 0);
            return nextScreen(seeds);
        });
        row(SyncIntro.class);
        screens.put(Sync.class.getName(), () -> {
            SyncIntro intro = start(SyncIntro.class, new Intent(Viewer.app(), SyncIntro.class));
            ((EditText) intro.findViewById(R.id.username)).setText("demo");
            ((EditText) intro.findViewById(R.id.password)).setText("demo-pass");
            intro.findViewById(R.id.link).performClick();
            // The intro finishes once linking succeeds, and the intent it then sends is the one
            // that opens Sync.
            assertTrue(waitFor(intro::isFinishing));
            return nextScreen(intro);
        });
        row(Publish.class);
        row(Transfers.class);
        row(Settings.class);
        row(About.class);
        row(ViewCache.class);
        row(Bookmarks.class);
        row(WallpaperSettings.class);

        assertEquals(manifest, new TreeSet<>(screens.keySet())); // every activity of the manifest has its row

        // a crash: an exception on the main thread, or one that ends a background task or fetcher
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // From here on, any exception that ends a thread with no handler of its own is collected,
        // not just printed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        List<String> failed = new ArrayList<>();
        try {
            for (Map.Entry<String, Callable<Intent>> screen : screens.entrySet()) {
                // The list is cleared for each screen, so a crash is charged to the screen that
                // was running when it was recorded.
                crashes.clear();
                try {
                    Intent intent = screen.getValue().call();
                    // Besides opening without a crash, the intent must actually target the screen
                    // of its row.
                    assertEquals(screen.getKey(), intent.getComponent().getClassName());
                    // setup() takes the activity through create, start and resume. Pause, stop and
                    // destroy then also exercise the teardown.
                    ActivityController<? extends Activity> c = Robolectric.buildActivity(
                            Class.forName(screen.getKey()).asSubclass(Activity.class), intent).setup();
                    settle();
                    c.pause().stop().destroy();
                } catch (Throwable e) {
                    crashes.add(e);
                }
                if (!crashes.isEmpty()) {
                    // Only the first crash of each screen is added to the failure message and
                    // printed.
                    failed.add(screen.getKey() + ": " + crashes.get(0));
                    crashes.get(0).printStackTrace();
                }
            }
        } finally {
            // The previous handler is put back even when the loop throws, so later tests keep the
            // usual behaviour for uncaught exceptions.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list makes a failure print every crashed screen with its first
        // exception.
        assertEquals(new ArrayList<String>(), failed);
    }
}
