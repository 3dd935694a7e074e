/*
 * Completion callback for GetPhotoJob: when the job reports its tags still match, it posts the
 * loaded bitmap to the handler so the job's image view is set on that thread. Started and failed
 * do nothing.
 */
package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImage;

public class SimpleSetCallback implements Callback<GetPhotoJob> {

	private Handler handler;

	public SimpleSetCallback(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void started(GetPhotoJob item) {
	}

	@Override
	public void finished(GetPhotoJob result) {
		// A job whose tags no longer match is ignored, leaving the view unchanged.
		if (result.tagsMatch()) {
			handler.post(new SetImage(null, null, result.getImageView(), result.getBitmap()));
		}
	}

	@Override
	public void failed(GetPhotoJob item) {
	}

}
