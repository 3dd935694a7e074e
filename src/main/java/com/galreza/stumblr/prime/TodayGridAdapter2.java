/*
 * Grid adapter for MobileBlog items that shows each item's title and stored thumbnail. It starts a
 * GetUserPhotoJob at the width and height given to the constructor. A per-item queued flag limits
 * fetches to items not yet queued, or whose thumbnail is missing or recycled. Items with no avatar
 * URL are marked queued but get no job. A job is handed to Session.thumbnailFetcher only when
 * setFromCacheRecycle returns true. Each job receives this adapter's Handler and the gCallback
 * passed in.
 */
package com.galreza.stumblr.prime;

import android.os.Handler;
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
import com.galreza.stumblr.tasks.GetUserPhotoJob;

import java.util.ArrayList;

public class TodayGridAdapter2 extends ArrayAdapter<MobileBlog>
{
  private LayoutInflater layoutInflator;

  private BasicActivity context;

  private int textViewResourceId;

  /**
   * Requested image width, passed through to each GetUserPhotoJob along with height.
   */
  private int width;

  private int height;

  /**
   * Created on the thread that constructs the adapter, and given to every job.
   */
  private Handler handler = new Handler();

  private Callback<GetUserPhotoJob> gCallback;

  public TodayGridAdapter2(BasicActivity context, Callback<GetUserPhotoJob> gCallback, int textViewResourceId, int width, int height,
      ArrayList<MobileBlog> items)
  {
    super(context, textViewResourceId, items);
    this.context = context;
    this.textViewResourceId = textViewResourceId;
    this.height = height;
    this.width = width;

    this.gCallback = gCallback;
    layoutInflator = LayoutInflater.from(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    MobileBlog post = null;
    ViewHolder holder;
    if (convertView == null)
    {
      convertView = layoutInflator.inflate(textViewResourceId, null);
      holder = new ViewHolder();
      holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
      holder.title = (TextView) convertView.findViewById(R.id.titleLine);
      convertView.setTag(holder);
    }
    else
    {
      holder = (ViewHolder) convertView.getTag();
    }

    post = getItem(position);
    holder.imageView.setImageDrawable(new AstrientBitmapDrawable(post.getThumbnail()));
    holder.imageView.setTag(post.getAvatarUrl());
    // Example: an item already queued whose thumbnail is live and not recycled skips the fetch.
    // The same item with a recycled thumbnail is fetched again.
    if (!post.isAlreadyQueued() || (post.getThumbnail() == null) || post.getThumbnail().isRecycled())
    {
      // The flag is set before the URL check, so an item without an avatar URL is marked queued
      // even though no job runs.
      post.setAlreadyQueued(true);
      if (post.getAvatarUrl() != null)
      {
        GetUserPhotoJob job = new GetUserPhotoJob(context, holder.imageView, post, handler, gCallback, width, height);

        if (job.setFromCacheRecycle())
        {
          Session.thumbnailFetcher.execute(job);
        }
      }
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
