/*
 * Lists followed blogs with a tiny avatar and a title, using a row layout and a load callback that
 * the caller supplies. Each bind resets the icon and submits a new avatar load to the shared
 * thumbnail fetcher.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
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

import java.util.ArrayList;

public class FollowAdapter extends ArrayAdapter<MobileBlog> {
    private Callback<LoadImageJob> callback;
    private BasicActivity context;
    private LayoutInflater layoutInflator;
    private int viewId;

    public FollowAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId,
            ArrayList<MobileBlog> entries) {
        super(context, viewId, entries);
        this.viewId = viewId;
        this.callback = callback;
        this.context = context;
        layoutInflator = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflating with a null parent drops layout parameters on the inflated root element.
            view = layoutInflator.inflate(viewId, null);
        }
        MobileBlog post = getItem(position);
        if (post != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            // Clearing the bitmap before retagging keeps a recycled row from showing the previous
            // blog's avatar, and the tag records the URL the row now expects. Each bind queues a
            // load without checking the cache or the old tag.
            icon.setImageBitmap(null);
            icon.setTag(post.getTinyAvatarUrl());
            LoadImageJob task = new LoadImageJob(this, context, icon, post.getTinyAvatarUrl(),
                    callback, 0, 0, true);
            Session.photoThumbnailFetcher.execute(task);

            TextView tv = (TextView) view.findViewById(R.id.title);
            String title = post.getTitle();
            // The layout must contain both a title view and an icon view, since neither lookup is
            // null-checked.
            tv.setText(title);
        }
        return view;
    }
}
