/*
 * Shows a swipeable pager of photos. The photos start from the launching intent and can be
 * replaced by a list parked in Session, a JSON list in the extras, or a state file written on
 * pause when the activity is recreated. Reaching the last page starts a PhotoFetcher, and its
 * finished callback appends the new photos to the model and refreshes the adapter. When the
 * preference allows, selecting a photo also starts a GifRTask, whose blogs refill the bottom grid
 * after the old thumbnail bitmaps are recycled. Swipes and the back key are routed through the
 * current page's info drawer and zoomable image.
 */
package com.galreza.stumblr.mobile;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import com.lorverio.android.io.DeleteFile;
import com.lorverio.android.ui.TouchImageView;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.jtumblr.JTumblr;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.GifRTask;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.AstrientViewPager;
import com.galreza.stumblr.view.util.ScrollChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class ViewPhoto extends BasicActivity implements AdapterView.OnItemClickListener, com.galreza.stumblr.tasks.Callback<PhotoFetcher>, ViewPager.OnPageChangeListener, View.OnClickListener, ScrollChecker  {
	
	/**
	 * Index of the page to open, read from the intent and applied once the adapter is attached.
	 */
	private int position = 0;
	
	private GridView followers = null;
	
	private AstrientViewPager fragmentViewPager;
	
	/**
	 * Handed to the fragment adapter in onCreate; later pages are appended to this same list
	 * before notifyDataSetChanged is called.
	 */
	private ArrayList<MobilePhoto> model = new ArrayList<>();
	
	/**
	 * Paging mode passed to PhotoFetcher; mode 2 fetches on reaching the last page without
	 * checking how many items are loaded.
	 */
	private int mode = 0;
	
	private String guid;
	
	private Bundle args;
	
	private FollowingAdapter fadapter = null;
	
	private PreviewFragmentAdapter fragmentAdapter;
	
	private PhotoFetcher fetcher;
	
	/**
	 * Last page requested; it is pre-incremented before each fetch and restored from the saved
	 * bundle on recreation.
	 */
	private int pageNumber;
	
	private int pageSize;
	
	private MobilePhoto current;
	
	private boolean showRebloggers = false;
	
	private MobileBlog pickedBlog;
	
	private GifRTask gTask;
	
	/**
	 * Per-guid JSON file under files/state that holds the model across recreation; back queues its
	 * deletion.
	 */
	private File stateFile;
	
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.viewphotopager);
		Bundle bundle = getIntent().getExtras();
		try {
			// The single photo from the extras forms the model unless a later source replaces it,
			// and each replacement drops this list.
			current = JTumblr.instance.parseString(bundle.getString("photo"), MobilePhoto.class);
			model.add(current);
			// A list parked in Session takes priority and is cleared so that it is used only once.
			if (Session.lastModel != null) {
				model = Session.lastModel;
				Session.lastModel = null;
			}
			position = bundle.getInt("position");
			pageNumber = bundle.getInt("pagenumber");
			pageSize = bundle.getInt("pagesize");
			args = bundle.getBundle("args");
			mode = bundle.getInt("mode");
			guid = bundle.getString("guid");
			File dir = new File(getFilesDir(), "state");
			dir.mkdirs();
			stateFile = new File(dir, guid + ".vpjson");
			// On recreation, the file written in onPause overrides the model, and the page number
			// comes from onSaveInstanceState.
			if (saved != null) {
				pageNumber = saved.getInt("pagenumber", 0);
				if (stateFile.exists()) {
					ObjectMapper mapper = Session.getObjectMapper();
					TypeFactory typeFactory = mapper.getTypeFactory();
					model = JTumblr.instance.parseFile(stateFile, typeFactory.constructCollectionType(ArrayList.class, MobilePhoto.class));					
				}
			}
			else {
				// On a fresh start, a JSON photo list in the extras replaces the model, even one
				// taken from Session.
				String json = bundle.getString("photos");
				if (json != null) {
					ObjectMapper mapper = Session.getObjectMapper();
					TypeFactory typeFactory = mapper.getTypeFactory();
					model = mapper.readValue(json, typeFactory.constructCollectionType(ArrayList.class, MobilePhoto.class));
				}
			}
		}
		catch (Exception e) {
			// A parse failure leaves whichever model was assigned last and shows the exception
			// message.
			Log.e(getClass().getName(), "viewm", e);
			showMessage(e.getMessage());
		}
		fragmentViewPager = (AstrientViewPager) findViewById(R.id.fragmentpager);
		fragmentViewPager.setScrollChecker(this);
		fragmentViewPager.setOffscreenPageLimit(1);
		boolean gifSupport = Session.getSettings(this).getBoolean("browse.gifsupport", true);
		fragmentAdapter = new PreviewFragmentAdapter(getSupportFragmentManager(), model, gifSupport);
		// Attaching the adapter is posted to run after the current pass. The start position is
		// applied only if it is in range and the pager is still on page 0.
		new Handler().post(new Runnable() {
			public void run() {
				try {
					fragmentViewPager.removeAllViews();
					fragmentViewPager.setAdapter(fragmentAdapter);
					fragmentViewPager.setOnPageChangeListener(ViewPhoto.this);
					if (fragmentAdapter.getCount() > position && fragmentViewPager.getCurrentItem() == 0) {
						fragmentViewPager.setCurrentItem(position);
					}
				}
				catch (Throwable t) {
					Log.e("TAG", "setdap", t);
					showErrorMessage(getApplicationContext(), t.getMessage());
					AnalyticsUtils.getInstance(getApplicationContext()).trackException("ViewPhotoSetAdapter", t, false);
				}
			}});
		showRebloggers = Session.getSettings(this).getBoolean("preview.showrebloggers", true);
		followers = (GridView) findViewById(R.id.bottombar);
		followers.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
		followers.setVerticalScrollBarEnabled(false);
		// On a new instance fadapter is null, so the grid adapter and click listener are set once
		// per creation.
		if (fadapter == null) {
			fadapter = new FollowingAdapter(this, R.layout.followerthumbnail, new ArrayList<MobileBlog>());
			followers.setAdapter(fadapter);
			followers.setOnItemClickListener(this);
		}
		// The reblogger lookup for the first photo starts only when the setting is on and the
		// photo has a post.
		if (showRebloggers && current.getPost() != null) {
			gTask = new GifRTask(this, current);
			gTask.execute();
		}
	}
	
	/**
	 * Writes the model unless the activity is finishing, then releases thumbnail bitmaps; write
	 * errors are only logged.
	 */
	protected void onPause() {
		super.onPause();
		try {
			// Leaving by back deletes the state file, so a finishing activity writes none.
			if (!isFinishing()) {
				JTumblr.instance.toFile(stateFile, model);
			}
		}
		catch (Exception e) {
			Log.e("userStream", "save", e);
		}
		cleanUp();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the page number goes into the bundle; the photo list is restored from stateFile
		// instead.
		super.onSaveInstanceState(outState);
		try {
			outState.putInt("pagenumber", pageNumber);
		}
		catch (Exception e) {
			Log.e("userStream", "save", e);
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	/**
	 * Starts a fetch for the next page when the user reaches the end and no fetch is running.
	 * Example: with pageSize 20, 20 items and position 19, pageNumber goes from 1 to 2 and a
	 * fetcher starts. With only 15 items outside mode 2, no fetch is made because 15 is below
	 * pageSize.
	 */
	public void onPageSelected(int position) {
		if (mode == 2) {
			// In mode 2 only the exact last index triggers a fetch, and the list length is not
			// checked.
			if (position == model.size() - 1 && (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED)) {
				fetcher = new PhotoFetcher(this, this, mode, args, ++pageNumber, pageSize);
				fetcher.execute((Void) null);
			}
		}
		else if (position >= model.size() - 1 && model.size() >= pageSize && (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED)) {
			fetcher = new PhotoFetcher(this, this, mode, args, ++pageNumber, pageSize);
			fetcher.execute((Void) null);
		}
		MobilePhoto mp = model.get(position);
		if (showRebloggers && current.getPost() != null) {
			gTask = new GifRTask(this, mp);
			gTask.execute();
		}
	}
	
	@Override
	public void started(PhotoFetcher item) {
		setBackgroundActivity(true);
	}

	@Override
	public void finished(PhotoFetcher fetcher) {
		setBackgroundActivity(false);
		if (fetcher == this.fetcher) {
			List<MobilePhoto> photos = fetcher.getPhotos();
			if (photos != null) {
				for (MobilePhoto photo : photos) {
					model.add(photo);
				}
				fragmentAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void failed(PhotoFetcher item) {
		setBackgroundActivity(false);
	}
	
	@Override
	public boolean shouldScroll(MotionEvent arg0) {
		boolean result = false;
		try {
			View view = fragmentViewPager.getFocusedChild();
			int stop = fragmentViewPager.getChildCount();
			for (int i = 0; i < stop; i++) {
				View temp = fragmentViewPager.getChildAt(i);
				if (temp != null) {
					temp = temp.findViewById(R.id.fragmentmain);
					if (temp != null) {
						if (Integer.valueOf(fragmentViewPager.getCurrentItem()).equals(temp.getTag(R.id.handle))) {
							view = temp;
							break;
						}
					}
				}
			}
			if (view != null) {
				TouchImageView preview = (TouchImageView) view.findViewById(R.id.preview);
				SlidingDrawer drawer = (SlidingDrawer) view.findViewById(R.id.slidingDrawer1);
				if (drawer == null || !drawer.isOpened()) {
					if (preview == null || !preview.canMove(arg0)) {
						result = true;
					}
				}
			}
			else {
				result = true;
			}
		}
		catch (Exception e) {
			Log.e("viewblog", "roll", e);
			result = true;
		}
		return result;
	}

	public void onClick(View view) {}

	/**
	 * Only taps on the reblogger grid open a blog; the picked blog is remembered so that cleanup
	 * keeps its thumbnail.
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		if (adapter.getAdapter() == fadapter) {
			pickedBlog = fadapter.getItem(pos);
			showBlog(this, null, pickedBlog, true, true);
		}
	}
	
	/**
	 * Back first steps through the current page's info drawer: from any tab other than index 1 it
	 * moves to tab 1, and from tab 1 it closes the drawer. Only when no drawer is open does it
	 * leave the activity and queue the state file's deletion on Session.thumbnailFetcher.
	 */
	public void onBackPressed() {
		try {
			View view = fragmentViewPager.getFocusedChild();
			// With no focused page, the current page is found by its handle tag, as in
			// shouldScroll.
			if (view == null) {
				Integer position = fragmentViewPager.getCurrentItem();
				int stop = fragmentViewPager.getChildCount();
				for (int i = 0; i < stop; i++) {
					View temp = fragmentViewPager.getChildAt(i).findViewById(R.id.fragmentmain);
					if (temp != null) {
						if (position.equals(temp.getTag(R.id.handle))) {
							view = temp;
							break;
						}
					}
				}
			}
			else {
				view = view.findViewById(R.id.fragmentmain);
			}
			if (view != null) {
				SlidingDrawer drawer = (SlidingDrawer) view.findViewById(R.id.slidingDrawer1);
				if (drawer != null && drawer.isOpened()) {
					ViewPager pager = (ViewPager) drawer.findViewById(R.id.infopager);
					if (pager.getCurrentItem() != 1) {
						pager.setCurrentItem(1);
						return;
					}
					else {
						drawer.close();
						return;
					}
				}
			}
		}
		catch (Exception e) {
			Log.e("ViewPhoto", "backpressed", e);
		}
		super.onBackPressed();
		DeleteFile deleteFile = new DeleteFile(stateFile);
		Session.thumbnailFetcher.execute(deleteFile);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (followers != null) {
			followers.invalidateViews();
		}
	}
	
	/**
	 * Results from a superseded GifRTask are ignored, and an empty result keeps the previous grid.
	 * Before refilling, icon bitmaps shown in the grid and thumbnails cached on listed blogs other
	 * than the picked one are detached and recycled.
	 */
	public void addResults(GifRTask task, List<MobileBlog> items) {
		if (task != gTask) {
			return;
		}
		if (items != null && !items.isEmpty()) {
			try {
				List<Bitmap> bms = new ArrayList<>();
				if (followers != null) {
					for (int i = 0, stop = followers.getChildCount(); i < stop; i++) {
						ImageView imageView = (ImageView) followers.getChildAt(i).findViewById(R.id.icon);
						if (imageView != null) {
							Drawable d = imageView.getDrawable();
							if (d instanceof AstrientBitmapDrawable) {
								BitmapDrawable bd = (BitmapDrawable) d;
								Bitmap bm = bd.getBitmap();
								if (bm != null) {
									bms.add(bm);
									imageView.setTag(null);
									imageView.setImageDrawable(null);
								}
							}
						}
					}
				}
				for (int i = 0, stop = fadapter.getCount(); i < stop; i++) {
					MobileBlog blog = fadapter.getItem(i);
					if (blog != pickedBlog) {
						Bitmap bm = blog.getThumbnail();
						if (bm != null) {
							bms.add(bm);
							blog.setThumbnail(null);
						}
					}
				}
				for (Bitmap b : bms) {
					b.recycle();
				}
			}
			catch (Exception e){
				Log.e("viewphoto", "destroy", e);
			}
			fadapter.clear();
			for (MobileBlog blog : items) {
				// Checked again for each item so that a task replaced in the meantime stops
				// filling the grid.
				if (task != gTask) {
					return;
				}
				fadapter.add(blog);
			}
			findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
			followers.invalidate();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Detaches and recycles grid icon bitmaps held in AstrientBitmapDrawable and the thumbnails of
	 * every listed blog except pickedBlog. Errors are only logged.
	 */
	public void cleanUp() {
		try {
			List<Bitmap> bms = new ArrayList<>();
			if (followers != null) {
				for (int i = 0, stop = followers.getChildCount(); i < stop; i++) {
					ImageView imageView = (ImageView) followers.getChildAt(i).findViewById(R.id.icon);
					if (imageView != null) {
						Drawable d = imageView.getDrawable();
						if (d instanceof AstrientBitmapDrawable) {
							BitmapDrawable bd = (BitmapDrawable) d;
							Bitmap bm = bd.getBitmap();
							if (bm != null) {
								bms.add(bm);
								imageView.setTag(null);
								imageView.setImageDrawable(null);
							}
						}
					}
				}
			}
			for (int i = 0, stop = fadapter.getCount(); i < stop; i++) {
				MobileBlog blog = fadapter.getItem(i);
				if (blog != pickedBlog) {
					Bitmap bm = blog.getThumbnail();
					if (bm != null) {
						bms.add(bm);
						blog.setThumbnail(null);
					}
				}
			}
			for (Bitmap b : bms) {
				b.recycle();
			}
		}
		catch (Exception e){
			Log.e("viewphoto", "destroy", e);
		}
	}
}
