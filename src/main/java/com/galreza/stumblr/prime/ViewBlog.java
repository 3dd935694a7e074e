/*
 * Shows one blog as a three-page swipe screen: a profile page on the left, a grid of the blog's
 * photos in the centre and, once followed blogs have loaded, a list of them on the right. The blog
 * arrives as a serialized string in the launching intent, and onCreate parses it into current,
 * starts the first photo page and a small followed-blogs fetch, and registers this activity as the
 * listener for its views. Background tasks report back through the addResults overloads, which
 * keep only results from the task still held in the matching field, so starting a new task makes
 * an older one's results drop. Paging state in pageNumber and pageSize is shared by scrolling,
 * skip, resume and onStop, which saves the reading position for a bookmarked blog. An Amazon
 * banner is shown first and swapped for an AdMob banner whenever it fails to load.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.sync.CleanCacheService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.CommentTask;
import com.galreza.stumblr.tasks.CommentsTask;
import com.galreza.stumblr.tasks.DeleteCommentTask;
import com.galreza.stumblr.tasks.FollowTask;
import com.galreza.stumblr.tasks.FollowingTask;
import com.galreza.stumblr.tasks.GetAvatarJob;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.MassTask;
import com.galreza.stumblr.tasks.PhotosTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.view.util.AnimationFactory;
import com.galreza.stumblr.view.util.SetImage;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A single activity acts as ad listener, pager listener, grid scroll listener, click and
 * long-click listener and image-job callback, so each handler tells its sources apart by view id
 * or by comparing the adapter against the fields.
 */
public class ViewBlog extends BasicActivity implements AdListener, TextView.OnEditorActionListener, TextWatcher, com.galreza.stumblr.tasks.Callback<LoadImageJob>, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {
    // AMAZON ADS
    private AdLayout adView;
    /**
     * Holds exactly one of the two banners at a time; the ad callbacks remove one and add the
     * other.
     */
    private ViewGroup adViewContainer;
    private AdView admobAdView; // google ad

    private GridView photosGrid;
    /**
     * Page 0 is the profile view, page 1 the photo grid, and page 2 exists only after the
     * followed-blogs fetch returns a non-empty list.
     */
    private ViewPager pager;
    private ViewFlipper flipper;
    private View left, center, right;
    private EditText commentBox;
    /**
     * Stays null until the tags view is first opened from onClick, which creates it and starts the
     * comments fetch.
     */
    private CommentsAdapter commentsAdapter;
    /**
     * Stays null until page 2 is first selected, so its null state also records whether the full
     * followed-blogs list was requested.
     */
    private FollowingAdapter fladapter;
    private CommentsTask commentsTask;
    private ViewAdapter pagerAdapter;
    /**
     * Backing list handed to the grid adapter; photos are added through the adapter, not by
     * touching this list.
     */
    private ArrayList<MobilePhoto> items;
    private MobileBlog current, pickedBlog;
    /**
     * Kept so cleanUp does not recycle bitmaps that were handed to the screen opened from this
     * photo or blog.
     */
    private MobilePhoto pickedPhoto;
    private PhotosGridAdapter adapter = null;
    /**
     * Feeds the small followed-blogs strip on the centre page, filled by fcurrentTask.
     */
    private FollowingAdapter fadapter = null;
    /**
     * The task fields double as identity tokens: addResults compares the reporting task against
     * them and drops results from any task that has since been replaced or cleared.
     */
    private PhotosTask currentTask = null;
    private FollowingTask fcurrentTask = null, flcurrentTask = null;
    /**
     * pageSize defaults to 20 and can be overridden by the intent; it also sets how far from the
     * visible rows onScroll starts releasing thumbnails.
     */
    private int pageNumber = 0, pageSize = 20;
    private Handler handler = new Handler();
    /**
     * Guards the one-time wiring of the profile page, done lazily the first time page 0 is
     * selected.
     */
    private boolean firstTime = true;

    // AMAZON SPECIFIC
    private boolean amazonAdEnabled;

    private AdTargetingOptions adTargetingOptions = new AdTargetingOptions();

    /**
     * Creation time of this activity, passed with the destroy time to CleanCacheService.clean as
     * the window of cache entries to clean.
     */
    private long start = System.currentTimeMillis();

    /**
     * Builds the pager, chooses the grid cell layout from theme and settings, shows the avatar,
     * then starts the first photo page and the followed-blogs strip fetch before setting up ads.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // Session.black selects the dark layouts here and for the centre page and thumbnails
        // below.
        setContentView(Session.black ? R.layout.viewblog_black : R.layout.viewblog);
        String s = getIntent().getStringExtra("blog");
        try {
            current = new MobileBlog(JTumblr.instance.parseString(s, Blog.class));
        } catch (Exception e) {
            Log.e(getClass().getName(), "viewb", e);
            showMessage(e.getMessage());
        }
        LayoutInflater layoutInflator = getLayoutInflater();
        // Inflated with no parent because the ViewAdapter attaches them as pager pages.
        left = layoutInflator.inflate(R.layout.viewblog_left, null);
        center = layoutInflator.inflate(Session.black ? R.layout.viewblog_center_black : R.layout.viewblog_center, null);
        pagerAdapter = new ViewAdapter();
        pagerAdapter.add(left);
        pagerAdapter.add(center);
        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(pagerAdapter);
        // Opens on the photo grid rather than the profile page.
        pager.setCurrentItem(1);
        pager.setOnPageChangeListener(this);
        photosGrid = (GridView) center.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        photosGrid.setOnScrollListener(this);
        // adapter is initialised to null, so on a fresh instance this branch runs and builds the
        // grid adapter around items.
        if (adapter == null) {
            items = new ArrayList<MobilePhoto>();
            // The dark theme always uses the plain thumbnail cell and ignores both browse settings
            // below.
            if (Session.black) {
                adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), this, R.layout.photothumbnail_black, 256, 256, items);
            } else {
                // The single-column setting wins over the detailed one; it also uses a wider cell
                // and forces one grid column, while detailed cells are the default when neither
                // setting is stored.
                boolean singleColumn = Session.getSettings(this).getBoolean("browse.singlecolumn", false);
                if (singleColumn) {
                    adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), this, R.layout.widedashboardthumbnaildetailed, 380, 380, items);
                    photosGrid.setNumColumns(1);
                } else if (Session.getSettings(this).getBoolean("browse.detailed", true)) {
                    adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), this, R.layout.photothumbnaildetailed, 256, 256, items);
                } else {
                    adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), this, R.layout.photothumbnail, 256, 256, items);
                }
            }
            photosGrid.setAdapter(adapter);
            photosGrid.setOnItemClickListener(this);
            photosGrid.setOnItemLongClickListener(this);
        }
        GridView gridview = (GridView) center.findViewById(R.id.followers);
        gridview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        gridview.setVerticalScrollBarEnabled(false);
        gridview.setHorizontalScrollBarEnabled(false);
        if (fadapter == null) {
            fadapter = new FollowingAdapter(this, R.layout.followerthumbnail, new ArrayList<MobileBlog>());
            gridview.setAdapter(fadapter);
            gridview.setOnItemClickListener(this);
        }
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(Strings.ifNull(current.getTitle(), current.getName()));
        textView.setOnClickListener(this);
        // A blog with no thumbnail that is not already queued gets its small avatar fetched in the
        // background; otherwise the existing thumbnail is shown both in the title bar and as the
        // large profile avatar.
        if (current.getThumbnail() == null && !current.isAlreadyQueued()) {
            ImageView imageView = (ImageView) findViewById(R.id.avatar);
            GetAvatarJob job = new GetAvatarJob(this, JTumblr.instance.getBlogAvatarURL(current.getName(), JTumblr.AvatarSize.SMALL), imageView, current, handler);
            Session.thumbnailFetcher.execute(job);
        } else {
            AstrientBitmapDrawable bmd = new AstrientBitmapDrawable(current.getThumbnail());
            ImageView imageView = (ImageView) findViewById(R.id.avatar);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(bmd);
            imageView = (ImageView) left.findViewById(R.id.largeavatar);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(bmd);
        }
        Runnable r = new Runnable() {
          public void run() {
              updateBookmark();
          }
        };
        // Posted so the bookmark label is set from the database after onCreate returns, on the
        // main thread.
        handler.post(r);
        // Extras let the caller open the blog at a given page, for example when resuming from a
        // saved position.
        pageSize = getIntent().getIntExtra("pagesize", pageSize);
        pageNumber = getIntent().getIntExtra("pagenumber", pageNumber);
        currentTask = new PhotosTask(this, current, pageNumber, pageSize);
        Session.execute(currentTask);
        // Asks for 12 followed blogs for the centre strip; the right-hand list later asks for 50.
        fcurrentTask = new FollowingTask(this, current, 0, 12);
        Session.execute(fcurrentTask);
        left.findViewById(R.id.follow).setOnClickListener(this);
        left.findViewById(R.id.unfollow).setOnClickListener(this);
        findViewById(R.id.tags).setOnClickListener(this);
        findViewById(R.id.bookmark).setOnClickListener(this);
        flipper = (ViewFlipper) center.findViewById(R.id.flipper);
        commentBox = (EditText) center.findViewById(R.id.comment);
        commentBox.addTextChangedListener(this);
        commentBox.setOnEditorActionListener(this);
        // Comments can only be typed while logged in, since onEditorAction reads the signed-in
        // user's name and avatar.
        if (Session.loggedIn(this)) {
            commentBox.setEnabled(true);
            commentBox.setHint(R.string.saysomething);
        } else {
            commentBox.setEnabled(false);
        }

        // INIT AMAZON
        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        AdRegistration.enableTesting(false);
        // The ad size follows the device kind: Kindle, tablet or phone.
        if (Session.kindle) {
            adView = new AdLayout(this, AdSize.SIZE_600x90);
        } else if (Session.isTablet) {
            adView = new AdLayout(this, AdSize.SIZE_1024x50);
        } else {
            adView = new AdLayout(this, AdSize.SIZE_320x50);
        }
        adView = new AdLayout(this, AdSize.SIZE_320x50);
        adView.setListener(this);
        amazonAdEnabled = true;
        admobAdView = new AdView(this, com.google.ads.AdSize.SMART_BANNER, "YOUR_ADMOB_AD_UNIT_ID");
        // The Amazon layout goes in first; the listener callbacks swap the banners later.
        adViewContainer = (ViewGroup) findViewById(R.id.ad_view);

        // Start with amazon ads
        adViewContainer.addView(adView);

        // AMAZON ADS
        adView.loadAd(adTargetingOptions);
    }

    @Override
    public void onAdCollapsed(Ad arg0) {
    }

    @Override
    public void onAdDismissed(Ad arg0) {
    }

    @Override
    public void onAdExpanded(Ad arg0) {
    }

    @Override
    public void onAdFailedToLoad(Ad arg0, AdError error) {
        // Only the first failure after an Amazon ad was shown swaps the views, but AdMob is asked
        // for a new ad on every failure.
        if (amazonAdEnabled) {
            amazonAdEnabled = false;
            adViewContainer.removeView(adView);
            adViewContainer.addView(admobAdView);
        }
        // Start loading the ad in the background.
        admobAdView.loadAd(new AdRequest());
    }

    @Override
    public void onAdLoaded(Ad arg0, AdProperties arg1) {
        // Restores the Amazon banner when it loads while AdMob is showing, and leaves the views
        // alone if Amazon is already shown.
        if (!amazonAdEnabled) {
            amazonAdEnabled = true;
            adViewContainer.removeView(admobAdView);
            adViewContainer.addView(adView);
        }
    }

    public void started(LoadImageJob item) {
    }

    /**
     * The image view's tag holds the URL it currently expects, so a job finishing after its view
     * was rebound to another URL is dropped instead of showing the wrong picture; the bitmap is
     * applied on the main thread through the handler.
     */
    public void finished(final LoadImageJob job) {
        if (job.getUrl().equals(job.getImageView().getTag())) {
            handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
        }
    }

    public void failed(LoadImageJob item) {
    }

    /**
     * Refreshes the followed-blogs strip and, if page 2 has been opened, the right-hand list as
     * well.
     */
    public void dataChanged(Object o) {
        fadapter.notifyDataSetChanged();
        if (fladapter != null) fladapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Page 0 wires the profile view once and upgrades the avatar; page 2 creates the full
     * followed-blogs list the first time it is shown.
     */
    @Override
    public void onPageSelected(int page) {
        if (page == 0) {
            ImageView imageView = (ImageView) left.findViewById(R.id.largeavatar);
            if (firstTime) {
                firstTime = false;
                imageView.setOnLongClickListener(this);
                imageView.setOnClickListener(this);
                TextView textView;
                if (!Strings.isNull(current.getDescription())) {
                    textView = (TextView) left.findViewById(R.id.description);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(Html.fromHtml(current.getDescription()));
                }
                // The posts and likes labels react to taps only when their counts are above zero.
                if (current.getPosts() > 0) {
                    textView = (TextView) left.findViewById(R.id.url);
                    textView.setOnClickListener(this);
                }
                if (current.getLikes() > 0) {
                    textView = (TextView) left.findViewById(R.id.likes);
                    textView.setOnClickListener(this);
                }
                // Shows the blog name without the host suffix, so "name.tumblr.com" appears as
                // "name"; any exception here, such as a missing name, leaves the label as it was.
                try {
                    textView = (TextView) left.findViewById(R.id.url);
                    textView.setText(current.getName().replace(".tumblr.com", ""));
                    textView.setOnLongClickListener(this);
                } catch (Exception e) {
                    // nop
                }
            }
            // The "done" tag marks that the extra-large avatar was requested, so it is fetched at
            // most once; until it arrives the small avatar is shown as a placeholder.
            if (!"done".equals(imageView.getTag())) {
                ImageView small = (ImageView) findViewById(R.id.avatar);
                imageView.setImageDrawable(small.getDrawable());
                imageView.setTag("done");
                GetAvatarJob job = new GetAvatarJob(this, JTumblr.instance.getBlogAvatarURL(current.getName(), JTumblr.AvatarSize.XTRA_LARGE), imageView, current, handler);
                job.setFullsize(true);
                Session.thumbnailFetcher.execute(job);
            }
        } else if (page == 2 && fladapter == null) {
            fladapter = new FollowingAdapter(this, R.layout.followingrow, new ArrayList<MobileBlog>());
            ListView listView = (ListView) right.findViewById(R.id.rightfollowing);
            listView.setAdapter(fladapter);
            listView.setOnItemClickListener(this);
            flcurrentTask = new FollowingTask(this, current, 0, 50);
            Session.execute(flcurrentTask);
        }
    }

    /**
     * Loads the next page when the grid reaches its end and, elsewhere in the list, frees
     * thumbnails far from the visible rows to keep memory bounded.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With pageSize 20, total 40, first visible 30 and 10 visible, lastVisibleItem is 40, so
        // the end is reached; if the blog has more than 40 posts and no load is running, page
        // pageNumber+1 is requested.
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        if (lastVisibleItem >= totalItemCount) {
            // A first page shorter than pageSize means the blog has no more photos, so no further
            // page is requested.
            if (totalItemCount >= pageSize) {
                if (current.getPosts() > totalItemCount) {
                    // Only one page load runs at a time; scroll events while it is still loading
                    // are ignored.
                    if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
                        currentTask = new PhotosTask(this, current, ++pageNumber, pageSize);
                        Session.execute(currentTask);
                    }
                }
            }
        } else if (!adapter.isObeyLarge()) {
            // release thumbnails well above the visible range
            if (firstVisibleItem >= pageSize * 2) {
                try {
                    for (int i = firstVisibleItem - pageSize * 2; i < (firstVisibleItem - pageSize); i++) {
                        MobilePhoto mobilePhoto = adapter.getItem(i);
                        Bitmap b = mobilePhoto.getThumbnail();
                        if (b != null) {
                            mobilePhoto.setThumbnail(null);
                            // Clearing the queued flag lets the adapter fetch the thumbnail again
                            // when the row scrolls back into view.
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                } catch (Exception e) {
                    Log.e("viewblog", "roll", e);
                }
            }
            // release thumbnails well below the visible range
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

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onBackPressed() {
        // Back first returns to the photo grid from either side page and leaves the screen only
        // from the grid.
        if (pager.getCurrentItem() != 1) {
            pager.setCurrentItem(1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Wraps the avatar URL in a single-size Photo with a Post, so it can be saved or shown like
     * any other photo, named by the blog title.
     */
    private static MobilePhoto avatarPhoto(MobileBlog blog) {
        Photo.AltSize originalSize = new Photo.AltSize();
        originalSize.setUrl(blog.getAvatarUrl());
        Photo.AltSize[] sizes = new Photo.AltSize[1];
        sizes[0] = originalSize;
        Photo photo = new Photo();
        photo.setAlt_sizes(sizes);
        photo.setOriginal_size(originalSize);
        Post post = new Post();
        post.setBlog_name(blog.getName());
        MobilePhoto mobilePhoto = new MobilePhoto(photo);
        mobilePhoto.setPost(post);
        mobilePhoto.setThumbnail(blog.getThumbnail());
        return mobilePhoto;
    }

    /**
     * Shows the blog's large avatar in the photo viewer, as a model of one photo.
     */
    private void showPreview(MobileBlog blog) {
        try {
            MobilePhoto photo = avatarPhoto(blog);
            // The thumbnail copied by avatarPhoto is cleared, so the photo passed to the viewer
            // carries only the avatar URL.
            photo.setThumbnail(null);
            Intent intent = new Intent(this, ViewPhoto.class);
            intent.putExtra("photo", JTumblr.instance.toString(photo));
            intent.putExtra("position", 0);
            intent.putExtra("pagesize", pageSize);
            intent.putExtra("mode", MODE_USER_STREAM);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(getClass().getName(), "showpreview", e);
        }
    }

    /**
     * Long press on the large avatar saves it and consumes the event; on the name it opens the
     * blog URL in another app; on the title it restarts the grid from page 1, unlike a tap on the
     * small avatar, which loads page 0.
     */
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.largeavatar) {
            Session.download(getApplicationContext(), current.getTitle(), avatarPhoto(current));
            return true;
        } else if (view.getId() == R.id.url) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(current.getUrl()));
                startActivity(intent);
            } catch (Exception ignored) {

            }
        } else if (view.getId() == R.id.title) {
            current.setPageNumber(0);
            pageNumber = 0;
            // pageNumber is reset to 0 and then pre-incremented, so the request is for page 1.
            currentTask = new PhotosTask(this, current, ++pageNumber, pageSize);
            Session.execute(currentTask);
        }
        return false;
    }

    /**
     * Sets the bookmark label from whether a record exists under the blog name with the host
     * suffix added, so "foo" is looked up as "foo.tumblr.com".
     */
    private void updateBookmark() {
        TextView bookmark = (TextView) findViewById(R.id.bookmark);
        SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(ViewBlog.this);
        String name = current.getName();
        if (!name.endsWith("tumblr.com")) {
                name = name + ".tumblr.com";
        }
        // The value is wrapped in double quotes before being passed to the DAO lookup, the same
        // way onClick does.
        BookmarkRecord record = dao.get("name", "\"" + name + "\"");
        if (record == null) {
            bookmark.setText(R.string.bookmark);
        } else {
            bookmark.setText(R.string.bookmarked);
        }
    }

    /**
     * On a comment row, deletes it only when the comment's object is the signed-in user's own
     * blog; on a photo, runs the action chosen by the browse.longclick setting. Always consumes
     * the event.
     */
    public boolean onItemLongClick(AdapterView<?> a, View view, int position, long id) {
        if (a.getAdapter() == commentsAdapter) {
            ObjectCommentRecord record = commentsAdapter.getItem(position);
            User user = Session.getUser(this);
            // objectId holds the blog a comment is attached to, as onEditorAction sets it, so this
            // compares the shown blog against the user's blog name with the host suffix.
            if (user != null && (user.getName() + ".tumblr.com").equals(record.getObjectId())) {
                DeleteCommentTask task = new DeleteCommentTask(this, record);
                Session.execute(task);
                // The row is removed at once, without waiting for the delete task to finish.
                commentsAdapter.remove(record);
            }
        } else {
            MobilePhoto item = adapter.getItem(position);
            if (item != null) {
                if (Session.loggedIn(this)) {
                    // Defaults to "save"; any mode not matched below, and every long press while
                    // logged out, downloads the photo.
                    String longClickMode = Session.getSettings(this).getString("browse.longclick", "save");
                    if ("like".equalsIgnoreCase(longClickMode)) {
                        LikeTask task = new LikeTask(this, item);
                        Session.execute(task);
                    } else if ("reblog".equalsIgnoreCase(longClickMode)) {
                        Post post = item.getPost();
                        if (post != null) {
                            Intent intent = new Intent(this, Reblog.class);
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
                        PrepareRemixTask task = new PrepareRemixTask(this, item);
                        Session.execute(task);
                    } else {
                        Session.download(this, current.getTitle(), item);
                    }
                } else {
                    Session.download(this, current.getTitle(), item);
                }
            }
        }
        return true;
    }

    /**
     * Comment rows open the commenter's blog, followed-blog rows open that blog, and photo rows
     * open the photo viewer at that position in the grid.
     */
    public void onItemClick(AdapterView<?> a, final View view, final int position, long id) {
        if (a.getAdapter() == commentsAdapter) {
            ObjectCommentRecord record = commentsAdapter.getItem(position);
            // A blog built only from the comment's name is enough to open it; its name also stands
            // in for the title.
            Blog blog = new Blog();
            blog.setName(record.getName());
            blog.setTitle(record.getName());
            MobileBlog mobileBlog = new MobileBlog(blog);
            showBlog(this, current, mobileBlog, false, true);
        } else if (a.getAdapter() == fadapter) {
            final MobileBlog blog = fadapter.getItem(position);
            pickedBlog = blog;
            // A blog with no title is only a partial entry, so the full blog is fetched on a new
            // thread and opened from there, keeping the thumbnail already loaded.
            if (blog.getBlog().getTitle() == null) {
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            Bitmap thumbnail = blog.getThumbnail();
                            MobileBlog nblog = new MobileBlog(JTumblr.instance.getBlog(blog.getName()));
                            nblog.setThumbnail(thumbnail);
                            showBlog(ViewBlog.this, current, nblog, false, true);
                        } catch (Exception e) {
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                };
                new Thread(r).start();
            } else {
                showBlog(this, current, blog, false, true);
            }
        } else if (a.getAdapter() == fladapter) {
            final MobileBlog blog = fladapter.getItem(position);
            pickedBlog = blog;
            if (blog.getBlog().getTitle() == null) {
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            Bitmap thumbnail = blog.getThumbnail();
                            MobileBlog nblog = new MobileBlog(JTumblr.instance.getBlog(blog.getName()));
                            nblog.setThumbnail(thumbnail);
                            showBlog(ViewBlog.this, current, nblog, false, true);
                        } catch (Exception e) {
                            Log.e(getClass().getName(), e.getMessage(), e);
                        }
                    }
                };
                new Thread(r).start();
            } else {
                showBlog(this, current, blog, false, true);
            }
        } else {
            MobilePhoto item = adapter.getItem(position);
            if (item != null) {
                pickedPhoto = item;
                if (item != null) {
                    Bitmap b = item.getThumbnail();
                    if (b == null) {
                        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                        BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();
                        b = d.getBitmap();
                    }
                    // The cell's bitmap is cached under the photo's thumbnail URL, so the viewer
                    // can show it at once while the larger image loads; when the model has none,
                    // the bitmap is read from the cell's image view.
                    if (b != null) {
                        CacheHelper.THUMBNAILS.put(item.getThumbnailUrl(), b);
                    }
                    Bundle args = new Bundle();
                    args.putString("blogname", current.getLongName());
                    showPreview(adapter, position, pageNumber, pageSize, 1, args);
                }
            }
        }
    }

    /**
     * Routes taps by view id: bookmark toggling, grid reload, avatar preview, posts, likes, follow
     * actions and the comments flip.
     */
    public void onClick(final View view) {
        if (view.getId() == R.id.title || view.getId() == R.id.bookmark) {
            if (current != null) {
                // The bookmark toggle runs on a background executor because it reads and writes
                // the database, then posts the label refresh back to the main thread.
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            String key = current.getName();
                            SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(ViewBlog.this);
                            // A blog named "foo" is looked up as "foo", then as "foo.tumblr.com";
                            // a new bookmark is saved under the suffixed key, and an existing one
                            // is deleted by its id.
                            BookmarkRecord record = dao.get("name", "\"" + key + "\"");
                            if (record == null) {
                                if (!key.endsWith(".tumblr.com")) {
                                    key = key + ".tumblr.com";
                                    record = dao.get("name", "\"" + key + "\"");
                                }
                            }
                            if (record == null) {
                                record = new BookmarkRecord();
                                record.setName(key);
                                record.setTitle(Strings.ifNull(current.getTitle(), key));
                                record.setModified(System.currentTimeMillis());
                                record.setCreated(System.currentTimeMillis());
                                dao.save(record);
                            } else {
                                dao.delete(record.getLuid());
                            }
                            Runnable r = new Runnable() {
                                public void run() {
                                    updateBookmark();
                                }
                            };
                            handler.post(r);
                        } catch (Exception e) {
                            Log.e("b", "u", e);
                        }
                    }
                };
                Session.photoThumbnailFetcher.execute(r);
            }
        } else if (view.getId() == R.id.avatar) {
            // Restarts at page 0, which makes addResults clear the grid and scroll it to the top.
            pageNumber = 0;
            currentTask = new PhotosTask(this, current, pageNumber, pageSize);
            Session.execute(currentTask);
        } else if (view.getId() == R.id.largeavatar) {
            showPreview(current);
        } else if (view.getId() == R.id.url) {
            showPost(current.getBlog(), null);
        } else if (view.getId() == R.id.follow) {
            FollowTask task = new FollowTask(this, current.getName(), true);
            Session.execute(task);
        } else if (view.getId() == R.id.followall) {
            // Copies name, title and URL of every blog in the right-hand list into plain blogs for
            // one follow-all task; it does nothing while that list is empty or not yet created.
            if (fladapter != null && !fladapter.isEmpty()) {
                ArrayList<Blog> list = new ArrayList<Blog>();
                for (int i=0; i<fladapter.getCount(); i++) {
                    MobileBlog temp = fladapter.getItem(i);
                    Blog mb = new Blog();
                    mb.setName(temp.getName());
                    mb.setTitle(temp.getTitle());
                    mb.setUrl(temp.getUrl());
                    list.add(mb);
                }
                MassTask task = new MassTask(this, MassTask.FOLLOW_ALL, list.toArray(new Blog[] {}));
                Session.execute(task);
            }
        } else if (view.getId() == R.id.unfollow) {
            FollowTask task = new FollowTask(this, current.getName(), false);
            Session.execute(task);
        } else if (view.getId() == R.id.tags) {
            // The first tap creates the comments list and fetches up to 24 comments; every tap
            // then flips between the grid and the comments.
            if (commentsAdapter == null) {
                commentsAdapter = new CommentsAdapter(this, this, R.layout.tagthumbnail, 96, 96, new ArrayList<ObjectCommentRecord>());
                ListView listView = (ListView) center.findViewById(R.id.comments);
                listView.setAdapter(commentsAdapter);
                listView.setOnItemClickListener(this);
                listView.setOnItemLongClickListener(this);
                commentsTask = new CommentsTask(this, current, 0, 24);
                Session.execute(commentsTask);
            }
            AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
        } else if (view.getId() == R.id.posts) {
            showPost(current.getBlog(), null);
        } else if (view.getId() == R.id.likes) {
            showLikes(current.getBlog(), null);
        }
    }

    /**
     * Accepts photos only from the current task; page 0 resets the grid and follow buttons, and
     * every page refreshes the title and counts before appending its photos.
     */
    public void addResults(PhotosTask task, List<MobilePhoto> photos) {
        if (task == currentTask && photos != null) {
            if (task.getPageNumber() == 0) {
                adapter.clear();
                photosGrid.smoothScrollToPosition(0);
                if (Session.loggedIn(this)) {
                    left.findViewById(R.id.follow).setVisibility(View.VISIBLE);
                    left.findViewById(R.id.unfollow).setVisibility(View.VISIBLE);
                } else {
                    left.findViewById(R.id.follow).setVisibility(View.GONE);
                    left.findViewById(R.id.unfollow).setVisibility(View.GONE);
                }
            }
            TextView textView = (TextView) findViewById(R.id.title);
            textView.setText(Strings.ifNull(current.getTitle(), current.getName()));
            textView = (TextView) left.findViewById(R.id.likes);
            textView.setText("\u2665 " + Session.numberFormat.format(current.getLikes()));
            // The likes label is made visible only for blogs that share their likes.
            if (current.isShare_likes()) textView.setVisibility(View.VISIBLE);
            textView = (TextView) left.findViewById(R.id.posts);
            textView.setText("\u2652 " + Session.numberFormat.format(current.getPosts()));
            if (current.getPosts() > 0) {
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(this);
            }
            for (MobilePhoto photo : photos) {
                adapter.add(photo);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Strip results fill the centre strip and, when non-empty, add the right-hand page with its
     * follow-all button; list results fill that page's list once it exists.
     */
    public void addResults(FollowingTask task, List<MobileBlog> items) {
        if (task == fcurrentTask) {
            if (fadapter != null) {
                fadapter.clear();
                if (items != null && !items.isEmpty()) {
                    center.findViewById(R.id.followers).setVisibility(View.VISIBLE);
                    for (MobileBlog blog : items) {
                        fadapter.add(blog);
                    }
                    // The right page is added only when the strip fetch returns blogs, so a blog
                    // that follows none never gets a third page.
                    right = getLayoutInflater().inflate(R.layout.viewblog_right, null);
                    pagerAdapter.add(right);
                    pagerAdapter.notifyDataSetChanged();
                    if (Session.loggedIn(this)) {
                        right.findViewById(R.id.followall).setVisibility(View.VISIBLE);
                        right.findViewById(R.id.followall).setOnClickListener(this);
                    } else {
                        right.findViewById(R.id.followall).setVisibility(View.GONE);
                    }
                }
            }
        } else if (task == flcurrentTask) {
            if (fladapter != null && right != null) {
                fladapter.clear();
                if (items != null && !items.isEmpty()) {
                    for (MobileBlog blog : items) {
                        fladapter.add(blog);
                    }
                }
                fladapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A null result leaves the current comments in place; otherwise the list is replaced.
     */
    public void addResults(CommentsTask task, ArrayList<ObjectCommentRecord> items) {
        if (task == commentsTask) {
            if (items != null) {
                commentsAdapter.clear();
                for (ObjectCommentRecord item : items) {
                    commentsAdapter.add(item);
                }
                commentsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles only key events with Enter; actions sent without a key event are ignored. Returns
     * false so the box keeps its default handling.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                String comment = commentBox.getText().toString();
                if (comment != null) {
                    comment = comment.trim();
                    // Whitespace-only input is trimmed to empty and not posted.
                    if (!Strings.isNull(comment)) {
                        User user = Session.getUser(this);
                        ObjectCommentRecord record = new ObjectCommentRecord();
                        record.setComment(comment);
                        // The email field of the record is filled with the device locale's country
                        // code.
                        record.setEmailAddress(Locale.getDefault().getCountry());
                        record.setName(user.getName());
                        record.setImageURL(user.getAvatarUrl());
                        record.setObjectId(current.getName());
                        record.setObjectType("tag");
                        commentBox.setText(null);
                        // The comment is shown at the top at once, before the task that sends it
                        // runs.
                        commentsAdapter.insert(record, 0);
                        CommentTask task = new CommentTask(this, record);
                        Session.execute(task);
                    }
                }
                // The keyboard is hidden on every Enter, even when nothing was posted.
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(commentBox.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.viewblog_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.resume:
                resume();
                break;
            case R.id.skip:
                // Jumps ahead three pages from the current page.
                skip(3);
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Reopens the blog at the page saved by onStop; the grid is cleared here because addResults
     * clears it only for page 0.
     */
    public void resume() {
        try {
            SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
            FavoriteRecord record = FavoriteRecord.get(dao, "index", current.getLongName());
            if (record != null) {
                adapter.clear();
                pageNumber = record.getPageNumber();
                showMessage(R.string.resuming, pageNumber);
                currentTask = new PhotosTask(this, current, pageNumber, pageSize);
                Session.execute(currentTask);
            }
        } catch (Exception e) {
            Log.e("search", "bookmarks", e);
        }
    }

    /**
     * From page 2, skip(3) requests page 5; the grid is not cleared, so that page is appended
     * after the photos already shown.
     */
    public void skip(int n) {
        pageNumber = pageNumber + n;
        showMessage(R.string.skipping, pageNumber);
        currentTask = new PhotosTask(this, current, pageNumber, pageSize);
        Session.execute(currentTask);
    }

    /**
     * Rebinds the grid and strip so cells reload the thumbnails that cleanUp cleared in onStop.
     */
    protected void onStart() {
        super.onStart();
        adapter.notifyDataSetChanged();
        fadapter.notifyDataSetChanged();
    }

    /**
     * Saves the reading position only when past the first page and the bookmark label reads as
     * bookmarked, then frees thumbnails.
     */
    protected void onStop() {
        try {
            TextView bookmark = (TextView) findViewById(R.id.bookmark);
            if (pageNumber > 0 && bookmark.getText().equals(getString(R.string.bookmarked))) {
                SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
                FavoriteRecord record = FavoriteRecord.get(dao, "index", current.getLongName());
                if (record == null) {
                    record = new FavoriteRecord();
                    record.setType("index");
                    record.setName(current.getLongName());
                    record.setUrl(current.getLongName());
                }
                // The title shows a one-based page, so pageNumber 4 is saved as page 5.
                record.setTitle(getString(R.string.favpage, pageNumber + 1, Strings.ifNull(current.getTitle(), current.getName())));
                record.setPageNumber(pageNumber);
                record.setPageSize(pageSize);
                record.setModified(System.currentTimeMillis());
                record.setCreated(System.currentTimeMillis());
                dao.save(record);
            }
        } catch (Exception e) {
            Log.e("ViewBlog", "stop", e);
        }
        cleanUp();
        super.onStop();
    }

    /**
     * The listener is removed before destroying the Amazon ad so no callback reaches this
     * activity; any error during teardown is ignored so super.onDestroy still runs.
     */
    protected void onDestroy() {
        try {
            adView.setListener(null);
            adView.destroy();
            admobAdView.destroy();
            CleanCacheService.clean(this, start, System.currentTimeMillis());
        } catch (Throwable t) {
            // nop
        }
        super.onDestroy();
    }

    /**
     * Nulling the task fields makes results that arrive after stopping fail the identity checks in
     * addResults, so they are ignored; a page of photos still loading is kept, so it still lands
     * instead of being skipped. Thumbnails are collected first and recycled in one pass.
     * The picked photo and the picked blog are skipped, because the screen opened from them was
     * handed those bitmaps.
     */
    protected void cleanUp() {
        // A finished task is cleared, and a running one is left in place.
        if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.FINISHED) {
            currentTask = null;
        }
        fcurrentTask = null;
        flcurrentTask = null;
        try {
            List<Bitmap> bms = new ArrayList<Bitmap>();
            for (int i=0, stop=adapter.getCount(); i<stop; i++) {
                MobilePhoto mp = adapter.getItem(i);
                if (mp != pickedPhoto) {
                    Bitmap bm = mp.getThumbnail();
                    if (bm != null) {
                        bms.add(bm);
                        mp.setThumbnail(null);
                    }
                }
            }
            // The centre strip's thumbnails are collected the same way, sparing the picked blog.
            for (int i=0, stop=fadapter.getCount(); i<stop; i++) {
                MobileBlog blog = fadapter.getItem(i);
                if (blog != pickedBlog) {
                    Bitmap bm = blog.getThumbnail();
                    if (bm != null) {
                        bms.add(bm);
                        blog.setThumbnail(null);
                    }
                }
            }
            // The right-hand list is checked only once the right page exists.
            if (right != null) {
                if (fladapter != null) {
                    for (int i=0, stop=fladapter.getCount(); i<stop; i++) {
                        MobileBlog blog = fladapter.getItem(i);
                        if (blog != pickedBlog) {
                            Bitmap bm = blog.getThumbnail();
                            if (bm != null) {
                                bms.add(bm);
                                blog.setThumbnail(null);
                            }
                        }
                    }
                }
            }
            // Bitmaps are recycled only after every model has let go of its reference.
            for (Bitmap b : bms) {b.recycle();}
        } catch (Exception e) {
            Log.e("viewblog", "destroy", e);
        }
    }
}
