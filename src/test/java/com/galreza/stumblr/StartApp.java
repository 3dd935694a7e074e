package com.galreza.stumblr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.prime.MainActivity;
import com.galreza.stumblr.prime.Splash;
import com.galroto.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import standin.StandInServer;

/**
 * Starts the app as its host does (the README's start command): the stand-in server, then the
 * launcher screen Splash until MainActivity shows its grid of blogs; prints what the screen shows
 * (then the category list, opened with its button) and saves a screenshot, target/start.png.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The native graphics runtime starts on the main thread, before the app's loaders decode.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        StandInServer.start();
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            AppTestCase.settle();
            next = AppTestCase.nextScreen(splash);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        final GridView grid = (GridView) main.findViewById(R.id.gridview);
        AppTestCase.waitFor(() -> grid.getCount() > 0);
        View root = main.getWindow().getDecorView();
        for (int i = 0; i < 3; i++) {
            // Laying out binds the grid's cells, which then load their pictures.
            root.requestLayout();
            AppTestCase.settle();
        }
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        FileOutputStream out = new FileOutputStream(png);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        main.findViewById(R.id.menubutton).performClick();
        AppTestCase.settle();
        System.out.println("== categories ==");
        print(main.findViewById(R.id.categories));
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The texts (or hints) of the views that show, in layout order. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            CharSequence text = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (text != null && text.length() > 0) {
                System.out.println(text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                print(list.getAdapter().getView(i, null, list));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }
}
