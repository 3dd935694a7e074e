/*
 * Checks the category list that the home screen's menu button reveals. The first test checks the
 * default entry count and that every entry except the Booru ones leads to a screen whose grid
 * fills. The second test switches settings and the default locale to find when the "Booru: "
 * entries appear. home() starts MainActivity and opens the list, count() counts entries by label
 * prefix, and failing() taps the matching entries, starts whatever screen each tap asks for and
 * collects those whose grid stays empty.
 */
package com.galreza.stumblr.prime;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The category list behind the menu button: each entry opens its screen with a listing. */
public class MainActivityCategoriesTest extends AppTestCase {

    /**
     * Starts a fresh home screen and clicks the menu button. The visibility assert makes a test
     * fail here, rather than in a later list lookup, if the button stops revealing the categories.
     */
    private static MainActivity home() {
        MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.menubutton).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.categories).getVisibility());
        return main;
    }

    /** Taps every entry whose label starts with prefix; gives those whose screen shows no listing. */
    private static List<String> failing(final MainActivity main, String prefix) throws Exception {
        ListView cats = (ListView) main.findViewById(R.id.categories);
        List<String> failed = new ArrayList<String>();
        // Entries are read as the string form of the adapter items, so the labels compared below
        // are whatever toString gives for each item.
        for (int i = 0; i < cats.getCount(); i++) {
            String entry = String.valueOf(cats.getAdapter().getItem(i));
            // An empty prefix matches every entry, so the second check keeps Booru entries out of
            // the default run. With the prefix "Booru: " only those entries pass.
            if (!entry.startsWith(prefix) || (prefix.isEmpty() && entry.startsWith("Booru: "))) {
                continue;
            }
            cats.performItemClick(null, i, i);
            // The lambda can only capture effectively final locals, so it stores the intent it
            // polls for in this one-slot array.
            final Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = nextScreen(main)) != null);
            // A null here means the polling stopped without the tap starting any screen, so the
            // bare entry label is recorded as a failure.
            if (next[0] == null) {
                failed.add(entry);
                continue;
            }
            // The target class is loaded by the name in the intent's component, so any kind of
            // screen an entry leads to can be started.
            Activity screen = start(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
            final GridView grid = (GridView) screen.findViewById(R.id.gridview);
            if (!waitFor(() -> grid.getCount() > 0)) {
                // The screen's class name is added so that a failure shows which screen the entry
                // reached.
                failed.add(entry + " " + screen.getClass().getSimpleName());
            }
            // Each screen is finished before the next tap, so screens do not pile up over the
            // dozens of entries.
            screen.finish();
        }
        return failed;
    }

    private static int count(MainActivity main, String prefix) {
        ListView cats = (ListView) main.findViewById(R.id.categories);
        int n = 0;
        for (int i = 0; i < cats.getCount(); i++) {
            n += String.valueOf(cats.getAdapter().getItem(i)).startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void everyEntryOpensItsScreenWithAListing() throws Exception {
        MainActivity main = home();
        assertEquals(0, count(main, "Booru: "));
        // With default settings the list holds 1 + 3 + 27 + 32 = 63 entries, and the line above
        // shows that none of them is a Booru entry.
        assertEquals(1 + 3 + 27 + 32, ((ListView) main.findViewById(R.id.categories)).getCount());
        // Comparing the list's string form to "[]" makes a failed assert print the labels of the
        // failing entries.
        assertEquals("[]", failing(main, "").toString());
    }

    @Test
    public void booruEntriesShowOnlyWithImageboardsOnSafeModeAndFilterOffOutsideTheUs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The default locale is global JVM state, so it is saved here and restored in the finally
        // block for the tests that run after this one.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.UK);
            // Under the UK locale, turning off the safe flag alone still leaves zero Booru
            // entries. The search.cloudfilter setting must also be off.
            Session.getSettings(app).edit().putBoolean("plugins.imageboards.safe", false).commit();
            assertEquals(0, count(home(), "Booru: "));
            Session.getSettings(app).edit().putBoolean("search.cloudfilter", false).commit();
            MainActivity main = home();
            // With both settings off there are exactly seven Booru entries, and each one must open
            // a screen whose grid fills.
            assertEquals(7, count(main, "Booru: "));
            assertEquals("[]", failing(main, "Booru: ").toString());
            // Turning the imageboards setting off hides the entries again. The next lines turn it
            // back on but switch to the US locale, which also hides them.
            Session.getSettings(app).edit().putBoolean("plugins.imageboards", false).commit();
            assertEquals(0, count(home(), "Booru: "));
            Session.getSettings(app).edit().putBoolean("plugins.imageboards", true).commit();
            Locale.setDefault(Locale.US);
            assertEquals(0, count(home(), "Booru: "));
        } finally {
            Locale.setDefault(before);
        }
    }
}
