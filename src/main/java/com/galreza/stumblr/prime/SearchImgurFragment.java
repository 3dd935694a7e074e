/*
 * Shows search results as a paged photo grid, loaded by PhotoFetcher tasks, each of which runs
 * through Session.execute. setTerm, called from onResume, starts the first request. finished
 * appends each batch from the current fetcher and enables the scroll listener, which then loads
 * further pages near the end of the grid and recycles thumbnails outside a window around the
 * screen. Item taps open a preview, and long presses run the "browse.longclick" action or a
 * download. When Session.black is set, the grid uses a black thumbnail layout with tight spacing.
 * onStop frees thumbnails and discards the pending fetcher.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;

import java.util.ArrayList;
import java.util.List;

public class SearchImgurFragment extends SearchFragment implements Callback<PhotoFetcher>,
		AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		View.OnLongClickListener {

	/**
	 * Holds the term given to setTerm; used as the tag for Session.download.
	 */
	private String tag;
	private PhotosGridAdapter adapter = null;
	/**
	 * One Bundle is reused by all fetchers and previews; setTerm creates it and scroll paging
	 * writes the "before" value into it.
	 */
	private Bundle args;
	/**
	 * Only callbacks from this instance are applied in finished.
	 */
	private PhotoFetcher fetcher;
	/**
	 * Photo most recently opened in the preview; its bitmap survives cleanUp.
	 */
	private MobilePhoto pickedPhoto;
	private ArrayList<MobilePhoto> items;
	private GridView photosGrid;
	private String term;
	private int position;
	/**
	 * Counts pages requested by scrolling; onLongClick resets it and cleanUp undoes an increment
	 * for an abandoned fetch.
	 */
	private int pageNumber = 0;
	private int pageSize = 10;
	private View mContentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		Bundle bb = getArguments();
		position = bb.getInt("position");
		term = bb.getString("term");

	}

	/**
	 * Built when the fragment is constructed and passed to both adapter callbacks for posting work
	 * back to that thread.
	 */
	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
		photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		// Each new view gets its own empty item list.
		items = new ArrayList<MobilePhoto>();
		adapter = new PhotosGridAdapter((BasicActivity) getActivity(), new SimpleSetCallback(handler),
				new LoadImageCallback(handler), Session.black ? R.layout.blogthumbnail2_black
						: R.layout.blogthumbnail2, 256, 256, items);
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);

		// The black theme removes the grid's spacing and padding and makes its background
		// transparent.
		if (Session.black) {
			photosGrid.setHorizontalSpacing(1);
			photosGrid.setVerticalSpacing(1);
			photosGrid.setPadding(0, 0, 0, 0);
			photosGrid.setBackgroundColor(Color.TRANSPARENT);
		}

		return mContentView;
	}

	@Override
	public void onResume() {

		super.onResume();

		try {
			// Loads when the inherited load flag asks for it, or when there is neither a fetcher
			// nor any content.
			if (load || (fetcher == null && adapter.isEmpty())) {
				setTerm(term);
				load = false;
			}
		} catch (Exception e) {
			Log.e("searchFragment", "onResume", e);
		}
	}

	public SearchFragment setTerm(String term) {
		tag = term;
		args = new Bundle();
		args.putString("source", term);
		// Avoids reloading a grid that already has photos while a fetcher exists.
		if (fetcher == null || adapter.isEmpty()) {
			fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 8,
					args, pageNumber, pageSize);
			// Unlike direct execute calls, every task in this class is started through
			// Session.execute.
			Session.execute(fetcher, new Void[] {});
		}
		return this;
	}

	/**
	 * Paging cursor in seconds: now at first, then the last post's timestamp from the latest
	 * non-empty batch.
	 */
	private long before = System.currentTimeMillis() / 1000;
	/**
	 * Counts empty batches in a row; after 5, reaching the end no longer starts a fetch.
	 */
	private int noDataCount = 0;

	@Override
	public void started(PhotoFetcher item) {
		setBackgroundActivity(true);
	}

	@Override
	public void finished(PhotoFetcher fetcher) {
		setBackgroundActivity(false);
		// A result from a replaced or discarded fetcher is ignored.
		if (fetcher == this.fetcher) {
			List<MobilePhoto> photos = fetcher.getPhotos();

			if (photos == null || photos.isEmpty()) {
				noDataCount++;
				return;
			}

			noDataCount = 0;

			for (MobilePhoto photo : photos) {
				adapter.add(photo);
			}

			Post last = fetcher.getLast();
			if (last != null)
				before = last.getTimestamp();
			// Scroll-driven loading is enabled only once photos have arrived.
			photosGrid.setOnScrollListener(this);
		}

	}

	@Override
	public void failed(PhotoFetcher item) {
		setBackgroundActivity(false);

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Index just past the last visible cell; when it reaches totalItemCount the end of the
		// grid is showing.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if (lastInScreen >= totalItemCount) {
			// Requests the next page only if no fetcher exists, or the last one finished and says
			// more data remains.
			if (noDataCount < 5)
				if (fetcher == null || (fetcher.moreData() && fetcher.getStatus() == AsyncTask.Status.FINISHED)) {
					args.putLong("before", before);
					fetcher = new PhotoFetcher((BasicActivity) getActivity(), this,
							8, args, ++pageNumber, pageSize);
					Session.execute(fetcher, new Void[] {});
				}
		} else {
			// Example with pageSize 10 and firstVisibleItem 27: indices 7 to 16 release their
			// bitmaps, keeping 17 to 26.
			if (firstVisibleItem >= 2 * pageSize) {
				try {

					// unload more than 2 pages up from current position

					for (int i = firstVisibleItem - 2 * pageSize; i < firstVisibleItem - pageSize; i++) {
						MobilePhoto photo = adapter.getItem(i);
						Bitmap bitmap = photo.getThumbnail();

						if (bitmap != null) {
							// Detaching the bitmap and resetting the queued flag lets the adapter
							// fetch it again later.
							photo.setThumbnail(null);
							photo.setAlreadyQueued(false);
							bitmap.recycle();
						}
					}
				} catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}

			// Example: first 5, visible 10, total 50 gives 35 < 50, so indices 35 to 49 are
			// released.
			if (firstVisibleItem + visibleItemCount + 2 * pageSize < totalItemCount) {
				try {
					for (int i = lastInScreen + 2 * pageSize; i < totalItemCount; i++) {
						MobilePhoto photo = adapter.getItem(i);
						Bitmap bitmap = photo.getThumbnail();

						if (bitmap != null) {
							photo.setThumbnail(null);
							photo.setAlreadyQueued(false);
							bitmap.recycle();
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
		switch (view.getId()) {
		case R.id.title:
			// Starts over from page 0 using the current time; existing items remain and new ones
			// are appended.
			before = System.currentTimeMillis() / 1000;
			pageNumber = 0;

			if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
				fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 8,
						args, pageNumber, pageSize);
				Session.execute(fetcher, new Void[] {});
			}
			break;
		}

		// The long press is not consumed here.
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		MobilePhoto photo = adapter.getItem(position);
		if (photo != null) {
			if (Session.loggedIn(getActivity())) {

				// Missing setting means "save"; unmatched values lead to the download branch.
				String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick",
						"save");

				if ("like".equalsIgnoreCase(longClickMode)) {
					LikeTask task = new LikeTask((BasicActivity) getActivity(), photo);
					Session.execute(task, new Void[] {});
				} else if ("reblog".equalsIgnoreCase(longClickMode)) {
					Post post = photo.getPost();
					if (post != null) {
						Intent intent = new Intent(getActivity(), Reblog.class);

						intent.putExtra("id", String.valueOf(post.getId()));
						intent.putExtra("reblogkey", post.getReblog_key());

						startActivity(intent);
					}
				} else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
					Post post = photo.getPost();
					if (post != null) {
						// The final ReblogTask argument is the only difference between quick
						// reblog and quick queue.
						ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()),
								post.getReblog_key(), null, false);
						task.setFinish(false);
						Session.execute(task, new Void[] {});
					}
				} else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
					Post post = photo.getPost();
					if (post != null) {
						ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()),
								post.getReblog_key(), null, true);
						task.setFinish(false);
						Session.execute(task, new Void[] {});
					}
				} else if ("remix".equalsIgnoreCase(longClickMode)) {
					PrepareRemixTask task = new PrepareRemixTask((BasicActivity) getActivity(), photo);

					Session.execute(task, new Void[] {});
				} else {
					Session.download(getActivity(), tag, photo);
				}

			} else {
				Session.download(getActivity(), tag, photo);
			}

		}
		// Returning true stops the tap handler from also firing.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MobilePhoto photo = adapter.getItem(position);
		if (photo != null) {
			// Remembered so cleanUp keeps this bitmap for the preview.
			pickedPhoto = photo;
			if (photo != null) {
				((BasicActivity) getActivity()).showPreview(adapter, position, pageNumber, pageSize,
						5, args);
			}
		}
	}

	private void cleanUp() {
		try {
			// An unfinished scroll fetch already advanced pageNumber, so it is decremented to
			// request that page again.
			if (fetcher != null && fetcher.getStatus() != AsyncTask.Status.FINISHED && pageNumber > 0) {
				pageNumber--;
			}
			fetcher = null;

			// All bitmaps are detached from their photos before any is recycled.
			List<Bitmap> bms = new ArrayList<Bitmap>();

			int stop = adapter.getCount();
			for (int i = 0; i < stop; i++) {
				MobilePhoto mp = adapter.getItem(i);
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
			Log.e("viewblog", "cleanUp", e);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Redraws the grid so thumbnails released in cleanUp get reloaded.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		// Frees bitmaps and the fetcher before the superclass stop logic.
		cleanUp();
		super.onStop();
	}
}
