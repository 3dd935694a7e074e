/*
 * Receives finished image jobs and, only when the view is still tagged with the job's url, posts a
 * SetImageV built from the job's view and bitmap to the handler's thread.
 */
package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImageV;

public class LoadImageCallback implements Callback<LoadImageJob> {
	private Handler handler;
		
	public LoadImageCallback(Handler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void started(LoadImageJob item) {
	}

	@Override
	public void finished(LoadImageJob item) {
		if (item.tagsMatch()) {
			handler.post(
        		new SetImageV(null, null, item.getImageView(), item.getBitmap())
			);
		}
		
	}

	@Override
	public void failed(LoadImageJob item) {
		
	}

}
