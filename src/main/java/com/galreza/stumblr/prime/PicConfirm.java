/*
 * Shows a picked image with a caption box and returns the user's choice to publish it now or queue
 * it. onCreate starts loading the intent's data URI as a 300 by 300 image. finished posts the
 * bitmap to the view only if the view's tag still matches. Both buttons return the same URI with a
 * merged caption, and queue also adds a flag.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LoadFileJob;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.SetImage;

public class PicConfirm extends BasicActivity implements OnClickListener, Callback<LoadImageJob>
{
	private Uri uri;
	private String captionExtra;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picconfirm);
		uri = getIntent().getData();
		captionExtra = getIntent().getStringExtra("captionextra");
		ImageView imageView = (ImageView) findViewById(R.id.pic);
		// The tag is the URI string so that finished can match the loaded job against this view.
		imageView.setTag(uri.toString());
		LoadFileJob job = new LoadFileJob(uri.toString(), this, imageView, uri.toString(), this, 300, 300, true);
		Session.photoThumbnailFetcher.execute(job);
		findViewById(R.id.publish).setOnClickListener(this);
		findViewById(R.id.queue).setOnClickListener(this);
	}
	
	public void started(LoadImageJob item)
	{
		
	}
	
	public void finished(LoadImageJob job)
	{
		// Applies the bitmap only when the job's URL still equals the view tag, posting it through
		// the handler created with the activity.
		if (job.getUrl().equals(job.getImageView().getTag()))
		{
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}
	
	public void failed(LoadImageJob item)
	{
		
	}

	public void onClick(View view)
	{
		if (view.getId() == R.id.close)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		
		else if (view.getId() == R.id.publish)
		{
			String caption = ((EditText) findViewById(R.id.description)).getText().toString();
			
			// An empty typed caption falls back to the extra; otherwise the extra is appended, so
			// typed "Hi" with extra "via x" gives "Hi<br/><br/>via x".
			if (Strings.isNull(caption))
			{
				caption = captionExtra;
			}
			
			else if (!Strings.isNull(captionExtra))
			{
				caption += "<br/><br/>" + captionExtra;
			}
			
			Intent intent = new Intent();
			intent.setData(getIntent().getData());
			intent.putExtra("caption", caption);
			setResult(RESULT_OK, intent);
			finish();
		}
		
		else if (view.getId() == R.id.queue)
		{
			String caption = ((EditText) findViewById(R.id.description)).getText().toString();
			
			if (Strings.isNull(caption))
			{
				caption = captionExtra;
			}
			
			else if (!Strings.isNull(captionExtra))
			{
				caption += "<br/><br/>" + captionExtra;
			}
			
			Intent intent = new Intent();
			intent.setData(getIntent().getData());
			intent.putExtra("caption", caption);
			// Same result as publish plus queue set to true, letting the caller tell the two
			// choices apart.
			intent.putExtra("queue", true);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
}
