/*
 * Shows a grid of local image files, each as a thumbnail in the cell's icon view. The file's URI
 * string is both the load key and the ImageView tag, so a recycled cell already bound to the same
 * file is left as it is. Otherwise a LoadFileJob with the configured size is tried against the
 * cache and queued on Session.photoThumbnailFetcher only when setFromCache says a load is needed.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadFileJob;
import com.galreza.stumblr.tasks.LoadImageJob;

import java.io.File;
import java.util.ArrayList;

public class FilesGridAdapter extends ArrayAdapter<File> {

	private Callback<LoadImageJob> callback;
	private int width;
	private int height;
	private int viewId;
	private LayoutInflater layoutInflator;
	

	private BasicActivity context;
	

	public FilesGridAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId, int width, int height, ArrayList<File> files) {
		super(context, viewId, files);
		this.viewId = viewId;
		layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.callback = callback;

		this.height = height;

		this.width = width;
		this.context = context;
	
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// We attempt to use a recycled view if we have one.
		if (v == null)
			v = layoutInflator.inflate(viewId, null);
		File file = getItem(position);
		String imgUrl = Uri.fromFile(file).toString();
		
		
		
		
			// Grab the view
			ImageView iv = ((ImageView) v.findViewById(R.id.icon));

			// Comparing against the tag avoids restarting a load for a recycled cell that already
			// belongs to this file.
			if (!imgUrl.equals(iv.getTag()) || (iv.getTag() == null)) {
				LoadFileJob fileJob = new LoadFileJob(this, context, iv, imgUrl, callback, width, height, true);
				if(fileJob.setFromCache()) // We only do a job if we have to
					Session.photoThumbnailFetcher.execute(fileJob);
			}			
		
		return v;
	}

}
