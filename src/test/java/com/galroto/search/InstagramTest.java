/*
 * Checks Instagram.instance.execute on tag and user media listings, following each response's
 * next_url until it comes back null. It also covers the min_id query and the popular feed. A
 * request without client_id must still return a response, but with null data rather than an
 * exception.
 */
package com.galroto.search;

import com.galreza.stumblr.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InstagramTest extends AppTestCase {
    private final Instagram ig = Instagram.instance;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Writes each item as the digits of its link followed by the first letter of its type, with no
     * separator. A link ending in 5003 of type video gives "5003v", so one string checks ids,
     * order and types together.
     */
    private static String links(InstagramResponse r) {
        StringBuilder b = new StringBuilder();
        for (InstagramData d : r.getData()) {
            b.append(d.getLink().replaceAll("\\D", "")).append(d.getType().charAt(0));
        }
        return b.toString();
    }

    private static final String API = Instagram.SERVER;

    @Test
    public void tagAndUserMediaPageByNextUrl() throws Exception {
        InstagramResponse first = ig.execute(ctx, API + "/tags/beach/media/recent?client_id=k", true);
        assertEquals("5010i5009i5006i", links(first));
        InstagramResponse second = ig.execute(ctx, first.getPagination().getNext_url(), true);
        assertEquals("5004i5003v5001i", links(second));
        assertNull(second.getPagination().getNext_url());
        assertEquals("Sunset at the pier", second.getData()[2].getCaption().getText());
        assertEquals(612, second.getData()[2].getImages().getStandard_resolution().width);
        assertEquals("lena.k", second.getData()[2].getUser().getUsername());

        InstagramResponse user = ig.execute(ctx, API + "/users/1001/media/recent?client_id=k", true);
        assertEquals("5005i5004i5003v", links(user));
        assertEquals("5002i5001i", links(ig.execute(ctx, user.getPagination().getNext_url(), true)));
        assertEquals("5005i5004i", links(ig.execute(ctx, API + "/users/1001/media/recent?client_id=k&min_id=5003", true)));
        // Only the first five characters are compared, so only the first popular item is pinned,
        // whatever follows it.
        assertEquals("5009i", links(ig.execute(ctx, API + "/media/popular?client_id=k", false)).substring(0, 5));
    }

    @Test
    public void aRefusedRequestGivesNull() throws Exception {
        assertNull(ig.execute(ctx, API + "/tags/beach/media/recent", true).getData());
    }

}
