/*
 * Shows 500px photo search results in a grid that loads more pages as the user nears the end, and
 * frees thumbnail bitmaps that scroll far out of view. Each page is fetched by the inner
 * Search500Task off the UI thread, first from the network cache and otherwise from Service500, and
 * then handed to addResults. addResults keeps only the results of the task held in currentTask.
 * Long clicks reblog, queue or download a photo according to a setting, plain clicks open a
 * preview, and clicks on the title or bookmark toggle a favorite record for the current term.
 */
package com.galreza.stumblr.prime;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.galroto.px.Photo500;
import com.galroto.px.SearchResponse;
import com.galroto.px.Service500;
import com.galroto.px.StreamResponse;
import com.galroto.px.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.PostPicTask;
import com.galreza.stumblr.tasks.SimpleSet500Callback;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Search500pxFragment extends SearchFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

	private GridView photosGrid;
	private File stateFile;
	private String term;
	private String guid;
	private Bundle args;
	private int position;
	private ArrayList<Photo500> items;
	private Photos500GridAdapter adapter = null;
	private Search500Task currentTask = null;
	private View mContentView;
	/**
	 * Index of the latest page requested; page 0 is the one that resets the grid.
	 */
	private int pageNumber = 0;
	/**
	 * Used both as the page size sent to the service and as the unit of the thumbnail release
	 * window in onScroll.
	 */
	private int pageSize = 20;
	private Handler handler = new Handler();
	protected Photo500 pickedPhoto;
	protected int imageSize = 3;

	/**
	 * The arguments must hold "term"; the fragment searches for this term on its first resume.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		Bundle args = getArguments();
		this.position = args.getInt("position");
		this.term = args.getString("term");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.mContentView = inflater.inflate(R.layout.fragment_viewtag, null);
		this.photosGrid = (GridView) mContentView.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(GridView.SCROLLBARS_INSIDE_OVERLAY);
		photosGrid.setVerticalScrollBarEnabled(false);
		items = new ArrayList<Photo500>();
		adapter = new Photos500GridAdapter((BasicActivity)getActivity(), new SimpleSet500Callback(handler), Session.black ? R.layout.photothumbnaildetailed_black : R.layout.photothumbnaildetailed, 256, 256, items);
		photosGrid.setAdapter(adapter);
		photosGrid.setOnItemClickListener(this);
		photosGrid.setOnItemLongClickListener(this);
		if(Session.black) {
			photosGrid.setHorizontalSpacing(1);
			photosGrid.setVerticalSpacing(1);
			photosGrid.setPadding(0, 0, 0, 0);
			photosGrid.setBackgroundColor(0x00000000);

		}
		return mContentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Runs the search once when the inherited load flag is set, then clears the flag so
			// later resumes keep the results they already have.
			if(load) {
				setTerm(term);
				load = false;
			}
		} catch (Exception e) {
			Log.e("searchFragment", "onResume", e);
		}
	}
	
	@Override
	public SearchFragment setTerm(String term) {
		args = new Bundle();
		args.putString("tag", term);
		// A new search starts only when no task exists yet or the grid is still empty. It asks for
		// the current pageNumber, which is 0 on the first call.
		if(currentTask == null || this.adapter.isEmpty()) {
			currentTask = new Search500Task(-1, term, pageNumber, pageSize, imageSize);
			Session.execute(currentTask);
		}
		return this;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// if you're at the bottom, load results
		if(firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Paging needs at least one full page already shown and no task still running. The
			// pre-increment moves pageNumber to the page that the new task fetches.
			if(totalItemCount >= pageSize && Integer.MAX_VALUE > totalItemCount && (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)) {
				currentTask = new Search500Task(-1, term, ++pageNumber, pageSize, imageSize);
				Session.execute(currentTask);	
			}
		} else {
		
			// release thumbnails of items well above the visible range
			if(firstVisibleItem >= pageSize * 2) {
				try {
					
					for(int j = firstVisibleItem - pageSize * 2; j<firstVisibleItem-pageSize; j++) {
						Photo500 mobilePhoto = this.adapter.getItem(j);
						Bitmap bitmap = mobilePhoto.getThumbnail();
						if(bitmap != null) {
							// Clearing the thumbnail and the queued flag before recycling lets the
							// adapter fetch the image again if the item scrolls back into view.
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							bitmap.recycle();
						}
					}
				} catch(Exception e) {
					
					Log.e("viewblog", "roll", e);
					
				}
			}
			
			// release thumbnails of items well below the visible range
			if(firstVisibleItem + visibleItemCount + pageSize * 2 < totalItemCount) {
				try {
					for(int j = firstVisibleItem + visibleItemCount + pageSize * 2; j<totalItemCount; j++) {
						Photo500 mobilePhoto = this.adapter.getItem(j);
						Bitmap bitmap = mobilePhoto.getThumbnail();
						if(bitmap != null) {
							mobilePhoto.setThumbnail(null);
							mobilePhoto.setAlreadyQueued(false);
							bitmap.recycle();
						}
					}
				} catch(Exception e) {
					Log.e("viewblog", "roll", e);
				}
			}
		}
		
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	
	public boolean onLongClick(View v) {
		return false;
	}

	/**
	 * Returns true in every case, which marks the long click as consumed. Only logged-in users get
	 * the reblog modes; anyone else, or an unknown mode such as the default "save", downloads the
	 * photo.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getAdapter() == adapter) {
			Photo500 item = adapter.getItem(position);
			try {
				if(Session.loggedIn(getActivity())) {
					
					String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");

						if("reblog".equalsIgnoreCase(longClickMode)) {	
							reblog(item);
						} else if("quickreblog".equalsIgnoreCase(longClickMode)) {		
							User fuser = item.getUser();
							// The caption links to the photo page and to the photographer, with
							// every text part HTML-escaped. The description follows after two line
							// breaks when Strings.isNull rejects it.
							String caption = "<a href=\"http://www.500px.com/photo/"+item.getId()+"\">"+htmlText(item.getName())+"</a> by <a href=\"http://500px.com/"+htmlText(fuser.getUsername())+"\">"+htmlText(fuser.getFullname())+"</a>";
							String desc = item.getDescription();
							if(!Strings.isNull(desc)) {
								caption += "<br><br>"+htmlText(desc);
							}
							PostPicTask t = new PostPicTask(getActivity(), item.getImage_url(), caption, false);
							Session.execute(t);
						} else if("quickqueue".equalsIgnoreCase(longClickMode)) {		
							User fuser = item.getUser();
							String caption = "<a href=\"http://www.500px.com/photo/"+item.getId()+"\">"+htmlText(item.getName())+"</a> by <a href=\"http://500px.com/"+htmlText(fuser.getUsername())+"\">"+htmlText(fuser.getFullname())+"</a>";
							String desc = item.getDescription();
							if(!Strings.isNull(desc)) {
								caption += "<br><br>"+htmlText(desc);
							}
							// Same as quickreblog, except that PostPicTask gets true instead of
							// false as its last argument.
							PostPicTask t = new PostPicTask(getActivity(), item.getImage_url(), caption, true);
							Session.execute(t);
						} else {
							Session.download(getActivity(), item);
						}
				} else {
					
					Session.download(getActivity(), item);
					
				}
			} catch(Exception e) {
				Log.e("SDf", "sdf", e);
			}
		}
		return true;
	}
	
	public void reblog(Photo500 item) {
		try {
			User fuser = item.getUser();
			String caption = "<a href=\"http://www.500px.com/photo/"+item.getId()+"\">"+htmlText(item.getName())+"</a> by <a href=\"http://500px.com/"+htmlText(fuser.getUsername())+"\">"+htmlText(fuser.getFullname())+"</a>";
			String desc = item.getDescription();
			if(!Strings.isNull(desc)) {
				caption += "<br><br>"+htmlText(desc);
			}
			PostPicTask t = new PostPicTask(getActivity(), item.getImage_url(), caption, false);
			Session.execute(t);
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage(), e);
		}	
	}
	
	/**
	 * Escapes HTML special characters with TextUtils.htmlEncode and passes null through unchanged.
	 */
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * Sets the bookmark label from whether a "500px Category" favorite exists for the current
	 * term. Any failure, such as a missing view, is only logged.
	 */
	private void updateBookmark() {
		try {
			TextView bookmark = (TextView) findViewById(R.id.bookmark);
			SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(getActivity());
			FavoriteRecord record = FavoriteRecord.get(dao, "500px Category", term);
			if(record == null) {
				bookmark.setText(R.string.bookmark);
			} else {
				bookmark.setText(R.string.bookmarked);
			}
		} catch (Exception e) {
			Log.e("search", "bookmarks", e);
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(parent.getAdapter() == adapter) {
			Photo500 item = adapter.getItem(position);
			if(item != null) {
				// Remembered so that cleanUp keeps this photo's thumbnail while the preview is
				// open.
				pickedPhoto = item;
				try {
					ImageView iv = (ImageView) view.findViewById(R.id.icon);
					if(iv != null) { 
						// Only works when the cell shows a BitmapDrawable; any other drawable
						// throws, and the catch logs it.
						Session.lastBitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
					}	
				} catch (Exception e) {
					Log.e(this.getClass().getName(), e.getMessage(), e);
				}
				try {
					Bundle args = new Bundle();
					args.putInt("userid", -1);
					args.putString("term", this.term);
					args.putInt("imagesize", imageSize);
					((BasicActivity)getActivity()).showPreview(adapter, position, pageNumber, pageSize, 0, args);
				} catch (Exception e) {
					Log.e(this.getClass().getName(), e.getMessage(), e);
				}
			}
		}
	}
	
	public void onClick(View view) {
		if(view.getId() == R.id.title || view.getId() == R.id.bookmark) {
			// toggle the bookmark off the UI thread, then refresh its label
			Runnable r = new Runnable() {
				public void run() {
					try {
						SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(getActivity());
						FavoriteRecord record = FavoriteRecord.get(dao, "500px Category", term);
						if(record == null) {
							// A new favorite uses the term as its name, title and url, with both
							// timestamps set to now.
							FavoriteRecord record1 = new FavoriteRecord();
							record1.setType("500px Category");
							record1.setName(term);
							record1.setTitle(term);
							record1.setUrl(term);
							record1.setModified(System.currentTimeMillis());
							record1.setCreated(System.currentTimeMillis());
							dao.save(record1);
						} else {
							dao.delete(record.getLuid());
						}
						Runnable r = new Runnable() {
							public void run() {
								updateBookmark();
							}
						};
						handler.post(r);
					} catch (Exception e) {
						Log.e("b", "u", e);
					}
				}
			};
			Session.photoThumbnailFetcher.execute(r);
		}
	}
	
	public void addResults(Search500Task task, Photo500[] photos) {
		// Results from an older task or a null array are dropped, so a slow earlier search cannot
		// mix into the current grid.
		if(task == currentTask && photos != null) {
			// first page replaces any previous results
			if(task.getPageNumber()==0) {
				adapter.clear();
				photosGrid.smoothScrollToPosition(0);
				// The scroll listener is attached only after the first page arrives, so onScroll
				// cannot request further pages before then.
				photosGrid.setOnScrollListener(this);
			}
			for(Photo500 photo : photos) {
				adapter.add(photo);
			}
		}
	}


	public void onStart() {
		super.onStart();
		if(adapter != null) {
			// Redraws the grid, since cleanUp may have cleared thumbnails while the fragment was
			// stopped.
			adapter.notifyDataSetChanged();
		}
	}

	public void onStop() {
		try {
			super.onStop();
			cleanUp();
		} catch(Exception e) {
			Log.e("SearchStream", "stop", e);
		}
	}

	public void onDestroy() {
		// After this no task matches currentTask, so late results are ignored and a late failure
		// leaves the page count alone.
		currentTask = null;
		super.onDestroy();
	}
	
	/**
	 * All references are cleared first and the bitmaps are recycled in a second loop. The picked
	 * photo is skipped so the preview keeps its image.
	 */
	protected void cleanUp() {
		try {	
			List<Bitmap> bms = new ArrayList(); 
			int stop = this.adapter.getCount();
			for(int j = 0; j < stop; j++) {
				Photo500 mp = this.adapter.getItem(j);
				if(mp != pickedPhoto) {
					Bitmap bm = mp.getThumbnail(); 
					if(bm != null) {
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}
			for(Bitmap b : bms) {
				b.recycle();
			}
		} catch(Exception e) {
			Log.e("searchstream", "destroy", e);
		}
	}
	
	/**
	 * Fetches one page for a term and category. It returns any exception instead of throwing it,
	 * so onPostExecute can report the error on the UI thread.
	 */
	class Search500Task extends AsyncTask<Void, Void, Exception> {

		private String term;
		private int pageNumber;
		private int pageSize;
		private int category;
		private Photo500[] photos;
		private int imageSize;

		public Search500Task(int category, String term, int pageNumber, int pageSize, int imageSize) {
			this.term = term;
			this.pageNumber = pageNumber;
			this.pageSize = pageSize;
			this.category = category;
			this.imageSize = imageSize;
		}
		
		/**
		 * Leaves every field at its default value: null term, page 0, size 0 and category 0.
		 */
		public Search500Task() { }

		protected Exception doInBackground(Void... params) {
			try {
				// For term "cats", category -1 and page 2 the key is "search.cats.-1.2". Each page
				// is cached on its own.
				String key = "search."+term+"."+category+"."+pageNumber;
				photos = (Photo500[]) CacheHelper.NETWORK.get(key);
				if(photos == null) {
					String sort = Session.getSettings(getActivity()).getString("sort", "created_at");
					// A category found in Service500.FEATURES reads that feature's stream.
					// Otherwise -100 selects getCategory, and any other value, including the -1
					// used in this file, runs a text search.
					Tuple<Integer, String, String> tuple = Service500.FEATURES.get(category);
					if(tuple == null) {
						if(category == -100) {
							StreamResponse sr = Service500.instance.getCategory(getActivity(), term, pageNumber, pageSize, imageSize, sort);
							photos = sr.getPhotos();
						} else {
							SearchResponse sr = Service500.instance.find(getActivity(), term, pageNumber, pageSize, imageSize, sort);
							photos = sr.getPhotos();					
						}
					} else {
						StreamResponse sr;
						// terms of the form "<feature>, <include>, <exclude>" filter the feature stream
						if(term.startsWith(tuple.second+',')) {
							String[] parts = term.split(", ");
							String include = "All".equals(parts[1]) ? null : parts[1];
							String remove = "None".equals(parts[2]) ? null : parts[2];
							sr = Service500.instance.getStream(getActivity(), tuple.first, include, remove, pageNumber, pageSize, imageSize, sort);
						} else {
							sr = Service500.instance.getStream(getActivity(), tuple.first, pageNumber, pageSize, imageSize, sort);
						}
						photos = sr.getPhotos();
					}
				}
				// Logs the number of photos found and stores the page in the cache, including
				// pages that came from it.
				if(photos!=null) {
					AnalyticsUtils.getInstance(getActivity()).trackEvent("Search", "500pxSearch", term, photos.length);
					CacheHelper.NETWORK.put(key, photos);
				}
			} catch (Exception e) {
				return e;
			}
			return null;
		}


		public int getPageNumber() {
			return pageNumber;
		}

		public void setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
		}

		protected void onPreExecute() {
			// Turns the inherited background-activity indicator on for the task's run, and
			// onPostExecute turns it off.
			setBackgroundActivity(true);
		}

		protected void onPostExecute(Exception e) {
			setBackgroundActivity(false);
			if(e == null) {
				addResults(this, photos);
			} else {
				Log.e(getClass().getName(), e.getMessage(), e);
				// A failed page is rolled back. If page 3 fails, pageNumber returns to 2, so the
				// next scroll asks for page 3 again.
				if(this == currentTask && pageNumber > 0) {
					Search500pxFragment.this.pageNumber = pageNumber - 1;
				}
				// Network errors (IOException) get their own message, and every other error gets a
				// general one.
				if(e instanceof IOException) {
					showMessage(R.string.error_network, new Object[0]);
				} else {
					showMessage(R.string.error_unknown, new Object[0]);
				}
			}
		}
	}

}
