package com.galroto.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.galroto.StandInRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(StandInRunner.class)
public class InstagramTest {
    private final Instagram ig = Instagram.instance;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    @Before
    public void reset() {
        StandInServer.reset();
    }

    private static String links(InstagramResponse r) {
        StringBuilder b = new StringBuilder();
        for (InstagramData d : r.getData()) {
            b.append(d.getLink().replaceAll("\\D", "")).append(d.getType().charAt(0));
        }
        return b.toString();
    }

    // The client's own urls are https, which DefaultHttpClient cannot reach under Robolectric
    // here (android-all's old SSLSocketFactory); the same requests go by http through execute.
    private static final String API = "http://api.instagram.com/v1/";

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
        assertEquals("5009i", links(ig.execute(ctx, API + "/media/popular?client_id=k", false)).substring(0, 5));
    }

    @Test
    public void aRefusedRequestGivesNull() throws Exception {
        assertNull(ig.execute(ctx, API + "/tags/beach/media/recent", true).getData());
    }

}
