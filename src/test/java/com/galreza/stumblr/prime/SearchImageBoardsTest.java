/*
 * Turns the image-board plugin on and the cloud filter off, then checks the extra tabs and what
 * tapping each tab's first item starts. While the safe setting is on, only deviantart follows the
 * seven base tabs, at index 7. With the safe setting off, booru and moniker follow it at indexes 8
 * and 9.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galreza.stumblr.AppTestCase;

import org.junit.Test;

import java.util.Arrays;

/** With the image-board plugin on and the filters off: the DeviantArt, booru and moniker tabs. */
public class SearchImageBoardsTest extends AppTestCase {

    @Test
    public void imageBoardTabsFindTheTerm() throws Exception {
        SearchScreen.set("plugins.imageboards", true);
        SearchScreen.set("search.cloudfilter", false);
        assertEquals("deviantart", SearchScreen.titles(SearchScreen.open("fox")).get(7));
        SearchScreen.set("plugins.imageboards.safe", false);
        Search fox = SearchScreen.open("fox");
        assertEquals(Arrays.asList("deviantart", "booru", "moniker"), SearchScreen.titles(fox).subList(7, 10));

        // the feed's two fox images; its text deviation is left out
        Intent photo = SearchScreen.tapFirst(fox, "deviantart", 2);
        assertEquals(ViewPhoto.class.getName(), photo.getComponent().getClassName());

        photo = SearchScreen.tapFirst(SearchScreen.open("landscape"), "booru", 2);
        // Booru photos open in mode 7, with their server in the args bundle.
        assertEquals(7, photo.getIntExtra("mode", 0));
        assertEquals("http://sonohara.donmai.us", photo.getBundleExtra("args").getString("server"));

        Intent blog = SearchScreen.tapFirst(SearchScreen.open("cats"), "moniker", 2);
        assertEquals(ViewBlog.class.getName(), blog.getComponent().getClassName());
        // Moniker results open a blog screen.
        assertTrue(blog.getStringExtra("blog").contains("catsofday"));
    }
}
