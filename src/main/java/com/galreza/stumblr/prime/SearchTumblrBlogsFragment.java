/*
 * Searches for blogs matching a term and shows them as a grid. A background SearchTask first tries
 * the term as a blog name if it has no spaces. It then runs a web query and collects distinct blog
 * hosts, handing each accepted blog to addResult. addResult posts it through the handler so the
 * adapter changes on the UI thread. Results from a task that is no longer currentTask are dropped,
 * so a replaced search cannot add to the grid. The term comes from the fragment arguments.
 * onResume starts the search once while the inherited load flag is set. onStop frees thumbnails
 * except the tapped blog's.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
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

import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.galroto.search.BOSSResponse;
import com.galroto.search.Query;
import com.galroto.search.SearchResult;
import com.galroto.search.SearchResults;
import com.galroto.search.TumblrWebQuery;
import com.galroto.search.YahooSearch;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.SimpleSetCallback2;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SearchTumblrBlogsFragment extends SearchFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

	private View mContentView;
	private GridView photosGrid;

	private TodayGridAdapter2 adapter = null;
	private MobileBlog pickedBlog;
	
	private Handler handler = new Handler();

	private int position;
    private String term;
    private SearchTask currentTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not retained, so the view, adapter and its fresh list are rebuilt each time and results
		// come from a new search.
		setRetainInstance(false);
		// Requires arguments holding "position" and "term"; without them getArguments returns null
		// and onCreate throws.
		Bundle args = getArguments();
		position = args.getInt("position");
		term = args.getString("term");
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState){
		this.mContentView = inflator.inflate(R.layout.fragment_viewtag, null);

        this.photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        
        adapter = new TodayGridAdapter2((BasicActivity) getActivity(), new SimpleSetCallback2(handler), Session.black? R.layout.todaythumbnail_black: R.layout.todaythumbnail, 256, 256, new ArrayList<MobileBlog>());
        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);
        
        if(Session.black){
        	photosGrid.setHorizontalSpacing(1);
        	photosGrid.setVerticalSpacing(1);
        	photosGrid.setPadding(0,0,0,0);
        	photosGrid.setBackgroundColor(0);
        }
		return mContentView;
	}
	
    @Override
    public void onResume(){
        super.onResume();
        try{
        	// Clearing load after a successful setTerm keeps later resumes from searching again;
        	// an exception skips the reset, so the next resume retries.
        	if(load){
        		this.setTerm(term);
        		load = false;
        	}
        }catch(Exception e){
            Log.e("searchFragment","onResume",e);
        }
    }

	@Override
	public SearchFragment setTerm(String term) {
		// A new search starts only when none has run or the grid is empty; replacing currentTask
		// makes any earlier task's results drop in addResult.
		if(currentTask==null || adapter.isEmpty()){
			currentTask = new SearchTask(term);
			Session.execute(currentTask);
		}
		return this;
	}
	
	@Override
	public boolean onLongClick(View view) {
        if (view.getId() == R.id.title) {
        } 
        return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long id) {
		// Consumes long presses with no action, so they do not fall through as clicks.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MobileBlog mb = adapter.getItem(position);
		// Recorded before the null check; cleanUp keeps this blog's thumbnail.
		pickedBlog = mb;
		if(mb!=null){
			BasicActivity.showBlog(getActivity(), null, pickedBlog, false, false);
		}
	}

	private void cleanUp() {
		try{
			currentTask = null;
			List<Bitmap> bms = new ArrayList<Bitmap>();
            int stop = adapter.getCount();
            for(int i=0;i<stop;i++){
                MobileBlog mp = (MobileBlog) adapter.getItem(i);
                if(mp!=pickedBlog){
                    Bitmap bm = mp.getThumbnail();
                    if(bm!=null){
                    	bms.add(bm);
                        mp.setThumbnail(null);
                    }
                }
            }
            for(Bitmap b: bms){
                b.recycle();
            }
            // After freeing model bitmaps, also clears the icon views still in the grid.
            BasicActivity.recycleViewGroup(photosGrid, R.id.icon);
		}catch(Exception e){
			Log.e("viewblog","cleanUp",e);
		}
    }

    @Override
    public void onStart(){
        super.onStart();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop(){
        cleanUp();
        super.onStop();
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        if(lastVisibleItem < totalItemCount){
            // Uses the visible count as the window, since this grid does not page. With 12 visible
            // and first 30, indices 6 to 17 are freed.
            if(firstVisibleItem>=visibleItemCount*2){
                try{
                    for(int i=firstVisibleItem-(visibleItemCount*2);i<(firstVisibleItem-visibleItemCount);i++){
                        MobileBlog mobileBlog = adapter.getItem(i);
                        Bitmap b = mobileBlog.getThumbnail();
                        if(b!=null){
                            mobileBlog.setThumbnail(null);
                            mobileBlog.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                }catch(Exception e){
                    Log.e("viewblog","roll",e);
                }
            }
            // Frees from two screens below the last visible row to the end. With first 30, 12
            // visible and 100 items, 66 < 100, so indices 66 to 99 are freed.
            if( (firstVisibleItem + visibleItemCount + (visibleItemCount*2)) < totalItemCount){
                try{
                    for(int i=lastVisibleItem+(visibleItemCount*2);i<totalItemCount;i++){
                        MobileBlog mobilePhoto = adapter.getItem(i);
                        Bitmap b = mobilePhoto.getThumbnail();
                        if(b!=null){
                            mobilePhoto.setThumbnail(null);
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                }catch(Exception e){
                    Log.e("today","scroll",e);
                }
            }
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	/**
	 * Called from the background thread, so adding is posted to the handler instead of touching
	 * the adapter here.
	 */
	public void addResult(SearchTask task, MobileBlog mb) {
		if(task==currentTask){
			handler.post(new AddBlog(mb));
		}
	}

	public void insertResult(SearchTask task, MobileBlog mb, int pos) {
		if(task==currentTask){
			handler.post(new InsertBlog(mb, pos));
		}
	}

	class AddBlog implements Runnable{
		MobileBlog blog;
		public AddBlog(MobileBlog blog){
			this.blog = blog;
		}
		@Override
		public void run() {
			adapter.add(blog);
			adapter.notifyDataSetChanged();
		}
	}

	class InsertBlog implements Runnable{
		MobileBlog blog;
		int pos;
		public InsertBlog(MobileBlog blog, int pos){
			this.blog = blog;
			this.pos = pos;
		}
		@Override
		public void run() {
			adapter.insert(blog, pos);
			adapter.notifyDataSetChanged();
		}
	}
	
	class SearchTask extends AsyncTask<Void, Void, Exception>{

		private String term;

		public SearchTask(String term){
			this.term = term;
		}

		/**
		 * Returns null unchanged and otherwise rewrites the two fixed host prefixes to a single
		 * one.
		 */
		String fixPhael(String in){
			if(in!=null){
				return in.replaceAll("http://rule34-thumbs.paheal.net/", "http://rule34.paheal.net/").replaceAll("http://rule34-images.paheal.net/", "http://rule34.paheal.net/");
			}
			return in;
		}
		
		@Override
		protected Exception doInBackground(Void... input) {
			try{
				Context context = getActivity();
				// Both settings are read per search: filtering defaults on, verifying each host
				// defaults off.
				boolean filter = Session.getSettings(context).getBoolean("search.cloudfilter", true);
				boolean verify = Session.getSettings(context).getBoolean("search.verify", false);
				int maxresults = 20;
				
				YahooSearch sy = new YahooSearch();

				File cacheDir = context.getCacheDir();

				// Blog info cached on disk is reused for up to a day: 1000*60*60*24 = 86,400,000
				// ms.
				final long maxAge = 1000*60*60*24;

				List<String> seenB = new ArrayList<String>();

				String tq = term.trim();
				// A single word is also tried as a blog name, so "cats" is looked up as
				// "cats.tumblr.com".
				if(tq.indexOf(' ')==-1){
					String userBlog = term;
					try{
						if(!userBlog.endsWith(".tumblr.com")){
							userBlog = userBlog+".tumblr.com";
						}
						File blogCacheFile = new File(cacheDir,userBlog.hashCode()+".blog.json");
						Blog blog = JTumblr.instance.getBlog(userBlog, blogCacheFile, maxAge);
						// The direct match is kept only with more than 3 posts, or with shared
						// likes. Lookup failures are swallowed so the web search still runs.
						if(blog.getPosts()>3 || (blog.getLikes()>0&&blog.isShare_likes())){
							addResult(this, new MobileBlog(blog));
						}
					}catch(Exception e){
					}
				}

				Query q = new TumblrWebQuery(term);
				q.setFilter(filter);
				q.setCount(50);

				BOSSResponse bossResponse = sy.execute(context, q).getBossresponse();
				// Only a 200 response is read; any other code yields no hosts and an empty result
				// without an error.
				if(bossResponse.getResponsecode()==200){

					SearchResults results = bossResponse.getSearchResults();
					if(results!=null){
						SearchResult[] images = results.getResults();
						if(images!=null){
							for(SearchResult r: images){
								// The substring test skips most non-blog URLs before parsing. A
								// malformed URL throws out of the whole search, which is reported
								// as a network error since it is an IOException.
								if(r.getUrl().indexOf(".tumblr.com")>-1){
									URL u = new URL(r.getUrl());
									// Keeps blog subdomains only, excluding the main www host; the
									// list drops repeats and keeps first-seen order.
									if(u.getHost().endsWith(".tumblr.com") && !u.getHost().equalsIgnoreCase("www.tumblr.com") && !seenB.contains(u.getHost())){
										seenB.add(u.getHost());
									}
								}
							}
						}
					}
				}

				int count = 0;

				for(String name: seenB){
					// With verify on, each host is fetched and kept only if it has more than 3
					// posts, and failures skip that host. Otherwise a blog holding only the host
					// as name and title is added unchecked.
					if(verify){
						try{
							File blogCacheFile = new File(cacheDir,name.hashCode()+".blog.json");
							Blog blog = JTumblr.instance.getBlog(name, blogCacheFile, maxAge);
							if(blog.getPosts()>3){
								addResult(this, new MobileBlog(blog));
								count++;
							}
						}catch(Exception e){
						}
					}else{
						Blog blog = new Blog();
						blog.setName(name);
						blog.setTitle(name);
						count++;
						addResult(this, new MobileBlog(blog));
					}

					// The count is checked after adding, so this loop adds up to maxresults = 20
					// blogs, plus any direct match.
					if(count>=maxresults){
						break;
					}
				}

			}catch(Exception e){
				// Any failure ends the search; blogs already posted stay in the grid.
				return e;
			}
			return null;
		}

		@Override
		protected void onPreExecute(){
			setBackgroundActivity(true);
		}

		@Override
		protected void onPostExecute(Exception e){
			setBackgroundActivity(false);
			if(e==null){
				adapter.notifyDataSetChanged();
			}else{
				Log.e(this.getClass().getName(), e.getMessage(), e);
				// IOException and its subclasses get the network message; any other failure gets
				// the generic one.
				if(e instanceof IOException){
					showMessage(R.string.error_network);
				}else{
					showMessage(R.string.error_unknown);
				}
			}
		}
	}
}
