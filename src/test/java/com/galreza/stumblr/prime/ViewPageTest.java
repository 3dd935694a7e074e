package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;

/**
 * Search by image from the viewer, logged out: the stand-in's results page, back and forward, and
 * "download" opens the batch list of the images found. The test's WebView has no engine, so the
 * test loads the page and hands the page's script output to the screen as the engine would.
 */
public class ViewPageTest extends AppTestCase {

    @Test
    public void resultsPageImagesGoToTheBatchList() throws Exception {
        Viewer.login(null, null);
        ViewPhoto viewPhoto = Viewer.open("catsofday", 0);
        RoboMenu menu = new RoboMenu(viewPhoto);
        viewPhoto.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        viewPhoto.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.search));
        ViewPage page = start(ViewPage.class, nextScreen(viewPhoto));
        TextView queue = (TextView) page.findViewById(R.id.queue);
        assertEquals(page.getString(R.string.download), queue.getText().toString());

        WebView web = (WebView) page.findViewById(R.id.webview);
        ShadowWebView shadow = Shadows.shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        shadow.getWebViewClient().onPageFinished(web, url);
        String body = html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>"));
        shadow.getWebChromeClient().onConsoleMessage(new ConsoleMessage("MAGIC" + body, "", 1, ConsoleMessage.MessageLevel.LOG));

        // the user follows a result's link, then goes back
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(url + "&more");
        page.findViewById(R.id.back).performClick();
        page.findViewById(R.id.forward).performClick();
        assertEquals(1, shadow.getGoBackInvocations());

        queue.performClick();
        settle();
        Intent batch = nextScreen(page);
        assertEquals(Mass.class.getName(), batch.getComponent().getClassName());
        Mass mass = start(Mass.class, batch);
        ListView list = (ListView) mass.findViewById(R.id.gridview);
        // the stand-in knows four other cat pictures; the pinimg thumbnails come in their larger size
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(html.contains("pinimg.com/192x/"));
    }
}
