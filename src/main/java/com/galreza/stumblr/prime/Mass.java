/*
 * Shows a list of blogs read from the cached file mass.json, either to follow or to queue, as
 * chosen by the intent extra "namespace". InitTask parses the file off the UI thread and fills the
 * adapter. Swiping a row removes it and recycles its thumbnail. Tapping or long-pressing the ok
 * view passes every remaining row to FollowAllTask or QueueAllTask. The activity is the ListView's
 * only scroll listener, so it forwards scroll events to the swipe listener before releasing
 * thumbnails far from view. onStop recycles all thumbnails and the icon views.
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
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.QMobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.FollowAllTask;
import com.galreza.stumblr.tasks.MassTask;
import com.galreza.stumblr.tasks.QueueAllTask;
import com.galreza.stumblr.tasks.SimpleSetCallback2;
import com.galreza.stumblr.view.util.SwipeDismissListViewTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Mass extends BasicActivity implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, android.view.View.OnClickListener {
	private ListView photosGrid;
	private TodayGridAdapter2 adapter = null;	
	private Handler handler = new Handler();
	private AbsListView.OnScrollListener scrollListener;
	/**
	 * Set from the intent, defaulting to MassTask.FOLLOW_ALL when the extra is absent; it selects
	 * the thumbnail size, title, load format and bulk task.
	 */
	private int namespace;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		setContentView(R.layout.mass);
		namespace = getIntent().getIntExtra("namespace", MassTask.FOLLOW_ALL);
		TextView textView = ((TextView)findViewById(R.id.title));
		// FOLLOW_ALL is the follow list with 100 pixel thumbnails; any other value is the queue
		// list with 256 pixel thumbnails.
		if (namespace == MassTask.FOLLOW_ALL) {						
			textView.setText(R.string.follow);
			adapter = new TodayGridAdapter2(this, new SimpleSetCallback2(handler), R.layout.blogrow, 100, 100, new ArrayList<>());				
		} else {
			adapter = new TodayGridAdapter2(this, new SimpleSetCallback2(handler), R.layout.blogrow, 256, 256, new ArrayList<>());
			textView.setText(R.string.queue);



			// In the queue list, the title is hidden when no user is logged in.
			if (!Session.loggedIn(this)) {
				textView.setVisibility(View.GONE);
			}
		}
		photosGrid = (ListView) findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);		
		photosGrid.setAdapter(adapter);		
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);
		
		// Create a ListView-specific touch listener. ListViews are given special treatment because
		// by default they handle touches for their list items... i.e. they're in charge of drawing
		// the pressed state (the list selector), handling list item clicks, etc.
		SwipeDismissListViewTouchListener touchListener =
		new SwipeDismissListViewTouchListener(
				photosGrid,
				new SwipeDismissListViewTouchListener.OnDismissCallback() {
					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						// Positions arrive sorted from high to low, so removing a higher index
						// first keeps the lower ones valid. For [5, 2], item 5 is removed, then
						// item 2.
						for (int position : reverseSortedPositions) {
							MobileBlog mobileBlog = adapter.getItem(position);
							// The item is taken out of the adapter before its bitmap is recycled.
							adapter.remove(mobileBlog);									
							
							Bitmap b = mobileBlog.getThumbnail();
							if (b != null) {
								mobileBlog.setThumbnail(null);
								b.recycle();
							}
						}
						
						adapter.notifyDataSetChanged();
					}
				});
		// A ListView holds only one scroll listener, so the swipe listener's listener is kept here
		// and called from onScroll and onScrollStateChanged.
		scrollListener = touchListener.makeScrollListener();
		photosGrid.setOnTouchListener(touchListener);
		photosGrid.setOnScrollListener(this);
		
		View view = findViewById(R.id.ok);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);	
		
		Session.execute(new InitTask(), new Void[0]); 
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	
		//recycle thumbnails of items far outside the visible range, so they can be reloaded
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		// The release window is measured in screens of visibleItemCount rows, not a fixed page
		// size. With firstVisibleItem 20 and 5 visible rows, the first loop releases items 10 to
		// 14.
		if (lastVisibleItem < totalItemCount) {
			if (firstVisibleItem >= visibleItemCount * 2) {
				try {
					for (int i = firstVisibleItem - visibleItemCount * 2; i < firstVisibleItem - visibleItemCount; i++) {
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
			
			// This equals lastVisibleItem plus two screens. With rows 20 to 24 visible, items from
			// 35 onward are released when there are more than 35.
			if (firstVisibleItem + visibleItemCount + visibleItemCount * 2 < totalItemCount) {
				try {
					for (int i = lastVisibleItem + visibleItemCount * 2; i < totalItemCount; i++) {
						MobileBlog mobilePhoto = adapter.getItem(i);
						Bitmap b = mobilePhoto.getThumbnail();
						if (b != null) {
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							b.recycle();
						}				
					}		
				} catch (Exception e) {
					Log.e("today", "scroll", e);
				}
			}		
		}		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		scrollListener.onScrollStateChanged(view, scrollState);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Builds a Photo from the blog avatar URL with a 100 by 100 thumbnail and a 1000 by 1000
		// original, then downloads it under the blog title. The long press is always consumed.
		MobileBlog b = (MobileBlog) adapter.getItem(position);
		Photo.AltSize original = new Photo.AltSize();
		Photo.AltSize thumbnail = new Photo.AltSize();
		original.setUrl(b.getAvatarUrl());
		original.setHeight(1000);
		original.setWidth(1000);
		thumbnail.setUrl(b.getAvatarUrl());
		thumbnail.setHeight(100);
		thumbnail.setWidth(100);
		Photo photo = new Photo();
		photo.setAlt_sizes(new Photo.AltSize[] { thumbnail, original});
		photo.setOriginal_size(original);
		Session.download(this, b.getTitle(), new MobilePhoto(photo));				
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public boolean onLongClick(View v) {
		// Same as onClick except the fourth task argument is true; true is returned whatever view
		// was pressed.
		if (v.getId() == R.id.ok && !adapter.isEmpty()) {

				ArrayList<MobileBlog> list = new ArrayList<MobileBlog>();
				for (int i = 0; i < adapter.getCount(); i++) {
					list.add((MobileBlog) adapter.getItem(i));
				}
				
				if (!list.isEmpty()) {					
					if (namespace == MassTask.FOLLOW_ALL) {
						Session.execute(new FollowAllTask(this, list, true, true), new Void[0]);
					} else {
						Session.execute(new QueueAllTask(this, list, true, true), new Void[0]);
					}
				}			
			return true;
		}
		
		return true;
	}

	@Override
	public void onClick(View v) {
		// Sends every row still in the adapter, so rows dismissed by swipe are left out.
		if (v.getId() == R.id.ok && !adapter.isEmpty()) {

				ArrayList<MobileBlog> list = new ArrayList<MobileBlog>();
				for (int i = 0; i < adapter.getCount(); i++) {
					list.add((MobileBlog) adapter.getItem(i));
				}
				
				if (!list.isEmpty()) {					
					if (namespace == MassTask.FOLLOW_ALL) {
						Session.execute(new FollowAllTask(this, list, true, false), new Void[0]);
					} else {
						Session.execute(new QueueAllTask(this, list, true, false), new Void[0]);
					}
				}			
			return;
		}
		
	}	
	
	/**
	 * Reads mass.json from the cache directory. A missing file or any parse exception yields null,
	 * and then nothing is added.
	 */
	class InitTask extends AsyncTask<Void, Blog[], Blog[]> {
		@Override
		protected Blog[] doInBackground(Void... params) {
			try {
				File file = new File(getCacheDir(), "mass.json");
				
				if (file.exists()) {
					return JTumblr.instance.parseFile(file, Blog[].class);
				}
			} catch (Exception e) {
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Blog[] result) {
			super.onPostExecute(result);	
			if (result != null) {
				// Only QUEUE_ALL builds QMobileBlog rows from the title and URL; every other
				// value wraps the whole Blog.
				if (namespace == MassTask.QUEUE_ALL) {
					for (Blog b : result) {
						adapter.add(new QMobileBlog(b.getTitle(), b.getUrl()));
					}					
				} else {
					for (Blog b : result) {
						adapter.add(new MobileBlog(b));
					}
				}
				// Refreshes the list once after all rows are added, not once per row.
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
		}		
	}

	@Override
	protected void onStop() {
		// Thumbnails are recycled on every stop, not only on destroy.
		cleanUp();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			// Rebinds the rows after onStop released their thumbnails.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Recycle bitmaps for clean up
	 */
	protected void cleanUp() {
		// Detaches every thumbnail first, then recycles the collected bitmaps, then runs
		// recycleViewGroup on the R.id.icon views of the list. Any exception is logged and stops
		// the rest of the cleanup.
		try {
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
			for (Bitmap b : bms) {
				b.recycle();
			}
			recycleViewGroup(photosGrid, R.id.icon);
		} catch (Exception e) {
			Log.e("viewblog", "destroy", e);
		}

		
	}
}
