/*
 * Completion callback for Get500PhotoJob: when the job reports its tags still match, it posts the
 * loaded bitmap to the handler so the job's image view is updated on that thread. Started and
 * failed do nothing.
 */
package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImage;

public class SimpleSet500Callback implements Callback<Get500PhotoJob> {

	private Handler handler;

	public SimpleSet500Callback(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void started(Get500PhotoJob item) {
	}

	@Override
	public void finished(Get500PhotoJob result) {
		// A job whose tags no longer match is ignored, leaving the view as it is.
		if (result.tagsMatch()) {
			handler.post(new SetImage(null, null, result.getImageView(), result.getBitmap()));
		}
	}

	@Override
	public void failed(Get500PhotoJob item) {
	}

}
