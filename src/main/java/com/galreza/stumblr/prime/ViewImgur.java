/*
 * Shows a grid of photos for the source named in the launching intent, loaded through PhotoFetcher
 * with type 8 and pageSize items per request. onCreate asks for page 0. finished appends each page
 * to the adapter and only then registers the activity as scroll listener. From then on, onScroll
 * asks for the next page when the end of the grid is visible and frees thumbnails far from the
 * visible rows. Taps open a preview, long presses post or download depending on a setting, and
 * onStop recycles thumbnails through cleanUp.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.BooruPhotosTask;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.SimpleSetCallback;

import java.util.ArrayList;
import java.util.List;

public class ViewImgur extends BasicActivity implements com.galreza.stumblr.tasks.Callback<PhotoFetcher>, TextView.OnEditorActionListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {

	private PhotosGridAdapter adapter = null;
	private BooruPhotosTask currentTask = null;
	private int pageNumber = 0;
	/**
	 * Items per request, and also the unit for the release windows in onScroll, where cells more
	 * than one page away from the viewport can lose their thumbnails.
	 */
	private int pageSize = 20;
	private AutoCompleteTextView searchField = null;
	private InputMethodManager in = null;
	private String section = null;
	private MobilePhoto pickedPhoto;
	/**
	 * Created with the activity and handed to both adapter callbacks.
	 */
	private Handler handler = new Handler();
	/**
	 * Counts fetches in a row that returned no photos; finished resets it to 0 on any non-empty
	 * page.
	 */
	private int noDataCount = 0;

	private ArrayList<MobilePhoto> items;

	private GridView photosGrid;

	/**
	 * Latest request; finished ignores results from any other PhotoFetcher, and onScroll starts a
	 * new one only after this one reports FINISHED.
	 */
	private PhotoFetcher fetcher;

	/**
	 * The same bundle, holding only the source, is reused for every page request.
	 */
	private Bundle args;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		setContentView(R.layout.viewimgur);
		
		searchField = (AutoCompleteTextView) findViewById(R.id.searchTermField);

		searchField.setOnEditorActionListener(this);

		in = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);


		section = getIntent().getStringExtra("source");

		photosGrid = (GridView) findViewById(R.id.gridview);

		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);

		if (adapter == null) {
			items = new ArrayList<MobilePhoto>();
			// Both thumbnail dimensions are 256; items is the list backing the adapter.
			adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), new SimpleLoadImageCallback(handler), R.layout.blogthumbnail4, 256, 256, items);

			photosGrid.setAdapter(adapter);
			photosGrid.setOnItemClickListener(this);
			photosGrid.setOnItemLongClickListener(this);
		}

		
		TextView textView = (TextView) findViewById(R.id.title);
		
		textView.setText("Imgur: " + section);

		pageNumber = 0;
		args = new Bundle();
		args.putString("source", section);
		// Later pages come from onScroll, which pre-increments pageNumber, so the first scroll
		// request is page 1.
		fetcher = new PhotoFetcher(this, this, 8, args, pageNumber, pageSize);
		
		
		Session.execute(fetcher);
		
		findViewById(R.id.searchbutton).setOnClickListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// event is null for plain IME actions, so only an Enter key event triggers search;
		// returning false leaves the event to default handling.
		if ((event != null)) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_ENTER:

				search();
				break;
			}
		}
		return false;
	}

	public void search() {
		in.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		searchField.dismissDropDown();
		String term = searchField.getText().toString();

		// Terms of one character, such as "a", open nothing.
		if (!Strings.isNull(term) && term.length() > 1) {
			Intent intent = new Intent(this, ViewSubreddit.class);
			intent.putExtra("subreddit", term);
			startActivity(intent);
		}
	}

	@Override
	public void dataChanged(Object data) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastItem = firstVisibleItem + visibleItemCount;

		// True when the last visible cell reaches the end, for example first 90 with 10 visible
		// and 100 items.
		if (lastItem >= totalItemCount) {

			// A page is requested only once the previous fetcher is FINISHED and still reports
			// more data, so repeated scroll events cannot start overlapping requests.
			if ((fetcher == null || fetcher.moreData()) && (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED)) {

				fetcher = new PhotoFetcher(this, this, 8, args, ++pageNumber, pageSize);
				Session.execute(fetcher);
			}
		} else {
			// While the adapter reports isObeyLarge, no thumbnails are released.
			if (adapter.isObeyLarge()) {
				return;
			}

			// release thumbnails well above the visible window
			if (firstVisibleItem >= pageSize * 2) {
				try {
					int start = firstVisibleItem - (pageSize * 2);
					int stop = firstVisibleItem - pageSize;

					for (int a = start; a < stop; a++) {
						MobilePhoto g = adapter.getItem(a);

						Bitmap b = g.getThumbnail();

						if (b != null) {
							g.setThumbnail(null);
							g.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e) {
					// Any failure ends the loop early and is logged, and scrolling carries on.
					Log.e("viewblog", "roll", e);
				}
			}

			// release thumbnails well below the visible window
			if (firstVisibleItem + visibleItemCount + (pageSize * 2) < totalItemCount) {
				try {

					int start = firstVisibleItem + visibleItemCount + (pageSize * 2);
					int stop = totalItemCount;

					for (int a = start; a < stop; a++) {
						MobilePhoto g = adapter.getItem(a);

						Bitmap b = g.getThumbnail();

						if (b != null) {
							g.setThumbnail(null);
							g.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onLongClick(View view) {
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> a, View view, int position, long id) {

		// Handles only the grid's own adapter; returning true consumes the long press.
		if (a.getAdapter() == adapter) {

			MobilePhoto item = adapter.getItem(position);

			try {
				if (Session.loggedIn(this)) {

					// Defaults to "save". Any value other than the three posting actions downloads
					// the photo, as does a user who is not logged in.
					String action = Session.getSettings(this).getString("browse.longclick", "save");
					if ("reblog".equalsIgnoreCase(action)) {

						String caption = item.getCaption();

						PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), caption, false);
						Session.execute(task);
					} else if ("quickreblog".equalsIgnoreCase(action)) {
						String caption = item.getCaption();

						PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), caption, false);

						Session.execute(task);

					} else if ("quickqueue".equalsIgnoreCase(action)) {
						String caption = item.getCaption();
						
						// quickqueue differs from the other two posting actions only by passing
						// true as the last argument.
						PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), caption, true);

						Session.execute(task);
					} else {

						Session.download(this, section, item);
					}
				} else {
					Session.download(this, section, item);
				}
			} catch (Exception e) {
				// Failures are logged, and the long press is still consumed.
				Log.e("SDf", "sdf", e);
			}
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> a, View view, int position, long id) {

		MobilePhoto item = adapter.getItem(position);

		if (item != null) {
			this.pickedPhoto = item;

			if (item != null) {

				MobilePhoto preClone = new MobilePhoto(item.getPhoto());

				preClone.setPost(item.getPost());

				Bitmap gridBitmap = item.getThumbnail();

				// If onScroll or cleanUp released the thumbnail, the bitmap still drawn in the
				// cell's icon is used; the cast needs that drawable to be a BitmapDrawable.
				if (gridBitmap == null)
				{
					ImageView iea = (ImageView) view.findViewById(R.id.icon);

					BitmapDrawable bd = (BitmapDrawable) iea.getDrawable();
					gridBitmap = bd.getBitmap();
				}

				if (gridBitmap != null) {
					// Caches the grid bitmap under the thumbnail URL before the preview opens.
					CacheHelper.THUMBNAILS.put(item.getThumbnailUrl(), gridBitmap);
				}
				Bundle b = new Bundle();
				b.putString("source", section);
				// Passes the current page state, type 8 and the source, matching the fetch
				// parameters.
				showPreview(adapter, position, pageNumber, pageSize, 8, b);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.searchbutton){
			search();
		}
	}

	@Override
	public void started(PhotoFetcher data) {
		setBackgroundActivity(true);
	}

	@Override
	public void finished(PhotoFetcher data) {
		setBackgroundActivity(false);

		// Results from a superseded fetcher are dropped.
		if (data == fetcher) {
			List<MobilePhoto> photos = data.getPhotos();

			if (photos != null && !photos.isEmpty()) {
				noDataCount = 0;
				for (MobilePhoto photo : photos) {

					adapter.add(photo);
				}
				// Attaching the scroll listener only after a non-empty page keeps paging and
				// releasing off until the grid has content.
				photosGrid.setOnScrollListener(this);
			} else {
				noDataCount++;

			}
		}
	}

	@Override
	public void failed(PhotoFetcher data) {
		setBackgroundActivity(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebinds the cells, whose thumbnails cleanUp may have cleared in onStop.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		// Thumbnails are freed each time the activity stops.
		cleanUp();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void cleanUp() {
		currentTask = null;

		try {

			// Bitmaps are gathered first and recycled only after every item has dropped its
			// reference.
			List<Bitmap> bms = new ArrayList<Bitmap>();

			int start = 0;
			int stop = adapter.getCount();

			for (int a = start; a < stop; a++) {
				MobilePhoto mp = adapter.getItem(a);

				// The picked photo keeps its thumbnail, which onItemClick also put in the cache
				// for the preview.
				if (mp != pickedPhoto) {
					Bitmap bm = mp.getThumbnail();

					if (bm != null) {
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}

			for (Bitmap b : bms) {
				b.recycle();
			}

		} catch (Exception e) {
			Log.e("viewblog", "destroy", e);
		}
	}
}
