/*
 * Enables all ten tabs using the same three settings as the image-board test, searches a term no
 * source holds, and visits each tab in turn. For every tab, the grid must be empty, the activity
 * indicator hidden and no toast shown. Each assertion carries the tab's title as its message, so a
 * failure names the tab.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.view.View;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A term that no source holds: every tab ends empty, with no error shown. */
public class SearchNothingFoundTest extends AppTestCase {

    @Test
    public void everyTabShowsNothingFound() throws Exception {
        SearchScreen.set("plugins.imageboards", true);
        SearchScreen.set("search.cloudfilter", false);
        SearchScreen.set("plugins.imageboards.safe", false);
        Search search = SearchScreen.open("zzqx");
        // Ten tabs: the seven base tabs plus deviantart, booru and moniker.
        assertEquals(10, SearchScreen.titles(search).size());
        for (String title : SearchScreen.titles(search)) {
            Fragment tab = SearchScreen.tab(search, title);
            assertEquals(title, 0, SearchScreen.grid(tab).getCount());
            assertEquals(title, View.GONE, tab.getView().findViewById(R.id.activityIndicator).getVisibility());
            assertNull(title, ShadowToast.getTextOfLatestToast());
        }
    }
}
