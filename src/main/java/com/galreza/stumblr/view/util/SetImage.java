/*
 * Runnable that puts a bitmap into an ImageView and redraws it, then notifies the adapter if one
 * was given, otherwise the activity.
 */
package com.galreza.stumblr.view.util;

import android.graphics.Bitmap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.galreza.stumblr.prime.BasicActivity;

public class SetImage implements Runnable {

	Bitmap bitmap;
	ImageView imageView;
	ArrayAdapter adapter;
	BasicActivity activity;
	
	public SetImage(BasicActivity activity, ArrayAdapter adapter, ImageView iv, Bitmap bitmap) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.imageView = iv;
		this.adapter = adapter;
	}
	
	/**
	 * Changes a view, so it has to run on the UI thread. If adapter and activity are both null,
	 * nothing is notified.
	 */
	public void run() {
		imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
		imageView.invalidate();
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		} else if (activity!=null) {
			activity.dataChanged(this);
		}
	}
	
}
