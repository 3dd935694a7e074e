/*
 * Shows one Instagram user's profile as a three-page swipe view: a details page on the left, a
 * paged grid of the user's photos in the center, and the accounts the user follows on the right.
 * The user arrives as a serialized string in the launching intent. PhotoFetcher loads photo pages,
 * and the finished callback appends the current page to the grid; after that, scrolling to the end
 * requests the next page. The side pages load lazily the first time they are selected, through
 * background tasks that update adapters on the UI thread. A bookmark for the user is toggled in
 * the favorites table, a banner ad falls back to AdMob, and thumbnail bitmaps are recycled on
 * scroll and on stop.
 */
package com.galreza.stumblr.prime;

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
import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.lorverio.android.util.TupleAdapter;
import com.galroto.px.InstagramUserAdapter;
import com.galroto.px.Service500;
import com.galroto.px.tasks.UserFavoritesTask;
import com.galroto.search.Instagram;
import com.galroto.search.InstagramUser;
import com.galroto.search.InstagramUserDetailsResponse;
import com.galroto.search.InstagramUserResponse;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.sync.CleanCacheService;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity receives every event itself: ad events from both ad libraries, PhotoFetcher
 * progress, pager changes, scrolling and clicks. Handlers tell sources apart by view id or by
 * which adapter backs the AdapterView.
 */
public class InstagramUserStream extends BasicActivity implements AdListener, com.amazon.device.ads.AdListener,
        com.galreza.stumblr.tasks.Callback<PhotoFetcher>, ViewPager.OnPageChangeListener,
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        View.OnLongClickListener, View.OnClickListener {
    protected ViewPager pager;
    /**
     * Backs the center photo grid and wraps the same list as items, so positions from grid events
     * index straight into it.
     */
    protected PhotosGridAdapter adapter = null;
    /**
     * Adapter for the right-hand following list. It stays null until page 2 is first selected, and
     * onPageSelected uses that null to load the list only once.
     */
    protected InstagramUserAdapter fladapter = null;
    /**
     * Adapter for the followers grid; only FollowersTask results fill it.
     */
    protected InstagramUserAdapter fadapter = null;
    /**
     * The user last tapped in either user list; cleanUp keeps that user's avatar bitmap from being
     * recycled.
     */
    protected InstagramUser pickedUser;

    protected GridView photosGrid;
    private ArrayList<MobilePhoto> items;
    /**
     * Created on the UI thread with the activity, so runnables posted to it from background work
     * run on the UI thread.
     */
    protected Handler handler = new Handler();
    /**
     * Counts consecutive photo pages that came back empty; any page with photos resets it to zero.
     */
    private int noDataCount = 0;
    /**
     * The user being shown, parsed from the "user" extra. The background tasks read its id, and
     * DetailsTask fills in further fields.
     */
    protected InstagramUser current;
    /**
     * Zero-based index of the last photo page requested. It is incremented before each
     * scroll-triggered fetch and reset to 0 on refresh.
     */
    protected int pageNumber = 0;
    /**
     * Photos per page. It is also the unit for how far outside the visible rows onScroll releases
     * thumbnails.
     */
    protected int pageSize = 10;
    /**
     * The most recently started following-list task; its onPostExecute applies results only while
     * it is still this one.
     */
    protected FollowingTask followingTask = null;
    protected FollowersTask followersTask = null;
    protected boolean singleColumn;
    protected ViewAdapter pagerAdapter;
    protected View left;
    protected View center;
    protected View right;
    protected GridView fgridview;
    protected ListView flistView;
    /**
     * The photo last opened for preview; cleanUp keeps its thumbnail so the preview can still use
     * it.
     */
    private MobilePhoto pickedPhoto;
    private AdLayout adView;
    private AdView admobAdView;
    private ViewGroup adViewContainer;
    /**
     * True while the Amazon banner sits in the container, false while the AdMob banner replaces
     * it.
     */
    private boolean amazonAdEnabled;
    protected boolean firstTime = true;
    /**
     * Request arguments shared by every PhotoFetcher; "source" holds the user id.
     */
    private Bundle args;
    /**
     * The fetch in flight or last finished. Only results from this instance reach the grid, and a
     * new page starts only when it is null or finished.
     */
    private PhotoFetcher fetcher;
    private TupleAdapter<String, String, String> detailsAdapter;
    private UserFavoritesTask favcurrentTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    /**
     * Setup runs in an order later steps rely on: current must be parsed before the title, avatar,
     * bookmark and fetch read it, and the pager pages must be inflated before views are looked up
     * inside them.
     */
    protected void init() {
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // Session.black selects the dark layout variants here, for the center page and for the
        // thumbnails.
        setContentView(Session.black ? R.layout.userstream_black : R.layout.userstream);
        Bundle bundle = getIntent().getExtras();
        String userString = bundle.getString("user");
        try {
            // If parsing fails, current stays null and the error is logged and shown.
            current = Service500.instance.parseString(userString, InstagramUser.class);
        } catch (Exception e) {
            Log.e(getClass().getName(), "viewb", e);
            showMessage(e.getMessage());
        }

        LayoutInflater layoutInflator = getLayoutInflater();
        // The three pages are inflated unattached and added to ViewAdapter in order, so page
        // indexes are 0 left, 1 center, 2 right.
        left = layoutInflator.inflate(R.layout.userstream_left, null);
        center = layoutInflator.inflate(Session.black ? R.layout.userstream_center_black : R.layout.userstream_center,
                null);
        right = layoutInflator.inflate(R.layout.userstream_right, null);
        pagerAdapter = new ViewAdapter();
        pagerAdapter.add(left);
        pagerAdapter.add(center);
        pagerAdapter.add(right);
        pager = (ViewPager) findViewById(R.id.viewpager);

        pager.setAdapter(pagerAdapter);

        // Opens on the photo grid; onBackPressed returns here before leaving the activity.
        pager.setCurrentItem(1);
        pager.setOnPageChangeListener(this);

        photosGrid = (GridView) center.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        // The adapter receives this same list instance, so adapter.add also grows items.
        items = new ArrayList<MobilePhoto>();

        if (Session.black)
            adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler),
                    new LoadImageCallback(handler), R.layout.photothumbnail_black, 256, 256, items);
        else
            adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler),
                    new LoadImageCallback(handler), R.layout.photothumbnail, 256, 256, items);

        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);

        TextView textView = (TextView) findViewById(R.id.title);
        // Shows the full name, or the username when the full name is null.
        textView.setText(Strings.ifNull(current.getFull_name(), current.getUsername()));
        textView.setOnClickListener(this);

        fgridview = (GridView) findViewById(R.id.followers);
        fgridview.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
        fgridview.setVerticalScrollBarEnabled(false);
        fgridview.setHorizontalScrollBarEnabled(false);

        fadapter = new InstagramUserAdapter(this, new LoadImageCallback(handler), R.layout.followerthumbnail, 72, 72,
                new ArrayList<InstagramUser>());
        fgridview.setAdapter(fadapter);
        fgridview.setOnItemClickListener(this);
        findViewById(R.id.bookmark).setOnClickListener(this);
        if (current.getProfile_picture() != null) {
            ImageView imageView = (ImageView) findViewById(R.id.avatar);
            // The small avatar is tagged with its URL before the load job is queued, so the tag
            // records which image the view should hold.
            imageView.setTag(current.getProfile_picture());
            LoadImageJob job = new LoadImageJob(this, this, imageView, current.getProfile_picture(),
                    new LoadImageCallback(handler), 72, 72, false);
            Session.thumbnailFetcher.execute(job);

        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                updateBookmark();
            }
        };
        // The bookmark label is read after init returns, because the handler queues the runnable
        // on the UI thread's message loop.
        handler.post(r);
        detailsAdapter = new TupleAdapter<String, String, String>(this, R.layout.tupleslist2, R.id.first, R.id.second);
        ListView listView = (ListView) left.findViewById(R.id.details);
        listView.setAdapter(detailsAdapter);
        pageNumber = 0;
        args = new Bundle();
        args.putString("source", current.getId());
        // Requests page 0 of 10 photos; later fetches and showPreview pass the same 16.
        fetcher = new PhotoFetcher(this, this, 16, args, pageNumber, pageSize);
        Session.execute(fetcher);

        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");

        AdRegistration.enableTesting(false);

        if (Session.kindle)
            adView = new AdLayout(this, AdSize.SIZE_600x90);
        else if (Session.isTablet)
            adView = new AdLayout(this, AdSize.SIZE_1024x50);
        else
            adView = new AdLayout(this, AdSize.SIZE_320x50);

        adView = new AdLayout(this, AdSize.SIZE_320x50);
        // Routes Amazon ad events back to this activity, which drives the AdMob fallback.
        adView.setListener(this);

        admobAdView = new AdView(this, com.google.ads.AdSize.SMART_BANNER, "YOUR_ADMOB_AD_UNIT_ID");

        adViewContainer = (ViewGroup) findViewById(R.id.ad_view);
        amazonAdEnabled = true;
        // The Amazon banner goes into the container first; the AdMob view is created here but
        // added only when the Amazon ad fails.
        adViewContainer.addView(adView);
        adView.loadAd(adTargetingOptions);
        lastAdTime = System.currentTimeMillis();
    }

    // android amazon ad events
    public void onAdCollapsed(Ad ad) {
    }

    public void onAdDismissed(Ad ad) {
    }

    public void onAdExpanded(Ad ad) {
    }

    // falls back to the AdMob banner when the Amazon ad fails
    public void onAdFailedToLoad(Ad ad, AdError error) {
        // The swap to AdMob happens only when the Amazon banner is showing, but every Amazon
        // failure requests a fresh AdMob ad.
        if (amazonAdEnabled) {
            amazonAdEnabled = false;
            adViewContainer.removeView(adView);
            adViewContainer.addView(admobAdView);
        }
        admobAdView.loadAd(new AdRequest());
    }

    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        // A later successful Amazon load puts the Amazon banner back in place of AdMob.
        if (!amazonAdEnabled) {
            amazonAdEnabled = true;
            adViewContainer.removeView(admobAdView);
            adViewContainer.addView(adView);
        }

    }

    // admob ad events
    public void onReceiveAd(com.google.ads.Ad ad) {
    }

    public void onDismissScreen(com.google.ads.Ad arg0) {
    }

    public void onFailedToReceiveAd(com.google.ads.Ad ad, AdRequest.ErrorCode errorReason) {
    }

    public void onLeaveApplication(com.google.ads.Ad ad) {
    }

    public void onPresentScreen(com.google.ads.Ad ad) {
    }

    public void started(PhotoFetcher f) {
        // Turns the background-activity indicator on while a page loads; finished and failed turn
        // it off.
        setBackgroundActivity(true);
    }

    public void finished(PhotoFetcher fetcher) {
        setBackgroundActivity(false);
        // Results from any fetcher other than the latest are ignored, so a page started before a
        // refresh cannot be appended.
        if (fetcher == this.fetcher) {
            List<MobilePhoto> photos = fetcher.getPhotos();
            if (photos == null || photos.isEmpty()) {
                noDataCount++;
            } else {
                noDataCount = 0;
                for (MobilePhoto photo : photos)
                    adapter.add(photo);
                // The scroll listener is attached only after the first page with photos, so
                // end-of-grid paging does not start on an empty grid.
                photosGrid.setOnScrollListener(this);
            }
        }
    }

    public void failed(PhotoFetcher arg0) {
        // On failure nothing is added and pageNumber keeps its value, so the next scroll to the
        // end asks for the page after it.
        setBackgroundActivity(false);
    }

    public void dataChanged(Object source) {
        // Refreshes only the following list.
        if (fladapter != null)
            fladapter.notifyDataSetChanged();
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    /**
     * Page 0 is the details page and page 2 the following list; selecting page 1 needs no loading.
     */
    public void onPageSelected(int arg) {
        if (arg == 0) {
            ImageView imageView = (ImageView) left.findViewById(R.id.largeavatar);
            imageView.setOnLongClickListener(this);
            // The tag holds the URL last requested for the large avatar, stored through
            // String.valueOf so a null picture becomes "null". While the tag matches, revisiting
            // the page reloads neither the image nor the details.
            if (!String.valueOf(current.getProfile_picture()).equals(imageView.getTag())) {
                imageView.setTag(String.valueOf(current.getProfile_picture()));
                if (current.getProfile_picture() != null) {
                    LoadImageJob job = new LoadImageJob(this, this, imageView, current.getProfile_picture(),
                            new LoadImageCallback(handler), 300, 300, false);
                    Session.thumbnailFetcher.execute(job);
                }
                // Details are requested whenever the tag changes, even when there is no picture to
                // load.
                Session.execute(new DetailsTask());
            }
        } else if (arg == 2 && fladapter == null) {
            fladapter = new InstagramUserAdapter(this, new LoadImageCallback(handler), R.layout.friendrow, 72, 72,
                    new ArrayList<InstagramUser>());
            flistView = (ListView) right.findViewById(R.id.rightfriends);
            flistView.setAdapter(fladapter);
            flistView.setOnItemClickListener(this);
            // Keeping the task in followingTask lets its onPostExecute recognize itself as the
            // latest task.
            followingTask = new FollowingTask(0, 50);
            Session.execute(followingTask);
        }
    }

    public void onScroll(AbsListView absListView, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // One past the last visible position; when it reaches totalItemCount, the end of the grid
        // is on screen.
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        if (lastVisibleItem >= totalItemCount) {
            // A new page is requested only when no fetch is running, so repeated scroll events at
            // the end do not start duplicates.
            if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                fetcher = new PhotoFetcher(this, this, 16, args, ++pageNumber, pageSize);
                Session.execute(fetcher);
            }
        } else {
            // release thumbnails that are far away from the visible window
            if (firstVisibleItem >= pageSize * 2) {
                try {
                    for (int i = firstVisibleItem - pageSize * 2; i < firstVisibleItem - pageSize; i++) {
                        MobilePhoto mobilePhoto = adapter.getItem(i);
                        Bitmap b = mobilePhoto.getThumbnail();
                        if (b != null) {
                            // The thumbnail reference and the queued flag are cleared before the
                            // bitmap is recycled, marking the item as needing a fresh load.
                            mobilePhoto.setThumbnail(null);
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                } catch (Exception e) {
                    Log.e("viewblog", "roll", e);
                }
            }
            // Releases everything more than two pages below the visible window. With
            // firstVisibleItem 0, 6 visible and 40 total, 26 < 40, so items 26 to 39 are released.
            if (firstVisibleItem + visibleItemCount + pageSize * 2 < totalItemCount) {
                try {
                    for (int i = lastVisibleItem + pageSize * 2; i < totalItemCount; i++) {
                        MobilePhoto mobilePhoto = adapter.getItem(i);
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

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public boolean onLongClick(View view) {
        boolean rc = false;
        // A long press on the large avatar downloads the profile picture and consumes the event. A
        // long press on the title restarts from page 0 but returns false.
        if (view.getId() == R.id.largeavatar) {
            Session.download(this, null, current.getProfile_picture());
            rc = true;
        } else if (view.getId() == R.id.title) {
            pageNumber = 0;
            // pageNumber is reset either way, but page 0 is fetched only if no fetch is running.
            if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                fetcher = new PhotoFetcher(this, this, 16, args, pageNumber, pageSize);
                Session.execute(fetcher);
            }
        }
        return rc;
    }

    /**
     * Looks up a favorites record of type "Instagram User" keyed by the user id and shows
     * "bookmark" or "bookmarked" to match. Errors are only logged.
     */
    private void updateBookmark() {
        try {
            // The id becomes a string key, the same key onClick stores or deletes.
            String url = current.getId() + "";
            TextView bookmark = (TextView) findViewById(R.id.bookmark);
            SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
            FavoriteRecord record = FavoriteRecord.get(dao, "Instagram User", url);
            if (record == null)
                bookmark.setText(R.string.bookmark);
            else
                bookmark.setText(R.string.bookmarked);
        } catch (Exception e) {
            Log.e("search", "bookmarks", e);
        }
    }

    @Override
    public void onBackPressed() {
        // From the details or following page, Back returns to the photo grid instead of closing.
        if (pager.getCurrentItem() != 1)
            pager.setCurrentItem(1);
        else
            super.onBackPressed();
    }

    /**
     * Loads the accounts the user follows, from the network cache when present and otherwise from
     * the service, then fills the following list.
     */
    class FollowingTask extends AsyncTask<Void, Void, Throwable> {
        private int pageSize;
        private int pageNumber;
        private InstagramUser[] users;

        public FollowingTask(int pageNumber, int pageSize) {
            this.pageSize = pageSize;
            this.pageNumber = pageNumber;
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            Throwable rc = null;
            try {
                // The cache key differs from the one FollowersTask uses, so the two lists do not
                // overwrite each other.
                String key = "stream." + current.getId();
                users = (InstagramUser[]) CacheHelper.NETWORK.get(key);
                if (users == null) {
                    InstagramUserResponse fr = Instagram.instance.listFollows(InstagramUserStream.this,
                            current.getId(), null, true);
                    users = fr.getData();
                    // Only non-null results are cached, so a null response is fetched again next
                    // time.
                    if (users != null)
                        CacheHelper.NETWORK.put(key, users);
                }
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is returned like any other throwable, so onPostExecute logs it;
                // a garbage collection is requested first.
                rc = e;
                System.gc();
            } catch (Throwable e) {
                rc = e;
            }
            return rc;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Throwable exception) {
            if (exception == null) {
                // Results apply only if this is still the latest task and the list exists. The
                // list is cleared first, so results replace rather than append.
                if (this == followingTask && fladapter != null && right != null) {
                    fladapter.clear();
                    if (users != null)
                        for (InstagramUser user : users)
                            fladapter.add(user);
                }
            } else {
                Log.e("following", "post", exception);
            }
        }
    }

    /**
     * Works like FollowingTask but for the accounts following the user. It feeds the followers
     * grid and caches under its own key.
     */
    class FollowersTask extends AsyncTask<Void, Void, Throwable> {
        private int pageSize;
        private int pageNumber;
        private InstagramUser[] users;

        public FollowersTask(int pageNumber, int pageSize) {
            this.pageSize = pageSize;
            this.pageNumber = pageNumber;
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            Throwable rc = null;
            try {
                String key = "followers." + current.getId();
                users = (InstagramUser[]) CacheHelper.NETWORK.get(key);
                if (users == null) {
                    InstagramUserResponse fr = Instagram.instance.listFollowedBy(InstagramUserStream.this,
                            current.getId(), null, true);
                    users = fr.getData();
                    if (users != null)
                        CacheHelper.NETWORK.put(key, users);
                }
            } catch (OutOfMemoryError e) {
                rc = e;
                System.gc();
            } catch (Throwable e) {
                rc = e;
            }
            return rc;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Throwable exception) {
            if (exception == null) {
                // Results apply only while followersTask still refers to this task.
                if (this == followersTask && fadapter != null) {
                    fadapter.clear();
                    if (users != null)
                        for (InstagramUser user : users)
                            fadapter.add(user);
                }
            } else {
                Log.e("following", "post", exception);
            }
        }
    }

    /**
     * A long press on a photo posts or downloads it according to the "browse.longclick" setting,
     * which defaults to "save".
     */
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
        if (adapterView.getAdapter() == adapter) {
            MobilePhoto i = adapter.getItem(index);
            try {
                if (Session.loggedIn(this)) {
                    String lcm = Session.getSettings(this).getString("browse.longclick", "save");
                    // "reblog" and "quickreblog" both call PostPicTask with false, and
                    // "quickqueue" calls it with true. Any other value, or a signed-out user,
                    // downloads the photo under the user's name.
                    if ("reblog".equalsIgnoreCase(lcm)) {
                        String caption = i.getCaption();
                        PostPicTask task = new PostPicTask(this, i.getOriginalUrl(), caption, false);
                        Session.execute(task);
                    } else if ("quickreblog".equalsIgnoreCase(lcm)) {
                        String caption = i.getCaption();
                        PostPicTask task = new PostPicTask(this, i.getOriginalUrl(), caption, false);
                        Session.execute(task);
                    } else if ("quickqueue".equalsIgnoreCase(lcm)) {
                        String caption = i.getCaption();
                        PostPicTask task = new PostPicTask(this, i.getOriginalUrl(), caption, true);
                        Session.execute(task);
                    } else {
                        Session.download(this, current.getUsername(), i);
                    }
                } else {
                    Session.download(this, current.getUsername(), i);
                }
            } catch (Exception e) {
                Log.e("SDf", "sdf", e);
            }
        }
        // Every long press is reported as handled, whichever grid it came from, so no click
        // follows it.
        return true;
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Both user lists open the tapped user's stream; any other AdapterView is treated as the
        // photo grid.
        if (arg0.getAdapter() == fladapter) {
            InstagramUser u = fladapter.getItem(arg2);
            pickedUser = u;
            BasicFragment.showInstagramStream(this, u);
        } else if (arg0.getAdapter() == fadapter) {
            InstagramUser u = fadapter.getItem(arg2);
            pickedUser = u;
            BasicFragment.showInstagramStream(this, u);
        } else {
            MobilePhoto i = adapter.getItem(arg2);
            if (i != null) {
                pickedPhoto = i;
                if (i != null) {
                    MobilePhoto clone = new MobilePhoto(i.getPhoto());
                    clone.setPost(i.getPost());
                    // The thumbnail comes from the item, or from the visible cell's drawable if
                    // the item's was released, and is cached under its thumbnail URL for the
                    // preview.
                    Bitmap b = i.getThumbnail();
                    if (b == null) {
                        ImageView imageView = (ImageView) arg1.findViewById(R.id.icon);
                        BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();
                        b = d.getBitmap();
                    }
                    if (b != null)
                        CacheHelper.THUMBNAILS.put(i.getThumbnailUrl(), b);

                    Bundle args = new Bundle();
                    args.putString("source", current.getId());
                    // Gives the preview the grid adapter, the tapped position and the current
                    // paging state, so it can continue paging.
                    showPreview(adapter, arg2, pageNumber, pageSize, 16, this.args);
                }
            }
        }
    }

    public void onClick(View v) {
        // Tapping the title or the bookmark label toggles the bookmark; the database work runs on
        // the photoThumbnailFetcher executor.
        if (v.getId() == R.id.title || v.getId() == R.id.bookmark) {
            if (current != null) {
                // toggles the bookmark off the UI thread
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String url = current.getId() + "";
                            SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(InstagramUserStream.this);
                            FavoriteRecord record = FavoriteRecord.get(dao, "Instagram User", url);
                            // With no record, a new one is saved with the profile picture URL as
                            // name and the display name as title. An existing record is deleted by
                            // its luid.
                            if (record == null) {
                                record = new FavoriteRecord();
                                record.setType("Instagram User");

                                record.setName(current.getProfile_picture());
                                record.setTitle(Strings.ifNull(current.getFull_name(), current.getUsername()));
                                record.setUrl(url);
                                record.setModified(System.currentTimeMillis());
                                record.setCreated(System.currentTimeMillis());
                                dao.save(record);
                            } else {
                                dao.delete(record.getLuid());
                            }
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    updateBookmark();
                                }
                            };
                            // The label refresh is posted back to the UI thread, because this code
                            // runs on the executor.
                            handler.post(r);
                        } catch (Exception e) {
                            Log.e("b", "u", e);
                        }
                    }
                };
                Session.photoThumbnailFetcher.execute(r);
            }
        } else if (v.getId() == R.id.avatar) {
            // Tapping the small avatar refreshes the grid from page 0 when no fetch is running.
            pageNumber = 0;
            if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                fetcher = new PhotoFetcher(this, this, 16, args, pageNumber, pageSize);
                Session.execute(fetcher);
            }
        }
    }

    private long lastAdTime;

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws all adapters on start, so cells whose bitmaps cleanUp released in onStop load
        // again.
        adapter.notifyDataSetChanged();
        if (fadapter != null)
            fadapter.notifyDataSetChanged();
        if (fladapter != null)
            fladapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();

            // Releases bitmaps each time the activity leaves the screen; onStart redraws them.
            cleanUp();
        } catch (Exception e) {
            Log.e("UserStream", "stop", e);
        }
    }

    private AdTargetingOptions adTargetingOptions = new AdTargetingOptions();

    private long adExpTime = 60000;
    /**
     * The activity's creation time; onDestroy passes it with the current time to
     * CleanCacheService.clean.
     */
    private long start = System.currentTimeMillis();

    @Override
    protected void onDestroy() {
        // A null fetcher makes finished ignore any page still in flight.
        fetcher = null;
        // Errors during ad teardown and cache cleaning are swallowed, so super.onDestroy still
        // runs.
        try {
            adView.setListener(null);
            adView.destroy();
            admobAdView.destroy();
            CleanCacheService.clean(this, start, System.currentTimeMillis());
        } catch (Throwable t) {
        }
        super.onDestroy();
    }

    /**
     * Recycles the thumbnails held by photo items and by the visible cells of all three image
     * lists. The picked photo and the picked user's avatar are kept.
     */
    protected void cleanUp() {
        try {
            // Bitmaps are gathered first and recycled only after each one has been detached from
            // its item or view.
            List<Bitmap> bms = new ArrayList<Bitmap>();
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
            if (photosGrid != null)
                for (int i = 0, stop = photosGrid.getChildCount(); i < stop; i++) {
                    View child1 = photosGrid.getChildAt(i);
                    ImageView imageView = (ImageView) child1.findViewById(R.id.icon);
                    // A cell is skipped when its tag matches the picked photo's original URL.
                    if (imageView != null
                            && (pickedPhoto == null || !pickedPhoto.getOriginalUrl().equals(imageView.getTag()))
                            ) {
                        Drawable d = imageView.getDrawable();
                        // Only AstrientBitmapDrawable bitmaps are released; other drawables stay
                        // in place.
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
            if (flistView != null)
                for (int i = 0, stop = flistView.getChildCount(); i < stop; i++) {
                    View child1 = flistView.getChildAt(i);
                    ImageView imageView = (ImageView) child1.findViewById(R.id.icon);
                    if (imageView != null
                            && (pickedUser == null || !pickedUser.getProfile_picture().equals(imageView.getTag()))
                            ) {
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
            if (fgridview != null)
                for (int i = 0, stop = fgridview.getChildCount(); i < stop; i++) {
                    View child1 = fgridview.getChildAt(i);
                    ImageView imageView = (ImageView) child1.findViewById(R.id.icon);
                    if (imageView != null
                            && (pickedUser == null || !pickedUser.getProfile_picture().equals(imageView.getTag()))
                            ) {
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
            for (Bitmap b : bms) {
                b.recycle();
            }
        } catch (Exception e) {
            Log.e("viewuser", "destroy", e);
        }

    }

    /**
     * Fetches full profile fields for current in the background, copies bio, website, full name
     * and counts into it, then fills the details page.
     */
    class DetailsTask extends AsyncTask<Void, Void, Throwable> {
        public DetailsTask() {
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            Throwable rc = null;
            try {
                InstagramUserDetailsResponse fr = Instagram.instance.getUser(InstagramUserStream.this, current.getId());
                InstagramUser u = fr.getData();
                // These fields are written on the background thread into the shared current
                // object, which the UI thread also reads.
                current.setBio(u.getBio());
                current.setWebsite(u.getWebsite());
                current.setFull_name(u.getFull_name());
                current.setCounts(u.getCounts());
            } catch (Throwable e) {
                rc = e;
            }
            return rc;
        }

        protected void onPreExecute() {
        }

        protected void onPostExecute(Throwable exception) {
            if (exception == null) {
                // The bio is shown only when Strings.isNull is false; otherwise the view keeps its
                // existing text.
                if (!Strings.isNull(current.getBio())) {
                    TextView textView = (TextView) left.findViewById(R.id.description);
                    textView.setText(current.getBio());
                }

                // The list is rebuilt on each load: the username always, then the following,
                // followers and photo counts when counts exist, formatted with
                // Session.numberFormat.
                detailsAdapter.clear();
                detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.username), current
                        .getUsername()));

                InstagramUser.Counts counts = current.getCounts();
                if (counts != null) {
                    detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.following), Session.numberFormat
                            .format(counts.follows)));
                    detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.followers), Session.numberFormat
                            .format(counts.followed_by)));
                    detailsAdapter.add(new Tuple<String, String, String>(null, getString(R.string.photos), Session.numberFormat
                            .format(counts.media)));
                }
            } else {
                Log.e("details", "post", exception);
                // Clearing the tag lets the next visit to the details page request the profile again.
                ImageView imageView = (ImageView) left.findViewById(R.id.largeavatar);
                imageView.setTag(null);
            }
        }
    }
}
