/*
 * Shows local image files as grid thumbnails, each keyed by its file URI string. Each cell's
 * ImageView tag remembers the URI it was last bound to. A new URI builds a LoadFileJob that fills
 * the icon from cache where it can, and the job is queued on the shared thumbnail fetcher only
 * when setFromCache returns true. The width and height given at construction are passed to every
 * job.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadFileJob;
import com.galreza.stumblr.tasks.LoadImageJob;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid Adapter class is a customized Array Adapter
 *
 * Used to load and set contents to the grid
 *
 */
public class FilesGridAdapter extends ArrayAdapter<File> {
    private int viewId;
    private LayoutInflater layoutInflator;
    private int width;
    private int height;
    private BasicActivity context;
    private Callback<LoadImageJob> callback;

    public FilesGridAdapter(BasicActivity context, Callback<LoadImageJob> callback, int viewId,
            int width, int height, ArrayList<File> entries) {
        super(context, viewId, entries);
        this.viewId = viewId;
        layoutInflator = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.callback = callback;
        this.height = height;
        this.width = width;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = layoutInflator.inflate(viewId, null);
        }
        File file = getItem(position);
        // Uri.fromFile throws on a null file, so every entry in the list must be non-null.
        String url = Uri.fromFile(file).toString();
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // Work is skipped when the recycled cell already shows this file, so scrolling back and
        // forth does not restart loads. The cell layout must contain an icon view, because the
        // result of this lookup is used without a null check.
        if (!url.equals(icon.getTag()) || icon.getTag() == null) {
            LoadFileJob task = new LoadFileJob(this, context, icon, url, callback, width, height, true);
            if (task.setFromCache()) {
                Session.photoThumbnailFetcher.execute(task);
            }
        }
        return view;
    }
}
