/*
 * Drives photo posting from end to end under Robolectric. A camera tap starts a capture intent,
 * and its result sends main to the editor. The editor's result sends main to the confirm screen,
 * whose result makes main start the upload service, which runs here in place. picture fills a
 * target file with a real image fetched through the blog client, back replays one screen's result
 * into main and returns main's next started screen, and confirm plays the confirm screen and then
 * runs the upload. A second pass takes the long-press gallery route and queues instead of
 * publishing.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.aviary.android.feather.FeatherActivity;
import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.UploadService;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Posting a photo from the camera (through the editor) or the gallery: confirm, then upload. */
public class UploadChainTest extends AppTestCase {

    /**
     * Reads the original-size URL of the first photo of the newest image post of one blog, creates
     * the target's parent directories and streams the bytes into the file; an empty post array
     * makes the index 0 lookup throw.
     */
    private static void picture(File file) throws Exception {
        String url = JTumblr.instance.getImagePosts("oceanviews", 0, 1)[0].getPhotos()[0].getOriginal_size().getUrl();
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
    }

    /** Hands the screen's result back to main for its request, and returns what main starts next. */
    private static Intent back(MainActivity main, Intent request, int code, Intent data) {
        // receiveResult pairs the result with the request main started; settle runs before
        // nextScreen so that whatever main starts in reaction is already recorded.
        Shadows.shadowOf(main).receiveResult(request, code, data);
        settle();
        return nextScreen(main);
    }

    /** Confirms the picture on PicConfirm with a caption (publish or queue); main then starts the upload. */
    private static Intent confirm(MainActivity main, Intent request, String caption, int button) {
        // Fails unless main's last choice was the confirm screen, so confirm must follow the step
        // that leads there.
        assertEquals(PicConfirm.class.getName(), request.getComponent().getClassName());
        PicConfirm pc = start(PicConfirm.class, request);
        ((EditText) pc.findViewById(R.id.description)).setText(caption);
        // The button is the publish or queue view id; the click sets the result code and intent
        // that are replayed into main below.
        pc.findViewById(button).performClick();
        back(main, request, Shadows.shadowOf(pc).getResultCode(), Shadows.shadowOf(pc).getResultIntent());
        Intent upload = AppTestCase.nextService(main, UploadService.class);
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so the post exists or is queued
        // by the time confirm returns.
        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        return upload;
    }

    @Test
    public void cameraShotIsEditedConfirmedAndPostedAndAGalleryPickIsQueued() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Viewer.login("demo@example.com", "demo-pass");
        MainActivity main = start(MainActivity.class, new Intent(Viewer.app(), MainActivity.class));
        NotificationManager nm = (NotificationManager) Viewer.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // The flag is set just for the click and reset right after, so it does not carry into
        // later steps or tests.
        Session.hasCamera = true;
        main.findViewById(R.id.camera).performClick();
        Session.hasCamera = false;
        Intent capture = nextScreen(main);
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) {
            capture = nextScreen(main); // screens started before the click (e.g. by the login)
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The image goes to the path main put in EXTRA_OUTPUT, where main is expected to find the
        // shot, since the result below carries no data.
        picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        Intent edit = back(main, capture, Activity.RESULT_OK, null);
        assertEquals(FeatherActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is set up with main's intent and its result is passed on as is, with no edit
        // made.
        FeatherActivity editor = Robolectric.buildActivity(FeatherActivity.class, edit).setup().get();
        confirm(main, back(main, edit, Shadows.shadowOf(editor).getResultCode(), Shadows.shadowOf(editor).getResultIntent()),
                "Shot on my phone", R.id.publish);
        Post posted = JTumblr.instance.getImagePosts("demo", 0, 1)[0];
        assertEquals("Shot on my phone", posted.getCaption());
        // The publish left exactly one notification; clearing them lets the queued upload's own
        // notification be counted alone.
        assertEquals(1, Shadows.shadowOf(nm).size());
        nm.cancelAll();

        // the gallery (long-press): queued, so the blog shows no new post, and the upload still tells
        assertTrue(main.findViewById(R.id.camera).performLongClick());
        Intent pick = nextScreen(main);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "p.jpg");
        picture(picked);
        // The gallery result carries the picked file as a file Uri in its data.
        Intent upload = confirm(main, back(main, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked))), "Later", R.id.queue);
        assertTrue(upload.getBooleanExtra("queue", false));
        // The newest post id is still the published one, because a queued upload adds no visible
        // post.
        assertEquals(posted.getId(), JTumblr.instance.getImagePosts("demo", 0, 1)[0].getId());
        assertEquals(1, Shadows.shadowOf(nm).size());
    }
}
