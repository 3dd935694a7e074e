/*
 * Shows a tag's photos in a grid that loads more pages as the user scrolls. setTerm starts the
 * first PhotoFetcher. Its finished callback adds the photos through the adapter, moves the
 * `before` timestamp back to the last post and attaches this fragment as scroll listener. onScroll
 * then fetches later pages near the end and frees thumbnails far from the visible rows. The
 * instance is retained, so items, fetcher and paging state outlive view recreation. onStop frees
 * every thumbnail except the one last tapped.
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

public class SearchTaggedFragment extends SearchFragment implements Callback<PhotoFetcher>, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

	private View mContentView;
	private GridView photosGrid;
	private String tag;

	private PhotosGridAdapter adapter = null;
	private MobilePhoto pickedPhoto;

	/**
	 * Index of the last page requested; onScroll pre-increments it for each new fetch, and it is
	 * also handed to the preview.
	 */
	private int pageNumber = 0;
	private int pageSize = 20;

	private PhotoFetcher fetcher;
	private ArrayList<MobilePhoto> items;
	private Bundle args;

	private Handler handler = new Handler();
    /**
     * Consecutive fetches that returned nothing; once it reaches 5, onScroll stops requesting
     * pages.
     */
    private int noDataCount = 0;
    /**
     * Timestamp in seconds, sent as the "before" argument so each page starts older than the last
     * post already shown.
     */
    private long before = System.currentTimeMillis()/1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps items and fetcher while the view is rebuilt, so
		// onCreateView reuses the list instead of refetching.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState){
		this.mContentView = inflator.inflate(R.layout.fragment_viewtag, null);

        this.photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);

        if(items==null) items = new ArrayList<MobilePhoto>();
        adapter = new PhotosGridAdapter((BasicActivity)getActivity(), new SimpleSetCallback(handler), new LoadImageCallback(handler), Session.black? R.layout.blogthumbnail2_black: R.layout.blogthumbnail2, 256, 256, items);
        photosGrid.setAdapter(adapter);
        photosGrid.setOnItemClickListener(this);
        photosGrid.setOnItemLongClickListener(this);
        // Items kept by the retained instance page on from where they stopped.
        if(!items.isEmpty()) photosGrid.setOnScrollListener(this);
        
        if(Session.black){
        	photosGrid.setHorizontalSpacing(1);
        	photosGrid.setVerticalSpacing(1);
        	photosGrid.setPadding(0,0,0,0);
        	photosGrid.setBackgroundColor(0);
        }
		return mContentView;
	}

	@Override
	public SearchFragment setTerm(String term) {
		this.tag = term;
		args = new Bundle();
		args.putString("tag", term);
		// Starts a fetch only when none exists yet or the grid is empty, so a retained fragment
		// given the same term again does not reload. When fetcher is set, adapter must already
		// exist.
		if(fetcher==null || adapter.isEmpty()){
			fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 5, args, pageNumber, pageSize);
	        Session.execute(fetcher);
		}
		return this;
	}

	@Override
	public void started(PhotoFetcher item){
		setBackgroundActivity(true);
	}

	@Override
	public void finished(PhotoFetcher fetcher) {
		setBackgroundActivity(false);
		// Results from a fetcher that has since been replaced are ignored, though the busy
		// indicator is still cleared.
		if(fetcher==this.fetcher){
			List<MobilePhoto> result = fetcher.getPhotos();
			if(result==null || result.isEmpty()){
			    noDataCount++;
			}else{
			    noDataCount=0;
			    for(MobilePhoto mp: result){
					adapter.add(mp);
				}
                Post last = fetcher.getLast();
                if(last!=null){
                    before = last.getTimestamp();
                }
                // The scroll listener is attached only after the first non-empty page, so an empty
                // grid never triggers paging.
                photosGrid.setOnScrollListener(this);
            }
		}
	}

	@Override
	public void failed(PhotoFetcher item){
		setBackgroundActivity(false);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastVisibleItem = firstVisibleItem + visibleItemCount;
        // Fires within one item of the end: with 40 items, first visible 30 and 9 visible,
        // lastVisibleItem is 39 >= 39.
        if(lastVisibleItem >= totalItemCount-1){
            if(noDataCount<5){
                // A new page is requested only when the previous fetcher has finished and reported
                // more data, so scroll events never stack up concurrent fetches.
                if(fetcher==null || (fetcher.moreData() && fetcher.getStatus()==AsyncTask.Status.FINISHED)){
                    args.putLong("before",before);
                    fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 5, args, ++pageNumber, pageSize);
                    Session.execute(fetcher);
                }
            }
        }else{
            // Frees thumbnails two pages behind the top: with pageSize 20 and first visible 50,
            // indices 10 to 29 are cleared. Resetting alreadyQueued lets them load again when
            // scrolled back.
            if(firstVisibleItem>=pageSize*2){
                try{
                    for(int i=firstVisibleItem-(pageSize*2);i<(firstVisibleItem-pageSize);i++){
                        MobilePhoto mobilePhoto = adapter.getItem(i);
                        Bitmap b = mobilePhoto.getThumbnail();
                        if(b!=null){
                            mobilePhoto.setThumbnail(null);
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                }catch(Exception e){
                    Log.e("viewblog","roll",e);
                }
            }
            // Frees everything from two pages past the bottom to the end: with first 50, 10
            // visible and 200 items, 100 < 200, so indices 100 to 199 are cleared.
            if( (firstVisibleItem + visibleItemCount + (pageSize*2)) < totalItemCount){
                try{
                    for(int i=lastVisibleItem+(pageSize*2);i<totalItemCount;i++){
                        MobilePhoto mobilePhoto = adapter.getItem(i);
                        Bitmap b = mobilePhoto.getThumbnail();
                        if(b!=null){
                            mobilePhoto.setThumbnail(null);
                            mobilePhoto.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
                }catch(Exception e){
                    Log.e("viewblog","roll",e);
                }
            }
        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public boolean onLongClick(View view) {
        if (view.getId() == R.id.title) {
        	// A long press on the title restarts paging from the current time at page 0; it runs
        	// only when no fetch is in progress.
        	before = System.currentTimeMillis()/1000;
        	pageNumber = 0;
        	if (fetcher==null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
        		args.putLong("before",before);
        		fetcher = new PhotoFetcher((BasicActivity) getActivity(), this, 5, args, pageNumber, pageSize);
        		Session.execute(fetcher);
        	} 
        }
        // Returning false leaves the long press unconsumed for other handlers.
        return false;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position, long id) {
		MobilePhoto mp = adapter.getItem(position);
		if(mp!=null){
			if(Session.loggedIn(getActivity())){
				// Reads the action from settings, default "save"; that value and any unrecognised
				// one fall through to a download.
				final String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");
				
				if("like".equalsIgnoreCase(longClickMode)){
					LikeTask like = new LikeTask((BasicActivity) getActivity(), mp);
					Session.execute(like);
				}else if("reblog".equalsIgnoreCase(longClickMode)){
					Post post = mp.getPost();
					if(post!=null){
						Intent reblog = new Intent(getActivity(), Reblog.class);
						reblog.putExtra("id", String.valueOf(post.getId()));
						reblog.putExtra("reblogkey", post.getReblog_key());
						startActivity(reblog);
					}
				}else if("quickreblog".equalsIgnoreCase(longClickMode)){
					Post post = mp.getPost();
					if(post!=null){
						ReblogTask rt = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
						rt.setFinish(false);
						Session.execute(rt);
					}
				}else if("quickqueue".equalsIgnoreCase(longClickMode)){
					Post post = mp.getPost();
					if(post!=null){
						ReblogTask rt = new ReblogTask(getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true);
						rt.setFinish(false);
						Session.execute(rt);
					}
				}else if("remix".equalsIgnoreCase(longClickMode)){
					PrepareRemixTask prm = new PrepareRemixTask((BasicActivity) getActivity(), mp);
					Session.execute(prm);
				}else{
					Session.download(getActivity(), this.tag, mp);
				}
			}else{
				// Signed-out users can only download, whatever the setting.
				Session.download(getActivity(), this.tag, mp);
			}
		}
		// Consumes the long press so no item click follows it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MobilePhoto mp = adapter.getItem(position);
		if(mp!=null){
			// Remembered so cleanUp keeps this photo's thumbnail for the preview.
			pickedPhoto = mp;
			if(mp!=null){
				((BasicActivity)getActivity()).showPreview(adapter, position, pageNumber, pageSize, 5, args);
			}
		}
	}

	private void cleanUp() {
		try{
	        fetcher = null;

            // Bitmaps are collected first and recycled only after every reference is cleared, so
            // no photo keeps pointing at a recycled bitmap.
            List<Bitmap> bms = new ArrayList<Bitmap>();

            int stop = adapter.getCount();
            for(int i=0;i<stop;i++){
                MobilePhoto mp = (MobilePhoto) adapter.getItem(i);
                if(mp!=pickedPhoto){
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
		}catch(Exception e){
			Log.e("viewblog","cleanUp",e);
		}
    }

    @Override
    public void onStart(){
        super.onStart();
        
        // Rebinds the grid so rows whose thumbnails onStop dropped are redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop(){
        cleanUp();
        super.onStop();
    }
}
