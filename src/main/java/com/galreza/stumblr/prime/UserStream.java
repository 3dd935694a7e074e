/*
 * Shows one user's profile as a three-page swipe view: profile details and favorites on the left,
 * the user's photo grid in the center and, when the user has friends, a friends list on the right.
 * The user arrives as a serialized string in the "user" extra, and init wires the pages, adapters
 * and listeners, then starts a PhotosTask for page 0. Background tasks report back through the
 * addResults overloads, which drop results from any task that is no longer the current one of its
 * kind. Scrolling pages in more photos and recycles far-off thumbnails, and onStop recycles the
 * remaining bitmaps. An Amazon banner is shown first, with an AdMob banner swapped in while Amazon
 * ads fail.
 */
package com.galreza.stumblr.prime;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.lorverio.android.util.TupleAdapter;
import com.galroto.px.Photo500;
import com.galroto.px.Service500;
import com.galroto.px.TodayGridAdapter;
import com.galroto.px.User;
import com.galroto.px.tasks.FriendsTask;
import com.galroto.px.tasks.PhotosTask;
import com.galroto.px.tasks.UserFavoritesTask;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.sync.CleanCacheService;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleSet500Callback;
import com.galreza.stumblr.view.util.SetImage;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UserStream extends BasicActivity implements AdListener, com.amazon.device.ads.AdListener, com.galreza.stumblr.tasks.Callback<LoadImageJob>, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {
	/**
	 * Adapter of the center photo grid; page 0 results replace its contents and later pages append
	 * to it.
	 */
	protected Photos500GridAdapter adapter = null;
	/**
	 * Adapter of the friends list on the right page; stays null until that page is first selected,
	 * and the null checks elsewhere depend on that.
	 */
	protected TodayGridAdapter fladapter = null;
	/**
	 * Adapter of the followers strip, which addResults caps at twelve users.
	 */
	protected TodayGridAdapter fadapter = null;
	/**
	 * The latest photo task; addResults compares by identity against it, so replacing or nulling
	 * it makes older tasks' results be ignored.
	 */
	protected PhotosTask currentTask = null;
	protected FriendsTask flcurrentTask = null;
	private NumberFormat nf = Session.numberFormat;
	/**
	 * Number of the last photo page requested; onScroll increments it before each new request.
	 */
	protected int pageNumber = 0;
	protected int pageSize = 20;
	protected Handler handler = new Handler();
	protected boolean firstTime = true;
	protected User current;
	/**
	 * Photo last opened in a preview; cleanUp leaves its thumbnail alone so the preview can keep
	 * using it.
	 */
	protected Photo500 pickedPhoto;
	protected User pickedUser;
	protected boolean singleColumn;
	protected GridView photosGrid;
	protected ListView flistView;
	protected GridView fgridview;
	/**
	 * Thumbnail quality passed to each PhotosTask; read from the "quality" setting and capped at 3
	 * in init.
	 */
	protected int imageSize = 3;
	/**
	 * Pager pages: left is index 0, center index 1, and right index 2, which exists only when the
	 * user has friends.
	 */
	protected View left,right,center;
	protected ViewPager pager;
	protected ViewAdapter pagerAdapter;

	public void onCreate(Bundle state) {
		super.onCreate(state);
		init();
	}

	/**
	 * Must run before any other callback here, since every listener below assumes the views,
	 * adapters and current user it sets up.
	 */
	protected void init() {
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(Session.black?R.layout.userstream_black:R.layout.userstream);
		// The extra holds a serialized User; a parse failure is logged and shown as a message
		// instead of being thrown.
		String s = getIntent().getExtras().getString("user");
		try {
			current = Service500.instance.parseString(s, User.class);
		} catch(Exception e) {
			Log.e(getClass().getName(), "viewb", e);
			showMessage(e.getMessage());
		}
		LayoutInflater layoutInflator = getLayoutInflater();
		left = layoutInflator.inflate(R.layout.userstream_left, null);
		center = layoutInflator.inflate(Session.black?R.layout.userstream_center_black:R.layout.userstream_center, null);
		imageSize = Session.getSettings(this).getInt("quality", 4);
		pagerAdapter = new ViewAdapter();
		pagerAdapter.add(left);
		pagerAdapter.add(center);
		// A user with no friends gets only two pages, so page index 2 never exists and the friends
		// panel is never built.
		if(current.getFriends_count() > 0) {
			right = layoutInflator.inflate(R.layout.userstream_right, null);
			pagerAdapter.add(right);
		}
		pager = (ViewPager) this.findViewById(R.id.viewpager);
		pager.setAdapter(pagerAdapter);
		// Opens on the center photo grid rather than the details page at index 0.
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(this);
		
		photosGrid = (GridView) center.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		photosGrid.setOnScrollListener(this);
		items = new ArrayList<Photo500>();
		imageSize = Math.min(3, imageSize);
		if(Session.black) {
			adapter = new Photos500GridAdapter(this, new SimpleSet500Callback(handler), R.layout.photothumbnail_black, 256, 256, items);
		} else {
			SharedPreferences settings = Session.getSettings(this);
			if(settings.getBoolean("browse.detailed", true)) {
				adapter = new Photos500GridAdapter(this, new SimpleSet500Callback(handler), R.layout.photothumbnaildetailed, 256, 256, items);
			} else {
				adapter = new Photos500GridAdapter(this, new SimpleSet500Callback(handler), R.layout.photothumbnail, 256, 256, items);
			}
		}
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(current.getFullname());
		title.setOnClickListener(this);
		fgridview = (GridView) findViewById(R.id.followers);
		fgridview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		fgridview.setVerticalScrollBarEnabled(false);
		fgridview.setHorizontalScrollBarEnabled(false);
		fadapter = new TodayGridAdapter(this, this, R.layout.followerthumbnail, 72, 72, new ArrayList<User>());
		fgridview.setAdapter(fadapter);
		fgridview.setOnItemClickListener(this);
		findViewById(R.id.bookmark).setOnClickListener(this);
		
		// The avatar is fetched at 72x72 only when no thumbnail is cached, none is queued and a
		// URL exists; the tag is set first so finished accepts the result for this view.
		if(current.getThumbnail() == null && !current.isAlreadyQueued() && current.getUserpic_url() != null) {
			ImageView imageView = (ImageView) findViewById(R.id.avatar);
			imageView.setTag(current.getUserpic_url());
			LoadImageJob job = new LoadImageJob(this, this, imageView, current.getUserpic_url(), this, 72, 72, false);
			Session.thumbnailFetcher.execute(job);
		} else {
			// Otherwise the cached thumbnail fills both the small header avatar and the large one
			// on the left page.
			AstrientBitmapDrawable bmd =new AstrientBitmapDrawable(current.getThumbnail());
			ImageView imageView = (ImageView) findViewById(R.id.avatar);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(bmd);
			ImageView large = (ImageView) left.findViewById(R.id.largeavatar);
			large.setVisibility(View.VISIBLE);
			large.setImageDrawable(bmd);
		}
		Runnable r=new Runnable() {
			public void run() {
				updateBookmark();
			}
		};
		// Posting defers the database lookup until after init has returned instead of running it
		// in the middle of setup.
		handler.post(r);
		detailsAdapter = new TupleAdapter<String, String, String>(this, R.layout.tupleslist2, R.id.first, R.id.second);
		ListView details = (ListView) left.findViewById(R.id.details);
		details.setAdapter(detailsAdapter);
		// The favorites adapter is created here but attached to its grid only in addResults, once
		// the user is known to have favorites.
		userFavsAdapter = new Photos500GridAdapter(this, new SimpleSet500Callback(handler), R.layout.smallfavthumbnail, 100, 100, new ArrayList<Photo500>());
		
		pageNumber = 0;
		currentTask = new PhotosTask(this, current, pageNumber, pageSize, imageSize);
		// Starts the first photo page; its results arrive in addResults(PhotosTask, Photo500[]).
		Session.execute(currentTask, new Void[0]);	
		
		AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
		AdRegistration.enableTesting(false);

		if(Session.kindle) {
			adView = new AdLayout(this, AdSize.SIZE_600x90);
		} else if(Session.isTablet) {
			adView = new AdLayout(this, AdSize.SIZE_1024x50);
		} else {
			adView = new AdLayout(this, AdSize.SIZE_320x50);
		}
    	adView = new AdLayout(this, AdSize.SIZE_320x50);
    	// Load failures and successes of this banner drive the swap with the AdMob view in
    	// onAdFailedToLoad and onAdLoaded.
    	adView.setListener(this);
    	admobAdView  = new AdView(this, com.google.ads.AdSize.SMART_BANNER, "YOUR_ADMOB_AD_UNIT_ID");
		adViewContainer = (ViewGroup) findViewById(R.id.ad_view);
		// Tracks which banner is in the container; the ad callbacks use it to avoid adding the
		// same view twice.
		amazonAdEnabled = true;
		adViewContainer.addView(adView);
		adView.loadAd(adTargetingOptions);
		lastAdTime = System.currentTimeMillis();
	}

	/**
	 * Backing list handed to the center grid adapter in init.
	 */
	protected ArrayList<Photo500> items;
	private TupleAdapter<String, String, String> detailsAdapter;
	protected Photos500GridAdapter userFavsAdapter = null;
	/**
	 * Latest favorites task; addResults(UserFavoritesTask, ...) ignores results from any other.
	 */
	private UserFavoritesTask favcurrentTask;
	@Override
	public void started(LoadImageJob item) {
	}
	@Override
	public void finished(LoadImageJob job) {
		// Grid views are reused, so the bitmap is applied only if the view's tag still names this
		// job's URL; a view rebound to another photo keeps its own image.
		if(job.getUrl().equals(job.getImageView().getTag())) {
			handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}
	@Override
	public void failed(LoadImageJob item) {
	}
	/**
	 * Refreshes the friends list only, and only once it exists.
	 */
	public void dataChanged(Object blah) {
		if(fladapter != null) {
			fladapter.notifyDataSetChanged();
		}
		
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	/**
	 * Pages are built lazily: the large avatar when the details page is first shown, the friends
	 * list on first visit to page 2.
	 */
	@Override
	public void onPageSelected(int page) {
		if(page == 0) {
			ImageView imageView = (ImageView) left.findViewById(R.id.largeavatar);
			imageView.setOnLongClickListener(this);
			// Comparing the tag with the URL skips a second 300x300 fetch on later visits to page
			// 0 once the tag has been set.
			if(current.getUserpic_url() != null && !current.getUserpic_url().equals(imageView.getTag())) {
				imageView.setTag(current.getUserpic_url());
				LoadImageJob job = new LoadImageJob(this, this, imageView, current.getUserpic_url(), this, 300, 300, false);
				Session.thumbnailFetcher.execute(job);
			}
		} else if(page == 2) {
			// The null check makes the friends list and its FriendsTask (offset 0, 50 users) get
			// created only once per activity.
			if(fladapter == null) {
				fladapter = new TodayGridAdapter(this, this, R.layout.friendrow, 72, 72, new ArrayList<User>());
				flistView = (ListView) right.findViewById(R.id.rightfriends);
				flistView.setAdapter(fladapter);
				flistView.setOnItemClickListener(this);
				flcurrentTask = new FriendsTask(this, current, 0, 50);
				Session.execute(flcurrentTask, new Void[0]);
			}
		}
	}
	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
		// With pageSize 20, first 10 and visible 10 against total 20, last is 20, so the list end
		// is reached and page pageNumber+1 is requested if no photo task is still running.
		int last = first + visible;
        if(last >= total) {
            // A total below pageSize means the first page came back short, so no further pages are
            // requested.
            if(total >= pageSize && Integer.MAX_VALUE > total) {
            	// Only one photo task runs at a time; a scroll event during a running task does
            	// nothing.
            	if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
            		currentTask = new PhotosTask(this, current, ++pageNumber, pageSize, imageSize);
            		Session.execute(currentTask, new Void[0]);
            	}
            }
        } else {
        	// Release thumbnails that are far outside the visible range
        	Photo500 mobilePhoto;
        	Bitmap b;
        	// Frees thumbnails from pageSize*2 to pageSize rows above the first visible one; with
        	// first 50 and pageSize 20, indexes 10 to 29 are released.
        	if(first >= pageSize * 2) {
        		try {
	        		for(int i=first - (pageSize * 2); i < (first-pageSize); ++i) {
	        			mobilePhoto = adapter.getItem(i);
	        			b = mobilePhoto.getThumbnail();
	        			if(b != null) {
	        				mobilePhoto.setThumbnail(null);
	        				// Clearing the queued flag lets the thumbnail be fetched again if the
	        				// user scrolls back to it.
	        				mobilePhoto.setAlreadyQueued(false);
	        				b.recycle();
	        			}
	        		}
        		}catch(Exception e) {
        			Log.e("viewblog", "roll", e);
        		}
        	}
        	// Frees thumbnails more than pageSize*2 rows below the visible range; with last 60,
        	// pageSize 20 and total 100, 60+40 is not below 100, so nothing is freed.
        	if((first + visible) + (pageSize * 2) < total) {
        		try {
	        		for(int i=last+(pageSize * 2); i < total; ++i) {	
	        			mobilePhoto = adapter.getItem(i);
	        			b = mobilePhoto.getThumbnail();
	        			if(b != null) {
	        				mobilePhoto.setThumbnail(null);
	        				mobilePhoto.setAlreadyQueued(false);
	        				b.recycle();
	        			}
	        		}
        		}catch(Exception e) {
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
        boolean handled = false;
		// A long press on the large avatar saves the profile picture through the same download
		// path as photos, wrapping it in a Photo500 with a file name built from its URL.
		if(view.getId() == R.id.largeavatar) {
			Photo500 photo = new Photo500();
			photo.setImage_url(current.getUserpic_url());
			photo.setThumbnail(current.getThumbnail());
			photo.setName(Strings.getFileName(current.getUserpic_url(), ".jpg"));
			Session.download(this, current.getUsername(), photo);
			handled = true;
		} else if(view.getId() == R.id.title) {
			// Resets the counter and requests the page numbered 1 after the pre-increment.
			pageNumber = 0;
			currentTask = new PhotosTask(this, current, ++pageNumber, pageSize, imageSize);
			Session.execute(currentTask, new Void[0]);
		}
		return handled;
	}
	
	/**
	 * The button text reflects whether a "500px User" favorite exists with the user's id as its
	 * url, the same key onClick toggles.
	 */
	private void updateBookmark() {
		try {
			String url = String.valueOf(current.getId());
			TextView bookmark = (TextView) findViewById(R.id.bookmark);
			FavoriteRecord record = FavoriteRecord.get(FavoriteRecord.getDao(this), "500px User", url); 
			if(record == null) {
				bookmark.setText(R.string.bookmark);
			} else {
				bookmark.setText(R.string.bookmarked);
			}
		}catch(Exception e) {
			Log.e("search", "bookmarks", e);
		}
	}
	
	/**
	 * Back first returns to the center page; the activity closes only when back is pressed there.
	 */
	public void onBackPressed() {
		if(pager.getCurrentItem() != 1) {
			pager.setCurrentItem(1);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Always returns true, so a long press never also fires onItemClick.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Photo500 item = adapter.getItem(position);
		try {
			if(Session.loggedIn(this)) {
				SharedPreferences settings = Session.getSettings(this);
				// With no saved "browse.longclick" mode, or an unknown one, the photo is saved.
				String longClickMode = settings.getString("browse.longclick", "save");
				if("reblog".equalsIgnoreCase(longClickMode)) {
					reblog(item);
				} else if("quickreblog".equalsIgnoreCase(longClickMode)) {
					User user = item.getUser();
					// The caption links the photo page and its owner's page, and the photo
					// description follows after two line breaks when present.
					String caption = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + item.getName() + "</a> by <a href=\"http://500px.com/" + user.getUsername() + "\">" + user.getFullname() + "</a>";
					String description = item.getDescription();
					if(!Strings.isNull(description)) {
						caption += "<br><br>" + description;
					}
					PostPicTask task = new PostPicTask(this, item.getImage_url(), caption, false);
					Session.execute(task, new Void[0]);
				} else if("quickqueue".equalsIgnoreCase(longClickMode)) {
					User user = item.getUser();
					String caption = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + item.getName() + "</a> by <a href=\"http://500px.com/" + user.getUsername() + "\">" + user.getFullname() + "</a>";
					String description = item.getDescription();
					if(!Strings.isNull(description)) {
						caption += "<br><br>" + description;
					}
					// Quick queue differs from quick reblog only in passing true as the task's
					// last argument.
					PostPicTask task = new PostPicTask(this, item.getImage_url(), caption, true);
					Session.execute(task, new Void[0]);
				} else {
					Session.download(this, current.getUsername(), item);
				}
			} else {
				// Users who are not logged in can only save photos.
				Session.download(this, current.getUsername(), item);
			}
		} catch(Exception e) {
			Log.e("SDf", "sdf", e);
		}
		return true;
	}
	/**
	 * Builds the same caption as the long-press reblog modes and posts it with the last task
	 * argument false; failures are only logged.
	 */
	public void reblog(Photo500 item) {
		try {
			User user = item.getUser();
			String caption = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + item.getName() + "</a> by <a href=\"http://500px.com/" + user.getUsername() + "\">" + user.getFullname() + "</a>";
			String description = item.getDescription();
			if(!Strings.isNull(description)) {
				caption += "<br><br>" + description;
			}
			PostPicTask task = new PostPicTask(this, item.getImage_url(), caption, false);
			Session.execute(task, new Void[0]);
		} catch(Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}
	
	private ViewGroup adViewContainer;
	private AdLayout adView;
	private AdView admobAdView;
	private boolean amazonAdEnabled;
	private long lastAdTime;
	/**
	 * Milliseconds value stored beside lastAdTime, which init sets when it requests the first
	 * Amazon ad.
	 */
	private long adExpTime = 60000;
	private AdTargetingOptions adTargetingOptions = new AdTargetingOptions();

	@Override
	public void onAdDismissed(Ad ad) {
	}
	@Override
	public void onAdCollapsed(Ad ad) {
	}
	/**
	 * On the first Amazon failure the container swaps to the AdMob view; every failure then
	 * requests a fresh AdMob ad.
	 */
	@Override
	public void onAdFailedToLoad(Ad ad, AdError errorMessage) {
		if(amazonAdEnabled) {
			amazonAdEnabled = false;
			adViewContainer.removeView(adView);
			adViewContainer.addView(admobAdView);
		}
		AdRequest adRequest = new AdRequest();
		admobAdView.loadAd(adRequest);		
	}
	@Override
	public void onAdLoaded(Ad ad, AdProperties adProperties) {
		// A later Amazon success swaps the Amazon view back in; while it is already shown nothing
		// changes.
		if(!amazonAdEnabled) {
			amazonAdEnabled = true;
			adViewContainer.removeView(admobAdView);
			adViewContainer.addView(adView);
		}
	}
	@Override
	public void onAdExpanded(Ad ad) {
	}
	@Override
	public void onPresentScreen(com.google.ads.Ad ad) {
	}
	@Override
	public void onReceiveAd(com.google.ads.Ad ad) {
	}
	@Override
	public void onDismissScreen(com.google.ads.Ad ad) {
	}
	@Override
	public void onFailedToReceiveAd(com.google.ads.Ad ad, AdRequest.ErrorCode errorCode) {
	}
	@Override
	public void onLeaveApplication(com.google.ads.Ad ad) {
	}
	/**
	 * Taps are routed by the adapter of the view that was tapped: the two user lists open another
	 * user stream, while favorites and the main grid open a photo preview.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getAdapter() == fladapter) {
			User u = fladapter.getItem(position);
			pickedUser = u;
			BasicFragment.showUserStream(this, current, u, true, true);
		} else if(parent.getAdapter() == fadapter) {
			User u = fadapter.getItem(position);
			pickedUser = u;
			BasicFragment.showUserStream(this, current, u, true, true);
		} else if(parent.getAdapter() == userFavsAdapter) {
			Photo500 item = userFavsAdapter.getItem(position);
			if(item != null) {
				pickedPhoto = item;
				if(item != null) {
					try {
				    	// The tapped tile's bitmap is saved in Session.lastBitmap; a failed cast
				    	// or missing drawable is logged and the preview still opens.
				    	ImageView iv = (ImageView) view.findViewById(R.id.icon);
				    	if(iv != null) {
				    		Session.lastBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
				    	}
					} catch(Exception e) {
						Log.e(getClass().getName(), e.getMessage(), e);
					}
					Bundle extras = new Bundle();
					extras.putInt("userid", current.getId());
					extras.putInt("imagesize", imageSize);
					// Passes the paging the favorites task used (offset 0, 12 photos, 2), as
					// UserFavoritesTask was created with the same values.
					showPreview(userFavsAdapter, position, 0, 12, 2, extras);
				}
			}
		} else {
			Photo500 item = adapter.getItem(position);
			pickedPhoto = item;
			if(item != null) {
				try {
			    	ImageView iv = (ImageView) view.findViewById(R.id.icon);
			    	if(iv != null) {
			    		Session.lastBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
			    	}
				} catch(Exception e) {
					Log.e(getClass().getName(), e.getMessage(), e);
				}
				Bundle extras = new Bundle();
				extras.putInt("userid", current.getId());
				extras.putInt("imagesize", imageSize);
				// The main grid passes its current page number and page size along with 1 in place
				// of the favorites' 2.
				showPreview(adapter, position, pageNumber, pageSize, 1, extras);
			}
		}
	}
	@Override
	public void onClick(View view) {
		// Tapping the title or the bookmark toggles this user in the favorites database: a missing
		// record is created, an existing one deleted.
		if(view.getId() == R.id.title || view.getId() == R.id.bookmark) {
			if(current != null) {
				Runnable r=new Runnable() {
					@Override
					public void run() {
						try {
							String url = String.valueOf(current.getId());
							// The database work runs on the executor from
							// Session.photoThumbnailFetcher, and the label refresh is posted back
							// through the handler so updateBookmark touches the view on the thread
							// that created handler.
							SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(UserStream.this);
							FavoriteRecord record = FavoriteRecord.get(dao, "500px User", url); 
							if(record == null) {
								record = new FavoriteRecord();
								record.setType("500px User");
								record.setName(current.getFullname());
								record.setTitle(current.getUsername());
								record.setUrl(url);
								record.setModified(System.currentTimeMillis());
								record.setCreated(System.currentTimeMillis());
								dao.save(record);
							} else {
								dao.delete(record.getLuid());
							}
							Runnable r=new Runnable() {
								public void run() {
									updateBookmark();
								}
							};
							handler.post(r);
						}catch(Exception e) {
							Log.e("b", "u", e);
						}
					}
				};
				Session.photoThumbnailFetcher.execute(r);
			}
		} else if(view.getId() == R.id.avatar) {
			// A tap on the avatar reloads photos from page 0, which also rebuilds the profile
			// details in addResults.
			pageNumber = 0;
			currentTask = new PhotosTask(this, current, pageNumber, pageSize, imageSize);
			Session.execute(currentTask, new Void[0]);
		}
	}
	
	/**
	 * Arrays.asList is backed by the array, so the shuffle reorders photos itself and the loop
	 * below adds them in the shuffled order.
	 */
	public void addResults(UserFavoritesTask task, Photo500[] photos) {
		if(task == favcurrentTask && userFavsAdapter != null && left != null) {
			// The favorites grid is emptied even when the task returned null, and then stays as it
			// is.
			userFavsAdapter.clear();
			if(photos != null) {
				
				List<Photo500> shuffleList = Arrays.asList(photos);
				Collections.shuffle(shuffleList);
				
				left.findViewById(R.id.favs).setVisibility(View.VISIBLE);
				left.findViewById(R.id.favtitle).setVisibility(View.VISIBLE);
				for(Photo500 photo : photos) {
					userFavsAdapter.add(photo);
				}
			}
		}
	}
	public void addResults(PhotosTask task, Photo500[] photos) {
		if(task == currentTask) {
			if(photos != null) {
				// Page 0 carries profile setup: it clears the grid and fills the right page,
				// description, details rows, favorites strip and avatar before the photos are
				// added.
				if(task.getPageNumber() == 0) {
					adapter.clear();
					// Adds the friends page if the user had no friends count when init ran but has
					// one now.
					if(current.getFriends_count() > 0 && right == null) {
						right = getLayoutInflater().inflate(R.layout.userstream_right, null);
						pagerAdapter.add(right);
						pagerAdapter.notifyDataSetChanged();
					}
					if(!Strings.isNull(current.getAbout())) {
						TextView description = (TextView) left.findViewById(R.id.description);
						description.setText(current.getAbout());
					}
					
					detailsAdapter.clear();
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.affection), nf.format(current.getAffection())));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.followers), nf.format(current.getFollower_count())));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.friends), nf.format(current.getFriends_count())));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.favorites), nf.format(current.getIn_favorites_count())));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.photos), nf.format(current.getPhotos_count())));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.city), current.getCity()));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.state), current.getState()));
					detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.country), current.getCountry()));
					
					// The favorites strip is loaded only for users with favorites, fetching 12
					// photos from offset 0.
					if(current.getIn_favorites_count() > 0) {
						GridView favs = ((GridView)left.findViewById(R.id.favs));
						favs.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
						favs.setVerticalScrollBarEnabled(false);
						favs.setHorizontalScrollBarEnabled(false);
						favs.setAdapter(userFavsAdapter);
						favs.setOnItemClickListener(this);
						favcurrentTask = new UserFavoritesTask(this, current.getId(), 0, 12, 2);
						Session.execute(favcurrentTask, new Void[0]);	
					}
					if(current.getThumbnail() == null && !current.isAlreadyQueued() && current.getUserpic_url() != null) {
						ImageView imageView = (ImageView) findViewById(R.id.avatar);
						imageView.setTag(current.getUserpic_url());
						LoadImageJob job = new LoadImageJob(this, this, imageView, current.getUserpic_url(), this, 72, 72, false);
						Session.thumbnailFetcher.execute(job);
					}
				}
				// An adapter failure partway through is logged, and the photos added before it
				// stay in the grid.
				try {
					for(Photo500 photo : photos) {
						adapter.add(photo);
					}
				} catch(Exception e) {
					Log.e("insert", e.getMessage(), e);
				}
			}
		}
	}
	public void addResults(PhotosTask task, User[] users) {
		// Users reported by a photo task fill the followers strip, and only for the current task.
		if(task == currentTask && fadapter != null) {
			if(users != null && users.length > 0) {
				fadapter.clear();
				findViewById(R.id.followers).setVisibility(View.VISIBLE);
				int count = 0;
				for(User user : users) {
					fadapter.add(user);
					++count;
					// The break comes after adding, so the 12th user makes count 12 and ends the
					// loop, leaving at most 12 users.
					if(count > 11) {
						break;
					}
				}
			}
		}
	}
	public void addResults(FriendsTask task, User[] users) {
		// Results are dropped if a newer friends task exists or the friends panel was never built.
		if(task == flcurrentTask && fladapter != null && right != null) {
			fladapter.clear();
			if(users != null) {
				for(User user : users) {
					fladapter.add(user);
				}
			}
		}
	}
	
    /**
     * Refreshes each existing adapter so the lists redraw their rows after onStop's cleanUp has
     * cleared thumbnails and image views.
     */
    protected void onStart() {
    	super.onStart();
    	adapter.notifyDataSetChanged();
    	if(fadapter != null) {
	    	fadapter.notifyDataSetChanged();
    	}
    	if(fladapter != null) {
    		fladapter.notifyDataSetChanged();
    	}
    }
	
	/**
	 * Set when the activity object is created; onDestroy passes it and the current time to
	 * CleanCacheService.clean.
	 */
	private long start = System.currentTimeMillis();

    protected void onStop() {
    	try {
    		super.onStop();
			cleanUp();
    	} catch (Exception e) {
    		Log.e("UserStream", "stop", e);
    	}
    }
	
    protected void onDestroy() {
		// Nulling the task makes any late page results fail the identity check in addResults.
		currentTask = null;
		try {
			adView.setListener(null);
			adView.destroy();
			admobAdView.destroy();
			// Errors while tearing down the ads or cleaning the cache are swallowed so
			// super.onDestroy still runs.
			CleanCacheService.clean(this, start, System.currentTimeMillis());
		} catch (Throwable e) {
		}
    	super.onDestroy();
    }
    
    /**
     * Bitmaps are collected first and recycled only at the end, after every photo, user and image
     * view has let go of them.
     */
    protected void cleanUp() {
    	try{
    		List<Bitmap> bms = new ArrayList<Bitmap>();
    		int i=0;
    		Photo500 mp;
    		Bitmap bm;
    		int stop = adapter.getCount();
    		for(;i < stop;++i) {
    			mp = adapter.getItem(i);
    			// The photo or user last opened is skipped, so the screen it was handed to keeps
    			// its bitmap.
    			if(mp != pickedPhoto) {
	    			bm = mp.getThumbnail();
	    			if(bm != null) {
	    				bms.add(bm);
	    				mp.setThumbnail(null);
	    			}
    			}
    		}
    		if(right != null && fladapter != null) {
    			i=0;
	    		stop = fladapter.getCount();
	    		for(;i < stop;++i) {
	    			User user = fladapter.getItem(i);
	    			if(user != pickedUser) {
	    				bm = user.getThumbnail();
	    				if(bm != null) {
	    					bms.add(bm);
	    					user.setThumbnail(null);
	    				}
	    			}
	    		}
    		}
    		if(photosGrid != null) {
	    		i=0;
	    		stop = photosGrid.getChildCount();
	    		for(;i<stop;++i) {
	    			ImageView imageView = (ImageView) photosGrid.getChildAt(i).findViewById(R.id.icon);
	    			if(imageView != null) {
	    				// Visible tiles are also cleared unless their tag is the picked photo's
	    				// image URL; their tag is reset so finished will not later set an image on
	    				// them.
	    				if(pickedPhoto == null || !pickedPhoto.getImage_url().equals(imageView.getTag())) {
	    				    Drawable d = imageView.getDrawable();
	    				    // Only AstrientBitmapDrawable images are recycled; other drawables are
	    				    // left in place.
	    				    if(d instanceof AstrientBitmapDrawable) {
		    				    BitmapDrawable bd = (BitmapDrawable) d;
		    				    bm = bd.getBitmap();
		    				    if(bm != null) {
		    				    	bms.add(bm);
		    				    	imageView.setTag(null);
		    				    	imageView.setImageDrawable(null);
		    				    }
	    				    }
	    				}
	    			}
	    		}
    		}
    		if(flistView != null) {
	    		i=0;
	    		stop = flistView.getChildCount();
	    		for(;i<stop;++i) {
	    			ImageView imageView = (ImageView) flistView.getChildAt(i).findViewById(R.id.icon);
	    			if(imageView != null) {
	    				// The friends list rows are cleared the same way, sparing a row tagged
	    				// with the picked user's picture URL.
	    				if(pickedUser == null || !pickedUser.getUserpic_url().equals(imageView.getTag())) {
	    				    Drawable d = imageView.getDrawable();
	    				    if(d instanceof AstrientBitmapDrawable) {
		    				    BitmapDrawable bd = (BitmapDrawable) d;
		    				    bm = bd.getBitmap();
		    				    if(bm != null) {
		    				    	bms.add(bm);
		    				    	imageView.setTag(null);
		    				    	imageView.setImageDrawable(null);
		    				    }
	    				    }
	    				}
	    			}
	    		}
    		}
    		if(fgridview != null) {
	    		i=0;
	    		stop = fgridview.getChildCount();
	    		for(;i<stop;++i) {
	    			ImageView imageView = (ImageView) fgridview.getChildAt(i).findViewById(R.id.icon);
	    			if(imageView != null) {
	    				// The followers strip follows the same rule as the friends list, keyed on
	    				// the picked user's picture URL.
	    				if(pickedUser == null || !pickedUser.getUserpic_url().equals(imageView.getTag())) {
	    				    Drawable d = imageView.getDrawable();
	    				    if(d instanceof AstrientBitmapDrawable) {
		    				    BitmapDrawable bd = (BitmapDrawable) d;
		    				    bm = bd.getBitmap();
		    				    if(bm != null) {
		    				    	bms.add(bm);
		    				    	imageView.setTag(null);
		    				    	imageView.setImageDrawable(null);
		    				    }
	    				    }
	    				}
	    			}
	    		}
    		}
    		// Any exception in this method skips the rest, including this recycling loop, and is
    		// only logged.
    		for(Bitmap b : bms) {
    			b.recycle();
    		}
    	}catch(Exception e) {
    		Log.e("viewuser", "destroy", e);
    	}
    }
}
