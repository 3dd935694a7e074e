package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.net.Session;

import org.junit.Test;

/** Search's 500px, Instagram, imgur (a subreddit) and Flickr tabs. */
public class SearchPhotoSitesTest extends AppTestCase {

    @Test
    public void photoSiteTabsListTheTermsPhotosAndOpenTheViewer() throws Exception {
        Intent gallery = SearchScreen.tapFirst(SearchScreen.open("winter"), "brilliance", 4);
        assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals(0, gallery.getIntExtra("mode", -1));
        assertEquals("winter", gallery.getBundleExtra("args").getString("term"));
        assertEquals(4, Session.last500Model.size());

        // Instagram pages by its next url (three a page) until the tag's five photos are in (not its video)
        Intent photo = SearchScreen.tapFirst(SearchScreen.open("beach"), "instagram", 5);
        assertEquals(ViewPhoto.class.getName(), photo.getComponent().getClassName());
        assertEquals(11, photo.getIntExtra("mode", 0));
        assertEquals(5, Session.lastModel.size());

        photo = SearchScreen.tapFirst(SearchScreen.open("aww"), "imgur", 2);
        assertEquals(9, photo.getIntExtra("mode", 0));
        assertEquals("aww", photo.getBundleExtra("args").getString("subreddit"));

        // the safe search leaves out the moderate and the restricted fox
        photo = SearchScreen.tapFirst(SearchScreen.open("fox"), "flickr", 4);
        assertEquals(ViewPhoto.class.getName(), photo.getComponent().getClassName());
        assertEquals(4, Session.lastModel.size());
    }
}
