/*
 * Binds MobileBlog entries into grid cells that show each blog's title and avatar. Each bind
 * builds a LoadImageJob for the avatar at 256 by 256, reporting to the callback given to the
 * constructor, and may hand it to Session.photoThumbnailFetcher.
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

public class TodayGridAdapter extends ArrayAdapter<MobileBlog> {
	private BasicActivity context;
	private LayoutInflater layoutInflator;
	private Callback<LoadImageJob> callback;
	
	public TodayGridAdapter(BasicActivity context, Callback<LoadImageJob> callback, int gridResId, ArrayList<MobileBlog> sites) {
		super(context, gridResId, sites);
		this.callback = callback;
		this.context = context;
		layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    /**
     * New cells are always inflated from R.layout.todaythumbnail, whatever gridResId the
     * constructor received. Reused cells keep their existing views.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = layoutInflator.inflate(R.layout.todaythumbnail, null);
        }

		MobileBlog site = getItem(position);
        if (site != null) {
        	ImageView icon = (ImageView) v.findViewById(R.id.icon);
        	LoadImageJob loadImage = new LoadImageJob(this, context, icon, site.getAvatarUrl(), callback, 256, 256, true);
    		// The job is handed to the shared fetcher only when setFromCache returns true;
    		// otherwise nothing more is queued for this cell.
    		if (loadImage.setFromCache()) Session.photoThumbnailFetcher.execute(loadImage);

            TextView titleLine = (TextView) v.findViewById(R.id.titleLine);
            titleLine.setText(site.getTitle());
        }
        return v;
    }
}
