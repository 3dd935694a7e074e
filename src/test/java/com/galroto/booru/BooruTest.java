package com.galroto.booru;

import com.galreza.stumblr.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BooruTest extends AppTestCase {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Reduces each post to its rating and its second tag, joined by "|", for example "q
     * school_uniform".
     */
    private static String tags(BooruPost[] posts) {
        StringBuilder b = new StringBuilder();
        for (BooruPost p : posts) {
            b.append(b.length() == 0 ? "" : "|").append(p.getRating()).append(' ').append(p.getTags().split(" ")[1]);
        }
        return b.toString();
    }

    /**
     * Pages of three come back in order, and urls given relative to the board are made absolute on
     * its base url.
     */
    @Test
    public void pagesAndRelativeUrlsMadeAbsolute() throws Exception {
        Booru booru = new Booru("http://sonohara.donmai.us", "Sonohara");
        BooruPost[] first = booru.findPosts(1, 3);
        assertEquals("q school_uniform|s cirno|s night", tags(first));
        assertEquals("e swimsuit|s cat|q kirisame_marisa", tags(booru.findPosts(2, 3)));
        // The first 31 characters are the board's base url followed by /data/.
        assertEquals("http://sonohara.donmai.us/data/" + "", first[0].getFile_url().substring(0, 31));
        assertEquals(first[0].getFile_url(), first[0].getJpeg_url());
        // 39 characters are the same 31 plus preview/.
        assertEquals("http://sonohara.donmai.us/data/preview/", first[0].getPreview_url().substring(0, 39));
        // moebooru boards send absolute urls of their own, yande.re is asked by GET
        BooruPost[] konachan = new Booru("http://konachan.com", "Konachan").findPosts(ctx, 1, 10, "scenic");
        assertEquals("s snow|s sunset|s sky", tags(konachan));
        assertEquals("http://konachan.com/jpeg/", konachan[0].getJpeg_url().substring(0, 25));
        assertEquals("e lingerie|s sky|q artbook", tags(new Booru("http://yande.re", "yande.re").findPosts(1, 3)));
    }

    @Test
    public void tagsAndRatingsFilter() throws Exception {
        Booru booru = new Booru("http://danbooru.donmai.us", "Danbooru");
        // rating:s keeps only the s posts of the tag, and -rating:s keeps the rest.
        assertEquals("s cirno|s hakurei_reimu", tags(booru.findPosts(ctx, 1, 10, "touhou", "rating:s")));
        assertEquals("q kirisame_marisa", tags(booru.findPosts(ctx, 1, 10, "touhou", "-rating:s")));
    }

    @Test
    public void tooManyTagsFail() throws Exception {
        try {
            // Three search terms are refused with an IOException; reaching fail means no exception
            // came.
            new Booru("http://danbooru.donmai.us", "Danbooru").findPosts(ctx, 1, 10, "touhou", "ice", "rating:s");
            fail();
        } catch (IOException expected) {
        }
    }
}
