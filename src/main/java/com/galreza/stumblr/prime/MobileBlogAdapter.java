/*
 * Fills list rows from a list of MobileBlog items, one inflated layout per row holding an avatar
 * image and four text fields. Avatars load through a LoadImageJob sized by the constructor's width
 * and height and reporting to the given callback. Any exception while binding is logged, and the
 * row is returned as far as it was filled.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;

import java.util.ArrayList;

public class MobileBlogAdapter extends ArrayAdapter<MobileBlog> {
    private LayoutInflater layoutInflator;
    private int viewId;
    private Callback<LoadImageJob> callback;
    private int height,width;
    private BasicActivity activity;
    
    public MobileBlogAdapter(BasicActivity activity, Callback<LoadImageJob> callback,int viewId, int width, int height,ArrayList<MobileBlog> items) {
    	super(activity,viewId, items); 
    	this.viewId = viewId;
    	this.layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.callback = callback;
    	this.height = height;
    	this.width = width;
    	this.activity = activity;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A null parent is passed, so the list's layout params are not applied; recycled views
			// are reused as they are, so each field below overwrites the previous row's content.
			view = layoutInflator.inflate(this.viewId, null);
		}
		try {
			MobileBlog item = getItem(position);
			if (item != null) {
				ImageView imageView = (ImageView)view.findViewById(R.id.icon); 
	        	LoadImageJob job = new LoadImageJob(this,activity,imageView,item.getAvatarUrl(),callback,this.width,this.height,true);
	        	// The job is queued on the session thumbnail fetcher only when setFromCache
	        	// returns true; otherwise no fetch is started.
	        	if (job.setFromCache()) {
	        		Session.photoThumbnailFetcher.execute(job);
	        	}

				TextView textView = (TextView)view.findViewById(R.id.titleLine);
				textView.setText(item.getTitle());
				
				textView = (TextView)view.findViewById(R.id.posts);
				// The post count is shown through Strings.getMagnitude rather than as a raw
				// number.
				textView.setText(Strings.getMagnitude(item.getPosts()));
				
				textView = (TextView)view.findViewById(R.id.description);
				textView.setText(item.getDescription());
				
				textView = (TextView)view.findViewById(R.id.name);
				textView.setText(item.getName());
			}
		} catch (Exception ex) {
			Log.e("null", "null", ex);
		}
		return view;
    }
}
