package com.galreza.stumblr.tasks;

import android.os.Handler;

import com.galreza.stumblr.view.util.SetImageV;

public class FragmentLoadImageCallback implements Callback<FragmentLoadImageJob> {
	private Handler handler;

	public FragmentLoadImageCallback(Handler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public void started(FragmentLoadImageJob item) {
	}

	@Override
	public void finished(FragmentLoadImageJob item) {
		// Skip the update if the view's tag now names a different URL.
		if (item.tagsMatch()) {
			// Posted through the handler so the ImageView is changed on the handler's thread.
			handler.post(
				new SetImageV(null, null, item.getImageView(), item.getBitmap())
			);
		}
	}

	@Override
	public void failed(FragmentLoadImageJob item) {
	}

}
