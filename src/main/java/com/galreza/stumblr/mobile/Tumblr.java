/*
 * Drives the main logged-in screen. A three-page ViewPager holds a paged grid of dashboard photos
 * in the centre and lazily loaded lists of followers (left) and followed blogs (right). Background
 * tasks fetch each page and report back through the addResults overloads. Each overload drops any
 * result whose task is no longer the one held in the matching field, so a reload or destroy
 * quietly discards late replies. Scrolling to the end of a list starts the next page, the grid
 * recycles thumbnails far from the visible range, and onStop recycles the rest. Taps on photos,
 * comments and blogs open, download, like, reblog or delete through tasks and BasicActivity
 * helpers.
 */
package com.galreza.stumblr.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Listener;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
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
import com.galreza.stumblr.view.util.AnimationFactory;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for pager, scroll, click and comment-count events, and as the Runnable
 * that onPageSelected posts, so most behaviour branches on the id or adapter of the view that
 * fired.
 */
public class Tumblr extends BasicActivity implements
        Listener<CommentCountTask, Integer>, ViewPager.OnPageChangeListener,
        AbsListView.OnScrollListener, Runnable, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {
    private PhotosGridAdapter adapter = null;
    private Handler handler = new Handler();
    private ViewPager pager = null;
    private GridView photosGrid = null;
    private SimpleLoadImageCallback callback;
    private ViewAdapter pagerAdapter = null;
    /**
     * Each task field is the only task whose results are accepted for its list. Replacing it makes
     * the older task's results be ignored, and nulling it lets the next load start.
     */
    private DashboardTask currentTask = null;
    private UserFollowerTask lcurrentTask = null;
    private UserFollowingTask rcurrentTask = null;
    private View left, center, right;
    private SlidingDrawer drawer;
    private TextView visitors;
    private ViewFlipper flipper;
    private CommentsAdapter commentsAdapter;
    private DashboardCommentsTask commentsTask;
    /**
     * Last page selected in the pager, written by onPageSelected and read later by run on the
     * handler.
     */
    int page;
    private MobileBlog myBlog;
    /**
     * Zero-based page indexes for the grid, followers and following lists. Each is bumped just
     * before its next task starts, so it always names the newest page requested.
     */
    private int pageNumber = 0;
    private int lpageNumber = 0;
    private int rpageNumber = 0;
    /**
     * Shared page size for all three lists. It also sets the near-end threshold and the thumbnail
     * release distances in onScroll.
     */
    private int pageSize = 10;
    private ArrayList<MobilePhoto> items;
    /**
     * Photo most recently opened in preview. cleanUp skips it so its thumbnail survives onStop.
     */
    private MobilePhoto pickedPhoto;
    private MobileBlog pickedBlog;
    private FollowAdapter ladapter = null;
    private FollowAdapter radapter = null;
    private ObjectCommentRecord pickedComment;
    private TextView dashDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tumblr);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // One image callback posting to the UI handler is shared by the grid, the follow lists,
        // the comments list and the avatar load.
        callback = new SimpleLoadImageCallback(handler);

        LayoutInflater layoutInflator = getLayoutInflater();
        left = layoutInflator.inflate(R.layout.tumblr_left, null);
        center = layoutInflator.inflate(R.layout.tumblr_center, null);
        right = layoutInflator.inflate(R.layout.tumblr_right, null);

        pagerAdapter = new ViewAdapter();
        // Order matters: index 0 is the followers list, 1 the dashboard grid and 2 the following
        // list, matching the page checks in run and onBackPressed.
        pagerAdapter.add(left);
        pagerAdapter.add(center);
        pagerAdapter.add(right);

        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(pagerAdapter);
        // Start on the centre grid page, so followers and following load only when the user swipes
        // to them.
        pager.setCurrentItem(1);
        pager.setOnPageChangeListener(this);

        photosGrid = (GridView) center.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        photosGrid.setOnScrollListener(this);

        // The grid's backing list starts empty and is filled by addResults as dashboard pages
        // arrive.
        items = new ArrayList<MobilePhoto>();

        // Adapter supplies data to view
        SharedPreferences prefs = Session.getSettings(this);
        boolean singleColumn = prefs.getBoolean("browse.singlecolumn", false);
        // Single-column mode uses the wide 380 px layouts with AUTO_FIT columns of that width.
        // Otherwise the 256 px layouts keep the grid's column count from its layout.
        // "browse.detailed" (default true) picks the detailed row layout in either case.
        if (singleColumn) {
            boolean detailed = prefs.getBoolean("browse.detailed", true);
            if (detailed)
                adapter = new PhotosGridAdapter(this,
                        new SimpleSetCallback(handler), this.callback,
                        R.layout.widedashboardthumbnaildetailed, 380, 380, items);
            else
                adapter = new PhotosGridAdapter(this,
                        new SimpleSetCallback(handler), this.callback,
                        R.layout.widedashboardthumbnail, 380, 380, items);
            photosGrid.setNumColumns(GridView.AUTO_FIT);
            photosGrid.setColumnWidth(380);
        } else {
            boolean detailed = prefs.getBoolean("browse.detailed", true);
            if (detailed)
                adapter = new PhotosGridAdapter(this,
                        new SimpleSetCallback(handler), this.callback,
                        R.layout.dashboardthumbnaildetailed, 256, 256, items);
            else
                adapter = new PhotosGridAdapter(this,
                        new SimpleSetCallback(handler), this.callback,
                        R.layout.dashboardthumbnail, 256, 256, items);
        }

        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);

        center.findViewById(R.id.pickfile).setOnClickListener(this);
        center.findViewById(R.id.newpost).setOnClickListener(this);
        // Without a camera the button stays visible but disabled, so it never gets a click
        // listener.
        if (Session.hasCamera)
            center.findViewById(R.id.camera).setOnClickListener(this);
        else
            center.findViewById(R.id.camera).setEnabled(false);

        drawer = (SlidingDrawer) center.findViewById(R.id.slidingDrawer1);

        visitors = (TextView) center.findViewById(R.id.visitors);
        visitors.setOnClickListener(this);

        flipper = (ViewFlipper) center.findViewById(R.id.flipper);
        dashDesc = (TextView) center.findViewById(R.id.dashdesc);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Session.loggedIn(this)) {
            // The null check makes resume after stop skip reloading and re-setting the header,
            // since currentTask stays set until onDestroy clears it.
            if (this.currentTask == null) {
                User user = Session.getUser(this);
                // get the dashboard
                this.currentTask = new DashboardTask(this, pageNumber, pageSize);
                this.currentTask.execute(new Void[] { null });

                // set our title
                TextView textView = (TextView) this.findViewById(R.id.title);
                textView.setText(user.getName());
                textView.setOnClickListener(this);

                // set our blog
                Blog blog = new Blog();
                // The user's own blog is addressed by host name, name plus ".tumblr.com". That
                // same form is what comment deletion later matches against.
                blog.setName(user.getName() + ".tumblr.com");
                myBlog = new MobileBlog(blog);
                // set our icon
                ImageView imageView = (ImageView) this.findViewById(R.id.icon);
                imageView.setOnClickListener(this);
                // The avatar URL is stored as the view's tag alongside the load job, which
                // receives the same URL.
                imageView.setTag(user.getSmallAvatarUrl());
                LoadImageJob job = new LoadImageJob(user, this, imageView,
                        user.getSmallAvatarUrl(), this.callback, 0, 0, true);
                Session.thumbnailFetcher.execute(job);

                // Counts comments on the user's blog. completed below reveals the visitors link
                // when any exist.
                CommentCountTask ccTask = new CommentCountTask(this,
                        myBlog.getName());
                ccTask.execute();
            }
        } else {
            // Not logged in: pick the login screen by "tumblr.xauth" (default true).
            // FLAG_ACTIVITY_NO_HISTORY keeps the login screen off the back stack, and finish
            // removes this screen so back does not return to an empty dashboard.
            boolean xauth = Session.getSettings(this).getBoolean(
                    "tumblr.xauth", true);

            if (xauth) {
                Intent loginIntent = new Intent(this, XauthLogin.class);
                loginIntent.setFlags(loginIntent.getFlags()
                        | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(loginIntent);
            } else {
                Intent loginIntent = new Intent(this, TumblrLogin.class);
                loginIntent.setFlags(loginIntent.getFlags()
                        | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(loginIntent);
            }

            finish();
        }
    }

    @Override
    public void started(CommentCountTask object) {
    }

    @Override
    public void update(CommentCountTask object, Integer value) {
    }

    @Override
    public void completed(CommentCountTask task) {
        int count = task.getCount();
        // A zero count leaves the visitors link as it was, so a blog with no comments shows no
        // link.
        if (count > 0) {
            visitors.setText(getString(R.string.visitorcount, count));
            visitors.setVisibility(TextView.VISIBLE);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    public void dataChanged(Object value) {
        // Routes the change by identity to whichever follow list it belongs to. Any other value,
        // including the grid adapter, is ignored here.
        if (value == this.ladapter)
            this.ladapter.notifyDataSetChanged();
        else if (value == this.radapter)
            this.radapter.notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    // when the view pager changes page, load the selected side list on the handler
    @Override
    public void onPageSelected(int page) {
        this.page = page;
        // Loading is posted to the handler rather than done inside the pager callback. run reads
        // the page stored just above.
        handler.post(this);
    }

    // lazily set up and load the followers (left) or following (right) list
    @Override
    public void run() {
        if (this.page == 0) {
            // The null adapter check makes setup and the first page-0 load happen once per list.
            // Returning to the page later does nothing, and further pages come from onScroll.
            if (this.ladapter == null) {
                this.ladapter = new FollowAdapter(this, this.callback,
                        R.layout.followingrow, new ArrayList<MobileBlog>());
                ListView listView = (ListView) this.left
                        .findViewById(R.id.followers);
                listView.setAdapter(this.ladapter);
                listView.setOnItemClickListener(this);
                listView.setOnScrollListener(this);
                this.lcurrentTask = new UserFollowerTask(this, lpageNumber,
                        pageSize);
                this.lcurrentTask.execute(new Void[] { null });
            }
        } else if (this.page == 2) {
            if (this.radapter == null) {
                this.radapter = new FollowAdapter(this, this.callback,
                        R.layout.followingrow, new ArrayList<MobileBlog>());
                ListView listView = (ListView) this.right
                        .findViewById(R.id.following);
                listView.setAdapter(this.radapter);
                listView.setOnItemClickListener(this);
                listView.setOnScrollListener(this);
                this.rcurrentTask = new UserFollowingTask(this, rpageNumber,
                        pageSize);
                this.rcurrentTask.execute(new Void[] { null });
            }
        }
    }

    // if we're near the end, get another page of data.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (!view.isShown())
            return;

        int last = firstVisibleItem + visibleItemCount;

        // More is wanted only when the last item is visible and the list already holds at least a
        // full page. For example, first 5, visible 6 and total 10 gives last 11 ≥ 10 and 10 ≥ 10,
        // so the next page loads. A first reply of 8 items never triggers more.
        boolean morePlease = last >= totalItemCount && totalItemCount >= this.pageSize;

        if (view.getId() == R.id.following) {

            if (morePlease) {
                // A new page starts only once the previous task has finished. This stops repeated
                // scroll events from firing duplicate requests for the same page.
                if (this.rcurrentTask == null
                        || this.rcurrentTask.getStatus() == AsyncTask.Status.FINISHED) {
                    this.rpageNumber++;
                    this.rcurrentTask = new UserFollowingTask(this,
                            rpageNumber, pageSize);
                    this.rcurrentTask.execute(new Void[] { null });
                }
            }
        } else if (view.getId() == R.id.followers) {
            if (morePlease) {
                if (this.lcurrentTask == null
                        || this.lcurrentTask.getStatus() == AsyncTask.Status.FINISHED) {
                    this.lpageNumber++;
                    this.lcurrentTask = new UserFollowerTask(this, lpageNumber,
                            pageSize);
                    this.lcurrentTask.execute(new Void[] { null });
                }
            }
        } else if (view.getId() == R.id.gridview) {
            if (morePlease) {
                // The grid stops paging once pageNumber × pageSize reaches 250. With pageSize 10,
                // page 24 gives 240 < 250, so page 25 is fetched, and then 250 stops further
                // loads. A null task bypasses the cap.
                if (this.currentTask == null
                        || ((this.pageNumber * this.pageSize < 250) && this.currentTask
                        .getStatus() == AsyncTask.Status.FINISHED)) {
                    this.pageNumber++;
                    currentTask = new DashboardTask(this, pageNumber,
                            pageSize);
                    currentTask.execute(new Void[]{null});
                }
            } else {
                // release thumbnails that are far away from the visible range
                if (firstVisibleItem >= this.pageSize * 2) {
                    try {
                        for (int i = firstVisibleItem - this.pageSize * 2; i < firstVisibleItem
                                - this.pageSize; i++) {
                            MobilePhoto mphoto = this.adapter.getItem(i);
                            Bitmap bitmap = mphoto.getThumbnail();
                            if (bitmap != null) {
                                mphoto.setThumbnail(null);
                                // Clearing the queued flag lets the image be fetched again if the
                                // user scrolls back to this item. The reference is dropped before
                                // the bitmap is recycled.
                                mphoto.setAlreadyQueued(false);
                                bitmap.recycle();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("viewblog", "roll", e);
                    }
                }

                // Ahead of the view, items more than two pages past the last visible one are
                // freed. With first 0, visible 12, total 50 and pageSize 10, items 32 to 49 lose
                // their thumbnails.
                if (firstVisibleItem + visibleItemCount + this.pageSize * 2 < totalItemCount) {
                    try {
                        for (int i = firstVisibleItem + visibleItemCount
                                + this.pageSize * 2; i < totalItemCount; i++) {
                            MobilePhoto mphoto = this.adapter.getItem(i);
                            Bitmap bitmap = mphoto.getThumbnail();
                            if (bitmap != null) {
                                mphoto.setThumbnail(null);
                                mphoto.setAlreadyQueued(false);
                                bitmap.recycle();
                            }
                        }
                    } catch (Exception e) {
                        Log.e("tumblr", "roll", e);
                    }
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> v, View view, int index,
                                   long id) {
        // Long press on a comment deletes it only if its object id equals the user's own blog
        // host. The row is removed at once, without waiting for the delete task to finish.
        if (v.getAdapter() == this.commentsAdapter) {
            ObjectCommentRecord comment = this.commentsAdapter.getItem(index);
            User user = Session.getUser(this);

            if (user != null
                    && (user.getName() + ".tumblr.com").equals(comment
                    .getObjectId())) {
                DeleteCommentTask task = new DeleteCommentTask(this, comment);
                task.execute();
                commentsAdapter.remove(comment);
            }
        } else if (v.getId() == R.id.gridview) {
            MobilePhoto photo = adapter.getItem(index);
            if (photo != null) {
                if (Session.loggedIn(this)) {
                    // The action comes from "browse.longclick", compared case-insensitively.
                    // "save", any unknown value and every logged-out long press all fall through
                    // to a download.
                    String action = Session.getSettings(this).getString(
                            "browse.longclick", "save");
                    if ("like".equalsIgnoreCase(action)) {
                        LikeTask task = new LikeTask(this,
                                photo);
                        task.execute(new Void[] { null });
                    } else if ("reblog".equalsIgnoreCase(action)) {
                        Post post = photo.getPost();
                        if (post != null) {
                            Intent intent = new Intent(this, Reblog.class);
                            // The post id and reblog key go to the Reblog screen as strings.
                            intent.putExtra("id", String.valueOf(post.getId()));
                            intent.putExtra("reblogkey", post.getReblog_key());
                            startActivity(intent);
                        }
                    } else if ("quickreblog".equalsIgnoreCase(action)) {
                        Post post = photo.getPost();
                        if (post != null) {
                            // Quick reblog and quick queue build the same task and differ only in
                            // the final flag, false here and true for queueing. setFinish(false)
                            // is applied in both, so this screen stays open.
                            ReblogTask task = new ReblogTask(this,
                                    String.valueOf(post.getId()),
                                    post.getReblog_key(), null, false);
                            task.setFinish(false);
                            task.execute(new Void[] { null });
                        }
                    } else if ("quickqueue".equalsIgnoreCase(action)) {
                        Post post = photo.getPost();
                        if (post != null) {
                            ReblogTask task = new ReblogTask(this,
                                    String.valueOf(post.getId()),
                                    post.getReblog_key(), null, true);
                            task.setFinish(false);
                            task.execute(new Void[] { null });
                        }
                    } else if ("remix".equalsIgnoreCase(action)) {
						PrepareRemixTask prt = new PrepareRemixTask(this, photo);
						prt.execute();
					} else {
                        Session.download(this, null, photo);
                    }
                } else {
                    Session.download(this, null, photo);
                }
            }
        }
        // Always consumes the long press, so no item click follows it, even when nothing matched.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> v, View view, int index, long id) {
        // Comment rows open the commenter's blog. The Blog is built from the comment name alone,
        // used for both name and title.
        if (v.getAdapter() == this.commentsAdapter) {
            ObjectCommentRecord comment = this.commentsAdapter.getItem(index);
            Blog blog = new Blog();
            blog.setName(comment.getName());
            blog.setTitle(comment.getName());
            MobileBlog user = new MobileBlog(blog);
            BasicActivity.showBlog(this, null, user, false, true);
        } else if (v.getId() != R.id.followers && v.getId() != R.id.following) {
            MobilePhoto photo = this.adapter.getItem(index);
            if (photo != null) {
                this.pickedPhoto = photo;
                if (photo != null) {
                    Bitmap bitmap = photo.getThumbnail();
                    // If onScroll or cleanUp released this photo's thumbnail, the bitmap is taken
                    // from the row's own ImageView. This assumes its drawable is a BitmapDrawable.
                    if (bitmap == null) {
                        ImageView imageView = (ImageView) view
                                .findViewById(R.id.icon);
                        BitmapDrawable d = (BitmapDrawable) imageView
                                .getDrawable();
                        bitmap = d.getBitmap();
                    }
                    // Putting the thumbnail in the shared cache under its URL lets the preview
                    // show it immediately.
                    if (bitmap != null)
                        CacheHelper.THUMBNAILS.put(photo.getThumbnailUrl(),
                                bitmap);
                    Bundle extras = new Bundle();
                    // Passes the grid adapter with the current paging state so the preview can
                    // page through the same photos.
                    showPreview(adapter, index,
                            pageNumber, pageSize, 3,
                            extras);
                }
            }
        } else {
            // Follower and following rows open the tapped blog through the list's own adapter.
            FollowAdapter adapter = (FollowAdapter) v.getAdapter();
            MobileBlog user = adapter.getItem(index);
            BasicActivity.showBlog(this, null, user, true, false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.newpost) {
            if (!drawer.isOpened()) {
                drawer.animateOpen();
            }
        } else if (v.getId() == R.id.title) {
            BasicActivity.showBlog(this, null, this.myBlog, true, false);
        } else if (v.getId() == R.id.icon) {
            pageNumber = 0;
            this.currentTask = new DashboardTask(this, pageNumber, pageSize);
            this.currentTask.execute(new Void[] { null });
        } else if (v.getId() == R.id.camera) {
            Session.uploadsDir.mkdirs();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The capture target is named by the current time in milliseconds. It is kept in
            // tempFile for the result under request code 2562, and picked images use 2561.
            tempFile = new File(Session.externalDir, System.currentTimeMillis()
                    + ".jpg");
            Uri fileUri = Uri.fromFile(tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, 2562);
        } else if (v.getId() == R.id.pickfile) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, 2561);
        } else if (v.getId() == R.id.visitors) {
            // The comments list is built and its first 50 comments fetched only on the first tap.
            // Every tap, including the first, runs the left-right flip animation on the flipper.
            if (this.commentsAdapter == null) {
                this.commentsAdapter = new CommentsAdapter(this,
                        this.callback, R.layout.tagrow, 96, 96,
                        new ArrayList<ObjectCommentRecord>());
                ListView listView = (ListView) this.center
                        .findViewById(R.id.comments);
                listView.setAdapter(this.commentsAdapter);
                listView.setOnItemClickListener(this);
                listView.setOnItemLongClickListener(this);
                this.commentsTask = new DashboardCommentsTask(this,
                        this.myBlog.getBlog(), 0, 50);
                this.commentsTask.execute(new Void[] { null });
            }
            AnimationFactory.flipTransition(this.flipper,
                    AnimationFactory.FlipDirection.LEFT_RIGHT);
        }
    }

    public void addResults(DashboardCommentsTask task,
                           ArrayList<ObjectCommentRecord> comments) {
        // Results from a task other than the current comments task are dropped.
        if (task != this.commentsTask) {
            return;
        }

        // Each reply replaces the whole list, while a null reply leaves the old comments in place.
        if (comments != null) {
            this.commentsAdapter.clear();
            for (ObjectCommentRecord comment : comments) {
                this.commentsAdapter.add(comment);
            }
        }

    }

    public void addResults(DashboardTask task, List<MobilePhoto> photos) {
        if (task != this.currentTask) {
            return;
        }

        if (photos != null) {
            // Page 0 means a fresh load, from resume or the avatar, so the grid is cleared and
            // scrolled to the top before appending. Later pages only append.
            if (task.getPageNumber() == 0) {
                this.adapter.clear();
                this.photosGrid.smoothScrollToPosition(0);
            }

            for (MobilePhoto photo : photos) {
                this.adapter.add(photo);
            }
        }
        // The description shows the running item count, and any failure while setting it is
        // ignored.
        try { this.dashDesc.setText(getString(R.string.dashboarddescription2, this.adapter.getCount())); } catch (Exception e) { }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds the grid rows, whose thumbnails cleanUp may have released in onStop.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        // Releasing bitmaps on stop frees memory while the screen is hidden, and onStart triggers
        // the rebind.
        cleanUp();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clearing the task fields makes any result still arriving fail the identity checks in
        // addResults and be discarded.
        this.currentTask = null;
        this.rcurrentTask = null;
        this.lcurrentTask = null;
        super.onDestroy();
    }

    protected void cleanUp() {
        try {
            // Bitmaps are first gathered and detached from their items, and all are recycled at
            // the end, so no item still refers to a recycled bitmap.
            List<Bitmap> bms = new ArrayList<Bitmap>();

            for (int i = 0, stop = this.adapter.getCount(); i < stop; i++) {
                MobilePhoto mp = this.adapter.getItem(i);
                if (mp == this.pickedPhoto)
                    continue;
                Bitmap bm = mp.getThumbnail();
                if (bm != null) {
                    bms.add(bm);
                    mp.setThumbnail(null);
                }
            }

            // The inner try keeps a failure in the follow lists from skipping the recycling of
            // grid bitmaps already collected.
            try {
                if (this.right != null && this.radapter != null) {
                    for (int i = 0, stop = this.radapter.getCount(); i < stop; i++) {
                        MobileBlog mp = this.radapter.getItem(i);
                        // The picked blog is skipped like the picked photo, so its avatar
                        // survives.
                        if (mp == this.pickedBlog)
                            continue;
                        Bitmap bm = mp.getThumbnail();
                        if (bm != null) {
                            bms.add(bm);
                            mp.setThumbnail(null);
                        }
                    }
                }
                if (this.left != null && this.ladapter != null) {
                    for (int i = 0, stop = this.ladapter.getCount(); i < stop; i++) {
                        MobileBlog mp = this.ladapter.getItem(i);
                        if (mp == this.pickedBlog)
                            continue;
                        Bitmap bm = mp.getThumbnail();
                        if (bm != null) {
                            bms.add(bm);
                            mp.setThumbnail(null);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tumblr_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Logout clears the session, goes home and finishes this screen so back cannot return
            // to it.
            case R.id.logout:
                Session.logout(this);
                showHome();
                finish();
                result = true;
                break;
            case R.id.likes:
                Intent intent = new Intent(this, ViewLikes.class);
                // Likes open with request code 0.
                startActivityForResult(intent, 0);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void addResults(UserFollowingTask task, List<MobileBlog> blogs) {
        if (task != this.rcurrentTask)
            return;
        // Page 0 clears the following list first. Null or empty pages leave it unchanged, so
        // paging past the end adds nothing.
        if (task.getPageNumber() == 0)
            this.radapter.clear();
        if (blogs != null && !blogs.isEmpty()) {
            for (MobileBlog blog : blogs) {
                this.radapter.add(blog);
            }
        }
    }

    public void addResults(UserFollowerTask task, List<MobileBlog> blogs) {
        if (task != this.lcurrentTask)
            return;
        // Same rule for followers: page 0 clears and then appends, and an empty reply adds
        // nothing.
        if (task.getPageNumber() == 0)
            this.ladapter.clear();
        if (blogs != null && !blogs.isEmpty()) {
            for (MobileBlog blog : blogs) {
                this.ladapter.add(blog);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns to the centre grid, then closes an open drawer, and only then leaves
        // the screen.
        if (pager.getCurrentItem() != 1) {
            pager.setCurrentItem(1);
        } else if (drawer.isOpened()) {
            drawer.close();
        } else
            super.onBackPressed();
    }
}
