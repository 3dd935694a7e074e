/*
 * Saves a photo's full-size file to shared storage, or to app-private storage when shared storage
 * is not writable. If the original download throws, it retries with the preview image. The
 * constructor prepares a scaled copy of the thumbnail for the transfer row. After a successful
 * save, onPostExecute connects the media scanner, whose callbacks scan the file and then
 * disconnect.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.TransferListAdapter;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads a photo's file, reports progress to the transfer list, then asks the media scanner to
 * index the saved file.
 */
public class SaveFileTask extends AsyncTask<Void, Long, File> implements MediaScannerConnection.MediaScannerConnectionClient {
	/**
	 * A folder under the external storage root, created if needed before each external save.
	 */
	private static File dir = new File(Environment.getExternalStorageDirectory(), "Stumblr");

	private File file;
	/**
	 * Both fields start at -1. syncView clamps the byte count to 0 and treats a non-positive total
	 * as no progress.
	 */
	private long bytesRead = -1;
	private long contentLength = -1;
	private Context context;
	private MobilePhoto mobilePhoto;
	private MediaScannerConnection msc;
	private Bitmap thumbnail;

	public SaveFileTask(Context context, MobilePhoto mobilePhoto) {
		this.mobilePhoto = mobilePhoto;
		this.context = context;
		this.msc = new MediaScannerConnection(context, this);
		if (mobilePhoto.getThumbnail() != null && !mobilePhoto.getThumbnail().isRecycled()) {
			this.thumbnail = mobilePhoto.getThumbnail();
			final int newWidth = 72;
			if (this.thumbnail.getWidth() > newWidth) {
				try {
					final float dscale = context.getResources().getDisplayMetrics().density;
					// The target width is 72 density-independent pixels. Example: a 200x300
					// thumbnail at density 2 gives a scale of 144 / 200 = 0.72, so 144x216. If the
					// resize fails, the original bitmap is kept.
					final float scale = (newWidth * dscale)/thumbnail.getWidth(); 
					final int newHeight = Math.round(thumbnail.getHeight() * scale);
					final int finalWidth = Math.round(thumbnail.getWidth() * scale);
					thumbnail = Bitmap.createScaledBitmap(thumbnail, finalWidth, newHeight, true);
				} catch (Throwable t) {
					Log.e("SaveFileTask", "resize", t);
				}
			}
		}
	}

	public File getFile() {
		return file;
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public long getContentLength() {
		return contentLength;
	}

	public MobilePhoto getMobilePhoto() {
		return mobilePhoto;
	}
	
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	@Override
	protected File doInBackground(Void... arg0) {

        try {
	    	// Checks if external storage is available for write
	    	final String state = Environment.getExternalStorageState();
	        boolean mExternalStorageWriteable = false;
	    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	    // We can read and write the media
	    	    mExternalStorageWriteable = true;
	    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	    	    // We can only read the media
	    	    mExternalStorageWriteable = false;
	    	} else {
	    	    // Something else is wrong. It may be one of many other states, but all we need
	    	    //  to know is we can neither read nor write
	    	    mExternalStorageWriteable = false;
	    	}
	    	
    		FileOutputStream fos;
        	if (mExternalStorageWriteable) {
        		dir.mkdirs();
        		// The safe name is the file name in both locations, so saving the same photo again
        		// overwrites the earlier file.
        		file = new File(dir, mobilePhoto.getSafeName());
        		fos = new FileOutputStream(file);
        	} else {
        		file = new File(context.getFilesDir(), mobilePhoto.getSafeName());
        		fos = context.openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
        	}
        	
        	try {
        		download(fos, mobilePhoto.getOriginalUrl());
        	} catch (Exception f) {
        		Log.e(this.getClass().getName(), f.getMessage(), f);
        		fos.close();
        		// Reopening the stream truncates the partial file. Resetting the count makes
        		// progress restart for the preview download.
        		bytesRead = -1;
        		fos = mExternalStorageWriteable ? new FileOutputStream(file) : context.openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
        		download(fos, mobilePhoto.getPreviewUrl());
        	}
	    } catch (Exception e) {
	    	Log.e(this.getClass().getName(), e.getMessage(), e);
	    	// A partial file is not kept, so the transfer row shows the download as failed.
	    	if (file != null) file.delete();
	    	return null;
		}
        // The file is returned only when no download failed. Null is returned after a failure.
        return file;
	}
	
	private void download(FileOutputStream fos, String url) throws ClientProtocolException, IOException {
		HttpGet get = new HttpGet(url);
    	HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(get);
			HttpEntity entity = response.getEntity();
			// A negative length means the server sent none; the bar then stays at 0 percent while
			// the bytes count up.
			contentLength = entity.getContentLength();
			InputStream is = null;
			try {
				is = response.getEntity().getContent();
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				byte buf[] = new byte[32768];
				int len;
				int i = 0;
				while((len = is.read(buf)) != -1) {
					// Checked after each read, so a cancel stops the copy within one 32 KB buffer.
					if (isCancelled()) {
						break;
					}
					fos.write(buf, 0, len);
					bytesRead += len;
					i++;
					// Progress is published on every second buffer, about every 64 KB, to limit
					// row redraws.
					if ((i % 2) == 0) {
						this.publishProgress(contentLength, bytesRead, -1L);
					}
				}
				bos.flush();
			} finally {
				if(is != null) is.close();
				if (fos != null) fos.close();
			}
		} finally {
			// The client is shut down even when the request or the copy throws.
			httpclient.getConnectionManager().shutdown();
		}
		// Setting the total to the bytes read makes syncView compute 100 percent. The row then
		// reads finished even when the server sent no length.
		contentLength = bytesRead;
		this.publishProgress(contentLength, bytesRead, file.length());
	}

	@Override
	public void onMediaScannerConnected() {
		// Scanning needs a live connection, which is only requested in onPostExecute after the
		// file exists.
		if (this.msc.isConnected()) {
			this.msc.scanFile(file.getPath(), null);
		}
		
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		if (this.msc.isConnected()) {
			// Disconnecting after the scan releases the scanner service bound by connect.
			this.msc.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		// The published values are not read; the row is redrawn from the task's own fields.
		final TransferListAdapter tla = Session.getTransferListAdapter(this.context);
		tla.updateView(this);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		final TransferListAdapter tla = Session.getTransferListAdapter(this.context);
		// AsyncTask calls onCancelled instead of onPostExecute, so this is the only refresh that
		// shows the canceled status.
		tla.updateView(this);
	}

	@Override
	protected void onPostExecute(File f) {
		// A null result means the download failed and the file was deleted, so no scan or saved
		// message follows.
		if (f != null) {
			this.msc.connect();
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.saved, this.mobilePhoto.getSafeName(), f.getPath()), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPreExecute() {
		Toast.makeText(context.getApplicationContext(), context.getString(R.string.saving, this.mobilePhoto.getSafeName()), Toast.LENGTH_SHORT).show();
	}

}
