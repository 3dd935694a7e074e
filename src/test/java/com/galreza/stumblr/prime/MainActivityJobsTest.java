/*
 * Drives the home screen's search field, its history and shortcuts pages, its sliding drawer and
 * its options menu. Actions are simulated with clicks and direct listener calls. Each test then
 * reads the intent the screen tried to start, through nextScreen, rather than opening the target
 * screen. The helpers build the needed state: saved favourites and bookmarks, a linked sync
 * account and a login. Login and link state is shared through Session, so tests that change it log
 * out or unlink at the end.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SuggestionRecord;
import com.galreza.stumblr.net.Session;
import com.lorverio.jtumblr.JTumblr;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's search field, history and shortcuts pages, drawer and menu. */
public class MainActivityJobsTest extends AppTestCase {

    private static MainActivity home() {
        return start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Types the term and presses the search button, returning the intent that was started, or null
     * when the term started no screen.
     */
    private static Intent search(MainActivity main, String term) {
        ((AutoCompleteTextView) main.findViewById(R.id.searchTermField)).setText(term);
        main.findViewById(R.id.searchbutton).performClick();
        return nextScreen(main);
    }

    /** Links a sync account as the cloud screen's intro does. */
    private static void link(MainActivity main) throws Exception {
        // showSync asks for the sync intro screen, which is then started from that intent so that
        // its form can be filled in.
        main.showSync();
        final SyncIntro intro = start(SyncIntro.class, nextScreen(main));
        ((EditText) intro.findViewById(R.id.username)).setText("demo");
        ((EditText) intro.findViewById(R.id.password)).setText("demo-pass");
        intro.findViewById(R.id.link).performClick();
        // Linking does not finish at once, so the test polls until Session reports the account as
        // linked. The intent the intro then sends is consumed so it does not show up as a later
        // screen.
        assertTrue(waitFor(() -> Session.accountLinked(intro)));
        nextScreen(intro);
    }

    /**
     * Returns the row count and closes the cursor, so the callers can count database queries in
     * one expression without leaking cursors.
     */
    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void searchFieldOpensTheScreenOfEachKindOfTermAndSuggestsItAgain() throws Exception {
        MainActivity main = home();
        // Each row holds the typed term, the simple name of the screen it should open, the extra
        // to read, and a substring that extra must contain.
        String[][] cases = {{"#cats", "ViewTag", "tag", "cats"}, {"@citylights", "ViewBlog", "blog", "citylights"},
                {"*r pics", "ViewSubreddit", "subreddit", "pics"}, {"*b yande.re", "ViewBooru", "source", "yande.re"},
                {"*bt sky", "ViewBooruTag", "tag", "sky"}, {"kittens", "Search", "term", "kittens"}};
        for (String[] c : cases) {
            Intent next = search(main, c[0]);
            // The term is the assert message, so a failure names the kind of term that went wrong.
            assertEquals(c[0], "com.galreza.stumblr.prime." + c[1], next.getComponent().getClassName());
            assertTrue(c[0], next.getStringExtra(c[2]).contains(c[3]));
        }
        // A "*bt" term also carries a server extra, which is checked here against a fixed value.
        assertEquals("http://sonohara.donmai.us", search(main, "*bt sky").getStringExtra("server"));
        // A single "x" starts no screen.
        assertNull(search(main, "x"));
        AutoCompleteTextView field = (AutoCompleteTextView) main.findViewById(R.id.searchTermField);
        field.setText("#cats");
        // Pressing Enter through onEditorAction must search just as the button does.
        main.onEditorAction(field, 0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("cats", nextScreen(main).getStringExtra("tag"));
        // Six suggestion rows exist, one per case. So the repeated "*bt sky" and "#cats" searches
        // add no second rows, and the rejected "x" adds none.
        assertEquals(cases.length, count(SuggestionRecord.getDao(main).find("title")));
        field.setText("CAT");
        // Typing "CAT" in capitals must match exactly one stored suggestion, and converting it
        // gives back the full term "#cats".
        waitFor(() -> field.getAdapter().getCount() == 1);
        assertEquals("#cats", ((SuggestionsAdapter) field.getAdapter()).convertToString((Cursor) field.getAdapter().getItem(0)) + "");
    }

    @Test
    public void historyListsOpenedBlogsNewestFirstReopensDeletesAndClears() throws Exception {
        MainActivity main = home();
        for (String blog : new String[] {"oceanviews", "catsofday", "citylights"}) {
            search(main, "@" + blog);
            // The short sleep gives each history record a distinct time, so the newest-first order
            // checked below is certain.
            Thread.sleep(5);
        }
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
        settle();
        ListView history = (ListView) main.findViewById(R.id.history);
        assertEquals(3, history.getCount());
        // The blog opened last comes first, and the history stores the full host name rather than
        // the typed name.
        assertEquals("citylights.tumblr.com", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.name)).getText() + "");
        // Position 2 is the oldest entry, the first blog opened.
        history.performItemClick(null, 2, 0);
        assertTrue(nextScreen(main).getStringExtra("blog").contains("oceanviews"));
        // A long press deletes the row at once, with no confirm dialog, dropping the count from 3
        // to 2.
        history.getOnItemLongClickListener().onItemLongClick(history, null, 1, 0);
        assertEquals(2, history.getCount());
        main.findViewById(R.id.clearhistory).performClick();
        assertEquals(0, history.getCount());
        assertEquals(0, count(HistoryRecord.getDao(main).find("modified desc")));
        // Clearing the history also empties the stored search suggestions.
        assertEquals(0, count(SuggestionRecord.getDao(main).find("title")));
    }

    private static void favorite(Application app, String type, String name, String title, String url) throws Exception {
        FavoriteRecord r = new FavoriteRecord();
        r.setType(type);
        r.setName(name);
        r.setTitle(title);
        r.setUrl(url);
        // Every favourite stores page 2 of size 10. The shortcuts test later reads that page
        // number back from the intent of the index entry.
        r.setPageNumber(2);
        r.setPageSize(10);
        r.setCreated(System.currentTimeMillis());
        r.setModified(System.currentTimeMillis());
        FavoriteRecord.getDao(app).save(r);
    }

    /** Bookmarks the blog as ViewBlog's bookmark button does, then opens the home screen's shortcuts page. */
    static MainActivity shortcuts(String name, String title) {
        BookmarkRecord bookmark = new BookmarkRecord();
        bookmark.setName(name);
        bookmark.setTitle(title);
        BookmarkRecord.getDao(RuntimeEnvironment.getApplication()).save(bookmark);
        MainActivity main = home();
        // The home screen is switched to its shortcuts page, and settle lets the list fill before
        // the caller reads it.
        main.showBookmarks();
        settle();
        return main;
    }

    static Intent tapChild(MainActivity main, ExpandableListView list, int group, int child) {
        // performItemClick takes flat list positions, which change with each group's expanded
        // state. So the group and child are packed and converted before the click.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, list.getItemIdAtPosition(flat));
        return nextScreen(main);
    }

    private static void longPressChild(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // The long-click listener is called directly with the flat position, because a performed
        // click cannot simulate a long press.
        list.getOnItemLongClickListener().onItemLongClick(list, null, flat, list.getItemIdAtPosition(flat));
    }

    @Test
    public void shortcutsOpenWhatWasSavedDeleteAndClear() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Unlinking first keeps the export button hidden, as the assert below needs.
        Session.unlink(app);
        // saved as the screens' bookmark buttons save them (ViewTag, ViewBooruTag, ..., ViewBlog's index)
        String[][] saved = {{"tag", "cats", "cats", "cats", "ViewTag", "tag", "cats"},
                {"booru", "sky", "danbooru: sky", "http://danbooru.donmai.us/sky", "ViewBooruTag", "server", "http://danbooru.donmai.us"},
                {"subreddit", "pics", "pics", "pics", "ViewSubreddit", "subreddit", "pics"},
                {"Instagram Tag", "beach", "beach", "beach", "ViewInstagramTag", "tag", "beach"},
                {"Instagram User", "https://scontent.cdninstagram.com/profile_1004.jpg", "GoPro", "1004", "InstagramUserStream", "user", "1004"},
                {"search", "kittens", "kittens", "kittens", "Search", "term", "kittens"},
                {"500px Category", "Animals", "Animals", "Animals", "SearchStream", "term", "Animals"},
                {"500px User", "Anna Berg", "annaberg", "7", "UserStream", "user", "Anna Berg"},
                {"index", "citylights.tumblr.com", "Page 3 of City Lights", "citylights.tumblr.com", "ViewBlog", "blog", "citylights"}};
        for (String[] s : saved) {
            favorite(app, s[0], s[1], s[2], s[3]);
            // Distinct creation times make the list order certain: the newest favourite is shown
            // first.
            Thread.sleep(2);
        }
        MainActivity main = shortcuts("oceanviews.tumblr.com", "Ocean Views");
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.shortcuts);
        assertEquals(View.GONE, main.findViewById(R.id.exportitem).getVisibility());
        for (int i = 0; i < saved.length; i++) {
            // Favourites are listed newest first, so child i matches saved[8 - i]. For example,
            // child 0 is the "index" row saved last, and child 8 is the "tag" row saved first.
            String[] s = saved[saved.length - 1 - i];
            Intent next = tapChild(main, list, 0, i);
            assertEquals(s[0], "com.galreza.stumblr.prime." + s[4], next.getComponent().getClassName());
            assertTrue(s[0], next.getStringExtra(s[5]).contains(s[6]));
        }
        // Child 2 is saved[6], the 500px category, which opens its stream with the user id -100.
        assertEquals(-100, tapChild(main, list, 0, 2).getIntExtra("userid", 0));
        assertEquals(2, tapChild(main, list, 0, 0).getIntExtra("pagenumber", 0));
        // Group 1 holds the bookmark that shortcuts saved, apart from the nine favourites in group
        // 0.
        assertTrue(tapChild(main, list, 1, 0).getStringExtra("blog").contains("oceanviews"));

        longPressChild(list, 0, 0);
        // With the default settings a long press first shows a confirm dialog, and the row is
        // deleted only after yes is pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.yes).performClick();
        assertEquals(saved.length - 1, list.getExpandableListAdapter().getChildrenCount(0));
        // Turning off bookmarks.confirmdelete makes the next long press delete a row without a
        // dialog, leaving 9 - 2 = 7.
        Session.getSettings(app).edit().putBoolean("bookmarks.confirmdelete", false).commit();
        longPressChild(list, 0, 0);
        assertEquals(saved.length - 2, list.getExpandableListAdapter().getChildrenCount(0));

        // Clearing after confirmation empties both groups, favourites and bookmarks alike.
        main.findViewById(R.id.clearbookmarks).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(1));

        main.findViewById(R.id.importitem).performClick();
        assertEquals(Seeds.class.getName(), nextScreen(main).getComponent().getClassName());
        link(main);
        // Switching to history and back to shortcuts refreshes the page, so the export button
        // reflects the newly linked account.
        main.showHistory();
        main.showBookmarks();
        settle();
        main.findViewById(R.id.exportitem).performClick();
        assertEquals(Publish.class.getName(), nextScreen(main).getComponent().getClassName());
        Session.unlink(app);
    }

    @Test
    public void shortcutsLayOutAFavouriteAndABookmarkTogether() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        favorite(app, "tag", "cats", "cats", "cats");
        MainActivity main = shortcuts("oceanviews.tumblr.com", "Ocean Views");
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.shortcuts);
        StringBuilder shown = new StringBuilder();
        // The loop reads only the child views laid out on screen. Rows without a nameinenglish
        // view add nothing, so only the shortcut names are joined.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.nameinenglish);
            shown.append(name == null ? "" : name.getText() + ";");
        }
        // The favourite's title comes before the bookmark's title in the layout.
        assertEquals("cats;Ocean Views;", shown.toString());
    }

    @Test
    public void drawerShowsTrafficNetworkAndNewsAndItsButtonsSendViewIntents() throws Exception {
        MainActivity main = home();
        ((SlidingDrawer) main.findViewById(R.id.slidingDrawer1)).open();
        settle();
        // Opening the drawer and settling must fill the traffic count, the network state and the
        // news text.
        assertFalse(((TextView) main.findViewById(R.id.bytesin)).getText().toString().isEmpty());
        assertEquals("CONNECTED", ((TextView) main.findViewById(R.id.networkstate)).getText().toString());
        assertFalse(((TextView) main.findViewById(R.id.whatsnew)).getText().toString().isEmpty());
        int[] buttons = {R.id.rate, R.id.follow, R.id.like};
        // Each address belongs to the button at the same index above. Each button must send a
        // plain VIEW intent for its address.
        String[] urls = {"https://play.google.com/store/apps/details?id=com.galroto.search", "https://profile.example/posts", "http://social.example/app"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent next = nextScreen(main);
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            assertEquals(urls[i], next.getDataString());
        }
    }

    /**
     * Inflates the screen's options menu into a fake menu and selects one item. It returns the
     * started screen's class name without the package, or null if the item starts no screen.
     */
    private static String menu(BasicActivity screen, int id) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
        Intent next = nextScreen(screen);
        return next == null ? null : next.getComponent().getClassName().replace("com.galreza.stumblr.prime.", "");
    }

    @Test
    public void menuOpensEachScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session.logout(app);
        Session.unlink(app);
        MainActivity main = home();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The history and bookmarks items start no screen but switch the pager to page 0 and page
        // 2.
        assertNull(menu(main, R.id.history));
        assertEquals(0, pager.getCurrentItem());
        assertNull(menu(main, R.id.bookmarks));
        assertEquals(2, pager.getCurrentItem());
        // While logged out and unlinked, the tumblr and cloud items lead to the login and sync
        // intro screens.
        assertEquals("XauthLogin", menu(main, R.id.tumblr));
        assertEquals("SyncIntro", menu(main, R.id.cloud));
        assertEquals("Transfers", menu(main, R.id.transfers));
        assertEquals("Lounge", menu(main, R.id.lounge));
        assertEquals("Settings", menu(main, R.id.settings));
        Session.save(app, JTumblr.instance.login("demo@example.com", "demo-pass"));
        link(main);
        // After logging in and linking, the same two items lead to the Tumblr and Sync screens
        // instead.
        assertEquals("Tumblr", menu(main, R.id.tumblr));
        assertEquals("Sync", menu(main, R.id.cloud));
        Intent tag = search(main, "#cats");
        ViewTag screen = start(ViewTag.class, tag);
        // Another screen's home item returns to MainActivity, which is checked on a ViewTag opened
        // by a tag search.
        assertEquals("MainActivity", menu(screen, R.id.home));
        Session.logout(app);
        Session.unlink(app);
    }
}
