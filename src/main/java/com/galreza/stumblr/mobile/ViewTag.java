/*
 * Shows a grid of photos for the tag given in the intent extra "tag" and loads them page by page
 * through PhotoFetcher, with this activity as the fetch callback. When the current fetch finishes,
 * its photos are appended to the adapter and the "before" timestamp moves to the last post's
 * timestamp. Scrolling to the end then starts the next fetch with that timestamp and the next page
 * number. Scrolling elsewhere frees thumbnails far from the visible rows, and onStop frees all
 * thumbnails except the tapped one. Taps open a preview, and long presses act according to the
 * "browse.longclick" setting.
 */
package com.galreza.stumblr.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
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
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewTag extends BasicActivity implements Callback<PhotoFetcher>, 
        AbsListView.OnScrollListener,
    AdapterView.OnItemLongClickListener,
    AdapterView.OnItemClickListener,
    View.OnLongClickListener
{
	/**
	 * Taken from the intent; used as the title, as the fetch argument and as the download
	 * argument.
	 */
	private String tag;
    /**
     * The most recently started fetch; finished() ignores results from any other fetcher.
     */
    private PhotoFetcher fetcher;
    private ArrayList<MobilePhoto> items;
    private GridView photosGrid;
    private PhotosGridAdapter adapter = null;
    /**
     * Incremented before each scroll-triggered fetch and reset to 0 by a long press on the title.
     */
    private int pageNumber = 0;
    private int pageSize = 10;
    private Handler handler = new Handler();
    /**
     * The same bundle goes to every fetcher; its "before" entry is overwritten just before each
     * later fetch starts.
     */
    private Bundle args;
    /**
     * The last tapped photo; cleanUp keeps its thumbnail.
     */
    private MobilePhoto pickedPhoto;
    /**
     * Counts consecutive fetches that returned no photos; once it reaches 5, scrolling starts no
     * more fetches.
     */
    private int noDataCount = 0;
    /**
     * Paging cursor in seconds since the epoch, starting at the current time.
     */
    private long before = System.currentTimeMillis()/1000l;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.viewtag);
        this.tag = getIntent().getStringExtra("tag");
        this.photosGrid = (GridView)findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        this.items = new ArrayList<MobilePhoto>();
        this.adapter = new PhotosGridAdapter(
                this,
                new SimpleSetCallback(handler),
                new LoadImageCallback(handler), R.layout.blogthumbnail2, 256, 256, this.items);
        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);
        TextView tv = (TextView)findViewById(R.id.title);
        tv.setText(tag);
        tv.setOnLongClickListener(this);
        TextView description = (TextView)findViewById(R.id.description);
        this.args = new Bundle();
        this.args.putString("tag", this.tag);
        // The first fetch runs with page 0 and no "before" entry in args.
        fetcher = new PhotoFetcher(this, this, 5, args,pageNumber,pageSize);
        fetcher.execute(new Void[]{null});
        AnalyticsUtils.getInstance(this).trackEvent(
                "Blogs",
                "Tag",
                tag, 1);
    }

    @Override
    public void started(PhotoFetcher item) {
        this.setBackgroundActivity(true);
    }

    @Override
    public void finished(PhotoFetcher fetcher) {
        this.setBackgroundActivity(false);
        // A replaced fetcher, for example one superseded by a title long press or dropped in
        // cleanUp, can still call back here, so its results are discarded.
        if(fetcher == this.fetcher){
            List<MobilePhoto> photos = fetcher.getPhotos();
            if(photos != null && photos.isEmpty() == false){
                noDataCount = 0;
                for(MobilePhoto photo : photos){
                    adapter.add(photo);
                }
                Post last = fetcher.getLast();
                if(last != null)
                    before = last.getTimestamp();
                // The scroll listener is attached only once a page with photos has arrived, so
                // onScroll cannot trigger paging before any data exists.
                photosGrid.setOnScrollListener(this);
            } else
                noDataCount++;
        }
    }

    @Override
    public void failed(PhotoFetcher item) {
        this.setBackgroundActivity(false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last visible row reaches the end of the data, e.g. first 20 + 6 visible >=
        // 26 total.
        boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
        int lastVisibleItem = firstVisibleItem+visibleItemCount;
        if(loadMore){
            // Only one fetch runs at a time: a new one starts only when there is no fetcher, or
            // when the previous one has finished and reports more data.
            if(noDataCount < 5 && (fetcher == null 
                    ||  (fetcher.moreData() && fetcher.getStatus() == AsyncTask.Status.FINISHED))){
                this.args.putLong("before", before);
                fetcher = new PhotoFetcher(this, this, 5, args, ++pageNumber,pageSize);
                fetcher.execute(new Void[]{null});
            }
        } else {                
            // free thumbnails that are far away from the visible area
            if(firstVisibleItem >= pageSize*2){
                try{
                    // Frees the band from 2*pageSize to pageSize rows above the view; with
                    // pageSize 10 and first row 35 that is indices 15 to 24, so the 10 rows just
                    // above stay loaded.
                    for(int p = firstVisibleItem-pageSize*2; p < firstVisibleItem-pageSize; p++){
                        MobilePhoto mobilePhoto = adapter.getItem(p);
                        Bitmap b = mobilePhoto.getThumbnail();
                        if(b != null){
                            mobilePhoto.setThumbnail(null);
                            // The queued flag is cleared together with the thumbnail.
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();                        
                        }                    
                    }
                } catch(Exception e){
                    Log.e("viewblog","roll",e);
                }
            }
            // Runs only when more than 2*pageSize items lie beyond the view; e.g. first 0, 6
            // visible, 40 total gives 26 < 40 and frees indices 26 to 39.
            if((firstVisibleItem+visibleItemCount+(pageSize*2)) < totalItemCount){
                try{
                    for(int p = lastVisibleItem+pageSize*2; p < totalItemCount; p++){
                        MobilePhoto mobilePhoto = adapter.getItem(p);
                        Bitmap b = mobilePhoto.getThumbnail();
                        if(b != null){
                            mobilePhoto.setThumbnail(null);
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();                        
                        }                    
                    }
                } catch(Exception e){
                    Log.e("viewblog","roll",e);
                }
            }
        }        
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on the title reloads from the current time at page 0; new results are
        // appended to the items already shown.
        if(v.getId() == R.id.title){
            before = System.currentTimeMillis()/1000l;
            pageNumber = 0;
            // If a fetch is still running, nothing starts, but before and pageNumber have already
            // been reset.
            if(this.fetcher == null || this.fetcher.getStatus() == AsyncTask.Status.FINISHED){
                this.args.putLong("before", before);
                this.fetcher = new PhotoFetcher(this, this, 5, args,pageNumber,pageSize);
                this.fetcher.execute(new Void[]{null});
            }
        }
        // Returns false, so the long click is not reported as consumed.
        return false;
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
    	final MobilePhoto item = (MobilePhoto)this.adapter.getItem(position);
    	if(item != null){
    	    if(Session.loggedIn(this)){
    	        SharedPreferences sp = Session.getSettings(this);
                // Defaults to "save"; any unrecognised mode, and every case without a login, falls
                // through to a download.
                String longClickMode = sp.getString("browse.longclick", "save");
                if("like".equalsIgnoreCase(longClickMode)){
                    LikeTask task = new LikeTask(this, item);
                    task.execute(new Void[]{null});
                } else if("reblog".equalsIgnoreCase(longClickMode)){
                    Post post = item.getPost();
                    if(post != null){
                        Intent intent = new Intent(this,Reblog.class);
                        intent.putExtra("id",String.valueOf(post.getId()));
                        intent.putExtra("reblogkey",post.getReblog_key());
                        startActivity(intent);
                    }
                } else if("quickreblog".equalsIgnoreCase(longClickMode)){
                    Post post = item.getPost();
                    if(post != null){
                        // Quick reblog and quick queue differ only in the last constructor
                        // argument.
                        ReblogTask task = new ReblogTask(this,String.valueOf(post.getId()),post.getReblog_key(),null,false);
                        task.setFinish(false);
                        task.execute(new Void[]{null});
                    }
                } else if("quickqueue".equalsIgnoreCase(longClickMode)){
                    Post post = item.getPost();
                    if(post != null){
                        ReblogTask task = new ReblogTask(this,String.valueOf(post.getId()),post.getReblog_key(),null,true);
                        task.setFinish(false);
                        task.execute(new Void[]{null});
                    }                    
                } else if("remix".equalsIgnoreCase(longClickMode)) {
                    PrepareRemixTask task = new PrepareRemixTask(this, item);
                    task.execute();                        
                } else 
                    Session.download(this, this.tag, item);
    	    } else 
    	        Session.download(this, this.tag, item);
    	} 
    	// Returns true so the long press counts as consumed.
    	return true;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        MobilePhoto item = (MobilePhoto)adapter.getItem(position);
        if(item != null){
            // Kept so cleanUp does not recycle the thumbnail of the photo being previewed.
            this.pickedPhoto = item;
            if(item != null) 
                showPreview(adapter, position, this.pageNumber, this.pageSize, 5, args);            
        }
    }
    
    /**
     * Dropping the fetcher reference makes finished() ignore the pending fetch, and a later scroll
     * to the end may start a new one. Bitmaps are collected and detached from their photos before
     * any is recycled.
     */
    private void cleanUp(){
        try{
        	this.fetcher = null;
            List<Bitmap> bms = new ArrayList<Bitmap>();
            for(int p = 0, l = adapter.getCount(); p < l; p++){
                MobilePhoto mp = (MobilePhoto)adapter.getItem(p);
                if(mp != this.pickedPhoto){
                    Bitmap bm = mp.getThumbnail();
                    if(bm != null){
                        bms.add(bm);
                        mp.setThumbnail(null);
                    }
                }
            }
            for(Bitmap b : bms)
                b.recycle();
        } catch(Exception e){
            Log.e("viewblog","cleanUp",e);
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Rebinds the grid so thumbnails cleared in onStop can be shown again.
    	this.adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onStop() {
        // Releases thumbnail memory whenever the activity leaves the screen.
        cleanUp();
        super.onStop();
    }
    
}
