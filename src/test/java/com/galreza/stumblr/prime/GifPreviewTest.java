/*
 * Opens a blog with one GIF post and starts the viewer on it. It checks that the page's WebView
 * loaded HTML with the GIF's URL. Taps through the JavaScript bridge then drive download, share,
 * reblog and like, each checked by the intent it starts or by the user's likes. The drawer's blog
 * name, first tag and first detail row must open the blog, the tag and the media URL.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.DownloadService;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** An animated GIF post plays in the viewer's WebView; a tap on it gives the same actions. */
public class GifPreviewTest extends AppTestCase {

    /** Taps the picture as its page's script does (Android.handleClick()), then a popup button. */
    private static void popup(ViewPhoto viewPhoto, WebView web, int action) throws Exception {
        // The bridge object registered on the WebView under the name Android is looked up, and its
        // handleClick is called by reflection. This stands in for the page script's tap.
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("Android");
        Method click = bridge.getClass().getMethod("handleClick");
        // setAccessible lets the call go through even when the bridge class itself is not public.
        click.setAccessible(true);
        click.invoke(bridge);
        settle();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The popup must be showing before its button is clicked, or the action under test would
        // never run.
        assertTrue(popup.isShowing());
        popup.findViewById(action).performClick();
        settle();
    }

    @Test
    public void gifPlaysInTheWebViewWithTheSameActions() throws Exception {
        User user = Viewer.login("demo@example.com", "demo-pass");
        Blog blog = new Blog();
        blog.setName("gifloop");
        // Only the name is set on the Blog, and it is serialized into the blog extra that ViewBlog
        // reads.
        ViewBlog viewBlog = start(ViewBlog.class, new Intent(Viewer.app(), ViewBlog.class).putExtra("blog", JTumblr.instance.toString(blog)));
        final GridView grid = (GridView) viewBlog.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> grid.getCount() == 1));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ViewPhoto viewPhoto = start(ViewPhoto.class, nextScreen(viewBlog));
        View page = Viewer.page(viewPhoto);
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The data handed to the WebView is URL-encoded, so it is decoded before searching for the
        // img src.
        String html = Uri.decode(Shadows.shadowOf(web).getLastLoadData().data);
        assertTrue(html, html.contains("src=\"http://media.tumblr.com/tumblr_p961_1_400x300.gif\""));

        popup(viewPhoto, web, R.id.download);
        assertTrue(nextService(Viewer.app(), DownloadService.class).getStringExtra("photo").contains("400x300.gif"));
        popup(viewPhoto, web, R.id.sendto);
        Intent send = nextScreen(viewPhoto).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://media.tumblr.com/tumblr_p961_1_400x300.gif", send.getStringExtra(Intent.EXTRA_TEXT));
        popup(viewPhoto, web, R.id.reblog);
        Intent reblog = nextScreen(viewPhoto);
        assertEquals(Reblog.class.getName(), reblog.getComponent().getClassName());
        // The post id travels as the string 961, not as a number.
        assertEquals("961", reblog.getStringExtra("id"));
        popup(viewPhoto, web, R.id.like);
        // Liking is asynchronous; the wait ends once the user's newest like is post 961.
        assertTrue(waitFor(() -> JTumblr.instance.getLikes(user, 0, 1)[0].getId() == 961));

        // the drawer: the blog name opens the blog, a tag the tag
        ((SlidingDrawer) page.findViewById(R.id.slidingDrawer1)).open();
        settle();
        page.findViewById(R.id.blogname).performClick();
        Intent poster = nextScreen(viewPhoto);
        assertEquals("gifloop", JTumblr.instance.parseString(poster.getStringExtra("blog"), Blog.class).getName());
        ((ViewGroup) page.findViewById(R.id.tags)).getChildAt(0).findViewById(R.id.textview).performClick();
        assertEquals("loop", nextScreen(viewPhoto).getStringExtra("tag"));
        ((ViewPager) page.findViewById(R.id.infopager)).setCurrentItem(0);
        settle();
        ((ListView) page.findViewById(R.id.details)).performItemClick(null, 0, 0);
        Intent url = nextScreen(viewPhoto);
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertTrue(url.getDataString().startsWith("http://media.tumblr.com/tumblr_p961_1"));
    }
}
