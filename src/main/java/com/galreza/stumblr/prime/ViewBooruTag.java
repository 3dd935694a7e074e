/*
 * Shows a grid of photos for one tag on a booru server, loading them page by page through
 * PhotoFetcher tasks run by Session and appending each page to the items list behind the adapter.
 * The activity is the fetcher's callback: finished() appends the photos and only then attaches the
 * scroll listener, which requests the next page when the end of the grid is visible and otherwise
 * recycles thumbnails far outside the visible window. The title and bookmark views toggle a
 * FavoriteRecord keyed by server and tag on a background executor, then refresh the label on the
 * UI thread through the shared Handler. Long-pressing the title requests page zero again, item
 * clicks open a preview, item long-clicks reblog, queue or download, and onStop recycles every
 * thumbnail but the picked photo's.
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
import com.galroto.booru.Booru;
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

public class ViewBooruTag extends BasicActivity implements com.galreza.stumblr.tasks.Callback<PhotoFetcher>, View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        View.OnLongClickListener {
    private GridView photosGrid;
    /**
     * Backed by items; created in onCreate before the first fetch, so fetch callbacks always find
     * it set.
     */
    private PhotosGridAdapter adapter = null;
    /**
     * The most recent fetch task; finished() drops results from any other task, and a new page is
     * requested only when this is null or FINISHED.
     */
    private PhotoFetcher fetcher;
    /**
     * Query extras (tag, server, title) reused unchanged for every page request.
     */
    private Bundle args;
    /**
     * Zero-based page last requested: onScroll pre-increments it, onLongClick resets it to 0, and
     * cleanUp steps it back when the current fetch had not finished.
     */
    private int pageNumber = 0;
    /**
     * Also the unit of the thumbnail-recycling bands in onScroll.
     */
    private int pageSize = 20;
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it run on
     * the UI thread.
     */
    private Handler handler = new Handler();
    private String tag;
    private Booru booru;
    private ArrayList<MobilePhoto> items;
    /**
     * Set by onItemClick; cleanUp keeps this photo's thumbnail.
     */
    private MobilePhoto pickedPhoto;
    /**
     * Counts consecutive fetches that returned no photos; any non-empty page resets it to 0.
     */
    private int noDataCount = 0;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.viewtag);

        this.tag = getIntent().getStringExtra("tag");
        String server = getIntent().getStringExtra("server");
        String title = getIntent().getStringExtra("title");
        // The server and title from the intent; they later form the bookmark key and the download
        // and preview arguments.
        booru = new Booru(server, title);

        this.photosGrid = (GridView) findViewById(R.id.gridview);
        this.photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.photosGrid.setVerticalScrollBarEnabled(false);
        this.items = new ArrayList<MobilePhoto>();
        this.adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), new LoadImageCallback(handler), R.layout.blogthumbnail4, 256, 256, items);
        this.photosGrid.setAdapter(adapter);
        this.photosGrid.setOnItemClickListener(this);
        this.photosGrid.setOnItemLongClickListener(this);

        TextView tit = (TextView) findViewById(R.id.title);
        tit.setText(tag);
        tit.setOnLongClickListener(this);
        tit.setOnClickListener(this);

        // The same extras are copied into args so every later page rebuilds the same query.
        this.args = new Bundle();
        args.putString("tag", tag);
        args.putString("server", server);
        args.putString("title", title);
        // The first request is page 0; the scroll listener is only attached once finished() gets
        // data, so scrolling cannot request page 1 before page 0 arrives.
        this.fetcher = new PhotoFetcher(this, this, 7, args, pageNumber, pageSize);
        Session.execute(this.fetcher);

        findViewById(R.id.bookmark).setOnClickListener(this);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                updateBookmark();
            }
        };
        // Posting defers the database lookup until after onCreate returns, still on the UI thread.
        this.handler.post(r);
    }

    /**
     * Sets the label by whether a "booru" favorite exists for the key server + "/" + tag, e.g.
     * server "s" and tag "cats" give "s/cats"; any exception is logged and leaves the label as it
     * was.
     */
    private void updateBookmark() {
        try {
            TextView tv = (TextView) findViewById(R.id.bookmark);
            SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
            FavoriteRecord record = FavoriteRecord.get(dao, "booru", booru.getServer() + "/" + tag);
            if (record == null) {
                tv.setText(R.string.bookmark);
            } else {
                tv.setText(R.string.bookmarked);
            }
        } catch (Exception e) {
            android.util.Log.e("search", "bookmarks", e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title || v.getId() == R.id.bookmark) {
            // toggle the bookmark off the UI thread, then refresh the label
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same key as updateBookmark; a missing record is created and an existing
                        // one deleted, so each click flips the state.
                        SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(ViewBooruTag.this);
                        FavoriteRecord record = FavoriteRecord.get(dao, "booru", booru.getServer() + "/" + tag);
                        if (record == null) {
                            record = new FavoriteRecord();
                            record.setType("booru");
                            record.setName(tag);
                            record.setTitle(booru.getTitle() + ": " + tag);
                            record.setUrl(booru.getServer() + "/" + tag);
                            record.setModified(System.currentTimeMillis());
                            record.setCreated(System.currentTimeMillis());
                            dao.save(record);
                        } else {
                            dao.delete(record.getLuid());
                        }
                        Runnable done = new Runnable() {
                            @Override
                            public void run() {
                                updateBookmark();
                            }
                        };
                        // This runnable runs on Session.photoThumbnailFetcher, so the label
                        // refresh is posted back to the UI thread.
                        handler.post(done);
                    } catch (Exception e) {
                        android.util.Log.e("b", "u", e);
                    }
                }
            };
            Session.photoThumbnailFetcher.execute(r);

        }
    }

    @Override
    public void started(PhotoFetcher fetcher) {
        setBackgroundActivity(true);
    }

    @Override
    public void finished(PhotoFetcher fetcher) {
        setBackgroundActivity(false);
        // Results from a fetcher that was replaced or cleared (e.g. by cleanUp) are ignored.
        if (fetcher == this.fetcher) {
            List<MobilePhoto> photos = fetcher.getPhotos();
            if (photos != null && !photos.isEmpty()) {
                noDataCount = 0;
                for (MobilePhoto photo : photos) {
                    adapter.add(photo);
                }
                // Attached only once a page has data, and set again on every non-empty page.
                photosGrid.setOnScrollListener(this);
            } else {
                noDataCount++;
            }
        }
    }

    @Override
    public void failed(PhotoFetcher fetcher) {
        setBackgroundActivity(false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: firstVisibleItem 40, visibleItemCount 12, totalItemCount 52 give lastItem 52,
        // which is at the end, so the next page is requested.
        int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem >= totalItemCount) {
            // At most one fetch in flight; reaching the end while one runs does nothing until a
            // later scroll event finds it finished.
            if (this.fetcher == null || this.fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                this.fetcher = new PhotoFetcher(this, this, 7, this.args, ++pageNumber, pageSize);
                Session.execute(this.fetcher);
            }
        } else {
            // free thumbnails that are far above or below the visible range
            if (firstVisibleItem >= pageSize * 2) {
                try {
                    for (int i = firstVisibleItem - pageSize * 2; i < firstVisibleItem - pageSize; i++) {
                        MobilePhoto p = adapter.getItem(i);
                        Bitmap b = p.getThumbnail();
                        if (b != null) {
                            // The photo is cleared and unmarked as queued before its bitmap is
                            // recycled, so it no longer holds a recycled bitmap.
                            p.setThumbnail(null);
                            p.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e("viewblog", "roll", e);
                }
            }
            // Recycles everything more than pageSize past the last visible item; e.g. lastItem 30,
            // pageSize 20, totalItemCount 100 frees indices 50 to 99.
            if (firstVisibleItem + visibleItemCount + pageSize * 1 < totalItemCount) {
                try {
                    for (int i = lastItem + pageSize * 1; i < totalItemCount; i++) {
                        MobilePhoto p = adapter.getItem(i);
                        Bitmap b = p.getThumbnail();
                        if (b != null) {
                            p.setThumbnail(null);
                            p.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                } catch (Exception e) {
                    android.util.Log.e("viewblog", "roll", e);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.title) {
            // Starts again from page 0 only when no fetch is running; finished() appends the
            // results to the existing items.
            if (this.fetcher == null || this.fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                this.pageNumber = 0;
                this.fetcher = new PhotoFetcher(this, this, 7, this.args, pageNumber, pageSize);
                Session.execute(this.fetcher);
            }
        }
        // Returning true consumes the press, so no click follows on release.
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3) {
        if (arg0.getAdapter() == adapter) {
            final MobilePhoto p = adapter.getItem(position);
            try {
                // The "browse.longclick" setting, default "save", picks the action: "reblog" and
                // "quickreblog" both post the original URL and caption with false, "quickqueue"
                // posts with true, and any other value, or being logged out, downloads the photo
                // under the booru title.
                if (Session.loggedIn(this)) {
                    String action = Session.getSettings(this).getString("browse.longclick", "save");
                    if ("reblog".equalsIgnoreCase(action)) {
                        String caption = p.getCaption();
                        PostPicTask task = new PostPicTask(this, p.getOriginalUrl(), caption, false);
                        Session.execute(task);
                    } else if ("quickreblog".equalsIgnoreCase(action)) {
                        String caption = p.getCaption();
                        PostPicTask task = new PostPicTask(this, p.getOriginalUrl(), caption, false);
                        Session.execute(task);
                    } else if ("quickqueue".equalsIgnoreCase(action)) {
                        String caption = p.getCaption();
                        PostPicTask task = new PostPicTask(this, p.getOriginalUrl(), caption, true);
                        Session.execute(task);
                    } else {
                        Session.download(this, booru.getTitle(), p);
                    }
                } else {
                    Session.download(this, booru.getTitle(), p);
                }
            } catch (Exception e) {
                android.util.Log.e("SDf", "sdf", e);
            }
        }
        // Consuming the long press keeps onItemClick from also firing.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        final MobilePhoto p = adapter.getItem(position);
        if (p != null) {
            this.pickedPhoto = p;
            if (p != null) {
                MobilePhoto c = new MobilePhoto(p.getPhoto());
                c.setPost(p.getPost());
                Bitmap b = p.getThumbnail();
                // When the photo's thumbnail has been recycled, fall back to the bitmap currently
                // shown in the cell's icon view.
                if (b == null) {
                    ImageView iv = (ImageView) v.findViewById(R.id.icon);
                    BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
                    b = bd.getBitmap();
                }
                if (b != null) {
                    // Stores the bitmap in CacheHelper.THUMBNAILS under the photo's thumbnail URL
                    // before the preview opens.
                    CacheHelper.THUMBNAILS.put(p.getThumbnailUrl(), b);
                }
                Bundle args = new Bundle();
                args.putString("server", this.booru.getServer());
                args.putString("title", this.booru.getTitle());
                args.putString("tag", this.tag);
                // Passes the current page, page size, the same constant 7 used for fetches and the
                // same query extras.
                showPreview(adapter, position, pageNumber, pageSize, 7, args);
            }
        }
    }

    /**
     * Drops the current fetcher and frees every thumbnail except the picked photo's; errors are
     * logged and stop the rest.
     */
    private void cleanUp() {
        try {
            // An unfinished fetch's page never reached finished(), so pageNumber steps back one
            // and the next scroll requests that page again; nulling fetcher also makes finished()
            // ignore its late result.
            if (fetcher != null && fetcher.getStatus() != AsyncTask.Status.FINISHED) {
                pageNumber--;
            }
            fetcher = null;
            // Bitmaps are collected first and recycled only after every thumbnail reference has
            // been cleared.
            List<Bitmap> bitmaps = new ArrayList<Bitmap>();
            int stop = adapter.getCount();
            MobilePhoto mp;
            for (int i = 0; i < stop; i++) {
                mp = adapter.getItem(i);
                if (mp == pickedPhoto) {
                } else {
                    Bitmap b = mp.getThumbnail();
                    if (b != null) {
                        bitmaps.add(b);
                        mp.setThumbnail(null);
                    }
                }
            }
            for (Bitmap b : bitmaps) {
                b.recycle();
            }
        } catch (Exception e) {
            android.util.Log.e("viewblog", "cleanUp", e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws the grid so cells whose thumbnails cleanUp cleared are rebuilt.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        // Frees thumbnails before the activity stops; onStart redraws when it returns.
        cleanUp();
        super.onStop();
    }

}
