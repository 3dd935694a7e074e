package com.galreza.stumblr.prime;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.galreza.stumblr.AppTestCase;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;

import org.robolectric.RuntimeEnvironment;

/** What the viewer's tests share: logging in as the app does, and opening a blog's photo. */
final class Viewer {

    private Viewer() {
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in to the stand-in (or logs out, with null) as XauthLogin stores the user. */
    static User login(String email, String password) throws Exception {
        Session.logout(app());
        if (email == null) {
            return null;
        }
        Session.save(app(), JTumblr.instance.login(email, password));
        return Session.getUser(app());
    }

    /** Opens the blog, taps its photo at position, and starts the viewer from that intent. */
    static ViewPhoto open(String blogName, int position) throws Exception {
        Blog blog = new Blog();
        blog.setName(blogName);
        Intent i = new Intent(app(), ViewBlog.class).putExtra("blog", JTumblr.instance.toString(blog));
        ViewBlog viewBlog = AppTestCase.start(ViewBlog.class, i);
        final GridView grid = (GridView) viewBlog.findViewById(R.id.gridview);
        assertTrue(AppTestCase.waitFor(() -> grid.getAdapter().getCount() > position));
        grid.performItemClick(grid.getChildAt(position), position, 0);
        ViewPhoto viewPhoto = AppTestCase.start(ViewPhoto.class, AppTestCase.nextScreen(viewBlog));
        assertTrue(AppTestCase.waitFor(() -> "recycle".equals(page(viewPhoto).findViewById(R.id.preview).getTag())));
        return viewPhoto;
    }

    /** The view of the page the viewer shows. */
    static View page(ViewPhoto viewPhoto) {
        ViewPager pager = (ViewPager) viewPhoto.findViewById(R.id.fragmentpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i).findViewById(R.id.fragmentmain);
            if (v != null && Integer.valueOf(pager.getCurrentItem()).equals(v.getTag(R.id.handle))) {
                return v;
            }
        }
        return null;
    }
}
