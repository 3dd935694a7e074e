/*
 * Shows photos from posts carrying a tag in a paged grid, with a bookmark toggle for the tag.
 * Paging combines a page number with a "before" timestamp: each finished page moves before to the
 * last post's timestamp, and the next scroll-triggered request carries it in the shared args
 * bundle. Only the fetcher held in the field delivers results, and at most one request runs at a
 * time. Scroll paging stops after five empty pages in a row or when the fetcher reports no more
 * data. Bookmark updates run on a background executor and report back through the main-thread
 * handler, and onStop releases thumbnails through cleanUp.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple list of posts tagged with the supplied tag.
 */
public class ViewTag extends BasicActivity implements com.galreza.stumblr.tasks.Callback<PhotoFetcher>,
        View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, View.OnLongClickListener {
    /**
     * Page of the latest request: 0 at creation and after a title long press, and advanced by one
     * before each scroll-triggered fetch.
     */
    private int pageNumber = 0;
    /**
     * Items per page; it also sets the roll-up distances in onScroll, one page kept behind and one
     * ahead of the visible cells.
     */
    private int pageSize = 20;
    private String tag;
    /**
     * Created on the main thread with the activity, so bookmark results posted from the executor
     * run there.
     */
    private Handler handler = new Handler();
    /**
     * Consecutive empty pages; onScroll stops requesting once it reaches 5, and a non-empty page
     * resets it.
     */
    private int noDataCount = 0;
    /**
     * Whole seconds since the epoch. It starts at the current time and, after each page, holds the
     * timestamp of that page's last post.
     */
    private long before=System.currentTimeMillis()/1000L;
    // this is for "roll up" for caching memory management
    private PhotosGridAdapter adapter = null;
    private GridView photosGrid;


    /************************************************************************************************
     * initialization
     *
     ***********************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.viewtag);
        // The tag from the intent is the title text, the bookmark key and the fetch argument.
        tag = getIntent().getStringExtra("tag");

        photosGrid = (GridView) findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);

        items = new ArrayList<MobilePhoto>();
        // Each cell uses the blogthumbnail2 layout with 256x256 thumbnails.
        adapter = new PhotosGridAdapter(this,
                new SimpleSetCallback(handler), new LoadImageCallback(handler),
                R.layout.blogthumbnail2, 256, 256, items);
        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);

        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(tag);
        textView.setOnLongClickListener(this);
        textView.setOnClickListener(this);

        // The same Bundle is reused for every request and for the preview, so each putLong of
        // "before" overwrites the previous value.
        args = new Bundle();
        args.putString("tag", tag);
        // The first request carries only the tag; "before" is added on later requests.
        fetcher = new PhotoFetcher(this, this, 5, args,
                pageNumber, pageSize);
        Session.execute(fetcher, new Void[0]);
        findViewById(R.id.bookmark).setOnClickListener(this);
        Runnable r = new Runnable() {
            public void run() {
                updateBookmark();
            }
        };
        // Posted so the label is filled on the main thread after onCreate returns.
        handler.post(r);
    }

    /************************************************************************************************
     * UI management
     *
     ***********************************************************************************************/

    private void updateBookmark() {
        // Looks up a favorite of type "tag" with this name to choose the label text; failures are
        // only logged.
        try {
            TextView bookmark = (TextView) findViewById(R.id.bookmark);

            SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
            FavoriteRecord record = FavoriteRecord.get(dao, "tag", tag);
            if (record == null) {
                bookmark.setText(R.string.bookmark);
            } else {
                bookmark.setText(R.string.bookmarked);
            }
        } catch (Exception e) {
            Log.e("search", "bookmarks", e);
        }
    }

    public void onClick(View view) {
        // The title and bookmark views both toggle the favorite, deleting an existing record by
        // luid or saving a new one whose name, title and url are all the tag.
        if (view.getId() == R.id.title || view.getId() == R.id.bookmark) {
            Runnable r = new Runnable() {
                public void run() {
                    // get the db
                    try {
                        SimpleDAO<FavoriteRecord> dao = FavoriteRecord
                                .getDao(ViewTag.this);
                        FavoriteRecord record = FavoriteRecord.get(dao, "tag",
                                tag);
                        if (record == null) {
                            record = new FavoriteRecord();
                            record.setType("tag");
                            record.setName(tag);
                            record.setTitle(tag);
                            record.setUrl(tag);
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
                        // The label refresh is posted back only after the database change, because
                        // views must be touched on the main thread.
                        handler.post(r);
                    } catch (Exception e) {
                        Log.e("b", "u", e);
                    }

                }
            };
            // The lookup and save or delete run on Session's executor, off the UI thread.
            Session.photoThumbnailFetcher.execute(r);

        }

    }


    /************************************************************************************************
     * fetcher Management
     *
     ***********************************************************************************************/

    private PhotoFetcher fetcher;
    private Bundle args;
    private ArrayList<MobilePhoto> items;

    public void started(PhotoFetcher item) {
        // The busy indicator is switched on here and off in finished or failed, including calls
        // from fetchers that are no longer current.
        setBackgroundActivity(true);

    }

    public void finished(PhotoFetcher fetcher) {
        setBackgroundActivity(false);
        // Results count only from the fetcher currently held in the field.
        if (fetcher == this.fetcher) {
            List<MobilePhoto> photos = fetcher.getPhotos();
            if (photos != null && !photos.isEmpty()) {
                noDataCount = 0;
                for (MobilePhoto photo : photos) {
                    adapter.add(photo);
                }
                // lets figure out where this last is
                Post p = fetcher.getLast();
                // If getLast returns no post, before keeps its old value, so the next request
                // repeats the same cutoff with a higher page number.
                if (p != null) {
                      before = p.getTimestamp();
                }
                // Scrolling starts driving fetches only after the first non-empty page has
                // arrived.
                photosGrid.setOnScrollListener(this);
            } else {
                noDataCount++;
            }
        }
    }

    public void failed(PhotoFetcher item) {
        setBackgroundActivity(false);
    }

    /************************************************************************************************
     * memory management and roll-up
     *
     ***********************************************************************************************/
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The bottom is reached when first plus visible covers the total. For example, 40 + 12 >=
        // 52.
        int lastIndex = firstVisibleItem + visibleItemCount;
        if (lastIndex >= totalItemCount) {
            if (noDataCount < 5) {
                // An existing fetcher must have finished and report moreData. A null fetcher, as
                // left by cleanUp, skips the moreData check.
                if (fetcher == null
                        || (fetcher.moreData() && fetcher.getStatus() == AsyncTask.Status.FINISHED)) {

                    // The latest cutoff is written into the shared bundle just before the request
                    // is built.
                    args.putLong("before", before);
                    fetcher = new PhotoFetcher(this, this, 5,
                            args, ++pageNumber, pageSize);
                    Session.execute(fetcher, new Void[0]);

                }
            }

        } else {
            // memory management
            // trail count will be the page size

            if (firstVisibleItem >= (2 * pageSize)) {
                // With pageSize 20 and firstVisibleItem 50, indexes 10 to 29 are released and the
                // page just above the view, 30 to 49, is kept.
                try {
                    for (int i = firstVisibleItem - (2 * pageSize); i < firstVisibleItem
                            - pageSize; i++) {
                        MobilePhoto mobilePhoto = adapter.getItem(i);
                        Bitmap b = mobilePhoto.getThumbnail();
                        // The reference and queued flag are cleared before recycle, so the item
                        // reads as not loaded.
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

            // With first 10, visible 12 and total 60, 42 < 60, so indexes 42 to 59, more than a
            // page below the view, are released.
            if (firstVisibleItem + visibleItemCount + (pageSize * 1) < totalItemCount) {
                try {
                    for (int i = (lastIndex + (pageSize * 1)); i < totalItemCount; i++) {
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
        if (view.getId() == R.id.title) {
            // before and pageNumber are reset even while a fetch is running; the new request
            // starts only when none is in flight. This path does not check noDataCount, so it can
            // resume paging after five empty pages.
            before=System.currentTimeMillis()/1000L;
            pageNumber = 0;
            if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                args.putLong("before", before);
                fetcher = new PhotoFetcher(this, this, 5,
                        args, pageNumber, pageSize);
                Session.execute(fetcher, new Void[0]);
            }

            return true;
        }
        return false;
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // The "browse.longclick" setting, default "save", picks the action. "reblog" opens the
        // Reblog screen with the post id as a string and the reblog key; "quickreblog" and
        // "quickqueue" run a ReblogTask that differs only in its last argument; "like" and "remix"
        // run their own tasks. Any other value, or a logged-out session, downloads the photo under
        // the tag.
        MobilePhoto item = adapter.getItem(position);
        if (item != null) {
            if (Session.loggedIn(this)) {
                String longClickMode = Session.getSettings(this).getString(
                        "browse.longclick", "save");
                if ("like".equalsIgnoreCase(longClickMode)) {
                    LikeTask task = new LikeTask(this, item);
                    Session.execute(task, new Void[0]);

                } else if ("reblog".equalsIgnoreCase(longClickMode)) {
                    Post post = item.getPost();
                    // Reblog modes do nothing when the photo has no post.
                    if (post != null) {
                        Intent intent = new Intent(this, Reblog.class);
                        intent.putExtra("id", String.valueOf(post.getId()));
                        intent.putExtra("reblogkey", post.getReblog_key());
                        startActivity(intent);
                    }

                } else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
                    Post post = item.getPost();
                    if (post != null) {
                        ReblogTask task = new ReblogTask(this,
                                String.valueOf(post.getId()),
                                post.getReblog_key(), null, false);
                        task.setFinish(false);
                        Session.execute(task, new Void[0]);
                    }
                } else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
                    Post post = item.getPost();
                    if (post != null) {
                        ReblogTask task = new ReblogTask(this,
                                String.valueOf(post.getId()),
                                post.getReblog_key(), null, true);
                        task.setFinish(false);
                        Session.execute(task, new Void[0]);
                    }
                } else if ("remix".equalsIgnoreCase(longClickMode)) {
                    PrepareRemixTask task = new PrepareRemixTask(this, item);
                    Session.execute(task, new Void[0]);

                } else {
                    Session.download(this, tag, item);
                }

            } else {
                Session.download(this, tag, item);
            }
        }

        // Always true, so a long press never also counts as an item click.
        return true;
    }

    private MobilePhoto pickedPhoto;

    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        MobilePhoto item = adapter.getItem(position);
        if (item != null) {
            // Remembered so that cleanUp keeps this photo's thumbnail.
            this.pickedPhoto = item;
            if (item != null) {
                // breadcrumbs for tags
                showPreview(adapter, position, pageNumber, pageSize,
                        5, args);
            }

        }

    }

    private void cleanUp() {
        try {
            // A fetch still in flight is kept, so its page still lands: a dropped first page would
            // leave the grid empty, as only finished() sets the scroll listener.
            if (fetcher != null && fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                fetcher = null;
            }
            // release thumbnails, keeping the one being previewed
            List<Bitmap> bms = new ArrayList<Bitmap>();
            // Bitmaps are collected first and recycled in a second loop, after every photo has
            // dropped its reference.
            int stop = adapter.getCount();
            for (int i = 0; i < stop; i++) {
                MobilePhoto mp = adapter.getItem(i);
                if (mp != pickedPhoto) {
                    Bitmap bm = mp.getThumbnail();
                    if (bm != null) {
                        bms.add(bm);
                        mp.setThumbnail(null);
                    }

                }

            }
            for (Bitmap b : bms) {
                b.recycle();
            }
        } catch (Exception e) {
            Log.e("viewblog", "cleanUp", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only redraws the cells here; after cleanUp has cleared a finished fetcher, the next
        // scroll to the bottom starts a request through the null branch in onScroll.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        // Thumbnails are released before the superclass stops the activity.
        cleanUp();
        super.onStop();
    }

}
