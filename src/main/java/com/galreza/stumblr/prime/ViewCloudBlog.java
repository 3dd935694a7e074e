/*
 * Shows a grid of photos from one cloud blog, passed in as JSON in the intent extra "blog".
 * onCreate parses the blog, fills the title and avatar header, and starts the first
 * CloudPhotosTask page. onScroll asks for further pages at the end of the grid and recycles
 * thumbnails far from the visible window. addResults appends only the results of the latest task.
 * A tap caches the thumbnail and opens a preview, a long press downloads the photo, and onStop
 * frees every loaded thumbnail except the one last tapped.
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
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.JTumblr;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.CloudPhotosTask;
import com.galreza.stumblr.tasks.GetAvatarJob;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewCloudBlog extends BasicActivity implements AbsListView.OnScrollListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener
{

    private PhotosGridAdapter adapter = null;
    private GridView photosGrid;
    private ArrayList<MobilePhoto> items;
    private CloudPhotosTask currentTask = null;
    private CloudMobileBlog current;
    /**
     * Zero-based index of the last page requested; it rises by one for each extra page loaded.
     */
    private int pageNumber = 0;
    /**
     * Items per page; onScroll also uses it to size the recycle buffer of pageSize * 2 items on
     * each side.
     */
    private int pageSize = 10;
    private Handler handler = new Handler();
    /**
     * Photo from the last tap; cleanUp skips it so its bitmap is not recycled while the preview
     * may still use it.
     */
    private MobilePhoto pickedPhoto;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.viewcloudblog);
        String blogJson = getIntent().getStringExtra("blog");
        // If parsing fails, current stays null and the activity finishes below, after the grid has
        // been set up.
        try {
            current = JTumblr.instance.parseString(blogJson, CloudMobileBlog.class);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "viewb", e);
            showMessage(e.getMessage());
        }

        photosGrid = (GridView) findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        photosGrid.setOnScrollListener(this);
        // Builds the backing list and the adapter, and wires the click and long-click handlers
        // once.
        if(adapter == null) {

            items = new ArrayList<MobilePhoto>();
            adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), new SimpleLoadImageCallback(handler),
                    R.layout.cloudphotothumbnail, 256, 256, items);

            photosGrid.setAdapter(adapter);
            photosGrid.setOnItemClickListener(this);
            photosGrid.setOnItemLongClickListener(this);
        }
        if(current == null) {
            finish();
        } else {
            TextView textView = (TextView) findViewById(R.id.title);
            textView.setText(Strings.ifNull(current.getTitle(), current.getName()));
            // Fetches the avatar in the background when the blog has no thumbnail and no fetch is
            // queued yet; otherwise the existing thumbnail is wrapped and shown at once.
            if(current.getThumbnail() == null && !current.isAlreadyQueued()){
                ImageView imageView = (ImageView) findViewById(R.id.avatar);
                GetAvatarJob job = new GetAvatarJob(this, imageView, current, handler);
                Session.thumbnailFetcher.execute(job);
            } else {
                AstrientBitmapDrawable bmd = new AstrientBitmapDrawable(current.getThumbnail());
                ImageView imageView = (ImageView) findViewById(R.id.avatar);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(bmd);
            }
            pageNumber = 0;
            // Page 0 is loaded as soon as the activity opens; later pages come from onScroll.
            currentTask = new CloudPhotosTask(this, current, pageNumber, pageSize);
            currentTask.execute((Void) null);
            AnalyticsUtils.getInstance(this).trackEvent("Blogs", "View", current.getName(), 1L);
        }
    }

    @Override
    public void dataChanged(Object value) {

    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // True once the last visible cell reaches the final item, e.g. first 4 + visible 6 >=
        // total 10.
        if (firstVisibleItem + visibleItemCount >= totalItemCount){
            // reached the end: fetch the next page if the blog has more posts
            if(totalItemCount >= pageSize && current.getPosts() > totalItemCount){
                // Does nothing while the current task is still running, so at most one page is in
                // flight at a time.
                if(currentTask != null && !(currentTask.getStatus() == AsyncTask.Status.FINISHED)){
                } else {
                    pageNumber++;
                    currentTask = new CloudPhotosTask(this, current, pageNumber, pageSize);
                    currentTask.execute((Void) null);
                }
            }
        } else {
            if(adapter.isObeyLarge()) return;
            int i = 0;
            // Recycles the band two pages to one page above the view, e.g. firstVisible 30 with
            // pageSize 10 frees indices 10 to 19 and keeps 20 to 29 loaded.
            if(firstVisibleItem >= (pageSize * 2)){
                try {
                for(i = (firstVisibleItem - (pageSize * 2)); i < firstVisibleItem - pageSize; i++){
                    MobilePhoto mobilePhoto = adapter.getItem(i);
                    Bitmap b = mobilePhoto.getThumbnail();
                    if(b != null){
                        mobilePhoto.setThumbnail(null);
                            mobilePhoto.setAlreadyQueued(false);
                        b.recycle();
                    }
                }
                } catch (Exception e){
                    Log.e("viewblog", "roll", e);
                }
            }
            // Recycles everything more than two pages below the view, e.g. first 0, visible 6,
            // total 40 frees indices 26 to 39.
            if((firstVisibleItem + visibleItemCount + (pageSize * 2) < totalItemCount)){
                try {
                for(i = (firstVisibleItem + visibleItemCount + (pageSize * 2)); i < totalItemCount; i++){
                    MobilePhoto mobilePhoto = adapter.getItem(i);
                    Bitmap b = mobilePhoto.getThumbnail();
                    if(b != null){
                        mobilePhoto.setThumbnail(null);
                            mobilePhoto.setAlreadyQueued(false);
                        b.recycle();
                    }
                }
                } catch (Exception e){
                    Log.e("viewblog", "roll", e);
                }
            }

        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        
    }

    public boolean onLongClick(View view) {
        return false;
    }

    /**
     * Returning true consumes the long press, so onItemClick does not also fire.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long l) {
        MobilePhoto item = adapter.getItem(position);
        if(item != null){
            Session.download(this, current.getTitle(), item);
        }
        return true;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MobilePhoto item = adapter.getItem(position);
        if(item == null){
            return;
        }
        // Remembered before the preview opens so cleanUp in onStop keeps this bitmap.
        pickedPhoto = item;
        if(item != null){
            MobilePhoto clone = new MobilePhoto(item.getPhoto());
            clone.setPost(item.getPost());
            Bitmap b = item.getThumbnail();
            // If the model's thumbnail was already cleared, falls back to the bitmap currently
            // drawn in the cell's icon.
            if(b == null){
                ImageView imageView = (ImageView)view.findViewById(R.id.icon);
                BitmapDrawable d = (BitmapDrawable)imageView.getDrawable();
                b = d.getBitmap();
            }
            if(b != null){
                // Stored in the shared thumbnail cache under the photo's thumbnail URL.
                CacheHelper.THUMBNAILS.put(item.getThumbnailUrl(), b);
            }
            Bundle args = new Bundle();
            args.putString("blogname", current.getLongName());
            
            // The preview gets the adapter, the tapped position and the current paging state, plus
            // the blog's long name.
            showPreview(adapter, position, pageNumber, pageSize, 0, args);
        }
    }

    public void onClick(View view) {

    }

    /**
     * Called with each task's results; results from any task other than the latest one are
     * dropped.
     */
    public void addResults(CloudPhotosTask task, List<MobilePhoto> photos) {
        if(task != currentTask){
            return;
        }
        if(photos == null){
            // nothing to add
        } else {
            for(MobilePhoto photo : photos){
                adapter.add(photo);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the grid so cells whose thumbnails were cleared in onStop are rebuilt.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        // Frees the bitmaps before the activity stops.
        cleanUp();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void cleanUp(){
        // Drops only a finished task; a task still running stays current, so its results still
        // pass the check in addResults.
        if(currentTask != null && currentTask.getStatus() == AsyncTask.Status.FINISHED){
            currentTask = null;
        }
        try {
            // Bitmaps are first detached from their photos and only recycled after the loop, so no
            // photo still holds a recycled bitmap.
            List<Bitmap> bms = new ArrayList<Bitmap>();
            int stop = adapter.getCount();
            for(int i = 0; i < stop; i++){
                MobilePhoto mp = adapter.getItem(i);
                if(mp != pickedPhoto){
                    Bitmap bm = mp.getThumbnail();
                    if(bm != null){
                        bms.add(bm);
                        mp.setThumbnail(null);
                    }
                }
            }
            for(Bitmap b : bms){
                b.recycle();
            }
        } catch (Exception e){
            Log.e("viewblog", "destroy", e);
        }
    }
}
