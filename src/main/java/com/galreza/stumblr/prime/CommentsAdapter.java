/*
 * Binds comment records into rows of a layout the caller chooses: the commenter's avatar, a flag
 * image, the name, the comment text, a relative age and an absolute timestamp. Images go through
 * LoadImageJob, which shows a cached bitmap at once and queues a network fetch on the shared
 * thumbnail fetcher only on a cache miss. Every view except the avatar icon is looked up and
 * skipped when absent. That lets one adapter serve layouts that lack the flag, title, description,
 * timestamp or date views.
 */
package com.galreza.stumblr.prime;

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
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.Days;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Comments Adapter class is a customized Array Adapter
 *
 * Used to load and set contents to the list
 *
 */
public class CommentsAdapter extends ArrayAdapter<ObjectCommentRecord> {
    private Callback<LoadImageJob> callback;
    private BasicActivity context;
    /**
     * One Date object is reused for every row's absolute date instead of allocating one per row;
     * this relies on getView running on the single UI thread.
     */
    private Date date = new Date();
    private LayoutInflater layoutInflator;
    private int viewId;
    /**
     * Target width and height for avatar loads; flag loads pass 0 by 0.
     */
    private int width;
    private int height;
    private Resources resources;

    public CommentsAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId,
            int width, int height, ArrayList<ObjectCommentRecord> entries) {
        super(context, viewId, entries);
        this.context = context;
        this.callback = callback;
        this.height = height;
        this.width = width;
        this.viewId = viewId;
        resources = context.getResources();
        layoutInflator = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = layoutInflator.inflate(viewId, null);
        }
        ObjectCommentRecord post = getItem(position);
        if (post != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            String url = JTumblr.instance.getBlogAvatarURL(post.getName(), JTumblr.AvatarSize.LARGE);
            // A missing avatar URL shows the launcher icon instead of starting a load.
            if (Strings.isNull(url)) {
                icon.setImageResource(R.drawable.ic_launcher);
            } else {
                // The tag holds the URL the icon was last bound to, so rebinding a row for the
                // same commenter keeps the current image and starts no load. A different URL
                // replaces the drawable with the cached bitmap, or with an empty drawable when the
                // cache returns null, until the queued fetch completes.
                if (!url.equals(icon.getTag()) || icon.getTag() == null) {
                    LoadImageJob task = new LoadImageJob(this, context, icon, url, callback, width,
                            height, true);
                    Bitmap bitmap = task.getFromCache();
                    icon.setImageDrawable(new AstrientBitmapDrawable(bitmap));
                    icon.setTag(url);
                    if (bitmap == null) {
                        Session.photoThumbnailFetcher.execute(task);
                    }
                }
            }
            icon = (ImageView) view.findViewById(R.id.flag);
            if (icon != null) {
                // The flag image name comes from the record's email address field, and the whole
                // URL is lowercased, so values that differ only in case map to the same image and
                // the same tag.
                url = ("http://www.appsite.example/images/flags/" + post.getEmailAddress() + ".gif")
                        .toLowerCase();
                if (!url.equals(icon.getTag()) || icon.getTag() == null) {
                    LoadImageJob task = new LoadImageJob(this, context, icon, url, callback, 0, 0, true);
                    Bitmap bitmap = task.getFromCache();
                    icon.setImageDrawable(new AstrientBitmapDrawable(bitmap));
                    icon.setTag(url);
                    if (bitmap == null) {
                        Session.photoThumbnailFetcher.execute(task);
                    }
                }
            }
            TextView tv = (TextView) view.findViewById(R.id.titleLine);
            if (tv != null) {
                tv.setText(post.getName());
            }
            tv = (TextView) view.findViewById(R.id.description);
            if (tv != null) {
                tv.setText(post.getComment());
            }
            tv = (TextView) view.findViewById(R.id.timestamp);
            if (tv != null) {
                Date d = new Date(post.getCreated());
                // Builds relative text from the creation time in milliseconds and the default
                // locale.
                String html = Days.getDaysString(resources, d.getTime(), Locale.getDefault());
                tv.setText(html);
            }
            tv = (TextView) view.findViewById(R.id.date);
            if (tv != null) {
                date.setTime(post.getCreated());
                String html = Dates.format(date, "yyyy-M-d HH:mm");
                tv.setText(html);
            }
        }
        return view;
    }
}
