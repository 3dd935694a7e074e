/*
 * Drives the Instagram user screen through its photo grid, its profile page and its following
 * list, then bookmarks the user. Each outcome is checked through the screen a tap opens, the
 * service a long press starts or the stored favourite. The first test starts from a home category
 * and the second from a raw user JSON without a picture field, and both expect the same bio to
 * load.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galroto.px.Service500;
import com.galroto.search.InstagramUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** An Instagram user from the home categories: photos, profile, following, favourite, avatar. */
public class InstagramUserStreamTest extends AppTestCase {

    @Test
    public void userShowsPhotosProfileAndFollowing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The screen opens from the category built for the handle @dvl, and its title must show
        // the full name.
        final InstagramUserStream user = start(InstagramUserStream.class, SearchStreamTest.category("@dvl"));
        assertEquals("Devon Lee", ((TextView) user.findViewById(R.id.title)).getText().toString());
        final GridView photos = (GridView) user.findViewById(R.id.gridview);
        // The grid fills after the screen starts, so its single photo is awaited through waitFor
        // before it is clicked.
        assertTrue(waitFor(() -> photos.getCount() == 1));
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        // Only the extra matters here: the next screen must carry mode 16, and -1 would mean the
        // extra is absent.
        assertEquals(16, nextScreen(user).getIntExtra("mode", -1));

        ViewPager pager = (ViewPager) user.findViewById(R.id.viewpager);
        // Page 0 holds the profile and page 2 the following list, and each page is selected before
        // its views are checked.
        pager.setCurrentItem(0);
        final TextView bio = (TextView) user.findViewById(R.id.description);
        assertTrue(waitFor(() -> "Skate and film.".equals(bio.getText().toString())));
        user.findViewById(R.id.largeavatar).performLongClick();
        assertNotNull(nextService(app, DownloadService.class));
        pager.setCurrentItem(2);
        final ListView following = (ListView) user.findViewById(R.id.rightfriends);
        assertTrue(waitFor(() -> following.getCount() == 2));
        following.performItemClick(following.getChildAt(0), 0, 0);
        // The tapped row's user travels as a JSON string extra, which is parsed back here to check
        // that it is the first followed user, lena.k.
        InstagramUser followed = Service500.instance.parseString(nextScreen(user).getStringExtra("user"), InstagramUser.class);
        assertEquals("lena.k", followed.getUsername());

        final TextView bookmark = (TextView) user.findViewById(R.id.bookmark);
        bookmark.performClick();
        assertTrue(waitFor(() -> "Bookmarked".equals(bookmark.getText().toString())));
        // The favourite is stored under the type Instagram User and the id 1003, the same id the
        // second test puts in its JSON.
        assertNotNull(FavoriteRecord.get(FavoriteRecord.getDao(app), "Instagram User", "1003"));
    }

    @Test
    public void userWithoutAPictureOpensItsProfilePage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstagramUserStream.class);
        // Only the id, username and full name are given, so the bio awaited below cannot come from
        // this extra.
        intent.putExtra("user", "{\"id\":\"1003\",\"username\":\"dvl\",\"full_name\":\"Devon Lee\"}");
        InstagramUserStream user = start(InstagramUserStream.class, intent);
        ((ViewPager) user.findViewById(R.id.viewpager)).setCurrentItem(0);
        final TextView bio = (TextView) user.findViewById(R.id.description);
        assertTrue(waitFor(() -> "Skate and film.".equals(bio.getText().toString())));
    }
}
