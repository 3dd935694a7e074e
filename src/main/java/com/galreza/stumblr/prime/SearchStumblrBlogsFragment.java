/*
 * Runs a web search for blogs matching a term and shows them as a grid of thumbnails; tapping one
 * opens that blog. The search runs once from onResume when the inherited load flag is set, through
 * setTerm, which only starts a SearchTask when none exists or the grid is empty. The task keeps
 * only results whose URL contains ".tumblr.com" and hands them to the adapter on the main thread.
 * Thumbnails far from view are recycled while scrolling, and all but the picked blog's on stop.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import com.lorverio.jtumblr.Blog;
import com.galroto.search.BOSSResponse;
import com.galroto.search.Query;
import com.galroto.search.SearchResponse;
import com.galroto.search.SearchResult;
import com.galroto.search.SearchResults;
import com.galroto.search.TumblrWebQuery;
import com.galroto.search.YahooSearch;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.SimpleSetCallback2;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SearchStumblrBlogsFragment extends SearchFragment implements AbsListView.OnScrollListener,
                                                           AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener  {
	private TodayGridAdapter2 adapter = null;
    private GridView photosGrid;
    private MobileBlog pickedBlog;
    private int position;
    private String term; 
    private SearchTask currentTask;
    private Handler handler = new Handler();
    private View mContentView;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        // The fragment is not kept across configuration changes, so arguments are reread in each
        // new instance.
        setRetainInstance(false);
        
        Bundle args = getArguments();
        this.position = args.getInt("position");
        this.term = args.getString("term");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_viewtag, null);   
        photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        adapter = new TodayGridAdapter2((BasicActivity)getActivity(), new SimpleSetCallback2(handler), Session.black ? R.layout.todaythumbnail_black : R.layout.todaythumbnail, 256, 256, new ArrayList<MobileBlog>());
        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);
        // The "black" session style uses one-pixel spacing, no padding and a transparent
        // background.
        if (Session.black) {
	  		photosGrid.setHorizontalSpacing(1);
	  		photosGrid.setVerticalSpacing(1);
	  		photosGrid.setPadding(0, 0, 0, 0);
	  		photosGrid.setBackgroundColor(Color.TRANSPARENT);
	  	}        
        return mContentView;
    }
    
    public void onResume() {    	
        super.onResume();
        
        try {
            // Clearing the flag after the first search keeps later resumes from searching again.
            if (load) {
        	    setTerm(term);
    	      load = false;
    	    }
        } catch (Exception e) {
        	 Log.e("searchFragment", "onResume", e);
        }
    }  
    
    /**
     * The task searches with the given term; the term field is left unchanged. Returns this so
     * calls can be chained.
     */
    public SearchFragment setTerm(String term) {
        if (currentTask == null || adapter.isEmpty()) {
          currentTask = new SearchTask(term);
          Session.execute(currentTask, new Void[] {});
        }
		return this;
    }

	public boolean onLongClick(View v) {
		switch (v.getId()) {
		   
	    }
		return false;
	}

	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
		// Consumes the long press, so no item click follows.
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		pickedBlog = adapter.getItem(position);
		if (pickedBlog != null) {
			BasicActivity.showBlog(getActivity(), null, pickedBlog, false, false);
		}
	}
	
	private void cleanUp() {
		try {
			// Dropping the task lets the next setTerm call start a new search.
			currentTask = null;
			List<Bitmap> bms = new ArrayList<Bitmap>();
			int stop = adapter.getCount();
			for (int i = 0; i < stop; i++) {
				MobileBlog mp = (MobileBlog) adapter.getItem(i);
				if (mp != pickedBlog) {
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
			// Also recycles bitmaps held by the grid's icon views.
			BasicActivity.recycleViewGroup(photosGrid, R.id.icon);
		} catch (Exception e) {
			Log.e("viewblog", "cleanUp", e);
		}
	}
    
	@Override
    public void onStart() {
       super.onStart();
       adapter.notifyDataSetChanged();
    }
    
	@Override
    public void onStop() {
       cleanUp();
       super.onStop();
    }

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		int last = firstVisibleItem + visibleItemCount;
    	// Unlike the photo stream, the trimming window uses visibleItemCount and no further pages
    	// are loaded. Example: first 30, visible 10, total 100 frees items 10 to 19 and 60 to 99.
    	if (last < totalItemCount) {
    		// free thumbnails far away from the visible range
    		int i = 0;
    		if (firstVisibleItem >= visibleItemCount*2) {
	    		try {
	    			for (i = firstVisibleItem - (visibleItemCount*2); i < firstVisibleItem - visibleItemCount; i++) {
	    				MobileBlog mobileBlog = (MobileBlog) adapter.getItem(i);
	    				Bitmap b = mobileBlog.getThumbnail();
	    				if (b != null) {
	    					mobileBlog.setThumbnail(null);
	    					mobileBlog.setAlreadyQueued(false);
	    					b.recycle();
	    				}
	    			}    			
	    		} catch (Exception e) {
	    			Log.e("viewblog", "roll", e);
	    		}
    		}
    		if (firstVisibleItem + visibleItemCount + (visibleItemCount*2) < totalItemCount) {
	    		try {
	    			for (i = firstVisibleItem + visibleItemCount + (visibleItemCount*2); i < totalItemCount; i++) {
	    				MobileBlog mobileBlog = (MobileBlog) adapter.getItem(i);
	    				Bitmap b = mobileBlog.getThumbnail();
	    				if (b != null) {
	    					mobileBlog.setThumbnail(null);
	    					mobileBlog.setAlreadyQueued(false);
	    					b.recycle();
	    				}
	    			}    			
	    		} catch (Exception e) {
	    			Log.e("today", "scroll", e);
	    		}
    		}
    	}		
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	
	/**
	 * Returns its failure instead of throwing so onPostExecute can report it on the main thread;
	 * results gather in blogs and reach the adapter only on success.
	 */
	class SearchTask extends AsyncTask<Void, Void, Exception> {
		private String term;
		private ArrayList<MobileBlog> blogs = new ArrayList<MobileBlog>();
		
		public SearchTask(String term) {
			this.term = term;
		}

      @Override
      protected Exception doInBackground(Void... params) {
        Exception e = null;
        try {
          Context context = getActivity();
          boolean filter = Session.getSettings(context).getBoolean("search.cloudfilter", true);
          Session.getSettings(context).getBoolean("search.verify", false);
          // At most 20 results are requested per search.
          int maxresults = 20;
          YahooSearch search = new YahooSearch();
          context.getCacheDir();          
          Query query = new TumblrWebQuery(term);
          query.setFilter(filter);
          query.setCount(maxresults);
          SearchResponse response = search.findBlogs(context, query);
          BOSSResponse bossResponse = response.getBossresponse();
          // Any non-200 response yields an empty result with no error message.
          if (bossResponse.getResponsecode() == 200) {
            SearchResults searchResults = bossResponse.getSearchResults();
            if (searchResults != null) {
              SearchResult[] results = searchResults.getResults();
              if (results != null) {                
                for (SearchResult r : results) {
                  if (r.getUrl().indexOf(".tumblr.com") > -1) {
                    URL ref = new URL(r.getUrl());
                    // The URL's host, including its ".tumblr.com" part, becomes the blog name;
                    // title and abstract become title and description.
                    String name = ref.getHost();
                    Blog blog = new Blog();
                    blog.setName(name);
                    blog.setTitle(r.getTitle());
                    blog.setDescription(r.getAbstract());
                    blogs.add(new MobileBlog(blog));
                  }
                }
              }
            }            
          }
        } catch (Exception ee) {
          e = ee;
        }
        return e;
      }
      
      @Override
      protected void onPreExecute() {
        setBackgroundActivity(true);
      }
      
      @Override
      protected void onPostExecute(Exception e) {
        setBackgroundActivity(false);
        if (e == null) {
          for (MobileBlog mobileBlog : blogs) {
            adapter.add(mobileBlog);
          }
          adapter.notifyDataSetChanged();
        } else {
          Log.e(getClass().getName(), e.getMessage(), e);
          // Network failures get a network error message; every other exception gets a generic
          // one.
          if (e instanceof IOException) {
            showMessage(R.string.error_network);
          } else {
            showMessage(R.string.error_unknown);
          }
        }
      }
	}

	
	
}
