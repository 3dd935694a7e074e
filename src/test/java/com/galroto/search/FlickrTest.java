/*
 * Runs Flickr.instance.search for one term with the safe flag on and off and checks the result
 * counts, the first title and its page URL. It opens two image URLs, one at the default size and
 * one at size m, and expects HTTP 200 from each. An empty term must make search return null rather
 * than throw.
 */
package com.galroto.search;

import com.galreza.stumblr.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FlickrTest extends AppTestCase {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void searchHonoursTheSafeFilterAndServesTheImages() throws Exception {
        FlickrImage[] safe = Flickr.instance.search(ctx, "fox", 1, true, true).getPhotos().getPhoto();
        assertEquals(4, safe.length);
        assertEquals("Sleeping fox", safe[0].getTitle());
        assertEquals(6, Flickr.instance.search(ctx, "fox", 1, false, true).getPhotos().getPhoto().length);
        // Page 2 of the same safe search is empty, so all four safe hits fit on page 1.
        assertEquals(0, Flickr.instance.search(ctx, "fox", 2, true, true).getPhotos().getPhoto().length);
        assertEquals("http://www.flickr.com/photos/41220@N01/13570007", safe[0].getPageUrl());
        for (String url : new String[] {safe[0].getUrl(null), safe[2].getUrl(FlickrImage.ThumbnailSize.m)}) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(url, 200, c.getResponseCode());
        }
    }

    @Test
    public void aFailedSearchGivesNull() throws Exception {
        assertNull(Flickr.instance.search(ctx, "", 1, true, true));
    }
}
