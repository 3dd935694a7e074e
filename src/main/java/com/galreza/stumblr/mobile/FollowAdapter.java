/*
 * Lists blogs as rows of a tiny avatar plus a title. Every getView call clears the icon, tags it
 * with the avatar URL and queues a new LoadImageJob at size 0 by 0 on
 * Session.photoThumbnailFetcher. No cache check or tag comparison is made, so rebinding a row
 * always starts another load. Results go to the callback supplied by the caller.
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

import java.util.ArrayList;

public class FollowAdapter extends ArrayAdapter<MobileBlog> {

	private Callback<LoadImageJob> callback;
	private int viewId;
	private LayoutInflater layoutInflator;
	private BasicActivity context;

	public FollowAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId, ArrayList<MobileBlog> blogs) {
		super(context, viewId, blogs);
		
		this.viewId = viewId;
	
		this.callback = callback;
		
		this.context =  context;
		layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// We attempt to use a recycled view if we have one.
		if (v == null)
			v = layoutInflator.inflate(viewId, null);
		// If we have a record
		MobileBlog blog = getItem(position);
		if (blog != null) {
			ImageView iv = ((ImageView) v.findViewById(R.id.icon));
			// Clearing first stops a recycled row from showing the previous blog's avatar while
			// the new one loads.
			iv.setImageBitmap(null);
			// The tag records which avatar URL the recycled icon now belongs to.
			iv.setTag(blog.getTinyAvatarUrl());
			LoadImageJob imageJob = new LoadImageJob(this, context, iv, blog.getTinyAvatarUrl(), callback, 0,0,false);
			Session.photoThumbnailFetcher.execute(imageJob);
			// The title view is looked up without a null check, so the row layout must contain
			// R.id.title.
			final TextView tv = (TextView) v.findViewById(R.id.title);
			tv.setText(blog.getTitle());	
		}

		return v;
	}

}
