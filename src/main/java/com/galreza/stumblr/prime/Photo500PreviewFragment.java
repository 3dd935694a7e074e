/*
 * Shows one photo as a page of a pager, built from a JSON-like "photo" string argument parsed into
 * a Photo500. onCreate parses the argument into current, onCreateView builds the image view, the
 * slide-out drawer and a one-page info pager, and onStart runs a background task that fills the
 * image from a memory cache, a file in the app cache directory or an HTTP download. Tapping the
 * image opens a dialog with download, send-to and reblog actions, while a long press picks an
 * action from the "browse.longclick" setting. The cacheFile set in onStart is shared state: sendTo
 * and reblog use a local copy only when that file exists, and otherwise fall back to the image
 * URL.
 */
package com.galreza.stumblr.prime;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.ui.TouchImageView;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Photo;
import com.galroto.px.Photo500;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.ShareTask;
import com.galreza.stumblr.view.util.ScrollChecker;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Photo500PreviewFragment extends BasicFragment implements ScrollChecker, View.OnLongClickListener,
		View.OnClickListener {
	private View mContentView;
	/**
	 * Page index from the arguments; stored as a tag on the root view under R.id.handle.
	 */
	private int position;
	private SlidingDrawer drawer;
	private TouchImageView preview;
	/**
	 * Null until onStart runs; sendTo and reblog treat a null or missing file as "no local copy".
	 */
	private File cacheFile;
	/**
	 * Most recently shown popup; it is dismissed on any click and in onPause.
	 */
	private Dialog popupMenu;
	/**
	 * Stays null when parsing fails, and onCreateView and onStart then skip all photo-dependent
	 * work.
	 */
	private Photo500 current;
	private FragmentPreviewImageTask currentTask;
	private ViewPager infoPager;
	private ViewAdapter infoPagerAdapter;
	private View infoCenter;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not retained, so a recreated fragment parses the "photo" argument again from its bundle.
		setRetainInstance(false);
		setHasOptionsMenu(true);
		Bundle arguments = getArguments();
		String photo = arguments.getString("photo");
		try {
			current = Service500.instance.parseString(photo, Photo500.class);
		} catch (Exception ex) {
			Log.e(this.getClass().getName(), "viewm", ex);
			showMessage(ex.getMessage());
		}
		// Read even when parsing failed, so the page still gets its position tag.
		position = arguments.getInt("position");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.brilliance_previewfragment, null);
		mContentView.setTag(R.id.handle, Integer.valueOf(position));
		drawer = (SlidingDrawer) mContentView.findViewById(R.id.slidingDrawer1);
		preview = (TouchImageView) mContentView.findViewById(R.id.preview);

		preview.setOnClickListener(this);
		preview.setOnLongClickListener(this);
		infoPager = (ViewPager) mContentView.findViewById(R.id.infopager);
		infoCenter = inflater.inflate(R.layout.photoinfo_center, null);
		infoPagerAdapter = new ViewAdapter();
		// The adapter holds just this single info page.
		infoPagerAdapter.add(infoCenter);
		infoPager.setAdapter(infoPagerAdapter);
		if (current == null) {
			return mContentView;
		}
		TextView textView = (TextView) infoCenter.findViewById(R.id.blogname);
		textView.setText(current.getName());
		User user = current.getUser();
		// The description line is filled only when the photo carries a user; otherwise it keeps
		// its layout text.
		if (user != null) {
			textView = (TextView) infoCenter.findViewById(R.id.description);
			textView.setText(current.getUser().getFullname());
		}
		return mContentView;
	}

	public boolean shouldScroll(MotionEvent event) {
		// Lets the parent pager swipe only when the drawer is closed (or absent) and the image
		// cannot consume the gesture; for example, a zoomed image that can still pan returns false
		// so the drag stays in the image.
		return (drawer == null || drawer.isOpened() == false) && (preview == null || preview.canMove(event) == false);

	}

	public void onStart() {
		super.onStart();
		if (current == null) {
			return;
		}
		File cacheDir = getActivity().getCacheDir();
		// The "p_" prefix plus a name derived from the image URL gives each photo its own cache
		// file, so revisiting a photo reuses the earlier download.
		String fileName = "p_" + Strings.getFileName(current.getImage_url(), true, null);
		cacheFile = new File(cacheDir, fileName);
		// A new task starts on every onStart; the field keeps only the latest one.
		currentTask = new FragmentPreviewImageTask(this, preview, current, cacheFile);
		currentTask.execute((Void) null);
	}

	class FragmentPreviewImageTask extends AsyncTask<Void, Void, Bitmap> {
		private ImageView imageView;

		private Photo500 mobilePhoto;

		public File cacheFile;

		public FragmentPreviewImageTask(Photo500PreviewFragment previewImageFragment, ImageView imageView,
				Photo500 mobilePhoto, File cacheFile) {
			this.imageView = imageView;
			this.mobilePhoto = mobilePhoto;
			this.cacheFile = cacheFile;
		}

		/**
		 * Tries three sources in order: the shared PREVIEWS memory cache keyed by URL, then
		 * decoding the cache file, then downloading into that file and decoding it. Returns null
		 * when every source fails.
		 */
		protected Bitmap doInBackground(Void... arg0) {
			Bitmap bitmap = null;
			String url = mobilePhoto.getImage_url();
			bitmap = (Bitmap) CacheHelper.PREVIEWS.get(url);
			if (bitmap == null) {
				boolean disconnect = false;
				HttpURLConnection conn = null;
				try {
					url = mobilePhoto.getImage_url();
					// The assignment inside the condition means an existing, decodable file yields
					// the bitmap directly; the download runs only when the file is missing or
					// cannot be decoded.
					if (cacheFile.exists() == false || (bitmap = BitmapFactory.decodeFile(cacheFile.getPath())) == null) {
						HttpClient httpclient = new DefaultHttpClient();
						try {
							HttpGet get = new HttpGet(url);
							HttpResponse response = httpclient.execute(get);
							// A non-200 status writes no file and yields null, so the view keeps
							// whatever it already shows.
							if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
								return null;
							}
							FileOutputStream fos = null;
							try {
								// The response body overwrites any earlier, undecodable copy of
								// the file.
								fos = new FileOutputStream(cacheFile);
								response.getEntity().writeTo(fos);
							} finally {
								if (fos != null) {
									fos.close();
								}
							}
						} finally {
							// Releases the client's connections whether the download succeeded,
							// returned early or threw.
							httpclient.getConnectionManager().shutdown();
						}
						bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
					}
				} catch (OutOfMemoryError err) {
					// Out of memory is only logged; the file is kept and the method returns
					// whatever bitmap it got, possibly null.
					Log.e(this.getClass().getName(), err.getMessage(), err);
				} catch (Throwable t) {
					Log.e(this.getClass().getName(), t.getMessage(), t);
					// Other failures remove the file so a partial download is not decoded on the
					// next attempt.
					cacheFile.delete();
				} finally {
					if (disconnect) {
						conn.disconnect();
					}
				}
			}
			return bitmap;
		}

		protected void onPreExecute() {
			Photo500PreviewFragment.this.setBackgroundActivity(true);
		}

		protected void onPostExecute(Bitmap result) {
			// Clears the background-activity flag set in onPreExecute before the result is
			// checked.
			Photo500PreviewFragment.this.setBackgroundActivity(false);
			// A null result leaves the current drawable in place.
			if (result != null) {
				imageView.setImageDrawable(new AstrientBitmapDrawable(result));
			}

		}
	}

	@Override
	public void onClick(View v) {
		// Any click first closes an open popup; so the close button, which has no branch below,
		// only dismisses it.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		if (v.getId() == R.id.preview) {
			showPopup();
		} else if (v.getId() == R.id.download) {
			download();
		} else if (v.getId() == R.id.sendto) {
			sendTo();
		} else if (v.getId() == R.id.reblog) {
			reblog();
		}
	}

	public void showPopup() {
		try {
			popupMenu = new Dialog(this.getActivity());
			popupMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
			popupMenu.setContentView(R.layout.bpopupmenu_dialog);
			popupMenu.findViewById(R.id.download).setOnClickListener(this);
			popupMenu.findViewById(R.id.sendto).setOnClickListener(this);
			popupMenu.findViewById(R.id.close).setOnClickListener(this);
			// The reblog button is wired up, and the authrequired view shown, only for logged-in
			// users.
			if (Session.loggedIn(getActivity())) {
				popupMenu.findViewById(R.id.reblog).setOnClickListener(this);
				popupMenu.findViewById(R.id.authrequired).setVisibility(View.VISIBLE);
			}
			popupMenu.show();
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "showPopup", e);
		}
	}

	public void sendTo() {
		try {
			// With a local copy the file itself is shared through ShareTask; otherwise a
			// plain-text chooser sends just the image URL.
			if (cacheFile != null && cacheFile.exists()) {
				ShareTask task = new ShareTask(this.getActivity(), cacheFile);
				task.execute();
			} else {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, current.getImage_url());
				startActivity(Intent.createChooser(i, this.getString(R.string.sendto)));
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage(), e);
		}
	}

	private void download() {
		// Wraps the image URL in a Photo with one 800x800 size, used as both its alternate and
		// original size, so Session.download can handle it as a MobilePhoto.
		Photo.AltSize size = new Photo.AltSize();
		size.setUrl(current.getImage_url());
		size.setHeight(800);
		size.setWidth(800);
		Photo.AltSize[] alt_sizes = new Photo.AltSize[] { size };
		Photo p = new Photo();
		p.setAlt_sizes(alt_sizes);
		p.setCaption(current.getDescription());
		p.setPostUrl(current.getImage_url());
		p.setOriginal_size(size);
		final MobilePhoto mobilePhoto = new MobilePhoto(p);
		Session.download(this.getActivity(), null, mobilePhoto);
	}

	public void reblog() {
		try {
			if (cacheFile != null && cacheFile.exists()) {

				// With a local copy, the user confirms in PicConfirm. It is started from the
				// activity, so its result arrives in the activity's onActivityResult.
				Intent pick = new Intent(this.getActivity(), PicConfirm.class);
				pick.setData(Uri.fromFile(cacheFile));
				User user = current.getUser();
				// HTML caption linking the photo page by id and the author's profile by username.
				String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">"
						+ current.getName() + "</a> by <a href=\"http://500px.com/" + user.getUsername() + "\">"
						+ user.getFullname() + "</a>";
				pick.putExtra("captionextra", captionExtra);
				String defaultCaption = current.getDescription();
				// The description goes in a separate extra, only when Strings.isNull reports it
				// present, instead of being merged into the caption.
				if (Strings.isNull(defaultCaption) == false) {
					pick.putExtra("defaultcaption", defaultCaption);
				}
				this.getActivity().startActivityForResult(pick, BasicActivity.ACTION_REQUEST_PIC_PICKED);

			} else {
				// Without a local copy the post is made straight from the image URL, with the
				// description appended after two line breaks.
				User user = current.getUser();
				String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">"
						+ current.getName() + "</a> by <a href=\"http://500px.com/" + user.getUsername() + "\">"
						+ user.getFullname() + "</a>";
				String defaultCaption = current.getDescription();
				if (Strings.isNull(defaultCaption) == false) {
					captionExtra = captionExtra + "<br><br>" + defaultCaption;
				}
				String caption = captionExtra;
				final PostPicTask task = new PostPicTask(this.getActivity(), current.getImage_url(),
						caption, false);
				task.execute((Void) null);
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage(), e);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		try {
			if (Session.loggedIn(this.getActivity())) {
				// Settings value defaults to "save"; any value other than the three matched below
				// falls through to download, as do users who are not logged in.
				String longClickMode = Session.getSettings(this.getActivity()).getString("browse.longclick", "save");
				if ("reblog".equalsIgnoreCase(longClickMode)) {
					reblog();
				} else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
					// Same caption construction and PostPicTask call as in reblog's no-local-copy
					// path.
					User user = current.getUser();
					String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">"
							+ current.getName() + "</a> by <a href=\"http://500px.com/" + user.getUsername() + "\">"
							+ user.getFullname() + "</a>";
					String defaultCaption = current.getDescription();
					if (Strings.isNull(defaultCaption) == false) {
						captionExtra = captionExtra + "<br><br>" + defaultCaption;
					}
					String caption = captionExtra;
					final PostPicTask task = new PostPicTask(this.getActivity(),
							current.getImage_url(), caption, false);
					task.execute((Void) null);
				} else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
					User user = current.getUser();
					String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">"
							+ current.getName() + "</a> by <a href=\"http://500px.com/" + user.getUsername() + "\">"
							+ user.getFullname() + "</a>";
					String defaultCaption = current.getDescription();
					if (Strings.isNull(defaultCaption) == false) {
						captionExtra = captionExtra + "<br><br>" + defaultCaption;
					}
					String caption = captionExtra;
					// Differs from the quickreblog branch only in passing true as the last
					// argument.
					final PostPicTask task = new PostPicTask(this.getActivity(),
							current.getImage_url(), caption, true);
					task.execute((Void) null);

				} else {
					download();
				}
			} else {
				download();
			}
		} catch (Exception ex) {
			Log.e("SDf", "sdf", ex);
		}
		// Returning true consumes the long press, so the tap handler does not also open the popup.
		return true;
	}

	public void onDestroy() {
		super.onDestroy();
		try {
			// Detaches the drawable before recycling its bitmap so the view never draws a recycled
			// bitmap; the photo's own thumbnail is spared because it is compared by identity and
			// left alone.
			ImageView v = (ImageView) findViewById(R.id.preview);
			if (v != null) {
				Drawable d = v.getDrawable();
				v.setImageBitmap(null);
				v.setImageDrawable(null);
				if (d instanceof BitmapDrawable) {
					Bitmap bm = ((BitmapDrawable) d).getBitmap();
					if (bm != current.getThumbnail()) {
						bm.recycle();
					}
				}
			}
		} catch (Exception e) {
			Log.e("viewphoto", "destroy", e);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the popup when the fragment pauses, so the dialog does not outlive the visible
		// page.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
	}

}
