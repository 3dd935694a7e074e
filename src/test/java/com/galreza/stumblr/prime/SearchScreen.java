package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the Search tests share: a term typed on the home screen, and one tab of the result. */
final class SearchScreen {

    private SearchScreen() {
    }

    static void set(String key, boolean value) {
        Session.getSettings(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    /** Types the term on the home screen and opens the screen its search asks for. */
    static Search open(String term) {
        MainActivity main = AppTestCase.start(MainActivity.class, new Intent());
        ((AutoCompleteTextView) main.findViewById(R.id.searchTermField)).setText(term);
        main.search();
        Intent intent = AppTestCase.nextScreen(main);
        assertEquals(Search.class.getName(), intent.getComponent().getClassName());
        return AppTestCase.start(Search.class, intent);
    }

    static List<String> titles(Search search) {
        PagerAdapter a = ((ViewPager) search.findViewById(R.id.viewpager)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            titles.add(String.valueOf(a.getPageTitle(i)));
        }
        return titles;
    }

    /** Swipes to the tab and returns its fragment once its search has run. */
    static Fragment tab(Search search, String title) {
        ViewPager pager = (ViewPager) search.findViewById(R.id.viewpager);
        int i = titles(search).indexOf(title);
        pager.setCurrentItem(i);
        AppTestCase.settle();
        return (Fragment) pager.getAdapter().instantiateItem(pager, i);
    }

    static AdapterView<?> grid(Fragment tab) {
        return (AdapterView<?>) tab.getView().findViewById(R.id.gridview);
    }

    /** Waits for the tab's grid to hold count items, then taps the first one. */
    static Intent tapFirst(Search search, String title, int count) throws Exception {
        AdapterView<?> grid = grid(tab(search, title));
        AppTestCase.waitFor(() -> grid.getCount() >= count);
        assertEquals(title, count, grid.getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        return AppTestCase.nextScreen(search);
    }
}
