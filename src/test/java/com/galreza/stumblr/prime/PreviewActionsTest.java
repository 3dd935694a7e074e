/*
 * Walks each action a logged-in viewer offers on a catsofday photo and checks the screen or
 * service each one reaches. popup clicks the page's preview, takes the dialog that click shows and
 * clicks one action in it. result hands a started screen's result code and intent back to the
 * viewer, as Android would on return, and reads the screen the viewer starts next. Edit and remix
 * both travel that way to PicConfirm. Download, send-to, reblog and search are checked straight
 * from the intents they produce.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.aviary.android.feather.FeatherActivity;
import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.tasks.Remix;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The photo's popup and menu actions, logged in, on a catsofday photo. */
public class PreviewActionsTest extends AppTestCase {

    /**
     * Each call opens a fresh popup, so the dialog is looked up again every time instead of being
     * kept.
     */
    private static void popup(ViewPhoto viewPhoto, int action) {
        Viewer.page(viewPhoto).findViewById(R.id.preview).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // The test fails here if the preview click did not show the dialog, before any action id
        // is looked up in it.
        assertTrue(popup.isShowing());
        popup.findViewById(action).performClick();
        settle();
    }

    /** Runs a screen started for a result and hands the result back to the viewer. */
    private static Intent result(ViewPhoto viewPhoto, Intent request, Activity screen) {
        ShadowActivity s = Shadows.shadowOf(screen);
        // receiveResult matches request against the intents the viewer started for a result to
        // find the request code. The intent passed must therefore be the very one the viewer
        // started.
        Shadows.shadowOf(viewPhoto).receiveResult(request, s.getResultCode(), s.getResultIntent());
        settle();
        // The viewer reacts to the result by starting another screen, and that screen's intent is
        // what the method returns.
        return nextScreen(viewPhoto);
    }

    @Test
    public void popupAndMenuActionsReachTheirScreensAndServices() throws Exception {
        Viewer.login("demo@example.com", "demo-pass");
        ViewPhoto viewPhoto = Viewer.open("catsofday", 0);
        ShadowActivity shadow = Shadows.shadowOf(viewPhoto);

        // Download starts a service rather than a screen, so it is read through nextService on the
        // application.
        popup(viewPhoto, R.id.download);
        assertNotNull(AppTestCase.nextService(Viewer.app(), DownloadService.class));

        popup(viewPhoto, R.id.sendto);
        // The started intent carries the real ACTION_SEND intent inside its EXTRA_INTENT.
        Intent send = nextScreen(viewPhoto).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream must be a local file with content, so the photo has been written out
        // before sending.
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        popup(viewPhoto, R.id.reblog);
        Intent reblog = nextScreen(viewPhoto);
        assertEquals(Reblog.class.getName(), reblog.getComponent().getClassName());
        // The reblog intent carries the shown post's id.
        assertEquals("1008", reblog.getStringExtra("id"));

        // edit: the editor's output comes back to the viewer, which asks to confirm the upload
        popup(viewPhoto, R.id.edit);
        Intent edit = nextScreen(viewPhoto);
        assertEquals(FeatherActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is built and set up with the edit intent, and whatever result it sets is
        // handed back to the viewer.
        Intent confirm = result(viewPhoto, edit, Robolectric.buildActivity(FeatherActivity.class, edit).setup().get());
        assertEquals(PicConfirm.class.getName(), confirm.getComponent().getClassName());
        // The caption the viewer proposes for an edited picture starts with "Remixed by".
        assertTrue(confirm.getStringExtra("captionextra").startsWith("Remixed by"));

        // remix: the Remix screen's post returns the picture with the post, to confirm as well
        shadow.clickMenuItem(R.id.remix);
        settle();
        Intent remix = nextScreen(viewPhoto);
        assertEquals(Remix.class.getName(), remix.getComponent().getClassName());
        Remix remixScreen = start(Remix.class, remix);
        // Clicking post sets the Remix screen's result, which result then delivers to the viewer.
        remixScreen.findViewById(R.id.post).performClick();
        confirm = result(viewPhoto, remix, remixScreen);
        assertEquals(PicConfirm.class.getName(), confirm.getComponent().getClassName());
        // The confirm intent's data is a non-empty file, and it also carries the post.
        assertTrue(new File(confirm.getData().getPath()).length() > 0);
        assertNotNull(confirm.getStringExtra("post"));

        shadow.clickMenuItem(R.id.search);
        Intent search = nextScreen(viewPhoto);
        assertEquals(ViewPage.class.getName(), search.getComponent().getClassName());
        // Search passes a media.tumblr.com url on to ViewPage.
        assertTrue(search.getStringExtra("url").startsWith("http://media.tumblr.com/"));
    }
}
