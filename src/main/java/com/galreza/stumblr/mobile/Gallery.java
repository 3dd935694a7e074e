/*
 * Pages through Service500 photos in a ViewPager, with a drawer of categories that restarts the
 * listing at page 0. Each PhotoFetcher loads one page, trying CacheHelper.NETWORK first, and
 * reports through started, finished and failed. Only the task held in fetcher may change model,
 * the list GalleryPreviewFragmentAdapter also reads. Selecting the last page fetches the next one,
 * a failure rolls the page counter back, and page 0 gets a trailing id -1 entry shown as an ad.
 * The model is saved to a JSON file on pause and restored, with the page number, when recreated
 * from saved state.
 */
package com.galreza.stumblr.mobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.ui.TouchImageView;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.JTumblr;
import com.galroto.px.Photo500;
import com.galroto.px.Service500;
import com.galroto.px.StreamResponse;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.view.util.AstrientViewPager;
import com.galreza.stumblr.view.util.ScrollChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

@SuppressWarnings("unchecked")
public class Gallery extends BasicActivity implements ScrollChecker, AdapterView.OnItemClickListener, com.galreza.stumblr.tasks.Callback<Gallery.PhotoFetcher>, ViewPager.OnPageChangeListener {

	/**
	 * Holds the JSON model under the app files directory in state/gallery.vpjson; written in
	 * onPause and read only when onCreate receives a saved Bundle.
	 */
	private File stateFile;
	private String guid;
	/**
	 * The most recently started fetch. Events from any other PhotoFetcher are ignored by started
	 * and finished, and failed rolls back the page only for this one.
	 */
	private PhotoFetcher fetcher;
	/**
	 * Shared by reference with fragmentAdapter, so after the adapter is built the list must be
	 * changed in place with clear and add, not reassigned.
	 */
	private ArrayList<Photo500> model = new ArrayList<Photo500>();
	private GalleryPreviewFragmentAdapter fragmentAdapter;
	private ListView categories;
	private AstrientViewPager fragmentViewPager;
	private int position;
	/**
	 * Zero-based page last requested; incremented in onPageSelected and rolled back in failed.
	 */
	private int pageNumber = 0;
	private int pageSize = 50;
	private String feature = "popular";
	private String category = null;
	private SlidingDrawer slidingDrawer;
	private int imageSize = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery);
		try {
			guid = "gallery";

			File stateDir = new File(getFilesDir(), "state");
			stateDir.mkdirs();
			stateFile = new File(stateDir, guid + ".vpjson");

			// Restore the saved page number and photos
			if (savedInstanceState != null) {
				// Photos are restored only on recreation with state; a fresh launch fetches
				// instead of reading a file left on disk.
				pageNumber = savedInstanceState.getInt("pagenumber", 0);
				if (stateFile.exists()) {
					ObjectMapper mapper = Session.getObjectMapper();
					TypeFactory tf = mapper.getTypeFactory();
					model = (ArrayList<Photo500>) JTumblr.instance.parseFile(stateFile, tf.constructCollectionType(ArrayList.class, Photo500.class));
				}
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "viewm", e);

			showMessage(e.getMessage());
		}

		fragmentViewPager = (AstrientViewPager) findViewById(R.id.fragmentpager);
		fragmentViewPager.setScrollChecker(Gallery.this);

		fragmentAdapter = new GalleryPreviewFragmentAdapter(getSupportFragmentManager(), model);

		// An empty model triggers a fetch of pageNumber, which is 0 unless it was restored from
		// the Bundle.
		if (model.isEmpty()) {
			fetcher = new PhotoFetcher(Gallery.this, feature, category, null, pageNumber, pageSize, imageSize);
			fetcher.execute((Void) null);
		}

		// We queue the adapter
		new Handler().post(new Runnable() {

			public void run() {

				// Run from a posted Runnable, so the adapter is attached after onCreate returns.
				// The current item moves to position only if the pager is still on item 0 and that
				// item exists.
				fragmentViewPager.setAdapter(fragmentAdapter);
				fragmentViewPager.setOnPageChangeListener(Gallery.this);

				if ((fragmentAdapter.getCount() > position) && fragmentViewPager.getCurrentItem() == 0)
					fragmentViewPager.setCurrentItem(position);
			}

		});
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.catrow);
		// Category names are the values of Service500's category map, in its iteration order.
		for (String item : Service500.getCategories().values())
			adapter.add(item);
		categories = (ListView) findViewById(R.id.content);
		categories.setOnItemClickListener(this);
		categories.setAdapter(adapter);


		
		slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer1);
		
		// Pick the feature from the current minute
		String[] features = new String[] {"popular", "upcoming", "editors", "fresh_today"};
		// Minute modulo 4 picks the feature, e.g. minute 37 gives 37 % 4 = 1, "upcoming".
		int onSecond= Calendar.getInstance().get(Calendar.MINUTE) % features.length;
		// Assigned after any initial fetch in this method was created, so it affects only fetches
		// started later.
		this.feature = features[onSecond];
		
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			// Persist the loaded photos
			JTumblr.instance.toFile(stateFile, model);
		} catch (Exception e) {
			Log.e("userStream", "save", e);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.content) {
			// The clicked text becomes the category, and page 0 is requested so finished replaces
			// the model rather than appending to it.
			category = String.valueOf(parent.getAdapter().getItem(position));
			pageNumber = 0;
			fetcher = new PhotoFetcher(Gallery.this, feature, category, null, pageNumber, pageSize,imageSize);
			fetcher.execute((Void) null);
			slidingDrawer.close();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {

		super.onSaveInstanceState(bundle);

		// Here we save the vp context
		try {

			bundle.putInt("pagenumber", pageNumber);
		} catch (Exception e) {
			Log.e("userStream", "save", e);
		}

	}

	public void onPageScrollStateChanged(int arg0) {
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	public void onPageSelected(int number) {
		// Needs the selected page to be the last entry and the model to hold at least a full page.
		// With pageSize 50, page 0 leaves 51 entries (50 photos plus the ad), so selecting index
		// 50 requests page 1.
		if ((number >= (model.size() - 1)) && (model.size() >= pageSize)) {
			// A fetch still pending or running blocks a second request, so one page is not
			// requested twice.
			if ((fetcher == null) || (fetcher.getStatus() == AsyncTask.Status.FINISHED)) {
				fetcher = new PhotoFetcher(Gallery.this, feature, category, null, ++pageNumber, pageSize, imageSize);
				fetcher.execute((Void) null);
			}
		}
	}

	public void started(PhotoFetcher item) {
		if (item == fetcher)
			setBackgroundActivity(true);
	}

	public void finished(PhotoFetcher item) {
		// Cleared for any fetcher, even a stale one, while started sets it only for the current
		// one.
		setBackgroundActivity(false);
		if (item == fetcher) {
			Photo500[] photoPage = item.photos;
			if (photoPage != null) {
				// Page 0 replaces the model; later pages are appended.
				if (item.getPageNumber() == 0) {
					model.clear();
				}
				for (Photo500 photo : photoPage) {
					model.add(photo);
				}
				fragmentAdapter.notifyDataSetChanged();
				// Back to the first page
				if (item.getPageNumber() == 0) {
					fragmentViewPager.setCurrentItem(0, false);
					fragmentViewPager.invalidate();

					// We add the ad
					Photo500 ad = new Photo500();
					ad.setId(-1);
					model.add(ad);
					fragmentAdapter.notifyDataSetChanged();

				}

			}
		}
	}

	public void failed(PhotoFetcher item) {

		setBackgroundActivity(false);
		// Undoes the increment from onPageSelected, so the same page is retried the next time the
		// last item is selected; page 0 is never decremented.
		if ((item == fetcher) && (item.getPageNumber() > 0))
			pageNumber = item.getPageNumber() - 1;
	}

	public boolean shouldScroll(MotionEvent event) {
		boolean returnValue = true;
		try {
			// We find the Active Preview Fragment
			View fragmentView = fragmentViewPager.getFocusedChild();
			TouchImageView touchImage;
			for (int i = 0, stop = fragmentViewPager.getChildCount(); i < stop; i++) {
				View childView = fragmentViewPager.getChildAt(i);
				if (childView != null) {
					childView = childView.findViewById(R.id.fragmentmain);
					// A child whose fragmentmain view carries the current index under R.id.handle
					// is taken as the visible page.
					if (childView != null && Integer.valueOf(fragmentViewPager.getCurrentItem()).equals(childView.getTag(R.id.handle))) {
						fragmentView = childView;
						break;
					}
				}
			}

			if (fragmentView != null) {

				touchImage = (TouchImageView) fragmentView.findViewById(R.id.preview);
				SlidingDrawer drawer = (SlidingDrawer) fragmentView.findViewById(R.id.slidingDrawer1);
				// An open drawer, or an image that can still pan with this event, keeps the
				// gesture for the fragment; any exception leaves swiping enabled.
				if ((drawer != null) && drawer.isOpened())
					returnValue = false;
				else if (touchImage != null && touchImage.canMove(event))
					returnValue = false;

			}
		} catch (Exception e) {
			Log.e("viewblog", "roll", e);

		}
		return returnValue;
	}

	class PhotoFetcher extends AsyncTask<Void, Void, Exception> {

		/**
		 * The page this task loads; finished and failed read it to decide between replacing,
		 * appending or rolling back.
		 */
		private int pageNumber;
		private int pageSize;
		private Photo500[] photos;
		private com.galreza.stumblr.tasks.Callback<PhotoFetcher> callback;
		private String sort;
		private int imageSize;
		private String feature;
		private String category;

		/**
		 * The feature and category arguments are stored, so doInBackground uses the values given
		 * when the fetcher was created.
		 */
		public PhotoFetcher(com.galreza.stumblr.tasks.Callback<PhotoFetcher> callback, String feature, String category, String sort, int pageNumber, int pageSize, int imageSize) {
			this.pageNumber = pageNumber;
			this.pageSize = pageSize;
			this.sort = sort;
			this.imageSize = imageSize;
			this.feature = feature;
			this.category = category;
			this.callback = callback;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Exception returnValue = null;

			try {
				// Java concatenation turns a null category into "null", e.g. category null,
				// feature popular, page 0 gives "photosf.null.popular.0".
				String key = "photosf." + category + "." + feature + "." + pageNumber;
				photos = (Photo500[]) CacheHelper.NETWORK.get(key);

				if (photos == null) {
					// A null sort becomes "rating"; every fetcher Gallery creates passes null.
					sort = Strings.ifNull(sort, "rating");
					StreamResponse response = Service500.instance.getStream(feature, category, null, pageNumber, pageSize,
							imageSize, sort);
					photos = response.getPhotos();
					// Only a non-null page is cached, so a response without photos is fetched
					// again next time.
					if (photos != null)
						CacheHelper.NETWORK.put(key, photos);
				}
			} catch (Exception e) {
				// The exception is returned rather than thrown, so onPostExecute on the UI thread
				// can report it.
				returnValue = e;
			}
			return returnValue;
		}

		public int getPageNumber() {
			return pageNumber;
		}

		public void setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
		}

		@Override
		protected void onPreExecute() {
			callback.started(this);

		}

		@Override
		protected void onPostExecute(Exception exception) {
			// finished and failed run on the UI thread, where the model and views may be changed.
			if (exception == null) {

				callback.finished(this);
			} else {
				callback.failed(this);
				Log.e(this.getClass().getName(), exception.getMessage(), exception);

				// An IOException is shown as a network error; anything else as an unknown error.
				if (exception instanceof IOException)
					showMessage(Gallery.this, R.string.error_network);
				else
					showMessage(Gallery.this, R.string.error_unknown);
			}
		}

	}

}
