/*
 * Completion callback for image-loading jobs: when the job reports its tags still match, it posts
 * the bitmap to the handler so the image view is set on that handler's thread. Started and failed
 * do nothing.
 */
package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImage;

public class SimpleLoadImageCallback implements Callback<LoadImageJob> {

	private Handler handler;
	
	public SimpleLoadImageCallback(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void started(LoadImageJob item) {
	}

	@Override
	public void finished(LoadImageJob result) {
		// A job whose tags no longer match is dropped without touching the view.
		if (result.tagsMatch()) {
			handler.post(new SetImage(null, null, result.getImageView(), result.getBitmap()));
		}
	}

	@Override
	public void failed(LoadImageJob item) {
	}
	
}
