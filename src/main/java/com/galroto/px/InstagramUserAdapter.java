/*
 * Turns InstagramUser items into list or grid rows: each row is inflated from the constructor's
 * layout id or reused, then its icon gets an image job and its two text views get the user's
 * names. Every image job carries this adapter, the activity, the callback and the width and height
 * stored at construction.
 */
package com.galroto.px;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galroto.search.InstagramUser;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;

import java.util.ArrayList;

public class InstagramUserAdapter extends ArrayAdapter<InstagramUser> {
	private LayoutInflater layoutInflator;
	private int height;
	private int width;
	private int viewId;
	private BasicActivity context;
	private Callback<LoadImageJob> callback;

	public InstagramUserAdapter(BasicActivity context, Callback<LoadImageJob> callback, int layoutId, int width, int height, ArrayList<InstagramUser> photos) {
		super(context, layoutId, photos);
		this.callback   = callback;
		this.height     = height;
		this.width      = width;
		this.viewId     = layoutId;
		this.context    = context;
		layoutInflator  = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A new row is inflated only when the list offers no view to reuse; a reused row has each
		// field found below overwritten.
		if (v == null) {
			v = layoutInflator.inflate(viewId, null);
		}
		InstagramUser ip = getItem(position);
		// When getItem returns null, the view is returned untouched, so a reused row keeps what it
		// showed before.
		if (ip != null) {
			ImageView iv = (ImageView) v.findViewById(R.id.icon);
			LoadImageJob job = new LoadImageJob(this, context, iv, ip.getProfile_picture(), callback, width, height, false);
			// The job is queued on the shared photo thumbnail fetcher only when setFromCache()
			// returns true.
			if (job.setFromCache()) {
				Session.photoThumbnailFetcher.execute(job);
			}
			TextView details = (TextView) v.findViewById(R.id.titleLine);
			// Both text views are optional, so a layout that lacks either id still renders; the
			// title line passes the username as the alternative to the full name.
			if (details != null) {
				details.setText(Strings.ifNull(ip.getFull_name(), ip.getUsername()));
			}
			details = (TextView) v.findViewById(R.id.username);
			if (details != null) {
				details.setText(ip.getUsername());
			}
		}
		return v;
	}
}
