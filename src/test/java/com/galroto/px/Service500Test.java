/*
 * Checks Service500's paged reads against fixed expectations: streams, categories, searches, a
 * user's own and favourite photos, the profile and friends list, one photo's JSON round trip, and
 * the IOException for an unknown user. Most assertions compare photo ids joined by the ids helper,
 * so a change in result order fails as surely as a missing photo.
 */
package com.galroto.px;

import com.galreza.stumblr.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class Service500Test extends AppTestCase {
    private final Service500 px = Service500.instance;

    /**
     * Joins photo ids with commas and no trailing separator. The first id goes in bare because the
     * builder is still empty, so ids 102 and 401 give "102,401", and an empty array gives the
     * empty string.
     */
    private static String ids(Photo500[] photos) {
        StringBuilder b = new StringBuilder();
        for (Photo500 p : photos) {
            b.append(b.length() == 0 ? "" : ",").append(p.getId());
        }
        return b.toString();
    }

    @Test
    public void streamsCategoriesAndSearchArePagedFromZero() throws Exception {
        // Page 0 with size 2 returns the first two photos, and the following call with page 1
        // returns the next two, so pages count from zero, not one.
        Photo500[] first = px.getStream("popular", 0, 2, 4, "rating").getPhotos();
        assertEquals("102,401", ids(first));
        assertTrue(first[0].getImage_url().endsWith("/4.jpg"));
        assertEquals("annaberg", first[0].getUser().getUsername());
        assertEquals("101,301", ids(px.getStream("popular", 1, 2, 4, "rating").getPhotos()));
        // a category is the popular stream of that category only
        assertEquals("402,401", ids(px.getCategory("Animals", 0, 10, 3, "created_at").getPhotos()));
        // This overload takes a null user and the category name before the paging arguments; page
        // 1 of size 1 holds a single photo.
        assertEquals("101", ids(px.getStream("editors", null, "People", 1, 1, 3, "created_at").getPhotos()));
        assertEquals("103,402,102,101", ids(px.find("winter", 0, 20, 3, "created_at").getPhotos()));
    }

    @Test
    public void userPhotosFavouritesProfileAndFriends() throws Exception {
        assertEquals("104,103,102,101", ids(px.getUserStream(7, 0, 20, 2, "created_at").getPhotos()));
        assertEquals("402,301,204", ids(px.getStream("user_favorites", 7, 0, 12, 2, "created_at").getPhotos()));
        User user = px.getUser(7);
        assertNotNull(user.getAbout());
        assertEquals(6, user.getFriends_count());
        assertEquals(4, user.getFollower_count());
        assertEquals(4, user.getPhotos_count());
        assertTrue(user.getUserpic_url(4).endsWith("/7/4.jpg"));
        assertEquals(6, px.getUserFriends(7, 0, 100).getFriends().length);
        assertEquals(2, px.getUserFriends(7, 2, 2).getFriends().length);
        // what the screens pass along as JSON comes back whole
        Photo500 back = px.parseString(px.toString(px.getUserStream(7, 0, 1, 2, "created_at").getPhotos()[0]), Photo500.class);
        assertEquals("Harbour cat", back.getName());
        assertEquals(7, back.getUser().getId());
    }

    @Test
    public void anUnknownUserIsAnIOException() throws Exception {
        try {
            px.getUser(999);
            fail();
        } catch (IOException expected) {
        }
        try {
            px.getUserStream(999, 0, 20, 2, "created_at");
            fail();
        } catch (IOException expected) {
        }
    }
}
