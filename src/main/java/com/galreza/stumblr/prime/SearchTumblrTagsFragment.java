/*
 * Shows photos found for a search term in a grid and loads further pages as the user scrolls near
 * the end. setTerm starts the first PhotoFetcher. finished appends its photos to the adapter and
 * moves the before cursor to the last post's timestamp. After page 0 it attaches the scroll
 * listener, so onScroll can request later pages with that cursor and release thumbnails far from
 * the visible rows. Results are applied only when they come from the fetcher currently held in the
 * fetcher field. onStop drops that reference and recycles every thumbnail except the one picked
 * for preview.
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
 * A fragment showing a grid of photos found for a tag.
 */
public class SearchTumblrTagsFragment extends SearchFragment implements Callback<PhotoFetcher>, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener
{
	private String tag, term;
	private int position;
	private GridView photosGrid;
	private View mContentView;
	private PhotosGridAdapter adapter = null;
	/**
	 * Index of the last page requested; it is incremented before each follow-up fetch and reset to
	 * 0 by a long click on the title.
	 */
	private int pageNumber = 0;
	private int pageSize = 20;
	private Handler handler = new Handler();
	private PhotoFetcher fetcher;
	private Bundle args;
	/**
	 * Number of consecutive fetches that returned no photos; onScroll stops requesting pages once
	 * it reaches 5, and any non-empty page resets it to 0.
	 */
	private int noDataCount = 0;
	/**
	 * Photo last tapped; cleanUp skips it so its thumbnail is not recycled.
	 */
	private MobilePhoto pickedPhoto;
	private ArrayList<MobilePhoto> items;
	/**
	 * Paging cursor in Unix seconds, sent as "before" with each follow-up fetch and replaced by
	 * the timestamp of the last post on each non-empty page.
	 */
	private long before = System.currentTimeMillis() / 1000l;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		// This local Bundle shadows the args field, which stays null until setTerm builds it.
		Bundle args = getArguments();
		this.position = args.getInt("position");
		this.term = args.getString("term");

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
		photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		items = new ArrayList<MobilePhoto>();
		adapter = new PhotosGridAdapter((BasicActivity) getActivity(), new SimpleSetCallback(handler),
				new LoadImageCallback(handler), Session.black ? R.layout.blogthumbnail2_black : R.layout.blogthumbnail2, 256, 256,
				items);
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

	public void onResume()
	{
		super.onResume();
		try
		{
			// Reloads when the inherited load flag is set, or when no fetcher is held and the grid
			// is empty, as on the first resume.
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
		// With a fetcher already held and photos shown, only the tag and args are replaced, so
		// later pages use the new term without refetching the first.
		if (fetcher == null || adapter.isEmpty())
		{
			fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 5, args, pageNumber, pageSize);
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
		// A fetcher that was replaced or dropped by cleanUp fails this identity check, and its
		// photos are ignored.
		if (fetcher == this.fetcher)
		{
			List<MobilePhoto> photos = fetcher.getPhotos();
			// An empty page returns before before is updated, so the next scroll retries with the
			// same cursor.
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
			// The listener is attached only once page 0 has arrived, so scrolling cannot request
			// page 1 before the first results are in.
			if (fetcher.getPageNumber() == 0)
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
		// Triggers when the last visible row is at or past the second-to-last item, e.g. first 30
		// and visible 9 of 40 gives 39 >= 39.
		if (lastVisibleItem >= totalItemCount - 1)
		{
			// load the next page near the end, giving up after repeated empty pages
			if (noDataCount < 5)
			{
				// A new page is requested only if the previous fetcher has finished and reported
				// more data.
				if (fetcher == null || (fetcher.moreData() && fetcher.getStatus() == AsyncTask.Status.FINISHED))
				{
					args.putLong("before", before);
					fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 5, args, ++pageNumber, pageSize);
					Session.execute(fetcher);
				}
			}
		} else
		{
			// free thumbnails far away from the visible range
			if (firstVisibleItem >= pageSize * 2)
				try
				{
					// With pageSize 20 and first visible 50, this releases items 10 to 29 and
					// keeps the page just above the view (30 to 49).
					for (int i = firstVisibleItem - (pageSize * 2); i < firstVisibleItem - pageSize; i++)
					{
						MobilePhoto mobilePhoto = adapter.getItem(i);
						Bitmap b = mobilePhoto.getThumbnail();
						if (b != null)
						{
							// The reference is cleared and the queued flag reset before recycling,
							// so the photo is marked as not yet queued.
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							b.recycle();
						}
					}
				} catch (Exception e)
				{
					Log.e("viewblog", "roll", e);
				}
			// Releases everything from two pages below the view to the end, e.g. first 0, visible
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

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// nothing to do
	}

	@Override
	public boolean onLongClick(View v)
	{
		if (v.getId() == R.id.title)
		{
			// Restarts paging from the current time at page 0; new results are appended to the
			// photos already in the adapter.
			before = System.currentTimeMillis() / 1000l;
			pageNumber = 0;
			if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED)
			{
				args.putLong("before", before);
				fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 5, args, pageNumber, pageSize);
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
				// unrecognised values and logged-out users fall through to a download.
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
						// The quick reblog and quick queue branches build the same task and differ
						// only in the last constructor argument.
						ReblogTask task = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
						task.setFinish(false);
						Session.execute(task);
					}
				} else if ("quickqueue".equalsIgnoreCase(longClickMode))
				{
					Post post = item.getPost();
					if (post != null)
					{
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
				((BasicActivity) getActivity()).showPreview(adapter, position, pageNumber, pageSize, 5, args);
		}
	}

	private void cleanUp()
	{
		try
		{
			// Dropping the fetcher makes finished ignore a late result, and lets onResume refetch
			// if the grid is empty.
			fetcher = null;
			// Bitmaps are gathered first and recycled only after every thumbnail reference has
			// been cleared.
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
		cleanUp();
		super.onStop();
	}
}
