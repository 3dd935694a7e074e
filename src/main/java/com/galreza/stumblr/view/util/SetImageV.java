/*
 * Runnable that puts a bitmap into an ImageView and makes the view visible, then notifies the
 * adapter if one was given, otherwise the activity.
 */
package com.galreza.stumblr.view.util;

import android.graphics.Bitmap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.galreza.stumblr.prime.BasicActivity;

public class SetImageV implements Runnable {

	Bitmap bitmap;
	ImageView imageView;
	ArrayAdapter adapter;
	BasicActivity activity;
	
	public SetImageV(BasicActivity activity, ArrayAdapter adapter, ImageView iv, Bitmap bitmap) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.imageView = iv;
		this.adapter = adapter;
	}
	
	public void run() {
		imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
		// Forces the view visible whatever its prior state; this takes the place of the invalidate
		// call used in SetImage.
		imageView.setVisibility(ImageView.VISIBLE);
		if (adapter!=null) {
			adapter.notifyDataSetChanged();
		} else if (activity!=null) {
			activity.dataChanged(this);
		}
	}
	
}
