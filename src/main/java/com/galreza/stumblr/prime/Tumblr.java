/*
 * Runs the signed-in user's main screen as a three-page pager: followers on the left, a dashboard
 * photo grid in the centre and followed blogs on the right. Each list loads page by page through a
 * task that hands its rows back through an addResults overload, and that overload drops rows from
 * any task that is no longer the current one. While the screen is resumed, a Timer runs
 * UpdateTask, which polls for posts newer than the newest one shown and stores them in updates
 * behind a count badge until populate moves them to the top of the grid. Thumbnails far from the
 * visible rows, and all thumbnails on stop, are recycled to bound memory use. A user who is not
 * logged in is sent to a login screen, and this activity finishes.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Listener;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.CommentCountTask;
import com.galreza.stumblr.tasks.DashboardCommentsTask;
import com.galreza.stumblr.tasks.DashboardTask;
import com.galreza.stumblr.tasks.DeleteCommentTask;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.tasks.UserFollowerTask;
import com.galreza.stumblr.tasks.UserFollowingTask;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The activity is its own listener for pager, scroll, click and task callbacks, so each handler
 * branches on the view id or adapter. run() is the deferred side-page setup posted from
 * onPageSelected.
 */
public class Tumblr extends BasicActivity implements Listener<CommentCountTask, Integer>, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, Runnable, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {

	private ViewPager pager;
	private ViewAdapter pagerAdapter;
	/**
	 * The pager pages at index 0, 1 and 2.
	 */
	private View left, center, right;
	private GridView photosGrid;
	private TextView updateCount;
	private Timer timer;
	/**
	 * The poll period in milliseconds, read once in onCreate from "dashboard.updatedelay" with a
	 * default of 30000.
	 */
	private long updateDelay;
	private boolean autoPopulate;
	private CommentsAdapter commentsAdapter;
	private DashboardCommentsTask commentsTask;
	private PhotosGridAdapter adapter = null;
	private Handler handler = new Handler();
	/**
	 * The most recent task for each list. addResults compares identity with these, so replacing
	 * one or setting it to null makes late results from the old task be ignored.
	 */
	private DashboardTask currentTask = null;
	private UserFollowerTask lcurrentTask = null;
	private UserFollowingTask rcurrentTask = null;
	/**
	 * Zero-based page indexes. A result for page 0 clears its list first.
	 */
	private int pageNumber = 0;
	private int lpageNumber = 0;
	private int rpageNumber = 0;
	/**
	 * Rows per request. It is also the minimum row count before reaching the bottom may ask for
	 * another page.
	 */
	private int pageSize = 20;
	private FollowAdapter ladapter = null;
	private FollowAdapter radapter = null;
	private SimpleLoadImageCallback callback;
	/**
	 * Fetched photos not yet in the grid. The last entry is treated as the newest: UpdateTask
	 * takes its since-id from it, and populate ends with it at the top of the grid.
	 */
	private ArrayList<MobilePhoto> updates = new ArrayList<MobilePhoto>();
	private ArrayList<MobilePhoto> items;
	/**
	 * The last photo opened for preview. cleanUp leaves its thumbnail alone.
	 */
	private MobilePhoto pickedPhoto;
	private MobileBlog pickedBlog;
	private MobileBlog myBlog;
	private ObjectCommentRecord pickedComment;

	private UpdateTask updater;

	/**
	 * Always run on the handler's thread, both directly and from UpdateTask's posted Runnable, so
	 * updates and the views are only touched there.
	 */
	private Runnable fillUpdates = new Runnable() {

		@Override
		public void run() {
			try {
				updateCount.setText(String.valueOf(updates.size()));
				if (updates.isEmpty()) {
					updateCount.setVisibility(View.GONE);
				} else {
					updateCount.setVisibility(View.VISIBLE);

					// The setting is read again on every run, so changing it takes effect at the
					// next poll without recreating the activity.
					autoPopulate = Session.getSettings(Tumblr.this).getBoolean("dashboard.autopopulate", false);
					if (autoPopulate) {
						populate();
					}
				}
			} catch (Exception e) {
				Log.e("fillUpdates", "run", e);
			}
		}
	};
	/**
	 * Shows the comment count for the user's blog. It is made visible only when completed reports
	 * a count above zero.
	 */
	private TextView visitors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tumblr);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);

		callback = new SimpleLoadImageCallback(handler);

		LayoutInflater layoutInflator = getLayoutInflater();
		left = layoutInflator.inflate(R.layout.tumblr_left, null);
		center = layoutInflator.inflate(R.layout.tumblr_center, null);
		right = layoutInflator.inflate(R.layout.tumblr_right, null);

		pagerAdapter = new ViewAdapter();
		pagerAdapter.add(left);
		pagerAdapter.add(center);
		pagerAdapter.add(right);

		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(pagerAdapter);
		// Start on the centre dashboard page. onBackPressed returns here before it leaves the
		// activity.
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(this);

		// These views belong to the inflated centre page, so they are looked up on center and not
		// on the activity.
		photosGrid = (GridView) center.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		photosGrid.setOnScrollListener(this);

		updateCount = (TextView) center.findViewById(R.id.updates);
		updateCount.setOnClickListener(this);

		items = new ArrayList<MobilePhoto>();
		SharedPreferences prefs = Session.getSettings(this);
		boolean singleColumn = prefs.getBoolean("browse.singlecolumn", false);
		if (singleColumn) {
			if (prefs.getBoolean("browse.detailed", true)) {
				adapter =  new PhotosGridAdapter(this, new SimpleSetCallback(handler), callback, R.layout.widedashboardthumbnaildetailed, 380, 380, items);
			} else {
				adapter =  new PhotosGridAdapter(this, new SimpleSetCallback(handler), callback, R.layout.widedashboardthumbnail, 380, 380, items);
			}
			// -1 is GridView.AUTO_FIT, so with a 380 column width the grid fits as many columns as
			// the width allows.
			photosGrid.setNumColumns(-1);
			photosGrid.setColumnWidth(380);
		} else {
			if (prefs.getBoolean("browse.detailed", true)) {
				adapter =  new PhotosGridAdapter(this, new SimpleSetCallback(handler), callback, R.layout.dashboardthumbnaildetailed, 256, 256, items);
			} else {
				adapter =  new PhotosGridAdapter(this, new SimpleSetCallback(handler), callback, R.layout.dashboardthumbnail, 256, 256, items);
			}
		}
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);

		visitors = (TextView) center.findViewById(R.id.visitors);
		visitors.setOnClickListener(this);

		updateDelay = Session.getSettings(this).getLong("dashboard.updatedelay", 30000);
		// A tap on the camera takes a photo when a camera exists, and a long press always opens
		// the gallery picker.
		View camera = findViewById(R.id.camera);
		camera.setOnClickListener(this);
		camera.setOnLongClickListener(this);
	}

	// stop update timer
	protected void onPause() {
		// Timer.cancel drops future runs. A poll already in progress still finishes and posts its
		// results.
		if (timer != null) {
			timer.cancel();
		}
		super.onPause();
	}

	// start update timer
	public void onResume() {
		super.onResume();

		if (Session.loggedIn(this)) {
			User user = Session.getUser(this);
			// currentTask is null only until the first dashboard request, so the first load,
			// title, avatar and comment count are set up once per instance and not on every
			// resume.
			if (currentTask == null) {
				currentTask = new DashboardTask(this, this.pageNumber, pageSize);
				Session.execute(currentTask);

				TextView textView = (TextView) findViewById(R.id.title);
				textView.setText(user.getName());
				textView.setOnClickListener(this);

				Blog blog = new Blog();
				blog.setName(user.getName() + ".tumblr.com");
				myBlog = new MobileBlog(blog);

				ImageView imageView = (ImageView) findViewById(R.id.icon);
				imageView.setOnClickListener(this);
				// The view is tagged with the avatar URL that is being loaded into it.
				imageView.setTag(user.getSmallAvatarUrl());
				LoadImageJob job = new LoadImageJob(user, this, imageView, user.getSmallAvatarUrl(), callback, 0, 0, true);
				Session.thumbnailFetcher.execute(job);

				CommentCountTask ccTask = new CommentCountTask(this, myBlog.getName());
				Session.execute(ccTask);
			}

			// A cancelled Timer or TimerTask cannot be scheduled again, so both are replaced on
			// every resume. The first poll comes 30 s later, then one every updateDelay ms.
			if (timer != null) {
				timer.cancel();
			}
			if (updater != null) {
				updater.cancel();
			}
			updater = new UpdateTask(user);
			timer = new Timer();
			timer.scheduleAtFixedRate(updater, 30000, updateDelay);
		} else {
			// xauth login is the default. NO_HISTORY and finish() keep neither the login screen
			// nor this screen on the back stack.
			boolean xauth = Session.getSettings(this).getBoolean("tumblr.xauth", true);
			if (xauth) {
				Intent loginIntent = new Intent(Tumblr.this, XauthLogin.class);
				loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(loginIntent);
			} else {
				Intent loginIntent = new Intent(Tumblr.this, TumblrLogin.class);
				loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(loginIntent);
			}
			finish();
		}
	}

	@Override
	public void started(CommentCountTask task) {}

	@Override
	public void update(CommentCountTask task, Integer value) {}

	/**
	 * A count of zero or less leaves the visitors view as it was.
	 */
	@Override
	public void completed(CommentCountTask task) {
		int count = task.getCount();
		if (count > 0) {
			visitors.setText(getString(R.string.visitorcount, count));
			visitors.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		boolean result = false;

		if (v.getId() == R.id.camera) {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, ACTION_REQUEST_PICK_FILE);

			result = true;
		}
		return result;
	}

	/**
	 * Only the two follow adapters are refreshed here. Any other target is ignored.
	 */
	@Override
	public void dataChanged(Object target) {
		if (target == ladapter) {
			ladapter.notifyDataSetChanged();
		} else if (target == radapter) {
			radapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	/**
	 * Written by onPageSelected and read by run() on the same handler thread.
	 */
	int page;

	@Override
	public void onPageSelected(int page) {
		this.page = page;
		// Posting defers the side-page setup until after the pager callback has returned.
		handler.post(Tumblr.this);
	}

	/**
	 * Each side list is built and its first page requested only on the first visit to that page,
	 * because a non-null adapter skips the block.
	 */
	@Override
	public void run() {
		if (page == 0) {
			if (ladapter == null) {
				ladapter = new FollowAdapter(this, callback, 
						R.layout.followingrow, new ArrayList<MobileBlog>());
				ListView l = (ListView) left.findViewById(R.id.followers);
				l.setAdapter(ladapter);
				l.setOnItemClickListener(this);
				l.setOnScrollListener(this);
				lcurrentTask = new UserFollowerTask(Tumblr.this, this.lpageNumber, pageSize);
				Session.execute(lcurrentTask);
			}
		} else if (page == 2) {
			if (radapter == null) {
				radapter = new FollowAdapter(this, callback,
						R.layout.followingrow, new ArrayList<MobileBlog>());
				ListView l = (ListView) right.findViewById(R.id.following);
				l.setAdapter(radapter);
				l.setOnItemClickListener(this);
				l.setOnScrollListener(this);
				rcurrentTask = new UserFollowingTask(Tumblr.this, this.rpageNumber, pageSize);
				Session.execute(rcurrentTask);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Lists on pages that are off screen still report scrolls. Those reports are ignored.
		if (view.isShown()) {
			int cutoff = firstVisibleItem + visibleItemCount;
			// For example, first 15, visible 5, total 20 gives cutoff 20, so bottom is true. A
			// first page of only 12 rows never counts as bottom, so no further page is requested.
			boolean bottom = (cutoff >= totalItemCount) && (totalItemCount >= pageSize);
			if (view.getId() == R.id.following) {
				// A new page is requested only after the previous task has FINISHED, so at most
				// one request is in flight per list. The pre-increment advances the page index.
				if (bottom && (rcurrentTask == null || rcurrentTask.getStatus() == AsyncTask.Status.FINISHED)) {
					rcurrentTask = new UserFollowingTask(Tumblr.this, ++this.rpageNumber, pageSize);
					Session.execute(rcurrentTask);
				}
			} else if (view.getId() == R.id.followers) {
				if (bottom && (lcurrentTask == null || lcurrentTask.getStatus() == AsyncTask.Status.FINISHED)) {
					lcurrentTask = new UserFollowerTask(Tumblr.this, ++this.lpageNumber, pageSize);
					Session.execute(lcurrentTask);
				}
			} else if (view.getId() == R.id.gridview) {
				if (bottom) {
					// The dashboard stops at a cap: at pageNumber 12 (240 < 250) page 13 is
					// requested, and at 13 (260) nothing more is requested.
					if (currentTask == null 
							|| ((pageNumber * pageSize) < 250
									&& (currentTask.getStatus() == AsyncTask.Status.FINISHED))) {
						currentTask = new DashboardTask(Tumblr.this, ++pageNumber, pageSize);
						Session.execute(currentTask);
					}
				} else {
					int stop;

					// Once at least 40 rows lie above, the band from first-40 up to first-20 is
					// released. At first = 50 that is indices 10 to 29. Resetting alreadyQueued
					// lets a row load again when it scrolls back into view.
					if (firstVisibleItem >= (pageSize * 2)) {
						try {
							//release thumbnails far above the visible range
							stop = firstVisibleItem - pageSize;

							for (int i = firstVisibleItem - (pageSize * 2); i < stop; i++) {
								MobilePhoto mobilePhoto = (MobilePhoto) adapter.getItem(i);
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

					// Releases everything from 40 rows past the visible end to the last row. With
					// first 0, visible 10 and total 100, that is indices 50 to 99.
					if ((firstVisibleItem + visibleItemCount+ (pageSize * 2)) < totalItemCount) {
						try {
							//release thumbnails far below the visible range
							stop = totalItemCount;

							for (int i = cutoff + (pageSize * 2); i < stop; i++) {
								MobilePhoto mobilePhoto = (MobilePhoto) adapter.getItem(i);
								Bitmap b = mobilePhoto.getThumbnail();
								if (b != null) {
									mobilePhoto.setThumbnail(null);
									mobilePhoto.setAlreadyQueued(false);
									b.recycle();
								}
							}
						} catch (Exception e) {
							Log.e("tumblr", "roll", e);
						}
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public boolean onItemLongClick(AdapterView<?> list, View v, int position, long id) {
		// Only comments whose object id is the user's own blog name can be deleted. The row is
		// removed at once, without waiting for the task.
		if (list.getAdapter() == commentsAdapter) {
			ObjectCommentRecord record = commentsAdapter.getItem(position);
			User user = Session.getUser(this);
			if (user != null 
					&& (user.getName() + ".tumblr.com").equals(record.getObjectId())) {
				DeleteCommentTask task = new DeleteCommentTask(Tumblr.this, record);
				Session.execute(task);
				commentsAdapter.remove(record);
			}
		} else if (list.getId() == R.id.gridview) {
			MobilePhoto item = adapter.getItem(position);
			if (item != null) {
				if (Session.loggedIn(this)) {
					// The long-press action comes from "browse.longclick". An unknown mode, the
					// default "save", and any long press while logged out all download the photo.
					String longClickMode = Session.getSettings(this).getString("browse.longclick", "save");
					if ("like".equalsIgnoreCase(longClickMode)) {
						LikeTask task = new LikeTask(this, item);
						Session.execute(task);
					} else if ("reblog".equalsIgnoreCase(longClickMode)) {
						Post post = item.getPost();						
						if (post != null) {
							Intent intent = new Intent(Tumblr.this, Reblog.class);
							intent.putExtra("id", String.valueOf(post.getId()));
							intent.putExtra("reblogkey", post.getReblog_key());
							startActivity(intent);
						}
					} else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
						Post post = item.getPost();						
						if (post != null) {
							ReblogTask task = new ReblogTask(this, String.valueOf(post.getId()), post.getReblog_key(), null, false);
							task.setFinish(false);
							Session.execute(task);
						}
					} else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
						Post post = item.getPost();						
						if (post != null) {
							ReblogTask task = new ReblogTask(this, String.valueOf(post.getId()), post.getReblog_key(), null, true);
							task.setFinish(false);
							Session.execute(task);
						}
					} else if ("remix".equalsIgnoreCase(longClickMode)) {
						PrepareRemixTask task = new PrepareRemixTask(Tumblr.this, item);
						Session.execute(task);
					} else {
						Session.download(this, null, item);
					}
				} else {
					Session.download(this, null, item);
				}
			}
		}
		// Always consumes the long press, so no click follows it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> list, View viewItem, int position, long id) {
		// A comment row opens the commenter's blog, built only from the record's name.
		if (list.getAdapter() == commentsAdapter) {
			ObjectCommentRecord record = commentsAdapter.getItem(position);
			Blog blog = new Blog();
			blog.setName(record.getName());
			blog.setTitle(record.getName());
			MobileBlog mobileBlog = new MobileBlog(blog);
			BasicActivity.showBlog(Tumblr.this, null, mobileBlog, false, true);
		} else if (list.getId() == R.id.followers
				||list.getId() == R.id.following) {
			FollowAdapter a = (FollowAdapter) list.getAdapter();			
			MobileBlog blog = a.getItem(position);
			BasicActivity.showBlog(Tumblr.this, null, blog, true, false);
		} else {
			// A grid tap seeds CacheHelper.THUMBNAILS with the photo's thumbnail, or with the
			// bitmap still in the row's icon if the thumbnail was released, before it opens the
			// preview.
			MobilePhoto photo = (MobilePhoto) adapter.getItem(position);
			if (photo != null) {
				pickedPhoto = photo;
				if (photo != null) {
					Bitmap b = photo.getThumbnail();
					if (b == null) {
						ImageView icon = (ImageView) viewItem.findViewById(R.id.icon);
						BitmapDrawable d = (BitmapDrawable) icon.getDrawable();
						b = d.getBitmap();
					}
					if (b != null) {
						CacheHelper.THUMBNAILS.put(photo.getThumbnailUrl(), b);
					}
					Bundle args = new Bundle();
					showPreview(adapter, position, pageNumber, pageSize, 3, args);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.updates) {
			populate();
		} else if (view.getId() == R.id.title) 
			BasicActivity.showBlog(Tumblr.this, null, myBlog, true, false);
		else if (view.getId() == R.id.icon) {
			// Reloads from page 0. addResults then clears the grid and scrolls it to the top, and
			// any page still loading is ignored because currentTask has changed.
			pageNumber = 0;
			currentTask = new DashboardTask(Tumblr.this, this.pageNumber, pageSize);
			Session.execute(currentTask);
		} else if (view.getId() == R.id.camera) {
			if (Session.hasCamera) {
				Session.uploadsDir.mkdirs();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Capture output goes to a file named after the current time in milliseconds.
				tempFile = new File(Session.getExternalDir(), System.currentTimeMillis() + ".jpg");
				Uri fileUri = Uri.fromFile(tempFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

				startActivityForResult(intent, ACTION_REQUEST_CAPTURE_PHOTO);
			} else {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, ACTION_REQUEST_PICK_FILE);
			}
		} else if (view.getId() == R.id.visitors) {
			ListView l = (ListView) center.findViewById(R.id.comments);

			// The comments list is created, and 50 comments are fetched, only on the first tap.
			// Later taps only toggle whether it is visible.
			if (commentsAdapter == null) {
				commentsAdapter = new CommentsAdapter(Tumblr.this, callback, 
						R.layout.tagrow, 96, 96, new ArrayList<ObjectCommentRecord>());
				l.setAdapter(commentsAdapter);
				l.setOnItemClickListener(this);
				l.setOnItemLongClickListener(this);
				commentsTask = new DashboardCommentsTask(this, myBlog.getBlog(), 0, 50);
				Session.execute(commentsTask);
			}
			if (l.getVisibility() == View.VISIBLE) {
				l.setVisibility(View.GONE);
			} else {
				l.setVisibility(View.VISIBLE);
			}
		}	
	}

	/**
	 * Each removed head goes to grid position 0, so updates [a, b, c] end up as c, b, a at the
	 * top. updates is always empty afterwards, so the badge is hidden.
	 */
	private void populate() {
		while (!updates.isEmpty()) {
			adapter.insert(updates.remove(0), 0);
		}
		updateCount.setText(String.valueOf(updates.size()));
		if (updates.isEmpty()) {
			updateCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the whole comment list. A null result leaves the old rows in place.
	 */
	public void addResults(DashboardCommentsTask task, ArrayList<ObjectCommentRecord> items) {
		if (task != commentsTask) {
			return;
		}
		if (items != null) {
			commentsAdapter.clear();
			for (ObjectCommentRecord item : items) {
				commentsAdapter.add(item);
			}
		}
	}

	/**
	 * Page 0 replaces the grid and scrolls it to the top. Later pages append. A null result
	 * changes nothing.
	 */
	public void addResults(DashboardTask task, List<MobilePhoto> items) {
		if (task != currentTask) {
			return;
		}
		if (items != null) {
			if (task.getPageNumber() == 0) {
				adapter.clear();
				photosGrid.smoothScrollToPosition(0);
			}
			for (MobilePhoto item : items) {
				adapter.add(item);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebinds the grid rows, whose thumbnails cleanUp cleared in onStop.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		cleanUp();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Setting these to null makes any results that arrive after destruction fail the identity
		// check in addResults.
		currentTask = null;
		rcurrentTask = null;
		lcurrentTask = null;
		super.onDestroy();
	}

	/**
	 * Bitmaps are collected first and recycled only after every model reference is cleared.
	 * pickedPhoto is skipped because onItemClick may have put its bitmap into
	 * CacheHelper.THUMBNAILS. The inner try lets bitmaps already collected be recycled even if a
	 * side list fails.
	 */
	protected void cleanUp() { 
		try {
			ArrayList<Bitmap> bms = new ArrayList<Bitmap>();

			for (int i = 0, stop = adapter.getCount(); i < stop; i++) {
				MobilePhoto mp = adapter.getItem(i);
				if (mp != pickedPhoto) {
					Bitmap bm = mp.getThumbnail();
					if (bm != null) {
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}

			try {
				if (right != null && radapter != null) {
					for (int i = 0, stop = radapter.getCount(); i < stop; i++) {
						MobileBlog mp = radapter.getItem(i);
						if (mp != pickedBlog) {
							Bitmap bm = mp.getThumbnail();
							if (bm != null) {
								bms.add(bm);
								mp.setThumbnail(null);
							}
						}
					}
				}
				if (left != null && ladapter != null) {
					for (int i = 0, stop = ladapter.getCount(); i < stop; i++) {
						MobileBlog mp = ladapter.getItem(i);
						if (mp != pickedBlog) {
							Bitmap bm = mp.getThumbnail();
							if (bm != null) {
								bms.add(bm);
								mp.setThumbnail(null);
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("d", "cleanup", e);
			}

			for (Bitmap b : bms) {
				b.recycle();
			}
		} catch (Exception e) {
			Log.e("viewblog", "destroy", e);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tumblr_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
		case R.id.likes:
			Intent intent = new Intent(Tumblr.this, ViewLikes.class);
			startActivityForResult(intent, 0);
			processed = true;
			break;
		// Logging out opens the home screen and finishes, so back does not return to a signed-out
		// dashboard.
		case R.id.logout:
			Session.logout(this);
			showHome();
			finish();
			processed = true;
			break;
		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}

		return processed;
	}

	public void addResults(UserFollowingTask task, List<MobileBlog> items) {
		if (task != rcurrentTask) return;
		// Page 0 clears the list even when the result is null or empty, unlike the dashboard
		// overload, which ignores null.
		if (task.getPageNumber() == 0) {
			radapter.clear();
		}

		if (items == null || items.isEmpty())
			return;

		for (MobileBlog item : items) {
			radapter.add(item);
		}
	}

	public void addResults(UserFollowerTask task, List<MobileBlog> items) {
		if (task != lcurrentTask) return;
		if (task.getPageNumber() == 0) {
			ladapter.clear();
		}

		if (items == null || items.isEmpty())
			return;

		for (MobileBlog item : items) {
			ladapter.add(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first returns to the centre page from either side page.
		if (pager.getCurrentItem() != 1) {
			pager.setCurrentItem(1);
		} else {		
			super.onBackPressed();
		}
	}

	/**
	 * Runs on the Timer's own thread. The running flag makes any call that arrives while a poll is
	 * still in progress return at once.
	 */
	class UpdateTask extends TimerTask {

		private User user;
		private boolean running = false;

		public UpdateTask(User user) {
			this.user = user;
		}

		@Override
		public void run() {
			try {
				if (running)
					return;
				running = true;
				Post[] posts;
				// Stays 0 when the grid is empty or the newest entry has no post, which asks for
				// the dashboard without a since-id.
				// The grid and the updates list are read on the UI thread.
				FutureTask<Long> sinceTask = new FutureTask<Long>(new Callable<Long>() {
					@Override
					public Long call() {
						long sinceId = 0;

						if (!adapter.isEmpty()) {
							MobilePhoto mostRecentPhoto;

							//get most recent post from list of updates if possible
							if (updates.isEmpty()) {
								mostRecentPhoto = (MobilePhoto) adapter.getItem(0);
							} else {
								mostRecentPhoto = updates.get(updates.size() - 1);
							}
							Post post = mostRecentPhoto.getPost();
							if (post != null) {
								sinceId = post.getId();
							}
						}
						return sinceId;
					}
				});
				// Posting and then waiting on the UI thread itself would never return.
				if (Looper.myLooper() == handler.getLooper()) {
					sinceTask.run();
				} else {
					handler.post(sinceTask);
				}
				// Blocks the timer thread until the UI thread has computed the since-id.
				long sinceId = sinceTask.get();
				// The network fetch runs on the timer thread, not on the UI thread.
				posts = JTumblr.instance.getDashboard(user, sinceId);

				if (posts != null) {
					final ArrayList<MobilePhoto> fetched = new ArrayList<MobilePhoto>();
					// Walks the response from the end, so the last post in the array comes first
					// in fetched, while each post's photos keep their order. Posts without photos
					// add nothing.
					for (int i = posts.length - 1; i >= 0; i--) {
						Post post = posts[i];
						if (post.getPhotos() != null) {
							for (Photo photo : post.getPhotos()) {
								MobilePhoto mobilePhoto = new MobilePhoto(photo);
								mobilePhoto.setPost(post);
								fetched.add(mobilePhoto);
							}
						}
					}
					// updates and the badge are only changed on the handler's thread, so the merge
					// is posted there.
					handler.post(new Runnable() {
						@Override
						public void run() {
							updates.addAll(fetched);
							fillUpdates.run();
						}
					});
				}
			} catch (Exception e) {
				Log.e("UpdateTask", "run", e);
			} finally {
				// Clears the flag after both success and failure, so the next scheduled poll can
				// run.
				running = false;
			}
		}
	}
}
