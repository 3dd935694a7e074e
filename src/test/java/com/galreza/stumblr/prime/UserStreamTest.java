/*
 * Opens a user of the photo site two ways: from a saved record on main's bookmark list, and
 * directly from an intent holding the user as JSON. The first test walks the pages of the pager in
 * turn: the photo grid, the profile text and details, the favourites grid, an avatar download, and
 * the friends list, which opens another UserStream. It ends by removing the bookmark. The second
 * test checks that the profile text shows when the user JSON holds only an id, names and about
 * text.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import com.galroto.px.User;
import com.lorverio.android.cache.CacheHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A 500px user from the home shortcuts: photos, profile, favourites, friends, favourite, avatar. */
public class UserStreamTest extends AppTestCase {

    @Test
    public void userFromShortcutShowsPhotosProfileFavouritesAndFriends() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The key carries the same "7" that the record below saves as its URL and that is looked
        // up at the end.
        CacheHelper.NETWORK.put("photos.7.0", null);
        // This record is what main lists as a bookmark; its type and the URL "7" together identify
        // it when its removal is checked.
        FavoriteRecord saved = new FavoriteRecord();
        saved.setType("500px User");
        saved.setName("Anna Berg");
        saved.setTitle("annaberg");
        saved.setUrl("7");
        FavoriteRecord.getDao(app).save(saved);
        MainActivity main = start(MainActivity.class, new Intent());
        main.showBookmarks();
        settle();
        // Group 0, child 0 is the only saved record.
        main.onChildClick(null, null, 0, 0, 0);
        final UserStream user = start(UserStream.class, nextScreen(main));

        final GridView photos = (GridView) user.findViewById(R.id.gridview);
        assertTrue(waitFor(() -> photos.getCount() == 4));
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        // The viewer's mode tells it which list it came from: photos send 1, favourites send 2.
        assertEquals(1, nextScreen(user).getIntExtra("mode", -1));
        assertEquals("Light over northern water.", ((TextView) user.findViewById(R.id.description)).getText().toString());
        assertEquals(8, ((ListView) user.findViewById(R.id.details)).getCount());
        final GridView favs = (GridView) user.findViewById(R.id.favs);
        assertTrue(waitFor(() -> favs.getCount() == 3));
        favs.performItemClick(favs.getChildAt(0), 0, 0);
        assertEquals(2, nextScreen(user).getIntExtra("mode", -1));

        ViewPager pager = (ViewPager) user.findViewById(R.id.viewpager);
        pager.setCurrentItem(0);
        settle();
        // Page 0 holds the large avatar; long-pressing it must start the download service.
        user.findViewById(R.id.largeavatar).performLongClick();
        assertNotNull(nextService(app, DownloadService.class));
        pager.setCurrentItem(2);
        final ListView friends = (ListView) user.findViewById(R.id.rightfriends);
        // Page 2 is the friends list; six friends are expected.
        assertTrue(waitFor(() -> friends.getCount() == 6));
        friends.performItemClick(friends.getChildAt(0), 0, 0);
        Intent friend = nextScreen(user);
        assertEquals(UserStream.class.getName(), friend.getComponent().getClassName());
        // The friend's JSON is parsed back into a user, and the first friend's id must be 8.
        assertEquals(8, com.galroto.px.Service500.instance.parseString(friend.getStringExtra("user"), User.class).getId());

        final TextView bookmark = (TextView) user.findViewById(R.id.bookmark);
        // The label starts as "Bookmarked" because of the record saved above, so the click toggles
        // the bookmark off and deletes the record.
        assertEquals("Bookmarked", bookmark.getText().toString());
        bookmark.performClick();
        assertTrue(waitFor(() -> "Bookmark".equals(bookmark.getText().toString())));
        assertNull(FavoriteRecord.get(FavoriteRecord.getDao(app), "500px User", "7"));
    }

    @Test
    public void userWithoutAPictureOpensItsProfilePage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserStream.class);
        // The JSON has no picture fields, so the profile must still load without them.
        intent.putExtra("user", "{\"id\":7,\"username\":\"annaberg\",\"fullname\":\"Anna Berg\",\"about\":\"Light over northern water.\"}");
        UserStream user = start(UserStream.class, intent);
        ((ViewPager) user.findViewById(R.id.viewpager)).setCurrentItem(0);
        settle();
        assertEquals("Light over northern water.", ((TextView) user.findViewById(R.id.description)).getText().toString());
    }
}
