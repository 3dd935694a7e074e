/*
 * Completion callback for GetUserPhotoJob: when the job reports its tags still match, it posts the
 * loaded bitmap to the handler so the job's image view is set on that thread. Started and failed
 * do nothing.
 */
package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImage;

public class SimpleSetCallback2 implements Callback<GetUserPhotoJob> {

	private Handler handler;

	public SimpleSetCallback2(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void started(GetUserPhotoJob item) {
	}

	@Override
	public void finished(GetUserPhotoJob result) {
		// A job whose tags no longer match is ignored, leaving the view unchanged.
		if (result.tagsMatch()) {
			handler.post(new SetImage(null, null, result.getImageView(), result.getBitmap()));
		}
	}

	@Override
	public void failed(GetUserPhotoJob item) {
	}

}
