/*
 * Checks Deviant as a feed handler: search keeps only items with an image and maps them to
 * SearchResult, and a repeated search on the same object returns only its own items. It also
 * checks that MiniPushParser throws IOException at a mismatched end tag after handing earlier
 * start tags to the handler.
 */
package com.lorverio.jtumblr.search;

import com.galreza.stumblr.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroto.search.SearchResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.Test;

public class DeviantTest extends AppTestCase {

    @Test
    public void theFeedGivesImageItemsOnly() throws Exception {
        // Two items are kept, and each copies its title into both title and abstract.
        ArrayList<SearchResult> results = new Deviant().search("fox");
        // the story has no image and is dropped
        assertEquals(2, results.size());
        SearchResult first = results.get(0);
        assertEquals("Winter fox & crow", first.getTitle());
        assertEquals("Winter fox & crow", first.getAbstract());
        assertEquals("http://orig01.deviantart.net/d5x1a02.jpg", first.getUrl());
        assertEquals(1200, first.getWidth());
        assertEquals(100, first.getThumbnailheight());
        assertTrue(first.getClickurl().startsWith("http://inkfox.deviantart.com/art/"));
    }

    @Test
    public void aSecondSearchGivesOnlyItsOwnItems() throws Exception {
        Deviant deviant = new Deviant();
        deviant.search("fox");
        // Two again, not four, so results from the earlier search on this object are not carried
        // over.
        assertEquals(2, deviant.search("fox").size());
    }

    @Test
    public void aBrokenDocumentStopsTheParseAfterWhatCameBefore() throws Exception {
        final ArrayList<String> tags = new ArrayList<String>();
        Deviant handler = new Deviant() {
            @Override
            public void handleStartTag(String tag) {
                // Records each start tag before passing it on, so the test can see how far the
                // parse got.
                tags.add(tag);
                super.handleStartTag(tag);
            }
        };
        // The second title is closed by a misspelled tag, so parsing throws there, and the five
        // start tags read before it stay recorded.
        String xml = "<rss>\n<item><title>One</title></item><item><title>Two</tilte></item></rss>";
        try {
            new MiniPushParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), handler, 16);
            fail();
        } catch (IOException expected) {
        }
        assertEquals("[rss, item, title, item, title]", tags.toString());
    }
}
