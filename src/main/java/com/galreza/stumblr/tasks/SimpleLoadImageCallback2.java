/*
 * Completion callback for the second kind of image-loading job. When the job reports its tags
 * still match, it posts a runnable that wraps the bitmap in a drawable and sets it on the job's
 * view through the handler. Started and failed do nothing.
 */
package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.galreza.stumblr.net.AstrientBitmapDrawable;

public class SimpleLoadImageCallback2 implements Callback<LoadImageJob2> {

	private Handler handler;

	public SimpleLoadImageCallback2(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void started(LoadImageJob2 item) {
	}

	@Override
	public void finished(LoadImageJob2 result) {
		// A job whose tags no longer match is dropped without touching the view.
		if (result.tagsMatch()) {
			handler.post(new SetImage(result.getImageView(), result.getBitmap()));
		}
	}

	@Override
	public void failed(LoadImageJob2 item) {
	}

	/**
	 * Runs on the handler's thread, wrapping the bitmap in an AstrientBitmapDrawable and
	 * invalidating the view so it redraws.
	 */
	class SetImage implements Runnable {

		Bitmap bitmap;
		ImageView imageView;

		public SetImage(ImageView imageView, Bitmap bitmap) {
			this.bitmap = bitmap;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
			imageView.invalidate();
		}

	}

}
