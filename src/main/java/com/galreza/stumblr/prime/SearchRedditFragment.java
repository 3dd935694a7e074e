/*
 * Shows photos in a grid of 256-pixel thumbnails, fetched page by page through PhotoFetcher with
 * the value 9 and the term stored under the key subreddit. onResume calls setTerm when the load
 * flag is set or when nothing is loaded and no fetch exists; setTerm builds the shared args bundle
 * and starts the first fetch. finished() appends each page, records the last post's timestamp and
 * then attaches the scroll listener. onScroll asks for more pages until five empty pages come in a
 * row or the fetcher reports no more data, and frees thumbnails far from the view. onStop runs
 * cleanUp, which drops the current fetcher and gives back the page it was loading.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;

import java.util.ArrayList;
import java.util.List;

public class SearchRedditFragment extends SearchFragment implements
        Callback<PhotoFetcher>, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

    private String        term;
    /**
     * The newest fetch; finished() ignores any other fetcher, and cleanUp sets this field to null.
     */
    private PhotoFetcher  fetcher;
    private PhotosGridAdapter adapter  = null;
    /**
     * Raised for each page fetched from onScroll, lowered by cleanUp for a page that did not
     * arrive, and set to 0 by a long click on the title.
     */
    private int           pageNumber   = 0;
    private int           pageSize     = 10;
    private Handler       handler      = new Handler();
    /**
     * Consecutive empty pages; at 5, onScroll stops asking for more.
     */
    private int           noDataCount  = 0;
    /**
     * Seconds since the epoch; finished() copies the last post's timestamp here.
     */
    private long          before       = System.currentTimeMillis() / 1000;
    private int           position;
    private View          mContentView;
    private GridView      photosGrid;
    private Bundle args;
    private String tag;
    /**
     * Last clicked photo, skipped by cleanUp so the preview keeps its thumbnail.
     */
    private MobilePhoto pickedPhoto;
    private ArrayList<MobilePhoto> items;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is not retained, so its view and adapter are rebuilt with it.
        setRetainInstance(false);
        Bundle b = getArguments();
        // getArguments must not be null here.
        position = b.getInt("position");
        term = b.getString("term");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_viewtag, null);

        photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);

        // A rebuilt view starts with an empty list of photos.
        items = new ArrayList<MobilePhoto>();

        adapter = new PhotosGridAdapter((BasicActivity) getActivity(), new SimpleSetCallback(handler), new LoadImageCallback(handler), Session.black ? R.layout.blogthumbnail4_black : R.layout.blogthumbnail4, 256, 256, items);
        photosGrid.setAdapter(adapter);

        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);

        // Dark theme: 1-pixel gaps, no padding and a transparent background.
        if (Session.black) {
            photosGrid.setHorizontalSpacing(1);
            photosGrid.setVerticalSpacing(1);
            photosGrid.setPadding(0, 0, 0, 0);
            photosGrid.setBackgroundColor(0);
        }

        return mContentView;

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The second test covers a view rebuilt after onStop: cleanUp set fetcher to null and
            // the new adapter is empty, so a fetch starts even without the load flag.
            if (load || (fetcher == null && adapter.isEmpty())) {
                setTerm(term);
                load = false;
            }
        } catch (Exception e) {
            Log.e("searchFragment", "onResume", e);
        }
    }

    /**
     * args is replaced even when no fetch starts, so the next page and any preview use the new
     * term.
     */
    public SearchFragment setTerm(String term) {
        tag = term;
        args = new Bundle();
        args.putString("subreddit", term);
        // Starts from the current pageNumber, which cleanUp may have lowered.
        if (fetcher == null || adapter.isEmpty()) {
            fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 9, args, pageNumber, pageSize);
            Session.execute(fetcher);
        }
        return this;
    }

    @Override
    public void started(PhotoFetcher item) {
        setBackgroundActivity(true);
    }

    @Override
    public void finished(PhotoFetcher item) {
        setBackgroundActivity(false);
        // Pages from a replaced or dropped fetcher are ignored.
        if (item == fetcher) {
            List<MobilePhoto> photos = item.getPhotos();
            if (photos != null && !photos.isEmpty()) {
                noDataCount = 0;
                for (MobilePhoto am : photos) {
                    adapter.add(am);
                }
                // A page without a last post leaves before unchanged.
                Post last = item.getLast();
                if (last != null) {
                    before = last.getTimestamp();
                }
                // The listener is attached only once a page has photos.
                photosGrid.setOnScrollListener(this);
            } else {
                // After five empty pages in a row, onScroll stops fetching.
                noDataCount++;
            }
        }
    }

    @Override
    public void failed(PhotoFetcher item) {
        setBackgroundActivity(false);
    }

    // OnScrollListener

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        // Example: first 28, visible 12, total 40 gives 40 >= 40, which means the end was reached.
        if (lastVisibleItem >= totalItemCount) {
            // A null fetcher, as after cleanUp, always allows the next page; otherwise the
            // previous fetch must have finished and reported more data.
            if (noDataCount < 5 && (fetcher == null || (fetcher.moreData() && fetcher.getStatus() == AsyncTask.Status.FINISHED))) {
                pageNumber++;
                fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 9, args, pageNumber, pageSize);
                Session.execute(fetcher);
            }
        } else {
            // With pageSize 10 and firstVisibleItem 35, cells 15 to 24 are freed and the 10 cells
            // just above the view keep their bitmaps.
            if (firstVisibleItem >= pageSize * 2) {
                try {
                    for (int p = firstVisibleItem - pageSize * 2; p < (firstVisibleItem - pageSize); p++) {
                        MobilePhoto mobilePhoto = adapter.getItem(p);
                        Bitmap b = mobilePhoto.getThumbnail();
                        if (b != null) {
                            mobilePhoto.setThumbnail(null);
                            // The queued flag is cleared along with the bitmap.
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                } catch (Exception e) {
                    Log.e("viewblog", "roll", e);
                }
            }
            // Two pages ahead are kept: first 0, visible 12, total 40 gives 32 < 40, so cells 32
            // to 39 are freed.
            if (firstVisibleItem + visibleItemCount + pageSize * 2 < totalItemCount) {
                try {
                    for (int p = lastVisibleItem + pageSize * 2; p < totalItemCount; p++) {
                        MobilePhoto mobilePhoto = adapter.getItem(p);
                        Bitmap b = mobilePhoto.getThumbnail();
                        if (b != null) {
                            mobilePhoto.setThumbnail(null);
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                } catch (Exception e) {
                    // A failure ends this pass and is only logged.
                    Log.e("viewblog", "roll", e);
                }
            }
        }
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) { };

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.title) {
            // Restarts at page 0; the new results are added after what the grid already shows.
            before = System.currentTimeMillis()/1000;
            pageNumber = 0;
            if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 9, args, pageNumber, pageSize);
                Session.execute(fetcher);
            }
        }
        // Returning false leaves the long click unconsumed.
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        MobilePhoto p = adapter.getItem(position);
        if (p != null) {
            // A user who is not logged in always gets a download.
            if (Session.loggedIn(getActivity())) {
                // Unknown modes, and the default, also fall through to a download.
                String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");
                if ("like".equalsIgnoreCase(longClickMode)) {
                    LikeTask likeTask = new LikeTask((BasicActivity) getActivity(), p);
                    Session.execute(likeTask);
                } else if ("reblog".equalsIgnoreCase(longClickMode)) {
                    // Without a post, the reblog modes do nothing.
                    Post post = p.getPost();
                    if (post != null) {
                        Intent intent = new Intent(getActivity(), Reblog.class);
                        intent.putExtra("id", String.valueOf(post.getId()));
                        intent.putExtra("reblogkey", post.getReblog_key());
                        startActivity(intent);
                    }
                } else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
                    Post post = p.getPost();
                    if (post != null) {
                        ReblogTask reblogTask = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
                        reblogTask.setFinish(false);
                        Session.execute(reblogTask);
                    }
                } else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
                    Post post = p.getPost();
                    if (post != null) {
                        // The final true is the only difference from quickreblog.
                        ReblogTask reblogTask = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true);
                        reblogTask.setFinish(false);
                        Session.execute(reblogTask);
                    }
                } else if ("remix".equalsIgnoreCase(longClickMode)) {
                    PrepareRemixTask prepareRemixTask = new PrepareRemixTask((BasicActivity) getActivity(), p);
                    Session.execute(prepareRemixTask);
                } else {
                    Session.download(getActivity(), tag, p);
                }
            } else {
                Session.download(getActivity(), tag, p);
            }
        }
        // The long click is consumed, so no item click follows it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MobilePhoto mp = adapter.getItem(position);
        if (mp != null) {
            // Kept so cleanUp leaves this thumbnail in place while the preview shows it.
            pickedPhoto = mp;
            if (mp != null) {
                ((BasicActivity) getActivity()).showPreview(adapter, position, pageNumber, pageSize, 9, args);
            }
        }
    }

    private void cleanUp() {
        try {
            // A fetch still running gives its page back: pageNumber 3 becomes 2, and since fetcher
            // becomes null, that late page is ignored, so the next scroll asks for page 3 again.
            if (fetcher != null && fetcher.getStatus() != AsyncTask.Status.FINISHED && pageNumber > 0) {
                pageNumber--;
            }
            fetcher = null;
            // All references are cleared before any bitmap is recycled; a failure in the first
            // loop recycles nothing.
            List<Bitmap> bms = new ArrayList<Bitmap>();
            int stop = adapter.getCount();
            for (int p=0;p<stop;p++) {
                MobilePhoto mp = adapter.getItem(p);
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
    public void onStart() {
        super.onStart();
        // Redraws the cells whose thumbnails were cleared in onStop.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        // The fetcher is dropped and bitmaps are freed before the rest of onStop runs.
        cleanUp();
        super.onStop();
    }

}
