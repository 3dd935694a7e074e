/*
 * Puts an image into a local file and opens the Aviary editor on it. doInBackground resolves
 * value: a File is used as it is, a MobilePhoto gives its original URL and post, a MobileBlog
 * gives its avatar URL and a Post built from its name, URL and description, and anything else is
 * read as a URL string. Any URL is downloaded into the cache directory. onPostExecute dismisses
 * the progress dialog opened in onPreExecute, then starts FeatherActivity for a result, or shows
 * an error if no input file exists.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.library.filters.FilterLoaderFactory;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PrepareRemixTask extends AsyncTask<Void, Void, Void> {
	private Dialog dialog;
	private Object value;
	private BasicActivity activity;
	private File outFile;
	private File editFile;
	/**
	 * Stays null for a File or a plain URL value, so no caption extra is added in those cases.
	 */
	private Post p;

	public PrepareRemixTask(BasicActivity activity, Object value) {
		super();
		this.value = value;
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			// The same name is used for the input file and for outFile; a File named a.jpg gives
			// an output of uploadsDir/a.jpg.
			String file = null;
			if (value instanceof File) {
				editFile = (File) value;
				file = editFile.getName();
			} else {
				String url = null;
				if (value instanceof MobilePhoto) {
					MobilePhoto photo = (MobilePhoto) value;
					url = photo.getOriginalUrl();
					p = new Post();
					p = photo.getPost();
				} else if (value instanceof MobileBlog) {
					MobileBlog blog = ((MobileBlog) value);
					url = blog.getAvatarUrl();
					p = new Post();
					p.setBlog_name(blog.getName());
					p.setPost_url(blog.getUrl());
					p.setCaption(blog.getDescription());
				} else {
					url = value.toString();
				}
				Session.uploadsDir.mkdirs();
				file = Strings.getFileName(url, true, ".jpg");
				editFile = new File(activity.getCacheDir(), file);
				HttpGet get = new HttpGet(url);
				HttpClient httpclient = new DefaultHttpClient();

				try {
					HttpResponse response;
					response = httpclient.execute(get);
					// Integer division accepts any 2xx status: 204 / 100 = 2 passes, while 301 /
					// 100 = 3 throws.
					if (response.getStatusLine().getStatusCode() / 100 != 2) {
						throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
					}
					HttpEntity entity = response.getEntity();
					OutputStream os = null;
					try {
						os = new FileOutputStream(editFile);
						entity.writeTo(os);
					} finally {
						if (os != null) {
							os.close();
						}
					}
				} finally {
					// Runs whether the download succeeded or threw, so the client's connections
					// are released in both cases.
					httpclient.getConnectionManager().shutdown();
				}
			}
			outFile = new File(Session.uploadsDir, file);
		} catch (Throwable e) {
			Log.e(getClass().getName(), e.getMessage(), e);
			// Only a downloaded copy is deleted; a File passed in by the caller is never removed.
			// Setting editFile to null makes onPostExecute show the error message.
			if (!(value instanceof File) && editFile != null) {
				editFile.delete();
			}
			editFile = null;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		dialog = BasicActivity.showProgressDialog(activity, "", activity.getString(R.string.pleasewait));
	}

	@Override
	protected void onPostExecute(Void v) {
		try {
			// Exceptions are swallowed here so that a dialog already gone does not stop the editor
			// launch below.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
		try {
			// The exists check also rejects a caller's File that is not on disk.
			if (editFile != null && editFile.exists()) {
				Intent newIntent = new Intent(activity, FeatherActivity.class);
				if (p != null) {
					try {
						// If the user lookup fails, the caption extra is left out and the editor
						// still opens.
						User user = Session.getUser(activity);

						newIntent.putExtra("captionextra", "Remixed by <a href=\"http://" + user.getName() + ".tumblr.com\">" + user.getName() + "</a> from <a href=\"" + p.getPost_url() + "\">" + p.getBlog_name() + "</a>");
					} catch (Exception ex) {

					}
				}
				newIntent.setData(Uri.fromFile(editFile));
				newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
				// The editor writes its JPEG result to outFile at the highest quality, 100.
				newIntent.putExtra("output", Uri.fromFile(outFile));
				newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
				newIntent.putExtra("output-quality", 100);
				newIntent.putExtra("effect-enable-fast-preview", true);
				newIntent.putExtra("tools-vibration-disabled", true);
				newIntent.putExtra("effect-enable-external-pack", false);
				newIntent.putExtra("stickers-enable-external-pack", false);
				newIntent.putExtra("tools-list", new String[] {
						FilterLoaderFactory.Filters.EFFECTS.name(),
								FilterLoaderFactory.Filters.DRAWING.name(),
								FilterLoaderFactory.Filters.TEXT.name(),
								FilterLoaderFactory.Filters.MEME.name(),
								FilterLoaderFactory.Filters.ENHANCE.name(),
								FilterLoaderFactory.Filters.CROP.name(),
								FilterLoaderFactory.Filters.BRIGHTNESS.name(),
								FilterLoaderFactory.Filters.CONTRAST.name(),
								FilterLoaderFactory.Filters.SATURATION.name(),
								FilterLoaderFactory.Filters.SHARPNESS.name(),
								FilterLoaderFactory.Filters.COLORTEMP.name(),
								FilterLoaderFactory.Filters.RED_EYE.name(),
								FilterLoaderFactory.Filters.WHITEN.name(),
								FilterLoaderFactory.Filters.ADJUST.name(),
								FilterLoaderFactory.Filters.BORDERS.name(),
								FilterLoaderFactory.Filters.BLEMISH.name(),
						});
				// The result is delivered to the activity's onActivityResult under
				// ACTION_REQUEST_PICK_FILE.
				activity.startActivityForResult(newIntent, BasicActivity.ACTION_REQUEST_PICK_FILE);
			} else {
				BasicActivity.showErrorMessage(activity, R.string.err_sharefile);
			}
		} catch (Exception e) {
		}
	}

}
