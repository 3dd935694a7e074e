/*
 * Shows a grid of photo search results for the term, display name and user id passed in the
 * launching intent, loading them page by page. onCreate starts the page-0 Search500Task.
 * addResults only accepts results from the task held in currentTask, so a newer or discarded task
 * makes older results be ignored. onScroll starts the next page when the grid end is reached and
 * trims thumbnails far from view. Long clicks post or download the photo depending on settings, a
 * click opens a preview, and the title or bookmark view toggles a saved favorite for the term.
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

import com.lorverio.android.util.Strings;
import com.galroto.px.Photo500;
import com.galroto.px.Search500Task;
import com.galroto.px.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleSet500Callback;
import com.galreza.stumblr.view.util.SetImage;

import java.util.ArrayList;
import java.util.List;

public class SearchStream extends BasicActivity implements com.galreza.stumblr.tasks.Callback<LoadImageJob>, AbsListView.OnScrollListener,
AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener {
	/**
	 * Backed by the items list, so adding through the adapter also fills items.
	 */
	private Photos500GridAdapter adapter = null;
	/**
	 * The latest search task; onScroll checks its status before starting another page, and
	 * addResults compares against it to reject stale results.
	 */
	private Search500Task currentTask = null;
	private String term, termName;
	private int pageNumber = 0, pageSize = 20;
	/**
	 * Created when the activity is built, so posted runnables run on the main thread where views
	 * may be touched.
	 */
	private Handler handler = new Handler();
	protected int imageSize = 3;
	private GridView photosGrid;
	private ArrayList<Photo500> items;
	protected Photo500 pickedPhoto;
	private int userId = -100;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
		
		setContentView(R.layout.searchstream);
		
		// getExtras() must be non-null; a missing "userid" reads as 0, replacing the field's
		// initial value.
		term = getIntent().getExtras().getString("term");		
		termName = getIntent().getExtras().getString("termName");
		userId = getIntent().getExtras().getInt("userid");
		
		photosGrid = (GridView) findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		photosGrid.setOnScrollListener(this);
		items = new ArrayList<Photo500>();
		
		// The "browse.detailed" setting picks the detailed thumbnail layout by default; both
		// adapters share the same callback, size and list.
		boolean detailed = Session.getSettings(this).getBoolean("browse.detailed", true);
		if (detailed) {
			adapter = new Photos500GridAdapter(SearchStream.this, new SimpleSet500Callback(handler), R.layout.photothumbnaildetailed, 256, 256, items);
		} else {
			adapter = new Photos500GridAdapter(SearchStream.this, new SimpleSet500Callback(handler), R.layout.photothumbnail, 256, 256, items);
		}
		
        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);
        
        findViewById(R.id.bookmark).setOnClickListener(this);
        TextView textView = ((TextView) findViewById(R.id.title));
        textView.setText(Strings.ifNull(termName, term));
        textView.setOnClickListener(this);        
        
        pageNumber = 0;
        currentTask = new Search500Task(this, userId, term, pageNumber, pageSize, imageSize);
        Session.execute(currentTask, new Void[]{});
        
        Runnable r = new Runnable() {
			public void run() {				
				updateBookmark();
			}        	
        };
        // Posted rather than called so the label is set after onCreate returns.
        handler.post(r);
    }

    public void started(LoadImageJob item) {								
	}

	/**
	 * Grid cells are reused, so the bitmap is applied only if the view's tag still equals the URL
	 * that was loaded; otherwise a recycled cell would show the wrong photo.
	 */
	public void finished(LoadImageJob item) {
		if (item.getUrl().equals(item.getImageView().getTag())) {
			handler.post(new SetImage(null, null, item.getImageView(), item.getBitmap()));
		}
	}

	public void failed(LoadImageJob item) {				
	}  
    
	@Override
	public void dataChanged(Object data) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
		    int totalItemCount) {
		// Example with pageSize 20: first 8, visible 12, total 20 gives last 20 >= 20, so page 1
		// is requested if the previous task has finished.
		int last = firstVisibleItem + visibleItemCount;    	
    	if (last >= totalItemCount) {
			// reached the end: load the next page once the previous one is done
			if (totalItemCount >= pageSize && Integer.MAX_VALUE > totalItemCount) {
				if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
					// pageNumber only increases here; onCreate sets it to 0 and addResults clears
					// the grid for page 0.
					pageNumber++;				
					currentTask = new Search500Task(this, userId, term, pageNumber, pageSize, imageSize);
					Session.execute(currentTask, new Void[]{});
				}
			}
    	} else {
    		// free thumbnails far away from the visible range
    		if (firstVisibleItem >= pageSize*2) {
	    		try {
	    			// Example: first visible 50 frees indices 10 to 29, a band one to two pages
	    			// above the view; the nulled thumbnail and reset queued flag let the adapter
	    			// load it again if it scrolls back.
	    			for (int i = firstVisibleItem - (pageSize*2); i < firstVisibleItem - pageSize; i++) {
	    				Photo500 mobilePhoto = (Photo500) adapter.getItem(i);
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
    		// Example: first 50, visible 12, total 140 gives 102 < 140, so items 102 to 139 lose
    		// their thumbnails.
    		if (firstVisibleItem + visibleItemCount + (pageSize*2) < totalItemCount) {
	    		try {
	    			for (int i = firstVisibleItem + visibleItemCount + (pageSize*2); i < totalItemCount; i++) {
	    				Photo500 mobilePhoto = (Photo500) adapter.getItem(i);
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

	public boolean onLongClick(View v) {
		return false;
	}
    
	/**
	 * Always returns true, consuming the long press so no item click follows. The
	 * "browse.longclick" setting defaults to "save", which, like an unknown value or a logged-out
	 * session, downloads the photo.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		if (parent.getAdapter() == adapter) {
			Photo500 item = (Photo500) adapter.getItem(position);
			try {
				if (Session.loggedIn(this)) {
					String longClickMode = Session.getSettings(this).getString("browse.longclick", "save");
					
					if ("reblog".equalsIgnoreCase(longClickMode)) {				
						reblog(item);
					} else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
						String caption;
						User fuser = item.getUser();
						// The caption links the photo name to its page and the author's full name
						// to their profile, then adds the description after two line breaks when
						// one exists.
						caption = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + item.getName() + "</a>" + " by <a href=\"http://500px.com/" + fuser.getUsername() + "\">" + fuser.getFullname() + "</a>";
						String defaultCaption =  item.getDescription();
						if (!Strings.isNull(defaultCaption)) caption += "<br><br>" + defaultCaption;
						PostPicTask task = new PostPicTask(this, item.getImage_url(), caption, false);
						Session.execute(task, new Void[]{});				
					} else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
						String caption;
						User fuser = item.getUser();
						caption = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + item.getName() + "</a>" + " by <a href=\"http://500px.com/" + fuser.getUsername() + "\">" + fuser.getFullname() + "</a>";
						String defaultCaption =  item.getDescription();
						if (!Strings.isNull(defaultCaption)) caption += "<br><br>" + defaultCaption;
						// Same caption and image as quick reblog; only the final flag passed to
						// PostPicTask differs.
						PostPicTask task = new PostPicTask(this, item.getImage_url(), caption, true);
						Session.execute(task, new Void[]{});									
					} else {
						Session.download(this, item);
					}
				} else {
					Session.download(this, item);
				}
			} catch (Exception e) {
				Log.e("SDf", "sdf", e);
			}
		}            
		return true;
	}    

	/**
	 * Builds the same linked caption as the quick modes and posts the full image URL; any failure
	 * is only logged.
	 */
	public void reblog(Photo500 item) {
		try {
			String caption;
			User fuser = item.getUser();
			caption = "<a href=\"http://www.500px.com/photo/" + item.getId() + "\">" + item.getName() + "</a>" + " by <a href=\"http://500px.com/" + fuser.getUsername() + "\">" + fuser.getFullname() + "</a>";
			String defaultCaption =  item.getDescription();
			if (!Strings.isNull(defaultCaption)) caption += "<br><br>" + defaultCaption;

			PostPicTask task = new PostPicTask(this, item.getImage_url(), caption, false);
			Session.execute(task, new Void[]{});
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}

	}
	
	/**
	 * The label reflects whether a favorite of type "500px Category" named after the term exists.
	 */
	private void updateBookmark() {
		try {
			TextView bookmark = (TextView) findViewById(R.id.bookmark);
			SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
			FavoriteRecord fav = FavoriteRecord.get(dao, "500px Category", term);
			if (fav == null) {
				bookmark.setText(R.string.bookmark);
			} else {
				bookmark.setText(R.string.bookmarked);
			}
		} catch (Exception e) {
			Log.e("search", "bookmarks", e);
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (parent.getAdapter() == adapter) {
			Photo500 item = (Photo500) adapter.getItem(position);		
			if (item != null) {
				pickedPhoto = item;
				try {
					// Kept in its own try so a missing icon or non-bitmap drawable still lets the
					// preview open.
					try {
						ImageView iv = (ImageView) v.findViewById(R.id.icon);
						if (iv != null) {						  
							// Hands the visible thumbnail to the preview through shared session
							// state.
							Session.lastBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
						}
					} catch (Exception E) {
						Log.e(getClass().getName(), E.getMessage(), E);
					}
					Bundle args = new Bundle();
					args.putInt("userid", userId);
					args.putString("term", term);
					args.putInt("imagesize", imageSize);
					// The current page number and size go with the arguments so the preview can
					// page through the same search.
					showPreview(adapter, position, pageNumber, pageSize, 0, args);
																								
				} catch (Exception e) {
					Log.e(getClass().getName(), e.getMessage(), e);
				}
			}
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.title || v.getId() == R.id.bookmark) {
			// toggle the bookmark for this term off the UI thread
			Runnable r = new Runnable() {
				public void run() {				
					try {
						SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(SearchStream.this);
						// The favorite is keyed by type and term, so a second toggle finds the
						// saved record and deletes it by its luid.
						FavoriteRecord fav = FavoriteRecord.get(dao, "500px Category", term);
						if (fav == null) {
							fav = new FavoriteRecord();
							fav.setType("500px Category");
							fav.setName(term);
							fav.setTitle(term);
							fav.setUrl(term);
							fav.setModified(System.currentTimeMillis());
							fav.setCreated(System.currentTimeMillis());
							dao.save(fav);
						} else {
							dao.delete(fav.getLuid());
						}
						
						Runnable r = new Runnable() {
							public void run() {				
								updateBookmark();
							}        	
				        };
				        // The label is refreshed through the main-thread handler because this
				        // runnable runs on the fetcher's thread.
				        handler.post(r);
					} catch (Exception  e) {
						Log.e("b", "u", e);
					}
				}        	
	        };
	        Session.photoThumbnailFetcher.execute(r);
		}
	}

	public void addResults(Search500Task task, Photo500[] photos) {
		if (task == currentTask && photos != null) {
			// A page-0 result replaces the grid contents and returns to the top; later pages
			// append.
			if (task.getPageNumber() == 0) {
				adapter.clear();
				photosGrid.smoothScrollToPosition(0);
			}
			for (Photo500 photo : photos) {
				adapter.add(photo);
			}
		}      
	}

	@Override
    protected void onStart() {
       super.onStart();
       // Redraws cells whose thumbnails cleanUp cleared during onStop.
       adapter.notifyDataSetChanged();
    }
	
	@Override
	protected void onStop() {
    	try {
    		super.onStop();
    		cleanUp();
    	} catch (Exception e) {
    		Log.e("SearchStream", "stop", e);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	// Clearing the task makes addResults reject results from a search still running.
    	currentTask = null;
    	super.onDestroy();
    }
    
    /**
     * Collects bitmaps and detaches them from every photo except pickedPhoto, which the preview
     * may still show, then recycles them only after the loop.
     */
    protected void cleanUp() {
    	try {
	    	List<Bitmap> bms = new ArrayList<Bitmap>();
			int stop = adapter.getCount();
			for (int i = 0; i < stop; i++) {
				Photo500 mp = (Photo500) adapter.getItem(i);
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
    		Log.e("searchstream", "destroy", e);
    	}
    }
   
}
