/*
 * Turns User items into grid or list cells: each cell is inflated from the constructor's layout id
 * or reused, its icon gets an image job for the user picture, and its two text views get the full
 * name and username. It follows the same steps as the Instagram user adapter but queues jobs on
 * Session.thumbnailFetcher.
 */
package com.galroto.px;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;

import java.util.ArrayList;

public class TodayGridAdapter extends ArrayAdapter<User> {
	private LayoutInflater layoutInflator;
	private int height;
	private int width;
	private int viewId;
	private BasicActivity context;
	private Callback<LoadImageJob> callback;

	public TodayGridAdapter(BasicActivity context, Callback<LoadImageJob> callback, int layoutId, int width, int height, ArrayList<User> photos) {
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
		if (v == null) {
			v = layoutInflator.inflate(viewId, null);
		}
		User ip = getItem(position);
		// A null item leaves the view as it is, so a reused cell keeps its old content.
		if (ip != null) {
			ImageView iv = (ImageView) v.findViewById(R.id.icon);
			LoadImageJob job = new LoadImageJob(this, context, iv, ip.getUserpic_url(4), callback, width, height, false);
			// The job is queued only when setFromCache() returns true.
			if (job.setFromCache()) {
				Session.thumbnailFetcher.execute(job);
			}
			TextView details = (TextView) v.findViewById(R.id.titleLine);
			// Each text view is set only if the layout contains it.
			if (details != null) {
				details.setText(ip.getFullname());
			}
			details = (TextView) v.findViewById(R.id.username);
			if (details != null) {
				details.setText(ip.getUsername());
			}
		}
		return v;
	}
}
