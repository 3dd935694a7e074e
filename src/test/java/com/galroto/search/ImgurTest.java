/*
 * Drives Imgur.instance.execute with gallery paths built on Imgur.SERVER: hot pages 0 and 1, the
 * user section and a subreddit, comparing image ids in order. It then checks an album's cover
 * thumbnail URL and an image's direct link by fetching them, plus the image's gallery page URL. An
 * unknown subreddit must give null, not an exception.
 */
package com.galroto.search;

import com.galreza.stumblr.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class ImgurTest extends AppTestCase {
    private final Imgur imgur = Imgur.instance;
    private static final String API = Imgur.SERVER;

    /**
     * Puts a comma between ids and none before the first, so any change in order or membership
     * changes the string.
     */
    private static String ids(ImgurResponse r) {
        StringBuilder b = new StringBuilder();
        for (ImgurImage i : r.getData()) {
            b.append(b.length() == 0 ? "" : ",").append(i.getId());
        }
        return b.toString();
    }

    /**
     * Returns the status code and the content type joined by a space, such as "200 image/jpeg", so
     * one assertion checks both that the link resolves and that it serves a JPEG.
     */
    private static String image(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return c.getResponseCode() + " " + c.getContentType();
    }

    @Test
    public void gallerySectionsAndSubredditsPageFromZero() throws Exception {
        ImgurResponse hot = imgur.execute(API + "/gallery/hot/time/0.json?_format=json", false);
        assertEquals("Ui8oP3q,Gt6yH1j,aB3dE5f,pL2xV9d", ids(hot));
        assertEquals("Zr4mN8c,hQ7wK2p", ids(imgur.execute(API + "/gallery/hot/time/1.json?_format=json", false)));
        assertEquals("Xs9dF4g,Wq5eR2t", ids(imgur.execute(API + "/gallery/user/time/0.json?_format=json", false)));
        assertEquals("aB3dE5f,Zr4mN8c", ids(imgur.execute(API + "/gallery/r/aww/time/0.json?_format=json", false)));
        // an album shows its cover; an image its own link
        ImgurImage album = hot.getData()[0];
        assertEquals("http://i.imgur.com/Cv1bN7mm.jpg", album.getUrl(ImgurImage.ThumbnailSize.m));
        assertEquals("200 image/jpeg", image(album.getUrl(ImgurImage.ThumbnailSize.m)));
        assertEquals("200 image/jpeg", image(hot.getData()[1].getUrl(null)));
        assertEquals("http://imgur.com/gallery/Gt6yH1j", hot.getData()[1].getPageUrl());
    }

    @Test
    public void anUnknownSubredditGivesNull() throws Exception {
        assertNull(imgur.execute(API + "/gallery/r/nosuchplace/time/0.json?_format=json", false));
    }
}
