/*
 * Shows a grid of photos for one Instagram tag, taken from the intent extra "tag", and loads them
 * a page at a time through PhotoFetcher with mode 11 and the shared args bundle. Each finished
 * fetch appends its photos to the adapter. The scroll listener is attached only after a nonempty
 * page, and from then on reaching the bottom of the grid starts the next page whenever no fetch is
 * running. While scrolling, thumbnails far outside the visible rows are recycled and unmarked, and
 * onStop frees all but the one opened in the preview. The title and bookmark views toggle a
 * favorite of type "Instagram Tag" on a background job, then refresh the bookmark label through
 * the handler.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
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

public class ViewInstagramTag extends BasicActivity implements com.galreza.stumblr.tasks.Callback<PhotoFetcher>, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

    private GridView  photosGrid = null;
    private PhotosGridAdapter adapter = null;
    
    /**
     * Index of the page last requested; incremented before each scroll-triggered fetch and reset
     * to 0 by a long press on the title.
     */
    private int pageNumber  = 0;
    /**
     * Items per page; it also sizes the thumbnail release windows in onScroll.
     */
    private int pageSize    = 20;
    /**
     * Created while the activity is constructed, so it is bound to the UI thread's looper and
     * runnables posted to it may touch views.
     */
    private Handler handler = new Handler();
	private String tag;
    /**
     * The latest fetch. finished ignores results from any other fetcher, and a new fetch starts
     * only when this is null or FINISHED.
     */
    private PhotoFetcher fetcher;

    /**
     * Photo last opened from the grid; cleanUp leaves its thumbnail alone because that bitmap was
     * put into the thumbnail cache for the preview.
     */
    private MobilePhoto pickedPhoto;
    private ArrayList<MobilePhoto> items;
	/**
	 * One bundle holding the tag, passed to every fetch of this activity and to showPreview.
	 */
	private Bundle args;
    /**
     * Counts consecutive fetches that came back null or empty; reset to 0 by any nonempty page.
     */
    private int noDataCount = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        setContentView(R.layout.viewtag);
        
        Intent i = getIntent();
        this.tag = i.getStringExtra("tag");
        photosGrid = (GridView) findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        items = new ArrayList<MobilePhoto>();
        
        adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), new LoadImageCallback(handler), R.layout.blogthumbnail4, 256, 256, items);
        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);

        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText(tag);
        textView.setOnLongClickListener(this);
        textView.setOnClickListener(this);

        args = new Bundle();
        args.putString("tag", tag);
        // The first request is page 0. No scroll listener exists yet, so no further page is
        // requested until this one returns photos.
        fetcher = new PhotoFetcher(this, this, 11, args, pageNumber, pageSize);
        Session.execute(fetcher);
        
        findViewById(R.id.bookmark).setOnClickListener(this);
        
        Runnable r = new Runnable()
        {
            public void run()
            {
                updateBookmark();
            }
        };
        // The bookmark label is filled in after onCreate returns, through a posted runnable.
        handler.post(r);
    }

    /**
     * Sets the label from whether a favorite of type "Instagram Tag" named after the tag exists.
     * Any exception is only logged and leaves the label as it was.
     */
    private void updateBookmark()
    {
        try
        {
	        TextView bookmark = (TextView) findViewById(R.id.bookmark);
	
            SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
            FavoriteRecord record = FavoriteRecord.get(dao, "Instagram Tag", tag);
            if (record == null)
	        {
	            bookmark.setText(R.string.bookmark);
	        }
	        else 
	        {
	            bookmark.setText(R.string.bookmarked);
	        }
		}
        catch (Exception e)
        {
        	Log.e("search", "bookmarks", e);
        }
    }
    
	/**
	 * Title and bookmark clicks toggle the favorite. The lookup and the save or delete run as a
	 * job on Session.photoThumbnailFetcher, and the label refresh is posted back to the handler
	 * because it touches a view.
	 */
	public void onClick(View v)
	{
        if (v.getId() == R.id.title || v.getId() == R.id.bookmark)
        {
	    	Runnable r = new Runnable()
	        {
	            public void run()
	            {
					try
		            {
	                    SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(ViewInstagramTag.this);
			            FavoriteRecord record = FavoriteRecord.get(dao, "Instagram Tag", tag);
			            if (record == null)
			            {
			                record = new FavoriteRecord();
			                record.setType("Instagram Tag");
			                record.setName(tag);
			                record.setTitle(tag);
			                // Name, title and url all hold the tag, and created and modified get
			                // the same current time.
			                record.setUrl(tag);
			                record.setModified(System.currentTimeMillis());
			                record.setCreated(System.currentTimeMillis());
			                dao.save(record);
			            }
			            else
			            {
			            	// An existing record is deleted by its luid, so a second click undoes
			            	// the first.
			            	dao.delete(record.getLuid());
			            }
	
		                Runnable r = new Runnable()
	                    {
	                        public void run()
	                        {
	                            updateBookmark();
	                        }
	                    };
	                    handler.post(r);
		            }
		            catch (Exception e)
		            {
		            	Log.e("b", "u", e);
		            }
	            }
	        };
	        Session.photoThumbnailFetcher.execute(r);
        }
	}

	public void started(PhotoFetcher item)
	{
		setBackgroundActivity(true);
	}

	/**
	 * Results from any PhotoFetcher other than the current one are dropped, though the busy
	 * indicator is still cleared. Photos are appended and the adapter is never cleared here, so a
	 * page-0 restart adds to the items already shown.
	 */
	public void finished(PhotoFetcher item)
	{
		setBackgroundActivity(false);
		if (item == fetcher)
        {
            List<MobilePhoto> results = item.getPhotos();
            if (results != null && !results.isEmpty())
            {
                noDataCount = 0;
                for (MobilePhoto t : results)
                {
                	adapter.add(t);
                }
                // Setting the listener again on later pages just re-registers this same activity.
                photosGrid.setOnScrollListener(this);
            }
            else
            {
            	++noDataCount;
            }
        }
	}

	public void failed(PhotoFetcher item)
	{
		setBackgroundActivity(false);
	}

	/**
	 * When the last visible position reaches the item count, the next page is requested unless a
	 * fetch is still running. For example, firstVisibleItem 40, visibleItemCount 12 and
	 * totalItemCount 52 give lastVisible 52 >= 52, so page pageNumber+1 is fetched. In that call
	 * no thumbnails are released, even if the fetch is skipped.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		final int lastVisible = (firstVisibleItem + visibleItemCount);
        if (lastVisible >= totalItemCount)
        {
            if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED)
            {
                fetcher = new PhotoFetcher(this, this, 11, args, ++pageNumber, pageSize);
                Session.execute(fetcher);
            }
        }
        else
        {
            // release thumbnails that are far outside the visible range
            if (firstVisibleItem >= pageSize * 2)
            {
            	try
            	{
                    // With pageSize 20 and firstVisibleItem 50, positions 10 to 29 are released
                    // and the 20 rows just above the screen stay loaded.
                    for (int i = firstVisibleItem - pageSize * 2; i < firstVisibleItem - pageSize; i++)
                    {
                        MobilePhoto t = adapter.getItem(i);
                        Bitmap b = t.getThumbnail();
                        if (b != null)
                        {
                        	t.setThumbnail(null);
                        	// The photo is unmarked as queued so a later load is not blocked, and
                        	// it is detached from the bitmap before the bitmap is recycled.
                        	t.setAlreadyQueued(false);
                        	b.recycle();
                        }
                    }
            	}
            	catch (Exception e)
            	{
            		// An exception ends the loop early; later positions keep their bitmaps.
            		Log.e("viewblog", "roll", e);
            	}
            }
            // Rows more than one page below the last visible row are released. For example,
            // lastVisible 30, pageSize 20 and total 80 release positions 50 to 79.
            if ((firstVisibleItem + visibleItemCount) + pageSize * 1 < totalItemCount)
            {
            	try
            	{
                    for (int i = lastVisible + pageSize * 1; i < totalItemCount; i++)
                    {
                        MobilePhoto t = adapter.getItem(i);
                        Bitmap b = t.getThumbnail();
                        if (b != null)
                        {
                        	t.setThumbnail(null);
                        	t.setAlreadyQueued(false);
                        	b.recycle();
                        }
                    }
            	}
            	catch (Exception e)
            	{
            		Log.e("viewblog", "roll", e);
            	}
            }
        }		
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	/**
	 * A long press on the title restarts from page 0, but only if no request is in flight. A long
	 * press on the title is consumed so it does not also count as a click.
	 */
	public boolean onLongClick(View v)
	{
		if (v.getId() == R.id.title)
        {
            if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED)
            {
                pageNumber = 0;
                fetcher = new PhotoFetcher(this, this, 11, args, pageNumber, pageSize);
                Session.execute(fetcher);
            }
            return true;
        }
		return false;
	}
	
	/**
	 * When logged in, the browse.longclick setting (default "save") picks the action. "reblog" and
	 * "quickreblog" both post the original image with its caption through PostPicTask with a final
	 * false argument, and "quickqueue" passes true. Any other value, or a logged-out session,
	 * downloads the photo under the tag. The press is always consumed, even when the adapter is
	 * not this one.
	 */
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id)
    {
        if (l.getAdapter() == adapter)
        {
            final MobilePhoto p = adapter.getItem(position);
            
            try
            {
        		if (Session.loggedIn(this))
	            {
	        		String what = Session.getSettings(this).getString("browse.longclick", "save");
	        		if ("reblog".equalsIgnoreCase(what))
	        		{
	        			String caption = p.getCaption();
	        			PostPicTask task = new PostPicTask(this, p.getOriginalUrl(), caption, false);
	        			Session.execute(task);
	        		}
	        		else if ("quickreblog".equalsIgnoreCase(what))
	        		{
	        			String caption = p.getCaption();
	        			PostPicTask task = new PostPicTask(this, p.getOriginalUrl(), caption, false);
	        			Session.execute(task);
	        		}
	        		else if ("quickqueue".equalsIgnoreCase(what))
	        		{
	        			String caption = p.getCaption();
	        			PostPicTask task = new PostPicTask(this, p.getOriginalUrl(), caption, true);
	        			Session.execute(task);
        			}
                    else
                    {
                        Session.download(ViewInstagramTag.this, tag, p);
                    }
	            }
	            else
	            {
                    Session.download(ViewInstagramTag.this, tag, p);
	            }
            }
            catch (Exception e)
            {
            	Log.e("SDf", "sdf", e);
            }
        }
		return true;
    }

	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		MobilePhoto p = adapter.getItem(position);
        
        if (p != null)
        {
        	// Recorded so cleanUp does not recycle the bitmap handed to the preview.
        	pickedPhoto = p;
	        if (p != null)
	        {
	            final MobilePhoto clone = new MobilePhoto(p.getPhoto());
	            clone.setPost(p.getPost());
	            Bitmap b = p.getThumbnail();
	            
	            // If the photo's own thumbnail was released, the bitmap shown in the row's icon
	            // view is used instead; the cast requires that drawable to be a BitmapDrawable.
	            if (b == null)
	            {
	            	ImageView imageView = (ImageView)v.findViewById(R.id.icon);
		            BitmapDrawable d = (BitmapDrawable)imageView.getDrawable();
		            b = d.getBitmap();
	            }
	            
	            if (b != null)
	            {
	            	// The bitmap goes into CacheHelper.THUMBNAILS keyed by the photo's thumbnail
	            	// URL before the preview opens.
	            	CacheHelper.THUMBNAILS.put(p.getThumbnailUrl(), b);
	            }
	
                Bundle args = new Bundle();
                args.putString("tag", tag);
                // The preview receives the adapter, the position, the current paging state, mode
                // 11 and the field args holding the tag.
                showPreview(adapter, position, pageNumber, pageSize, 11, this.args);
	            
	        }
        }
	}

    private void cleanUp()
    {
    	try
    	{
    		// A fetch still in flight is kept: it has already stored the next url in args, so its
    		// own page has to arrive or that page is skipped.
    		if (fetcher != null && fetcher.getStatus() == AsyncTask.Status.FINISHED)
    		{
    			fetcher = null;
    		}
    		// Thumbnails are detached in one pass and recycled in a second, so no photo still
    		// refers to a recycled bitmap.
    		List<Bitmap> bms = new ArrayList<Bitmap>();
    		int stop = adapter.getCount();
    		for (int i = 0; i < stop; ++i)
	    	{
	        	MobilePhoto mp = adapter.getItem(i);
	        	if (mp != pickedPhoto)
	        	{
		        	Bitmap bm = mp.getThumbnail();
		    		if (bm != null)
		    		{
		    			bms.add(bm);
		    			mp.setThumbnail(null);
		    		}
	        	}
	    	}
    		for (Bitmap b : bms)
    		{
    			b.recycle();
    		}
    	}
    	catch (Exception e)
    	{
    		Log.e("viewblog", "cleanUp", e);
    	}
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	// Redraws the grid, whose thumbnails onStop may have released.
    	adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onStop()
    {
    	// Frees the thumbnails before the activity stops; onStart triggers a redraw on return.
    	cleanUp();
    	super.onStop();
    }
    
   
}
