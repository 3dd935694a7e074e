/*
 * Shows the signed-in user's liked posts as a thumbnail list that grows one page at a time.
 * onCreate starts a LikesTask for page 0, each press of the more button starts the next page, and
 * addResults appends what a task returns, but only from the task held in currentTask. While the
 * list scrolls, thumbnails far above or below the visible rows are recycled to bound memory.
 * onStop recycles them all and records whether a page load was cut short, so onRestart can request
 * it again. Taps open a preview, and long presses run the action chosen in the browse.longclick
 * setting.
 */
package com.galreza.stumblr.mobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LikesTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.SimpleSetCallback;

import java.util.ArrayList;
import java.util.List;

public class ViewLikes extends BasicActivity implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {
	private PhotosGridAdapter adapter = null;
	private ListView photosGrid;
	private LikesTask currentTask = null;
	private boolean reloadOnRestart = false;
	/**
	 * Zero-based index of the last page requested; pageSize is both the page length sent to
	 * LikesTask and the unit of the recycling window in onScroll.
	 */
	private int pageNumber = 0;
	private int pageSize = 6;
	private TextView nameView;
	/**
	 * Created along with the activity on the main thread and handed to the adapter callbacks.
	 */
	private Handler handler = new Handler();
	private User user;
	private ArrayList<MobilePhoto> items;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.overridePendingTransition(R.anim.fadein,R.anim.fadeout);

		setContentView(R.layout.viewlikes);
		
		this.user = Session.getUser(this);
		
		nameView = (TextView) findViewById(R.id.title);
		photosGrid = (ListView) findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		photosGrid.setOnScrollListener(this);

		if (adapter == null) {
			items = new ArrayList<MobilePhoto>();

			adapter = new PhotosGridAdapter(this,
					new SimpleSetCallback(handler),
					new SimpleLoadImageCallback(handler),
					R.layout.likesthumbnail, 350, 350, items);
			photosGrid.setAdapter(adapter);
			photosGrid.setOnItemClickListener(this);
			photosGrid.setOnItemLongClickListener(this);

		}

		pageNumber = 0;
		currentTask = new LikesTask(this, pageNumber, pageSize);
		currentTask.execute(new Void[] { null });

		findViewById(R.id.more).setOnClickListener(
				this);
	}

	@Override
	public void dataChanged(Object caller) {

	}

	/**
	 * Set while addResults changes the adapter; it starts true, so scroll events before the first
	 * result are never skipped.
	 */
	private boolean updating = true;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int lastItem = firstVisibleItem + visibleItemCount;

		// Outside an update, reaching the end of the list skips recycling altogether.
		if (!updating) {
			
			if(lastItem >= totalItemCount){
				return;
			}
		}

		// With pageSize 6 and firstVisibleItem 20, rows 8 to 13 lose their thumbnails while rows
		// 14 to 19, just above the screen, keep theirs.
		if(firstVisibleItem>=pageSize*2){
			try{
			//Recycle thumbnails well above the visible rows to free memory.
				for (int i = firstVisibleItem - (pageSize * 2); i < (firstVisibleItem - pageSize); i++)  {

					MobilePhoto mobilePhoto = adapter.getItem(i);
					Bitmap b = mobilePhoto.getThumbnail();
					if (b != null) {
						mobilePhoto.setThumbnail(null);
						mobilePhoto.setAlreadyQueued(false);
						b.recycle();
					}

				}
		}catch(Exception e){
			Log.e("viewblog", "roll", e);
		}
		}
		// With 40 rows and rows 20 to 23 visible, lastItem is 24, so rows 36 to 39 are recycled
		// and the 12 rows just below the screen are kept.
		if((firstVisibleItem + visibleItemCount + (pageSize * 2)) < totalItemCount){
		//Recycle thumbnails well below the visible rows.
			try{
			for (int i = lastItem + (pageSize * 2); i < totalItemCount; i++)  {
				MobilePhoto mobilePhoto = adapter.getItem(i);
				Bitmap b = mobilePhoto.getThumbnail();
				
				if (b!=null) {
					mobilePhoto.setThumbnail(null);
					mobilePhoto.setAlreadyQueued(false);

					b.recycle();
				}

			}
		}catch(Exception e){
			Log.e("viewblog", "roll", e);
		}
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		MobilePhoto item = adapter.getItem(position);
		if (item != null) {
			// A user who is not logged in always gets the download action, whatever the setting
			// says.
			if(Session.loggedIn(this)){
				// The setting defaults to save, and any value not matched below also falls through
				// to the download.
				String longClickMode = Session.getSettings(this).getString("browse.longclick", "save");
				if("like".equalsIgnoreCase(longClickMode)){
					LikeTask likeTask = new LikeTask(this, item);
					likeTask.execute(new Void[]{null});
				}else if("reblog".equalsIgnoreCase(longClickMode)){
					Post post = item.getPost();
					if (post != null) {
						Intent i = new Intent(this, Reblog.class);
						i.putExtra("id", String.valueOf(post.getId()));
						i.putExtra("reblogkey", post.getReblog_key());
						startActivity(i);
					}
				}else if("quickreblog".equalsIgnoreCase(longClickMode)){
					Post post = item.getPost();
					if(post!=null){
						ReblogTask reblogTask = new ReblogTask(
								this,
								String.valueOf(post.getId()),
								post.getReblog_key(),
								null, false);
						reblogTask.setFinish(false);
						reblogTask.execute(new Void[] { null });
					}
				}else if("quickqueue".equalsIgnoreCase(longClickMode)){
					Post post = item.getPost();
					if(post!=null){
						ReblogTask reblogTask = new ReblogTask(
								this,
								String.valueOf(post.getId()),
								post.getReblog_key(),
								null, true);
						reblogTask.setFinish(false);
						reblogTask.execute(new Void[] { null });
					}
				}else if("remix".equalsIgnoreCase(longClickMode)){
					PrepareRemixTask prepareRemix = new PrepareRemixTask(this, item);
					prepareRemix.execute(new Void[]{});
				}else{
					Session.download(this, null, item);
				}
			}else{
				Session.download(this, null, item);
			}
		}
		// Returning true consumes the long press, so it is not also handled as a click.
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MobilePhoto item = adapter.getItem(position);
		if (item != null) {
			if (item != null) {
				Bitmap b = item.getThumbnail();

				ImageView iv;
				// A thumbnail recycled by onScroll is null here, so the bitmap already drawn in
				// the row's icon is used instead.
				if (b == null) {
					iv = (ImageView) view.findViewById(R.id.icon);
					BitmapDrawable d = (BitmapDrawable) iv.getDrawable();
					b = d.getBitmap();
				}

				if (b != null) {
					// The bitmap is cached under the item's thumbnail URL before the preview is
					// opened.
					CacheHelper.THUMBNAILS.put(item.getThumbnailUrl(), b);
				}
				Bundle bundle = new Bundle();

				showPreview(adapter, position, pageNumber, pageSize, 2, bundle);
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.more) {
			// A new page starts only while earlier pages have not covered all likes and no load is
			// running, so repeated presses cannot skip a page. With 20 likes and pageSize 6, three
			// presses take pageNumber from 0 to 3, and after the third the button hides because
			// 3*6+6 = 24 reaches 20.
			if ((pageNumber * pageSize) < user.getLikes() && (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)) {
				pageNumber++;
				currentTask = new LikesTask(this, pageNumber, pageSize);
				currentTask.execute(new Void[] { null });
			}

			if (((pageNumber * pageSize) + pageSize) >= user.getLikes()) {
				findViewById(R.id.more).setVisibility(View.GONE);
			} else {
				findViewById(R.id.more).setVisibility(View.VISIBLE);
			}
		}
	}



	public void addResults(LikesTask likesTask, List<MobilePhoto> response) {
		try {

			updating = true;
			// Results from any other task, including one orphaned by cleanUp, are dropped.
			if (likesTask == currentTask) {
				if (response != null) {
					// A page-0 result replaces the list rather than appending to it, so reloading
					// the first page does not duplicate rows.
					if(likesTask.getPageNumber() == 0){
						
						adapter.clear();

						photosGrid.smoothScrollToPosition(0);
					}
					
					for (MobilePhoto photo : response) {
						adapter.add(photo);
					}

				}

				if (((pageNumber * pageSize) + pageSize) >= user.getLikes()) {
					findViewById(R.id.more).setVisibility(View.GONE);
				} else {
					findViewById(R.id.more).setVisibility(View.VISIBLE);
				}

				// The total page count rounds up: 20 likes at 6 per page give 4 pages, so page
				// index 3 shows 4/4.
				nameView.setText(getString(R.string.likes)+" ("+(pageNumber+1)+"/"+(int)Math.ceil(((double)user.getLikes())/pageSize)+")");
			}
		} finally {
			// The finally block restores the flag even if adding rows throws.
			updating = false;
		}
	}

	@Override
	protected void onStop() {
		cleanUp();
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only a load interrupted by onStop is repeated, and it is repeated for the page number
		// current at that time.
		if (reloadOnRestart) {
			reloadOnRestart = false;
			currentTask = new LikesTask(this, pageNumber, pageSize);
			currentTask.execute(new Void[] { null });
		}
	}

	protected void cleanUp(){
		// Clearing currentTask makes addResults drop late results from a task still running;
		// that page is requested again on restart.
		reloadOnRestart = currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED;
		currentTask = null;
		
		// Thumbnails are detached from every item before any of them is recycled; the items
		// themselves stay in the adapter.
		try {
			List<Bitmap> bms = new ArrayList<Bitmap>();
			int stop = adapter.getCount();
			for (int i = 0; i < stop; i++) {
				MobilePhoto mp = adapter
						.getItem(i);
				Bitmap bm = mp.getThumbnail();
				if (bm != null) {
					bms.add(bm);
					mp.setThumbnail(null);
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
