/*
 * Shows the blogs a user follows, each with its title and tiny avatar. Unlike the adapters that
 * take a callback, it creates its own load callback, a SimpleLoadImageCallback bound to a Handler.
 * Every bind clears the icon, fills the title when the layout has one, and queues a fresh avatar
 * load on the shared thumbnail fetcher.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;

import java.util.ArrayList;

public class FollowingAdapter extends ArrayAdapter<MobileBlog> {
    /**
     * new Handler() throws on a thread without a Looper, so this adapter must be constructed on a
     * thread that has one, such as the UI thread.
     */
    Callback<LoadImageJob> callback = new SimpleLoadImageCallback(new Handler());
    private BasicActivity context;
    private LayoutInflater layoutInflator;
    private int viewId;

    public FollowingAdapter(BasicActivity context, int viewId, ArrayList<MobileBlog> posts) {
        super(context, viewId, posts);
        this.viewId = viewId;
        this.context = context;
        layoutInflator = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = layoutInflator.inflate(viewId, null);
        }
        MobileBlog post = getItem(position);
        if (post != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageBitmap(null);
            TextView tv = (TextView) view.findViewById(R.id.title);
            // The title view is optional; the icon view is not, because it is used without a
            // check.
            if (tv != null) {
                String title = post.getTitle();
                tv.setText(title);
            }
            icon = (ImageView) view.findViewById(R.id.icon);
            icon.setImageBitmap(null);
            // Tagging with the avatar URL records which image this recycled row now expects,
            // before the load is queued.
            icon.setTag(post.getTinyAvatarUrl());
            LoadImageJob task = new LoadImageJob(this, context, icon, post.getTinyAvatarUrl(),
                    callback, 0, 0, true);
            Session.photoThumbnailFetcher.execute(task);
        }
        return view;
    }
}
