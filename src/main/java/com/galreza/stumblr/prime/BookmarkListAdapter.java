/*
 * Shows bookmarked blogs as bookmarkrow rows with a tiny avatar, a title and a name. Every bind
 * clears the recycled icon and queues a fresh avatar load on the shared thumbnail fetcher, which
 * reports to the callback given by the caller.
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

public final class BookmarkListAdapter extends ArrayAdapter<MobileBlog> {
    private BasicActivity context;
    private Callback<LoadImageJob> callback;
    /**
     * Field initializers run after the super constructor, so getContext already returns the
     * activity here.
     */
    private LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);

    public BookmarkListAdapter(BasicActivity context, Callback<LoadImageJob> callback) {
        super(context, R.layout.bookmarkrow);
        this.callback = callback;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflating with a null parent means layout parameters on the row's root element are
            // not applied.
            view = layoutInflator.inflate(R.layout.bookmarkrow, null);
        }
        MobileBlog post = getItem(position);
        if (post != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            // Clearing the bitmap and retagging the icon with the avatar URL keeps a recycled row
            // from showing the previous blog's avatar, and the tag records which URL the row now
            // expects. There is no cache check, so each bind queues a load even when the row
            // already shows that avatar.
            icon.setImageBitmap(null);
            icon.setTag(post.getTinyAvatarUrl());
            LoadImageJob task = new LoadImageJob(this, context, icon, post.getTinyAvatarUrl(),
                    callback, 0, 0, true);
            Session.photoThumbnailFetcher.execute(task);

            TextView tv = (TextView) view.findViewById(R.id.title);
            String title = post.getTitle();
            tv.setText(title);
            tv = (TextView) view.findViewById(R.id.name);
            title = post.getName();
            tv.setText(title);
        }
        return view;
    }
}
