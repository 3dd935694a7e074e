/*
 * Runs the raw-resource reader on a fresh text view and checks what it shows. Without a tag the
 * view ends with the intro resource rendered as HTML, so it starts with Welcome and keeps no
 * paragraph tags; a view tagged "readraw" keeps its earlier text.
 */
package com.galreza.stumblr.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.galreza.stumblr.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadRawTest {

    /**
     * The text "before" shows whether the reader replaced the view's text, and the tag chooses
     * whether it may.
     */
    private TextView run(Object tag) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TextView view = new TextView(app);
        view.setText("before");
        view.setTag(tag);
        new ReadRaw(app, view, R.raw.intro).execute().get();
        // Idling the main looper runs the text update the task posted after its background read.
        ShadowLooper.idleMainLooper();
        return view;
    }

    @Test
    public void showsTheRawResourceAsHtml() throws Exception {
        String text = run(null).getText().toString();
        assertTrue(text, text.startsWith("Welcome"));
        assertTrue(text, !text.contains("<p>"));
    }

    @Test
    public void leavesTheViewAloneWhenTaggedReadraw() throws Exception {
        assertEquals("before", run("readraw").getText().toString());
    }
}
