/*
 * Shows a subreddit's photos in a paged grid and lets the user bookmark the subreddit. onCreate
 * builds the grid over a PhotosGridAdapter and starts a PhotoFetcher for page 0. finished()
 * appends each returned page and only then attaches the scroll listener, so onScroll requests the
 * next page at the bottom of the grid and releases thumbnails far from the visible cells. The
 * fetcher field is the one request whose results count: results from any other fetcher are
 * ignored, and a new one starts only when it is null or finished. Bookmark changes run on
 * Session.photoThumbnailFetcher and report back through the main-thread handler, while onStop
 * frees thumbnails and onStart resumes an interrupted fetch.
 */
package com.galreza.stumblr.prime;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of photos from the supplied subreddit.
 */
public class ViewSubreddit extends BasicActivity implements
        com.galreza.stumblr.tasks.Callback<PhotoFetcher>, View.OnClickListener, AbsListView.OnScrollListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {
    /**
     * Page of the latest request: 0 at creation, advanced by one before each scroll-triggered
     * fetch, and reset to 0 by a long press on the title.
     */
    private int pageNumber = 0;
    /**
     * Items per page; it also sizes the roll-up in onScroll, which keeps one page of thumbnails
     * above and one page below the visible cells.
     */
    private int pageSize = 20;
    private String subreddit;
    /**
     * Created with the activity on the main thread, so runnables posted from the background
     * bookmark task update views on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Counts consecutive fetches that returned no photos; any non-empty page sets it back to 0.
     */
    private int noDataCount = 0;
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
        // The subreddit from the intent serves as the title text, the bookmark key and the fetch
        // argument.
        subreddit = getIntent().getStringExtra("subreddit");

        photosGrid = (GridView) findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);


        items = new ArrayList<MobilePhoto>();
        // Thumbnails are requested at 256x256, and both callbacks post through the same
        // main-thread handler.
        adapter = new PhotosGridAdapter(this,
                new SimpleSetCallback(handler), new LoadImageCallback(handler),
                R.layout.blogthumbnail4, 256, 256, items);
        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);

        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(subreddit);
        textView.setOnLongClickListener(this);
        textView.setOnClickListener(this);

        // Kept in a field and reused for every later page request, so it must hold the subreddit
        // before the first fetch starts.
        args = new Bundle();
        args.putString("subreddit", subreddit);
        // Setting fetcher here means the first onStart finds it non-null and does not start a
        // duplicate page-0 request.
        fetcher = new PhotoFetcher(this, this, 9,
                args, pageNumber, pageSize);
        Session.execute(fetcher, new Void[0]);
        findViewById(R.id.bookmark).setOnClickListener(this);
        Runnable r = new Runnable() {
            public void run() {
                updateBookmark();
            }
        };
        // Posted rather than called, so the label is filled on the main thread after onCreate
        // returns.
        handler.post(r);
    }

    /************************************************************************************************
     * UI management
     *
     ***********************************************************************************************/

    private void updateBookmark() {
        // The label shows whether a favorite of type "subreddit" with this name exists; any
        // failure in the lookup is only logged and leaves the label unchanged.
        try {
            TextView bookmark = (TextView) findViewById(R.id.bookmark);

            SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
            FavoriteRecord record = FavoriteRecord.get(dao, "subreddit",
                    subreddit);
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
        // A click on the title or on the bookmark toggles the favorite: an existing record is
        // deleted by its luid, otherwise a new one is saved with name, title and url all set to
        // the subreddit.
        if (view.getId() == R.id.title || view.getId() == R.id.bookmark) {
            Runnable r = new Runnable() {
                public void run() {
                    // get the db
                    try {
                        SimpleDAO<FavoriteRecord> dao = FavoriteRecord
                                .getDao(ViewSubreddit.this);
                        FavoriteRecord record = FavoriteRecord.get(dao,
                                "subreddit", subreddit);
                        if (record == null) {
                            record = new FavoriteRecord();
                            record.setType("subreddit");
                            record.setName(subreddit);
                            record.setTitle(subreddit);
                            record.setUrl(subreddit);
                            // A new record gets the same current time for both modified and
                            // created.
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
                        // The label is refreshed only after the save or delete has completed, and
                        // the refresh is posted back because the executor thread must not touch
                        // views.
                        handler.post(r);
                    } catch (Exception e) {
                        Log.e("b", "u", e);
                    }

                }
            };
            // The database work runs on Session's executor instead of the UI thread.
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
        // Each start turns the busy indicator on, and finished or failed turns it off, even for a
        // fetcher that is no longer current.
        setBackgroundActivity(true);

    }

    public void finished(PhotoFetcher fetcher) {
        setBackgroundActivity(false);
        // The identity check drops pages from a fetcher that was replaced or cleared in cleanUp.
        if (fetcher == this.fetcher) {
            List<MobilePhoto> photos = fetcher.getPhotos();
            if (photos != null && !photos.isEmpty()) {
                noDataCount = 0;
                for (MobilePhoto photo : photos) {
                    adapter.add(photo);
                }
                // The listener is attached only after the first non-empty page, so paging cannot
                // begin on an empty grid; later pages set the same listener again.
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
        // lastIndex is one past the last visible position. With first 40, visible 12 and total 52,
        // it reaches 52 and the next page is requested.
        int lastIndex = firstVisibleItem + visibleItemCount;
        if (lastIndex >= totalItemCount) {
            // Only one request runs at a time, and pageNumber is incremented before use, so
            // scroll-triggered pages go 1, 2, 3 after page 0.
            if (fetcher == null
                    || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                fetcher = new PhotoFetcher(this, this, 9,
                        args, ++pageNumber, pageSize);
                Session.execute(fetcher, new Void[0]);
            }

        } else {
            // memory management
            // trail count will be the page size

            if (firstVisibleItem >= (2 * pageSize)) {
                // Behind the view: with pageSize 20 and firstVisibleItem 50, indexes 10 to 29 are
                // released while 30 to 49 keep their thumbnails. Nothing is released until two
                // full pages lie above the view.
                try {
                    for (int i = firstVisibleItem - (2 * pageSize); i < firstVisibleItem
                            - pageSize; i++) {
                        MobilePhoto mobilePhoto = adapter.getItem(i);
                        Bitmap b = mobilePhoto.getThumbnail();
                        // The photo drops its reference and its queued flag before the bitmap is
                        // recycled, so the item reads as not loaded.
                        if (b != null) {
                            mobilePhoto.setThumbnail(null);
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }

                } catch (Exception e) {
                    // A failure ends the rest of this pass and is only logged.
                    Log.e("viewblog", "roll", e);
                }

            }

            // Ahead of the view: with first 10, visible 12 and total 60, lastIndex is 22 and 42 <
            // 60, so indexes 42 to 59 are released.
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
        // A long press on the title restarts paging at page 0, but only when no request is
        // running. Returning true consumes the press, so the title's click toggle does not also
        // fire.
        if (view.getId() == R.id.title) {
            if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                pageNumber = 0;
                fetcher = new PhotoFetcher(this, this, 9,
                        args, pageNumber, pageSize);
                Session.execute(fetcher, new Void[0]);
            }

            return true;
        }
        return false;
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // The handler acts only on this grid's adapter and always returns true, so a long press
        // never also counts as an item click.
        if (parent.getAdapter() == adapter) {
            MobilePhoto item = adapter.getItem(position);
            try {

                // The "browse.longclick" setting picks the action and defaults to "save". "reblog"
                // and "quickreblog" build the same PostPicTask from the original URL and caption,
                // "quickqueue" differs only by passing true, and any other value or a logged-out
                // session downloads the photo under the subreddit name.
                if (Session.loggedIn(this)) {
                    String longClickMode = Session.getSettings(this).getString(
                            "browse.longclick", "save");
                    if ("reblog".equalsIgnoreCase(longClickMode)) {
                        String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this,
                                item.getOriginalUrl(), defaultCaption, false);
                        Session.execute(task, new Void[0]);
                    } else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
                        String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this,
                                item.getOriginalUrl(), defaultCaption, false);
                        Session.execute(task, new Void[0]);
                    } else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
                        String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this,
                                item.getOriginalUrl(), defaultCaption, true);
                        Session.execute(task, new Void[0]);
                    } else {
                        Session.download(this, subreddit, item);
                    }

                } else {
                    Session.download(this, subreddit, item);
                }

            } catch (Exception e) {
                Log.e("SDf", "sdf", e);
            }

        }

        return true;
    }

    /**
     * Holds the last tapped photo; cleanUp skips it so its thumbnail survives onStop.
     */
    private MobilePhoto pickedPhoto;

    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        MobilePhoto item = adapter.getItem(position);
        if (item != null) {
            this.pickedPhoto = item;
            if (item != null) {
                MobilePhoto clone = new MobilePhoto(item.getPhoto());
                clone.setPost(item.getPost());

                // If the roll-up already released the thumbnail, the bitmap shown in the cell's
                // ImageView is used instead.
                Bitmap b = item.getThumbnail();
                if (b == null) {

                    ImageView imageView = (ImageView) view
                            .findViewById(R.id.icon);
                    BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();
                    b = d.getBitmap();
                }
                if (b != null) {
                    // The bitmap is stored in CacheHelper.THUMBNAILS under the photo's thumbnail
                    // URL before the preview opens.
                    CacheHelper.THUMBNAILS.put(item.getThumbnailUrl(), b);
                }
                Bundle args = new Bundle();
                args.putString("subreddit", subreddit);
                // The preview gets the current pageNumber and pageSize, a fresh bundle holding
                // only the subreddit, and the same 9 that every PhotoFetcher here receives.
                showPreview(adapter, position, pageNumber, pageSize,
                        9, args);
            }

        }

    }

    private void cleanUp() {
        try {
            // An unfinished fetcher is cleared, so finished() ignores a page that arrives after
            // stop, and onStart requests that page again.
            if (fetcher != null && fetcher.getStatus() != AsyncTask.Status.FINISHED) {
                fetcher = null;
            }
            // release thumbnails, keeping the one being previewed
            List<Bitmap> bms = new ArrayList<Bitmap>();
            // Unlike the roll-up, this pass releases every loaded thumbnail regardless of
            // position. Bitmaps are gathered first and recycled only after every reference has
            // been cleared.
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
        // Rebinds the cells, whose thumbnails cleanUp may have cleared.
        adapter.notifyDataSetChanged();
        // pageNumber is not rolled back when cleanUp drops a fetcher, so if page 3 was in flight
        // at stop, page 3 is what gets requested here.
        if (fetcher == null) {
            fetcher = new PhotoFetcher(this, this, 9,
                    args, pageNumber, pageSize);
            Session.execute(fetcher, new Void[0]);
        }
    }

    @Override
    protected void onStop() {
        // Thumbnails are released before the superclass stops the activity.
        cleanUp();
        super.onStop();
    }

}
