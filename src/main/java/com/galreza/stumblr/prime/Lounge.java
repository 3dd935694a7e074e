/*
 * Shows a grid of blogs taken from the user's check-ins, loaded page by page through CheckinsTask.
 * onCreate requests page 0, and onScroll requests the next page once the last item is visible and
 * no task is running. onScroll also releases thumbnails of items far from view. The started,
 * finished and failed callbacks act only on the task held in currentTask, so results from a
 * cancelled or replaced task are ignored. onStop cancels the running task and stores its page in
 * stoppedPage if it had not finished, and onStart requests that page again.
 */
package com.galreza.stumblr.prime;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.lorverio.jtumblr.UserCheckin;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.CheckinTask;
import com.galreza.stumblr.tasks.CheckinsTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;

import java.util.ArrayList;
import java.util.List;

public class Lounge extends BasicActivity implements Callback<CheckinsTask>, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, android.view.View.OnClickListener {
	private GridView photosGrid;
	private User user;
	private ArrayList<MobileBlog> items;
	private MobileBlogAdapter adapter = null;
	private boolean nodata;
	/**
	 * The only task whose callbacks are honoured; it is set to null in onStop so late callbacks
	 * from the cancelled task fail the identity check.
	 */
	private CheckinsTask currentTask = null;
	/**
	 * Index of the last page requested; it is raised before each next-page request and lowered
	 * again on failure.
	 */
	private int pageNumber = 0;
	private int pageSize = 6;
	/**
	 * -1 means nothing to resume; otherwise it holds the page of a task that onStop interrupted
	 * before it finished.
	 */
	private int stoppedPage = -1;
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		setContentView(R.layout.lounge);

		photosGrid = (GridView) findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		
		photosGrid.setOnScrollListener(this);
		

		// A fresh activity instance starts with a null adapter, so the list and adapter are built
		// once per instance.
		if (adapter == null) {
			items = new ArrayList<MobileBlog>();
			
			adapter = new MobileBlogAdapter(this, new SimpleLoadImageCallback(handler), 
					R.layout.lounge_thumbnail, 0, 0, items);
			
			
			photosGrid.setAdapter(adapter);
			photosGrid.setOnItemClickListener(this);
			photosGrid.setOnItemLongClickListener(this);
		}
		
		// Loading always restarts at page 0, and finished clears the adapter when page 0 arrives,
		// so a reload replaces the list rather than appending to it.
		pageNumber = 0;
		
		currentTask = new CheckinsTask(this.getCacheDir(), this, pageNumber, pageSize);

		Session.execute(currentTask);
		
		// onStart runs after onCreate and passes this user to CheckinTask, so it must be set here.
		this.user = Session.getUser(this);
	}
	
	@Override
	protected void onStart() {
		CheckinTask task = new CheckinTask(this.user, true, checkInCallback);
		Session.execute(task);
		// Re-requests only the page that was interrupted; pages that finished loading stay in the
		// adapter.
		if (stoppedPage >= 0) {
			currentTask = new CheckinsTask(this.getCacheDir(), this, stoppedPage, pageSize);
			stoppedPage = -1;
			Session.execute(currentTask);
		}
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		CheckinTask task = new CheckinTask(this.user, false, checkInCallback);
		Session.execute(task);
		try {
			// If currentTask is already null, getStatus throws and the catch below logs it,
			// leaving stoppedPage unchanged.
			if (currentTask.getStatus() != AsyncTask.Status.FINISHED) {
				stoppedPage = currentTask.getPageNumber();
			}
			currentTask.cancel(true);
			currentTask = null;
		} catch (Exception e) {
			Log.e("viewblog", "stop", e);
		}
		
		super.onStop();
	}
	
	@Override
	public void dataChanged(Object value) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		//load the next page at the end, otherwise recycle thumbnails of items far outside the visible range so they can be reloaded
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		if (lastVisibleItem >= totalItemCount) {
			// A next page is requested only once at least pageSize items exist and no task is
			// running. With fewer than 6 items, no further page is ever requested.
			if (totalItemCount >= pageSize &&
					!nodata && 
					(currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)) {
				// The pre-increment means pageNumber 0 requests page 1.
				currentTask = new CheckinsTask(this.getCacheDir(), this, ++pageNumber, pageSize);

				Session.execute(currentTask,  new Void[] { });
			}
		} else {
			// Clears one pageSize block that starts two pages behind the first visible item. With
			// firstVisibleItem 15, stop is 3 and the loop releases items 3 to 8.
			if (firstVisibleItem >= pageSize * 2) {
				try {
				int stop = firstVisibleItem - 2* pageSize;
				for (int i = firstVisibleItem - pageSize * 2; i < (stop + pageSize); i++) {
					MobileBlog mobilePhoto = adapter.getItem(i);
					Bitmap b = mobilePhoto.getThumbnail();
					if (b != null) {
						mobilePhoto.setThumbnail(null);
						mobilePhoto.setAlreadyQueued(false);
						b.recycle();
					}
				}
				} catch (Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}

			
			// Releases everything from twelve items past the last visible one to the end. With
			// lastVisibleItem 10 and 30 items, items 22 to 29 are released.
			if (lastVisibleItem + pageSize * 2 < totalItemCount) {
				try {
				for (int i = lastVisibleItem + pageSize * 2; i < totalItemCount; i++) {
					
					MobileBlog mobilePhoto = adapter.getItem(i);
					Bitmap b = mobilePhoto.getThumbnail();
					if (b != null) {
						mobilePhoto.setThumbnail(null);
						mobilePhoto.setAlreadyQueued(false);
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
	public void started(CheckinsTask item) {
		if (item == currentTask) {
			setBackgroundActivity(true);
		}
	}

	@Override
	public void finished(CheckinsTask item) {
		if (item == currentTask) {
			setBackgroundActivity(false);
			try {
				// Page 0 replaces the list; later pages are appended after the existing items.
				if (item.getPageNumber() == 0) {
					adapter.clear();
				}
				
				for (UserCheckin checkin : item.getRecords()) {
					adapter.add(new MobileBlog(checkin.getBlog()));
				}
			} catch (Exception e) {
				Log.e("Lounge", "addresults", e);
			}			
		}
	}

	@Override
	public void failed(CheckinsTask item) {
		if (item == currentTask) {
			setBackgroundActivity(false);
			// Undoes the increment from onScroll so the next scroll retries the same page; the
			// value never drops below 0.
			if (pageNumber > 0) {
				pageNumber--;
			}
		}
	}



	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Builds a MobilePhoto whose original size is the blog avatar and whose post carries the
		// blog name, then hands it to Session.download with the blog title. Returning true
		// consumes the long press.
		MobileBlog item = adapter.getItem(position);
		if (item != null) {
			Photo.AltSize originalSize = new Photo.AltSize();
			originalSize.setUrl(item.getAvatarUrl());
			
			Photo photo = new Photo();
			Post post = new Post();
			post.setBlog_name(item.getName());
			photo.setOriginal_size(originalSize);
			
			MobilePhoto mobilePhoto = new MobilePhoto(photo);
			mobilePhoto.setPost(post);
			mobilePhoto.setThumbnail(item.getThumbnail());

			Session.download(getApplicationContext(), item.getTitle(), mobilePhoto);
		}		
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MobileBlog item = adapter.getItem(position);
		if (item != null) {
			showBlog(this, null, item, false, false);				
		}		
	}

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	protected void onDestroy() {	
		try {
		// Every bitmap is detached from its item and the adapter is emptied before any bitmap is
		// recycled.
		List<Bitmap> bms = new ArrayList<Bitmap>();
		
		int stop = adapter.getCount();
		for (int i = 0; i < stop; i++) {
			MobileBlog mp = adapter.getItem(i);
			Bitmap bm = mp.getThumbnail();
			if (bm != null) {
				bms.add(bm);
				mp.setThumbnail(null);
			}
		}
		
		adapter.clear();
		
		for (Bitmap b : bms) {
			b.recycle();
		}
		} catch (Exception e) {
			Log.e("viewblog", "destroy", e);
		}
		
		super.onDestroy();		
	}

	/**
	 * Ignores every outcome of the CheckinTask sent from onStart and onStop.
	 */
	private Callback<CheckinTask> checkInCallback = new Callback<CheckinTask>() {

		@Override
		public void started(CheckinTask item) {}

		@Override
		public void finished(CheckinTask item) {}

		@Override
		public void failed(CheckinTask item) {}
	};
	
}
