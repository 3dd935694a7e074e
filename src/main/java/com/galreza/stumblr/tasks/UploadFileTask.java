/*
 * Starts UploadService for a local file with a caption and a queue flag. A file outside
 * Session.uploadsDir is first copied there, so the service always receives a file inside that
 * directory. onPreExecute shows a toast naming the URI. Errors are only logged, so a failed copy
 * or conversion starts no upload.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lorverio.android.util.FileUtil;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.UploadService;

import java.io.File;
import java.net.URI;

public class UploadFileTask extends AsyncTask<Void, Void, Void> {
	private Context context;
	private boolean queue;
	private Uri uri;
	private String caption;
	
	public UploadFileTask(Context context, Uri uri, String caption,
			boolean queue) {
		super();
		this.uri = uri;
		this.caption = caption;
		this.context = context;
		this.queue = queue;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			// mkdirs is harmless when the directory already exists.
			Session.uploadsDir.mkdirs();
			Intent i = new Intent(context, UploadService.class);
			i.putExtra("caption", caption);
			i.putExtra("queue", queue);
			// The Uri must be a file URI that java.net.URI and File accept; any other URI throws
			// and is logged.
			File source = new File(URI.create(uri.toString()));
			File destination;
			// A file already inside the uploads directory is sent as is, without a copy.
			if(source.getParentFile().equals(Session.uploadsDir))
			{
				i.setData (Uri.fromFile(source));
			}
			else
			{
				// The copy keeps the source's file name inside the uploads directory.
				destination = new File(Session.uploadsDir, source.getName()); 
				FileUtil.copyFile(source, destination, 4096L, true);
				i.setData (Uri.fromFile(destination));
			}
			context.startService (i);
		}
		catch(Exception ex)
		{
			Log.e(getClass().getName(), ex.getMessage(), ex);
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		Toast.makeText(context, context.getString(R.string.posting, uri.toString()), Toast.LENGTH_SHORT).show();
	}
	

}
