/*
 * Adapter that turns MobileBlog entries into bookmark rows showing an avatar, a title and a name.
 * Each getView call reuses or inflates a row and clears the old icon. It then tags the ImageView
 * with the blog's tiny avatar URL and queues a LoadImageJob on Session's photo thumbnail fetcher,
 * which fills the icon in later.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;

public final class BookmarkListAdapter extends ArrayAdapter<MobileBlog> {
	private LayoutInflater layoutInflator;
	private Callback<LoadImageJob> callback;
	private BasicActivity context;
	public BookmarkListAdapter(BasicActivity context,Callback<LoadImageJob> callback) {
		super(context,R.layout.bookmarkrow);
		layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.callback = callback;
		this.context = context;
	}
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = layoutInflator.inflate(R.layout.bookmarkrow, null);
        }
        MobileBlog mobileBlog = getItem(position);
        if (mobileBlog != null) {
            ImageView iconView = (ImageView) v.findViewById(R.id.icon);
            // Clearing the bitmap keeps a reused row from showing the previous blog's avatar while
            // the new one loads. The tag records which URL this view now expects.
            iconView.setImageBitmap(null);
            iconView.setTag(mobileBlog.getTinyAvatarUrl());
    		LoadImageJob job = new LoadImageJob(this,context, iconView, mobileBlog.getTinyAvatarUrl(), callback, 0, 0, false);
            // A new job is queued on every getView call, including repeated calls for the same
            // position.
            Session.photoThumbnailFetcher.execute(job);
            TextView textView = (TextView)v.findViewById(R.id.title);
            textView.setText(mobileBlog.getTitle());
            TextView nameText = (TextView)v.findViewById(R.id.name);
            nameText.setText(mobileBlog.getName());
        }
        return v;
		
	}
	
}
