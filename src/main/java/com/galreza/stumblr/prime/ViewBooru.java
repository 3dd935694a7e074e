/*
 * Shows a paged grid of image thumbnails from the booru host named by the "source" extra, plus a
 * search box that opens ViewBooruTag for a typed tag. BooruPhotosTask fetches pages of pageSize
 * items and hands them back through addResults, which accepts only the task currently held in
 * currentTask. Scrolling to the end requests the next page, and scrolling far from loaded items
 * recycles their thumbnails to limit memory. A tap opens a preview; a long press reblogs, queues
 * or downloads, depending on login state and a setting. onStop drops the pending task and recycles
 * every thumbnail except the picked one.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Strings;
import com.galroto.booru.Booru;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.BooruPhotosTask;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.SimpleSetCallback;

import java.util.ArrayList;
import java.util.List;

public class ViewBooru extends BasicActivity implements
        TextView.OnEditorActionListener, AbsListView.OnScrollListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
        View.OnLongClickListener,View.OnClickListener {

    /**
     * Created once in onCreate, backed by items; addResults appends to it and onScroll and cleanUp
     * clear thumbnails through it.
     */
    private PhotosGridAdapter adapter = null;
    private GridView photosGrid;
    private BooruPhotosTask currentTask = null;
    /**
     * Index of the most recently requested page; it starts at 0, is pre-incremented for each new
     * task and is rolled back by cleanUp when that request did not finish.
     */
    private int pageNumber = 0;
    private int pageSize = 20;
    /**
     * The last tapped photo; cleanUp leaves its thumbnail in place.
     */
    private MobilePhoto pickedPhoto;
    private ArrayList<MobilePhoto> items;
    private Handler handler = new Handler();
    private AutoCompleteTextView searchField;
    private Booru booru;
    private InputMethodManager in;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.viewbooru);
        searchField=(AutoCompleteTextView)findViewById(R.id.searchTermField);
        searchField.setOnEditorActionListener(ViewBooru.this);
        in=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        String source=getIntent().getStringExtra("source");
        booru=new Booru("http://"+source,source);
        photosGrid = (GridView) findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        photosGrid.setOnScrollListener(this);
        if (adapter == null) {
            items = new ArrayList<MobilePhoto>();
            adapter = new PhotosGridAdapter(ViewBooru.this,
                    new SimpleSetCallback(handler),new SimpleLoadImageCallback(handler),
                    R.layout.blogthumbnail4, 256, 256, items);
            photosGrid.setAdapter(adapter);
            photosGrid.setOnItemClickListener(this);
            photosGrid.setOnItemLongClickListener(this);
        }
        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(source);
        pageNumber = 0;
        // Page 0 is requested immediately; later pages come only from onScroll.
        currentTask = new BooruPhotosTask(this, booru,
                pageNumber, pageSize);
        Session.execute(currentTask);
        findViewById(R.id.searchbutton).setOnClickListener(ViewBooru.this);
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only key events with the Enter key code start a search, and a null event is ignored;
        // returning false leaves the action unconsumed.
        if (event != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                search();
            }
        }
        return false;
    }
    
    
    public void search(){
        in.hideSoftInputFromWindow(
                searchField.getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        searchField.dismissDropDown();
        String term = searchField.getText().toString();
        // The term must pass Strings.isNull and have more than one character, so "a" does nothing
        // while "ab" opens the tag view.
        if (!Strings.isNull(term) && term.length() > 1) {
            Intent intent = new Intent(this, ViewBooruTag.class);
            intent.putExtra("tag", term);
            intent.putExtra("server", booru.getServer());
            intent.putExtra("title", booru.getTitle());
            startActivity(intent);
        }
    }

    @Override
    public void dataChanged(Object data) {
    }

    /**
     * implements gridview page load
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // lastItem is one past the last visible position; for example, first 10, visible 12 and
        // total 22 give 22 >= 22, which asks for the next page.
        int lastItem = firstVisibleItem + visibleItemCount;
        if (lastItem >= totalItemCount) {
            // A page is requested only when there is no task or the last one reports more data,
            // and that task has finished, so at most one page load runs at a time.
            if ((this.currentTask == null || this.currentTask.moreData())
                    && (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)) {
                this.currentTask = new BooruPhotosTask(this, booru,
                        ++pageNumber, pageSize);
                Session.execute(this.currentTask);
            }
        } else if (!this.adapter.isObeyLarge()) {

            int i;
            // Frees the block two to one pages behind the view: with pageSize 20 and
            // firstVisibleItem 50, indices 10 to 29 are freed while 30 to 49 stay. Clearing the
            // queued flag lets those items load again when scrolled back.
            if (firstVisibleItem >= pageSize * 2) {
                try {
                    for (i = firstVisibleItem - pageSize * 2; i < firstVisibleItem
                            - pageSize; i++) {
                        MobilePhoto mobilePhoto = this.adapter.getItem(i);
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
            // Frees everything from two pages past the view to the end: with lastItem 30 and a
            // total of 100, 30 + 40 < 100, so indices 70 to 99 are freed.
            if (firstVisibleItem + visibleItemCount + pageSize * 2 < totalItemCount) {
                try {
                    for (i = lastItem + pageSize * 2; i < totalItemCount; i++) {
                        MobilePhoto mobilePhoto = this.adapter.getItem(i);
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
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Only long presses on this grid's adapter are handled.
        if (parent.getAdapter() == adapter) {
            MobilePhoto item = (MobilePhoto) adapter.getItem(position);
            try {
                if (Session.loggedIn(this)) {
                    // The "browse.longclick" setting defaults to "save". "reblog" and
                    // "quickreblog" both post with queueing off, "quickqueue" posts with it on,
                    // and any other value downloads the item under the booru title. Logged-out
                    // users always download.
                    String longClickMode = Session.getSettings(this).getString("browse.longclick",
                            "save");
                    if ("reblog".equalsIgnoreCase(longClickMode)) {
                        String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), defaultCaption, false);
                        Session.execute(task);
                    }
                    else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
                        String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), defaultCaption, false);
                        Session.execute(task);
                    }
                    else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
                        String defaultCaption = item.getCaption();
                        PostPicTask task = new PostPicTask(this, item.getOriginalUrl(), defaultCaption, true);
                        Session.execute(task);
                    }else{
                        Session
                        .download(this,
                                booru.getTitle(), (item));
                    }
                } else {
                    Session
                            .download(this,
                                    booru.getTitle(), (item));
                }
            } catch (Exception e) {
                // Exceptions are only logged; returning true consumes the long press so no item
                // click follows.
                Log.e("SDf", "sdf", e);
            }
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        MobilePhoto item = (MobilePhoto) adapter.getItem(position);
        if (item != null) {
            pickedPhoto = item;
            
            if (item != null) {
                MobilePhoto clone = new MobilePhoto(item.getPhoto());
                clone.setPost(item.getPost());
                
                // When the item's thumbnail has been cleared, the bitmap is taken from the cell's
                // icon view and cached under the thumbnail URL.
                Bitmap b = item.getThumbnail();
                if (b == null) {
                    ImageView iconView = ((ImageView) view
                            .findViewById(R.id.icon));
                    BitmapDrawable d = (BitmapDrawable) iconView.getDrawable();
                    b = d.getBitmap();
                }
                if (b != null) {
                    CacheHelper.THUMBNAILS.put(item.getThumbnailUrl(), b);
                }
                Bundle extras = new Bundle();
                extras.putString("server", booru.getServer());
                extras.putString("title", booru.getTitle());

                // The extras carry the server and title, and the current page number and size are
                // passed along with the position.
                showPreview(adapter, position, pageNumber, pageSize, 6,
                        extras);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.searchbutton){
            search();
        }
    }

    public void addResults(BooruPhotosTask task, List<MobilePhoto> photos) {
        // Results from a replaced task, or from any task after cleanUp set currentTask to null,
        // are discarded.
        if (task == this.currentTask) {
            if (photos != null) {
                for (MobilePhoto photo : photos) {
                    adapter.add(photo);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Makes the grid rebind its cells after cleanUp cleared thumbnails in onStop.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        cleanUp();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void cleanUp() {
        // An unfinished request rolls pageNumber back so the next onScroll asks for the same page
        // again; nulling currentTask makes addResults ignore that task's results.
        if (this.currentTask != null
                && this.currentTask.getStatus() != AsyncTask.Status.FINISHED) {
            pageNumber--;
        }
        this.currentTask = null;
        try {
            // Thumbnails are detached from every item first and recycled only afterwards, in a
            // second loop.
            List<Bitmap> bms = new ArrayList<Bitmap>();
            int stop = this.adapter.getCount();
            for (int i = 0; i < stop; i++) {
                MobilePhoto mp = (MobilePhoto) this.adapter.getItem(i);
                if (mp != this.pickedPhoto) {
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
            Log.e("viewblog", "destroy", e);
        }
    }

}
