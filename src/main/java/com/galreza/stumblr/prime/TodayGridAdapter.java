/*
 * Grid adapter for MobileBlog items that shows each item's title and stored thumbnail, then loads
 * its avatar. Each getView tags the ImageView with the avatar URL and builds a LoadImageJob for a
 * 256 by 256 image. The job goes to Session.photoThumbnailFetcher only when setFromCacheRecycle
 * returns false. The URL tag lets a callback check that a recycled view still belongs to the item
 * the image was loaded for, the check Transfers.finished makes.
 */
package com.galreza.stumblr.prime;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;

import java.util.ArrayList;

public class TodayGridAdapter extends ArrayAdapter<MobileBlog>
{
	private LayoutInflater layoutInflator;

	private BasicActivity context;

	private int textViewResourceId;

	private Callback<LoadImageJob> callback;

	public TodayGridAdapter(BasicActivity context,
			Callback<LoadImageJob> callback, int textViewResourceId,
			ArrayList<MobileBlog> items)
	{
		super(context, textViewResourceId, items);
		this.callback = callback;
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		layoutInflator = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The holder keeps the two child views on the row's tag, so recycled rows skip
		// findViewById.
		ViewHolder holder;
		if (convertView == null)
		{
			convertView = layoutInflator.inflate(textViewResourceId, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.icon);
			holder.title = (TextView) convertView
					.findViewById(R.id.titleLine);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		MobileBlog post = getItem(position);
		holder.imageView
				.setImageDrawable(new AstrientBitmapDrawable(post.getThumbnail()));
		// Set on every bind, since a recycled view may still carry the previous item's URL.
		holder.imageView.setTag(post.getAvatarUrl());

		LoadImageJob job = new LoadImageJob(this, context, holder.imageView, post
				.getAvatarUrl(), callback, 256,
				256, true);
		// A job is built on every bind, including rebinds of the same row.
		if (!job.setFromCacheRecycle())
		{
			Session.photoThumbnailFetcher.execute(job);
		}

		holder.title.setText(post.getTitle());
		return convertView;
	}

	static class ViewHolder
	{
		ImageView imageView;

		TextView title;
	}

}
