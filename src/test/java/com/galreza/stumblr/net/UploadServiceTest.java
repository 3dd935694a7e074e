/*
 * Logs in, fetches a real picture from a blog's first image post into the cache directory and
 * uploads it, then downloads the returned URL and compares the bytes. A text file sent to the same
 * upload URL must raise an IOException whose message carries the 415 status.
 */
package com.galreza.stumblr.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galreza.stumblr.AppTestCase;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** UploadService.upload: the upload host stores a picture and answers its URL; a refusal throws. */
public class UploadServiceTest extends AppTestCase {

    @Test
    public void uploadGivesTheStoredPictureUrlAndANon200Throws() throws Exception {
        User user = JTumblr.instance.login("demo@example.com", "demo-pass");
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File pic = new File(dir, "pic.jpg");
        // The picture is copied from a live post's original-size URL, so the upload gets genuine
        // image bytes.
        try (InputStream in = new URL(JTumblr.instance.getImagePosts("catsofday", 0, 1)[0].getPhotos()[0]
                .getOriginal_size().getUrl()).openStream()) {
            Files.copy(in, pic.toPath());
        }
        String url = new UploadService().upload(UploadService.UPLOAD_URL, user, pic);
        try (InputStream in = new URL(url).openStream()) {
            // A byte-for-byte match shows the returned URL serves exactly the file that was sent.
            assertArrayEquals(Files.readAllBytes(pic.toPath()), in.readAllBytes());
        }

        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), "not a picture".getBytes("UTF-8"));
        try {
            new UploadService().upload(UploadService.UPLOAD_URL, user, text);
            // fail() is reached only if the upload of a non-picture returns normally instead of
            // throwing.
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("415"));
        }
    }
}
