package com.galroto.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.galroto.StandInRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(StandInRunner.class)
public class FlickrTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void reset() {
        StandInServer.reset();
    }

    @Test
    public void searchHonoursTheSafeFilterAndServesTheImages() throws Exception {
        FlickrImage[] safe = Flickr.instance.search(ctx, "fox", 1, true, true).getPhotos().getPhoto();
        assertEquals(4, safe.length);
        assertEquals("Sleeping fox", safe[0].getTitle());
        assertEquals(6, Flickr.instance.search(ctx, "fox", 1, false, true).getPhotos().getPhoto().length);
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
