/*
 * Shows photos from a web search in a grid of 100-pixel thumbnails and loads further pages when
 * the user scrolls to the end. setTerm starts the first PhotoFetcher if the grid is empty.
 * finished appends the photos, moves the before cursor, and attaches the scroll listener. onScroll
 * then requests the next page and, unless the adapter's isObeyLarge is set, releases thumbnails
 * far from the visible rows. The photo list is created once in onCreate and shared with each
 * adapter built in onCreateView. The page number survives instance-state saves. Thumbnails are
 * released on both pause and stop, but only onStop drops the fetcher.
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

/**
 * A fragment showing a grid of photos found by a web search.
 */
public class SearchWebFragment extends SearchFragment implements Callback<PhotoFetcher>, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener
{
	private String tag, term;
	private int position;
	private GridView photosGrid;
	private View mContentView;
	private PhotosGridAdapter adapter = null;
	/**
	 * Index of the last page requested; restored from saved state, incremented before each
	 * follow-up fetch, and reset by a long click on the title.
	 */
	private int pageNumber = 0;
	private int pageSize = 20;
	private Handler handler = new Handler();
	private PhotoFetcher fetcher;
	private Bundle args;
	/**
	 * Counts consecutive empty pages and is reset by any non-empty page.
	 */
	private int noDataCount = 0;
	/**
	 * Photo last tapped; cleanUp skips it so its thumbnail is kept.
	 */
	private MobilePhoto pickedPhoto;
	private ArrayList<MobilePhoto> items;
	/**
	 * Paging cursor in Unix seconds, sent as "before" with follow-up fetches and moved to the last
	 * post's timestamp on each non-empty page.
	 */
	private long before = System.currentTimeMillis() / 1000l;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		// This local Bundle shadows the args field, which setTerm builds.
		Bundle args = getArguments();
		this.position = args.getInt("position");
		this.term = args.getString("term");
		// Only the page number is read back from saved state; position still comes from the
		// arguments.
		if (savedInstanceState != null)
			pageNumber = savedInstanceState.getInt("pagenumber", 0);
		// Created here rather than in onCreateView, so photos already loaded stay in the grid when
		// the view is recreated for the same fragment instance.
		items = new ArrayList<MobilePhoto>();

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContentView = inflater.inflate(R.layout.fragment_searchweb, null);
		photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		adapter = new PhotosGridAdapter((BasicActivity) getActivity(), new SimpleSetCallback(handler),
				new LoadImageCallback(handler), Session.black ? R.layout.blogthumbnail5_black : R.layout.blogthumbnail5, 100, 100, items);
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);
		if (Session.black)
		{
			photosGrid.setHorizontalSpacing(1);
			photosGrid.setVerticalSpacing(1);
			photosGrid.setPadding(0, 0, 0, 0);
			photosGrid.setBackgroundColor(Color.TRANSPARENT);
		}
		return mContentView;
	}

	public void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);
		try
		{
			b.putInt("pagenumber", pageNumber);
			// The try block keeps a failure here, such as photosGrid being null when no view was
			// created, from breaking the save.
			b.putInt("position", photosGrid.getFirstVisiblePosition());
		} catch (Exception e)
		{
			Log.e("userStream", "save", e);
		}
	}

	public void onPause()
	{
		super.onPause();
		// Thumbnails are released on pause as well as on stop. The fetcher is kept on pause, so a
		// result arriving after pause is still shown.
		cleanUp();
	}
	
	public void onResume()
	{
		super.onResume();
		// Redraws the grid after onPause's cleanUp dropped its thumbnails.
		adapter.notifyDataSetChanged();
		try
		{
			// Reloads when the inherited load flag is set, or when no fetcher is held and the grid
			// is empty, as after onStop dropped it.
			if (load || (fetcher == null && adapter.isEmpty()))
			{
				setTerm(term);
				load = false;
			}
		} catch (Exception e)
		{
			Log.e("searchFragment", "onResume", e);
		}
	}

	@Override
	public SearchFragment setTerm(String term)
	{
		this.tag = term;
		this.args = new Bundle();
		args.putString("tag", term);
		// Fetches only when nothing is shown; a restored pageNumber means the first request may be
		// for a later page than 0.
		if (adapter.isEmpty())
		{
			fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 12, args, pageNumber, pageSize);
			Session.execute(fetcher);
		}
		return this;
	}


	public void started(PhotoFetcher r)
	{
		setBackgroundActivity(true);
	}

	public void finished(PhotoFetcher fetcher)
	{
		setBackgroundActivity(false);
		// Discards results from a fetcher that is no longer current, such as one still running
		// when onStop dropped the reference.
		if (fetcher == this.fetcher)
		{
			List<MobilePhoto> photos = fetcher.getPhotos();
			if (photos == null || photos.isEmpty())
			{
				noDataCount++;
				return;
			} else
				noDataCount = 0;
			for (MobilePhoto photo : photos)
			{
				adapter.add(photo);
			}
			Post last = fetcher.getLast();
			if (last != null)
				before = last.getTimestamp();
			// The listener is set again after every non-empty page, so scrolling can request more
			// only once some photos have arrived.
			photosGrid.setOnScrollListener(this);
		}
	}

	public void failed(PhotoFetcher r)
	{
		setBackgroundActivity(false);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		// Fires only when the last item is actually on screen, e.g. first 10 and visible 10 of 20
		// gives 20 >= 20.
		if (lastVisibleItem >= totalItemCount)
		{
			// load the next page once the end is reached and at least one full page is shown
			if (totalItemCount>=pageSize)
			{
				// A new page is requested only if the previous fetcher has finished and reported
				// more data.
				if (fetcher == null || (fetcher.moreData() && fetcher.getStatus() == AsyncTask.Status.FINISHED))
				{
					args.putLong("before", before);
					fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 12, args, ++pageNumber, pageSize);
					Session.execute(fetcher);
				}
			}
		} else
		{
			// free thumbnails far away from the visible range
			if (!adapter.isObeyLarge())
			{
				if (firstVisibleItem >= pageSize * 2)
					try
					{
						// With pageSize 20 and first visible 50, this releases items 10 to 29 and
						// keeps the page just above the view.
						for (int i = firstVisibleItem - (pageSize * 2); i < firstVisibleItem - pageSize; i++)
						{
							MobilePhoto mobilePhoto = adapter.getItem(i);
							Bitmap b = mobilePhoto.getThumbnail();
							if (b != null)
							{
								// The reference is cleared and the queued flag reset before the
								// bitmap is recycled.
								mobilePhoto.setThumbnail(null);
								mobilePhoto.setAlreadyQueued(false);
								b.recycle();
							}
						}
					} catch (Exception e)
					{
						Log.e("viewblog", "roll", e);
					}
				// Releases items from two pages below the view to the end, e.g. first 0, visible
				// 10, total 100 releases 50 to 99.
				if (firstVisibleItem + visibleItemCount + (pageSize * 2) < totalItemCount)
					try
					{
						for (int i = lastVisibleItem + (pageSize * 2); i < totalItemCount; i++)
						{
							MobilePhoto mobilePhoto = adapter.getItem(i);
							Bitmap b = mobilePhoto.getThumbnail();
							if (b != null)
							{
								mobilePhoto.setThumbnail(null);
								mobilePhoto.setAlreadyQueued(false);
								b.recycle();
							}
						}
					} catch (Exception e)
					{
						Log.e("viewblog", "roll", e);
					}
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// nothing to do
	}

	@Override
	public boolean onLongClick(View v)
	{
		if (v.getId() == R.id.title)
		{
			// Restarts at page 0 from the current time; the new fetch starts only if no fetch is
			// running.
			before = System.currentTimeMillis() / 1000l;
			pageNumber = 0;
			if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED)
			{
				fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 12, args, pageNumber, pageSize);
				Session.execute(fetcher);
			}
		}
		// Returns false so the long click is not consumed.
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		MobilePhoto item = adapter.getItem(position);
		if (item != null)
		{
			if (Session.loggedIn(getActivity()))
			{
				// The action comes from the "browse.longclick" setting, defaulting to "save";
				// unrecognised values and logged-out users get a download.
				String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");
				if ("like".equalsIgnoreCase(longClickMode))
				{
					LikeTask task = new LikeTask((BasicActivity) getActivity(), item);
					Session.execute(task);
				} else if ("reblog".equalsIgnoreCase(longClickMode))
				{
					Post post = item.getPost();
					if (post != null)
					{
						Intent intent = new Intent(getActivity(), Reblog.class);
						intent.putExtra("id", String.valueOf(post.getId()));
						intent.putExtra("reblogkey", post.getReblog_key());
						startActivity(intent);
					}
				} else if ("quickreblog".equalsIgnoreCase(longClickMode))
				{
					Post post = item.getPost();
					if (post != null)
					{
						ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
						task.setFinish(false);
						Session.execute(task);
					}
				} else if ("quickqueue".equalsIgnoreCase(longClickMode))
				{
					Post post = item.getPost();
					if (post != null)
					{
						// Same as the quick reblog branch except that the last constructor
						// argument is true.
						ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true);
						task.setFinish(false);
						Session.execute(task);
					}
				} else if ("remix".equalsIgnoreCase(longClickMode))
				{
					PrepareRemixTask task = new PrepareRemixTask(((BasicActivity) getActivity()), item);
					Session.execute(task);
				}else
				{
					Session.download(getActivity(), tag, item);
				}
			}else
			{
				Session.download(getActivity(), tag, item);
			}
		}
		// Always consumes the long click so a normal item click does not follow it.
		return true;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		MobilePhoto item = adapter.getItem(position);
		if (item != null)
		{
			pickedPhoto = item;
			if (item != null)
				((BasicActivity) getActivity()).showPreview(adapter, position, pageNumber, pageSize, 12, args);
		}
	}

	private void cleanUp()
	{
		try
		{
			// Bitmaps are gathered first and recycled only after every reference has been cleared;
			// the fetcher is left in place.
			List<Bitmap> bms = new ArrayList<Bitmap>();
			for (int i = 0, stop = adapter.getCount(); i < stop; i++)
			{
				MobilePhoto mp = adapter.getItem(i);
				if (mp != pickedPhoto)
				{
					Bitmap bm = mp.getThumbnail();
					if (bm != null)
					{
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}
			for (Bitmap b : bms)
			{
				b.recycle();
			}
		} catch (Exception e)
		{
			Log.e("viewblog", "cleanUp", e);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Rebinds the grid so cells whose thumbnails were cleared are drawn again.
		adapter.notifyDataSetChanged();
	}

	public void onStop()
	{
		// Dropped before cleanUp so finished ignores a late result and onResume's null check can
		// start a new fetch.
		fetcher = null;
		cleanUp();
		super.onStop();
	}
}
