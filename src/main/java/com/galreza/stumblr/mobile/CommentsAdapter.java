/*
 * Renders each comment record into a recycled or freshly inflated row: the commenter's avatar, an
 * optional flag image, the name, the comment text and two forms of the creation time. Images come
 * from LoadImageJob. A cached bitmap is shown at once, and on a cache miss the job is queued on
 * Session.photoThumbnailFetcher with the shared callback. Each ImageView's tag holds the URL it
 * was last bound to, so a recycled row already showing that URL skips the work.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Dates;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.JTumblr;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.Days;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CommentsAdapter extends ArrayAdapter<ObjectCommentRecord> {

	/**
	 * Receives the image-load events for every avatar and flag job this adapter queues.
	 */
	private Callback<LoadImageJob> callback;
	private int width;
	private int height;
	private int viewId;
	private LayoutInflater layoutInflator;
	private BasicActivity context;
	/**
	 * Reused across rows; its time is overwritten before each format, so no Date is allocated per
	 * row.
	 */
	private Date date = new Date();
	private Resources resources;

	public CommentsAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId, int width, int height, ArrayList<ObjectCommentRecord> notifications) {
		super(context, viewId, notifications);
		this.context = context;
		this.callback = callback;
		this.height = height;

		this.width = width;
		this.viewId = viewId;
		this.resources = context.getResources();
		layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// We attempt to use a recycled view if we have one.
		if (v == null)
			v = layoutInflator.inflate(viewId, null);
		// If we have a record
		final ObjectCommentRecord record = getItem(position);
		// A row whose item is null is returned as inflated or recycled, untouched.
		if (record != null) {
			ImageView iv = (ImageView) v.findViewById(R.id.icon);
			// Let's see if we are required to load any images
			String url = JTumblr.instance.getBlogAvatarURL(record.getName(), JTumblr.AvatarSize.LARGE);
			if (Strings.isNull(url))
				iv.setImageResource(R.drawable.ic_launcher);
			else if (!url.equals(iv.getTag()) || (iv.getTag() == null)) {
				LoadImageJob imageJob = new LoadImageJob(this, context, iv, url, callback, width, height, false);
				Bitmap b = imageJob.getFromCache();
				// Temporarily tag with URL while loading
					iv.setImageDrawable(new AstrientBitmapDrawable(b));
					// The cached bitmap, possibly null, replaces whatever a recycled row showed
					// before, and the tag marks the view as bound to this avatar.
					iv.setTag(url);
					if(b==null)
					Session.photoThumbnailFetcher.execute(imageJob);
						
			}
			iv = (ImageView) v.findViewById(R.id.flag);
			// The flag view is optional in the layout; rows without it skip the flag load.
			if (iv != null) {
				// The flag URL is built from the record's email address and lowercased, so
				// addresses differing only in case give the same URL and tag.
				url = ("http://flags.example/images/flags/" + record.getEmailAddress() + ".gif").toLowerCase();
				if (!url.equals(iv.getTag()) || (iv.getTag() == null)) {
					// Flag jobs get a size of 0 by 0 rather than the configured avatar width and
					// height.
					LoadImageJob imageJob = new LoadImageJob(this, context, iv, url, callback, 0, 0, false);
					Bitmap b = imageJob.getFromCache();
					iv.setImageDrawable(new AstrientBitmapDrawable(b));
					
					// Temporarily tag with URL while loading
					iv.setTag(url);
					if(b==null)
					Session.photoThumbnailFetcher.execute(imageJob);

						
				}
			}
			TextView tv = (TextView) v.findViewById(R.id.titleLine);
			if (tv != null)
				tv.setText(record.getName());

			tv = (TextView) v.findViewById(R.id.description);
			if (tv != null)
				tv.setText(record.getComment());

			tv = (TextView) v.findViewById(R.id.timestamp);
			if (tv != null) {
				// Shows Days' string for the creation time, built with the app resources and the
				// device locale; the date field below shows the absolute time.
				tv.setText(Days.getDaysString(resources,record.getCreated(), Locale.getDefault()));
			}
			tv = (TextView) v.findViewById(R.id.date);
			if (tv != null) {
				date.setTime(record.getCreated());
				tv.setText(Dates.format(date, "yyyy-M-d HH:mm"));
			}
		}

		return v;
	}

}
