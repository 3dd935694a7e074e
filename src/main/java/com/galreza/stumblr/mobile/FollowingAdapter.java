/*
 * Binds blogs to rows showing a title and a tiny avatar, using its own SimpleLoadImageCallback
 * rather than one passed in. Each getView clears the icon and sets the title when the layout has
 * one. It then tags the icon with the avatar URL and queues a LoadImageJob at size 0 by 0 on
 * Session.photoThumbnailFetcher, with no cache check.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.os.Handler;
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
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;

import java.util.ArrayList;

public class FollowingAdapter extends ArrayAdapter<MobileBlog> {

	private BasicActivity context;
	private int viewId;
	private LayoutInflater layoutInflator;

	/**
	 * Built when the adapter is constructed, so the Handler binds to the Looper of the thread that
	 * creates the adapter.
	 */
	Callback<LoadImageJob> callback = new SimpleLoadImageCallback(new Handler());

	public FollowingAdapter(BasicActivity context, int viewId, ArrayList<MobileBlog> blogs) {
		super(context, viewId, blogs);
		this.viewId = viewId;
		this.context = context;

		layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// We attempt to use a recycled view if we have one.
		if (v == null)
			v = layoutInflator.inflate(viewId, null);
		// If we have a record
		final MobileBlog blog = getItem(position);
		if (blog != null) {
			ImageView iv = ((ImageView) v.findViewById(R.id.icon));
			// Clearing the bitmap keeps a recycled row from showing the previous blog's avatar
			// during the load.
			iv.setImageBitmap(null);
			TextView tv = (TextView) v.findViewById(R.id.title);
			// The title view is optional in the layout.
			if (tv != null)
				tv.setText(blog.getTitle());
			iv = ((ImageView) v.findViewById(R.id.icon));
			iv.setImageBitmap(null);
			// The tag records which avatar URL this icon is now bound to.
			iv.setTag(blog.getTinyAvatarUrl());
			LoadImageJob imageJob = new LoadImageJob(this, context, iv, blog.getTinyAvatarUrl(), callback, 0,0,false);
			Session.photoThumbnailFetcher.execute(imageJob);
		}

		return v;
	}

}
