/*
 * Checks YahooSearch.execute and findBlogs on web and image queries with the adult filter on and
 * off. It compares result URLs in order, the echoed query term and image sizes, and expects an
 * empty query to throw IOException. It calls the execute overload without a Context as well as the
 * one that takes a Context.
 */
package com.galroto.search;

import com.galreza.stumblr.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class YahooSearchTest extends AppTestCase {
    private final YahooSearch yahoo = new YahooSearch();
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String urls(SearchResponse r) {
        assertEquals(200, r.getBossresponse().getResponsecode());
        StringBuilder b = new StringBuilder();
        for (SearchResult s : r.getBossresponse().getSearchResults().getResults()) {
            b.append(b.length() == 0 ? "" : " ").append(s.getUrl().replaceFirst("http://", ""));
        }
        return b.toString();
    }

    /**
     * Sets the filter and count on the query and returns the same object, so a query can be built
     * inline inside the execute call.
     */
    private static Query query(Query q, boolean filter, int count) {
        q.setFilter(filter);
        q.setCount(count);
        return q;
    }

    @Test
    public void webBlogAndImageSearchesFilterAdultResults() throws Exception {
        SearchResponse web = yahoo.execute(query(new TumblrWebQuery("cats"), true, 50));
        assertEquals("catsofday.tumblr.com/ catsofday.tumblr.com/post/1001 www.tumblr.com/tagged/cats", urls(web));
        assertEquals("cats", web.getQuery().getTerm());
        assertEquals("catsofday.tumblr.com/ catsofday.tumblr.com/post/1001 www.tumblr.com/tagged/cats nightcats.tumblr.com/",
                urls(yahoo.execute(ctx, query(new TumblrWebQuery("cats"), false, 50))));
        assertEquals("catsofday.tumblr.com/", urls(yahoo.findBlogs(ctx, query(new TumblrWebQuery("cats"), true, 20))));

        SearchResponse images = yahoo.execute(ctx, query(new ImageQuery("cat"), true, 2));
        assertEquals("images.pics.example/img/c1.jpg images.pics.example/img/c2.jpg", urls(images));
        SearchResult first = images.getBossresponse().getSearchResults().getResults()[0];
        assertEquals(1024, first.getWidth());
        assertEquals(160, first.getThumbnailwidth());
        assertEquals(4, yahoo.execute(ctx, query(new ImageQuery("cat"), false, 50)).getBossresponse().getSearchResults().getResults().length);
    }

    @Test
    public void aRefusedSearchThrows() throws Exception {
        try {
            yahoo.execute(new TumblrWebQuery(""));
            fail();
        } catch (IOException expected) {
        }
    }
}
