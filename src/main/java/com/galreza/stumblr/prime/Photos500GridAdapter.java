package com.galreza.stumblr.prime;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.galroto.px.Photo500;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.Get500PhotoJob;

import java.util.ArrayList;

public class Photos500GridAdapter extends ArrayAdapter<Photo500> {
	private LayoutInflater layoutInflator;
	private int viewId;
	private int height;
	private int width;
	private Callback<Get500PhotoJob> gCallback;
	private Handler handler = new Handler();
	private BasicActivity activity;
	
	public Photos500GridAdapter(BasicActivity activity, Callback<Get500PhotoJob> gCallback, int viewId,
			int width, int height, ArrayList<Photo500> items) {
		super(activity, viewId, items);
		this.viewId = viewId;
		this.layoutInflator = LayoutInflater.from(activity);
		this.height = height;
		this.width = width;
		this.gCallback = gCallback;
		this.activity = activity;
	}	

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;		

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = layoutInflator.inflate(viewId, null);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            holder.notes = (TextView) convertView.findViewById(R.id.notecount);
            holder.description = (TextView) convertView.findViewById(R.id.description);            
            
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews
            // and the ImageView.
            holder = (ViewHolder) convertView.getTag();
        }

		// Any failure while binding is logged, and the row is returned as it is, so one bad item
		// does not stop the grid from drawing.
		try {            
			Photo500 photo = getItem(position);

	        holder.imageView.setImageDrawable(new AstrientBitmapDrawable(photo.getThumbnail()));
	        // Views are reused across positions, so the tag records which photo this view now
	        // shows.
	        holder.imageView.setTag(photo.getImage_url());
	        // A fetch is queued when the photo was never queued or its thumbnail is missing or
	        // recycled, so a thumbnail dropped on scroll is loaded again.
	        if (!photo.isAlreadyQueued() || photo.getThumbnail() == null || photo.getThumbnail().isRecycled()) {
				
				// The flag is set before the job starts, so repeated getView calls for the same
				// row do not queue duplicate fetches.
				photo.setAlreadyQueued(true);
		        
				Get500PhotoJob job = new Get500PhotoJob(activity, holder.imageView, photo, handler, gCallback, width, height);		        
				// Only jobs for which setFromCacheRecycle returns true go to the shared thumbnail
				// fetcher.
				if (job.setFromCacheRecycle()) {
					Session.thumbnailFetcher.execute(job);
				}
	        }	        
	        
	        if (!Strings.isNull(photo.getDescription()) && holder.description != null) {
	        	holder.description.setText(photo.getDescription());
	        } else if (holder.description != null) {
	        	holder.description.setText("");
	        }
	        
	        if (holder.notes != null && !Strings.isNull(photo.getName())) {
	        	holder.notes.setText(photo.getName());
	        } else if (holder.notes != null) {
	        	holder.notes.setText("");
	        }
		} catch (Exception e) {
			Log.e("null", "null", e);
		}
		return convertView;
	}

		
	
	static class ViewHolder {
		TextView description;
		TextView notes;
		ImageView imageView;
	}
}
