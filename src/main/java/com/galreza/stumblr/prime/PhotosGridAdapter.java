/*
 * Binds MobilePhoto items to grid or list cells, reusing inflated cells through a ViewHolder kept
 * in each view's tag. For each cell, getView picks one of three image-loading paths from the
 * layout resource and the obeyLarge flag. It then fills in the caption, blog name, age, note count
 * and a GIF marker from the photo and its Post. Image jobs go to the shared
 * Session.photoThumbnailFetcher and report back through the two callbacks given at construction.
 */
package com.galreza.stumblr.prime;

import android.content.res.Resources;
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
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.GetPhotoJob;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.Days;

import java.util.ArrayList;
import java.util.Locale;

public class PhotosGridAdapter extends ArrayAdapter<MobilePhoto>
{
	private LayoutInflater layoutInflator;
	private Resources resources;
	private BasicActivity activity;
	private Handler handler = new Handler();
	private Callback<LoadImageJob> callback;
	private Callback<GetPhotoJob> gCallback;
	/**
	 * viewId is the layout inflated for every cell and also selects the wide-thumbnail path; width
	 * and height are passed unchanged to each image job.
	 */
	private int viewId, height, width;
	/**
	 * When set, and the layout is not the wide one, cells load the size-specific URL from getURL
	 * instead of the photo's own thumbnail.
	 */
	private boolean obeyLarge;

	public PhotosGridAdapter(BasicActivity activity, Callback<GetPhotoJob> gCallback, Callback<LoadImageJob> callback, int viewId, int width, int height, ArrayList<MobilePhoto> photos)
	{
		super(activity, viewId, photos);
		this.viewId = viewId;
		this.layoutInflator = LayoutInflater.from(activity);
		this.resources = activity.getResources();
		this.callback = callback;
		this.height = height;
		this.width = width;
		this.gCallback = gCallback;
		this.activity = activity;
	}
	
	public boolean isObeyLarge()
	{
		return obeyLarge;
	}

	public void setObeyLarge(boolean obeyLarge)
	{
		this.obeyLarge = obeyLarge;
	}

	public Callback<GetPhotoJob> getGCallback()
	{
		return gCallback;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		
		// A null convertView means there is no recycled cell, so one is inflated and its child
		// lookups are cached in a holder stored as the tag; otherwise that holder is reused.
		if (convertView == null)
		{
			convertView = layoutInflator.inflate(viewId, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
			holder.author = (TextView) convertView.findViewById(R.id.author);
			holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
			holder.notes = (TextView) convertView.findViewById(R.id.notecount);
			holder.mediaType = (TextView) convertView.findViewById(R.id.mediatype);
		    holder.description = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		}
		
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		try
		{
			MobilePhoto photo = getItem(position);
			
			if (viewId == R.layout.widephotothumbnail)
			{
				// Leaves the image alone when the view already shows this photo's mid URL and the
				// thumbnail is present and not recycled, so scrolling does not restart a load.
				if (photo.getMidUrl().equals(holder.imageView.getTag()) && holder.imageView.getTag() != null && photo.getThumbnail() != null && !photo.getThumbnail().isRecycled())
				{
					
				}
				
				else
				{
					LoadImageJob job = new LoadImageJob(this, activity, holder.imageView, photo.getMidUrl(), callback, width, height, true);
					
					// The job is queued on the shared fetcher only when setFromCache returns true.
					if (job.setFromCache())
					{
						Session.photoThumbnailFetcher.execute(job);
					}
				}
			}
			
			else if (obeyLarge)
			{
				String url = photo.getURL(width, height);
				LoadImageJob job = new LoadImageJob(this, activity, holder.imageView, url, callback, width, height, true);
				
				if (job.setFromCacheRecycle())
				{
					Session.photoThumbnailFetcher.execute(job);
				}
			}
			
			else
			{
				holder.imageView.setImageDrawable(new AstrientBitmapDrawable(photo.getThumbnail()));
				holder.imageView.setTag(photo.getOriginalUrl());
				
				// Marking the photo queued before creating the job stops later getView calls from
				// queuing it again while its thumbnail stays usable; a missing or recycled
				// thumbnail queues it again.
				if (!photo.isAlreadyQueued() || photo.getThumbnail() == null || photo.getThumbnail().isRecycled())
				{
					photo.setAlreadyQueued(true);
					GetPhotoJob job = new GetPhotoJob(activity, holder.imageView, photo, handler, gCallback, width, height);
					
					if (job.setFromCacheRecycle())
					{
						Session.photoThumbnailFetcher.execute(job);
					}
				}
			}
			
			if (holder.description != null)
			{
				holder.description.setText(Strings.isNull(photo.getCaption()) ? "" : photo.getCaption());
			}
			
			Post post = photo.getPost();
			
			if (post != null)
			{
				if (holder.author != null)
				{
					holder.author.setText(post.getBlog_name());
				}
				
				if (holder.timestamp != null)
				{
					// The post timestamp is multiplied by a long 1000 to turn seconds into
					// milliseconds, so 1500000000 becomes 1500000000000, which is too large for an
					// int.
					holder.timestamp.setText(Days.getDaysString(resources, post.getTimestamp() * 1000L, Locale.getDefault()));
				}
				
				if (holder.notes != null)
				{
					holder.notes.setText(resources.getString(R.string.notecount, Session.numberFormat.format(post.getNote_count())));
				}
			}
			
			if (holder.mediaType != null)
			{
				if (photo.isGif())
				{
					holder.mediaType.setText("GIF");
				}
				
				else
				{
					holder.mediaType.setText("");
				}
			}
		}
		
		catch (Exception e)
		{
			// Any exception while binding is logged, and the cell is returned with whatever was
			// set before the failure.
			Log.e("null", "null", e);
		}
		
		return convertView;
	}
	
	/**
	 * Any field may be null when the inflated layout lacks that id, which is why getView checks
	 * each text field before use.
	 */
	static class ViewHolder
	{
		ImageView imageView;
		TextView timestamp, description, notes, mediaType, author;
	}
}
