/*
 * Shows image search results from a fixed booru server as a paged thumbnail grid. A search term
 * from the fragment arguments starts the first PhotoFetcher in onResume. Each fetcher reports back
 * through started, finished and failed. Scrolling to the end requests the next page, keyed by the
 * last post's timestamp. Scrolling elsewhere recycles thumbnails far from the visible rows, and
 * onStop recycles all but the picked photo. Taps open a preview, and long presses run the action
 * chosen in settings.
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

public class SearchBooruFragment extends SearchFragment implements Callback<PhotoFetcher>, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
	private GridView photosGrid;
	private PhotosGridAdapter adapter = null;
	/**
	 * pageNumber advances by one per scroll-triggered fetch; pageSize also sets how far from the
	 * visible rows thumbnails are kept.
	 */
	private int pageNumber = 0, pageSize = 20;
	private PhotoFetcher fetcher;
	private ArrayList<MobilePhoto> items;
	private Handler handler = new Handler();
	/**
	 * Counts consecutive fetches that returned no photos; at 5, scrolling stops asking for more.
	 */
	private int noDataCount = 0;
	/**
	 * The last tapped photo, whose thumbnail cleanUp leaves alone.
	 */
	private MobilePhoto pickedPhoto;
	/**
	 * Unix time in seconds, later the timestamp of the last fetched post, sent as "before" with
	 * each next-page request.
	 */
	private long before = System.currentTimeMillis() / 1000;
	/**
	 * Request bundle built by setTerm and shared by every fetcher and by the preview.
	 */
	private Bundle args;
	private String term;
	private String tag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(false);

		// This local bundle holds the fragment arguments; the args field stays unset until setTerm
		// runs.
		Bundle args = getArguments();

		position = args.getInt("position");
		term = args.getString("term");

	}
	private int position;
	private View mContentView;

	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
		photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(AbsListView.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		items = new ArrayList<MobilePhoto>();
		adapter = new PhotosGridAdapter((BasicActivity) getActivity(), new SimpleSetCallback(handler),
				new LoadImageCallback(handler), (Session.black ? R.layout.blogthumbnail2_black
						: R.layout.blogthumbnail2), 256, 256, items);

		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);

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
			// load is inherited from SearchFragment; a fetch also starts when nothing has been
			// fetched and no fetch is in flight.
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
		args.putString("tag", tag);
		args.putString("server", "http://sonohara.donmai.us");
		args.putString("title", "sonohara.donmai.us");
		// Skips the request when a fetcher exists and the grid already has items, so repeated
		// calls do not stack fetches.
		if (fetcher == null || adapter.isEmpty()) {
			fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 7, args,
					pageNumber, pageSize);
			Session.execute(fetcher);
		}
		return this;
	}

	public void started(PhotoFetcher item) {
		setBackgroundActivity(true);

	}

	@Override
	public void finished(PhotoFetcher fetcher) {
		setBackgroundActivity(false);
		// Results from a fetcher that was replaced, or dropped by cleanUp, are ignored.
		if (fetcher == this.fetcher) {
			List<MobilePhoto> photos = fetcher.getPhotos();
			if (photos != null && !photos.isEmpty()) {
				noDataCount = 0;
				for (MobilePhoto photo : photos) {
					adapter.add(photo);
				}
				Post last = fetcher.getLast();
				if (last != null) {
					before = last.getTimestamp();
				}
				// The scroll listener is only attached once a page has arrived, so paging cannot
				// start before the first results.
				photosGrid.setOnScrollListener(this);
			} else {
				noDataCount++;
			}
		}
	}

	@Override
	public void failed(PhotoFetcher task) {
		setBackgroundActivity(false);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		final int lastItem = firstVisibleItem + visibleItemCount;

		// Fires when the last visible row reaches the end, e.g. first 30 + visible 10 >= total 40.
		if (lastItem >= totalItemCount) {
			if (noDataCount < 5) {
				// Reads as null fetcher, or (more data and the previous fetch finished), so only
				// one page loads at a time.
				if (fetcher == null || fetcher.moreData() && fetcher.getStatus() == AsyncTask.Status.FINISHED) {
					args.putLong("before", before);
					fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 7, args,
							++pageNumber, pageSize);
					Session.execute(fetcher);
				}
			}
		} else {
			// free thumbnails that are far away from the visible range
			if (firstVisibleItem >= pageSize * 2) {
				try {
					// Frees the page lying two pages behind, e.g. first visible 50 with pageSize
					// 20 frees items 10 to 29.
					for (int i = firstVisibleItem - pageSize * 2; i < firstVisibleItem - pageSize; i++) {
						MobilePhoto mp = adapter.getItem(i);
						Bitmap bm = mp.getThumbnail();
						if (bm != null) {
							mp.setThumbnail(null);
							// Clearing the queued flag lets the adapter load this thumbnail again
							// when it scrolls back into view.
							mp.setAlreadyQueued(false);
							bm.recycle();
						}
					}
				} catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
			// Frees everything more than two pages past the visible range, e.g. first 0, visible
			// 12, total 100 frees 52 to 99.
			if (firstVisibleItem + visibleItemCount + pageSize * 2 < totalItemCount) {
				try {
					for (int i = lastItem + pageSize * 2; i < totalItemCount; i++) {
						MobilePhoto mp = adapter.getItem(i);
						Bitmap bm = mp.getThumbnail();
						if (bm != null) {
							mp.setThumbnail(null);
							mp.setAlreadyQueued(false);
							bm.recycle();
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

	/**
	 * A long press on the title restarts paging from page 0 with the current time, unless a fetch
	 * is still running.
	 */
	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.title) {
			before = System.currentTimeMillis() / 1000;
			pageNumber = 0;
			if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
				fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 7, args,
						pageNumber, pageSize);
				Session.execute(fetcher);
			}
		}
		// Returns false so the long press is not consumed.
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		MobilePhoto mp = adapter.getItem(position);
		if (mp != null) {
			if (Session.loggedIn(getActivity())) {
				// Defaults to "save"; any unmatched value, or a user who is not logged in,
				// downloads the photo.
				String pref = Session.getSettings(getActivity()).getString("browse.longclick", "save");

				if ("like".equalsIgnoreCase(pref)) {
					LikeTask task = new LikeTask((BasicActivity) getActivity(), mp);
					Session.execute(task);
				} else if ("reblog".equalsIgnoreCase(pref)) {
					Post post = mp.getPost();
					if (post != null) {
						Intent reblog = new Intent(getActivity(), Reblog.class);
						reblog.putExtra("id", String.valueOf(post.getId()));
						reblog.putExtra("reblogkey", post.getReblog_key());
						startActivity(reblog);
					}
				} else if ("quickreblog".equalsIgnoreCase(pref)) {
					Post post = mp.getPost();
					if (post != null) {
						ReblogTask t = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
						t.setFinish(false);
						Session.execute(t);
					}
				} else if ("quickqueue".equalsIgnoreCase(pref)) {
					Post post = mp.getPost();
					if (post != null) {
						ReblogTask t = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true);
						t.setFinish(false);
						Session.execute(t);
					}
				} else if ("remix".equalsIgnoreCase(pref)) {
					PrepareRemixTask task = new PrepareRemixTask((BasicActivity) getActivity(), mp);
					Session.execute(task);
				} else {
					Session.download(getActivity(), tag, mp);
				}
			} else {
				Session.download(getActivity(), tag, mp);
			}
		}
		// Consumes the long press so no click follows it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		MobilePhoto current = adapter.getItem(position);
		if (current != null) {
			pickedPhoto = current;
			if (current != null) {
				((BasicActivity) getActivity()).showPreview(adapter, position, pageNumber, pageSize, 7,
						args);
			}
		}
	}
	private void cleanUp() {
		try {
			// A fetch still running is dropped below, and its results are ignored, so the page
			// counter steps back to request that page again.
			if (fetcher != null && fetcher.getStatus() != AsyncTask.Status.FINISHED && pageNumber > 0) {
				pageNumber--;
			}
			fetcher = null;
			// Collects bitmaps first and recycles them after the loop, once no item references
			// them.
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
		// Rebinds rows so thumbnails cleared in onStop are shown again.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		cleanUp();
		super.onStop();
	}

}
