/*
 * Runs a search screen for one term: it shows the term, pages through one search fragment per
 * enabled source, toggles a saved bookmark for the term and shows a banner ad. onCreate builds the
 * source list from settings before handing it to the pager adapter, which creates fragments on
 * demand with the term, page position and a term-derived guid. Bookmark state is read on the main
 * thread, while toggling runs on a background executor and posts the label refresh back through
 * the shared Handler. The ad container holds one of two ad views at a time, tracked by
 * amazonAdEnabled and switched by the ad callbacks.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;

import java.util.ArrayList;

public class Search extends BasicActivity implements AdListener, ViewPager.OnPageChangeListener, View.OnLongClickListener, View.OnClickListener {
	private ViewPager mPager;
	private ScreenSlidePagerAdapter mPagerAdapter;
	private String term;
	private Handler handler = new Handler();
	/**
	 * Shared by every page of this screen; the same term always yields the same value, e.g. "a"
	 * gives "search97", and different terms can share one.
	 */
	private String guid;
	private AdLayout adView;
	private AdView admobAdView;
	private AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
	private ViewGroup adViewContainer;
	/**
	 * True while the Amazon view is the one inside adViewContainer; the ad callbacks read it to
	 * decide whether the views must be swapped.
	 */
	private boolean amazonAdEnabled;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(Session.black ? R.layout.search_black : R.layout.search);

		// A missing "term" extra leaves term null, and the hashCode call below then throws.
		term = getIntent().getStringExtra("term");
		guid = "search" + term.hashCode();
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(term);
		title.setOnLongClickListener(this);
		TextView description = (TextView) findViewById(R.id.description);

		FragmentManager fm = getSupportFragmentManager();
		boolean cloudSearch = Session.getSettings(this).getBoolean("search.cloudsearch", true);
		boolean cloudSearchFilter = Session.getSettings(this).getBoolean("search.cloudfilter", true);
		boolean imageboards = Session.getSettings(this).getBoolean("plugins.imageboards", false);
		boolean imageboardsSafe = Session.getSettings(this).getBoolean("plugins.imageboards.safe", true);
		// Page order follows add order. There are six fixed sources; "web" adds one, and
		// "deviantart", "booru" and "moniker" add up to three more, giving 6 to 10 pages.
		mPagerAdapter = new ScreenSlidePagerAdapter(fm);
		mPagerAdapter.add("tumblr");
		if (cloudSearch) {
			mPagerAdapter.add("web");
		}
		mPagerAdapter.add("blogs");
		mPagerAdapter.add("brilliance");
		mPagerAdapter.add("instagram");
		mPagerAdapter.add("imgur");
		mPagerAdapter.add("flickr");
		// Image board pages appear only when the cloud filter is off; booru and moniker also
		// require safe mode off.
		if (!cloudSearchFilter && imageboards) {
			mPagerAdapter.add("deviantart");
			if (!imageboardsSafe) {
				mPagerAdapter.add("booru");
				mPagerAdapter.add("moniker");
			}
		}
		mPager = (ViewPager) findViewById(R.id.viewpager);
		mPager.setAdapter(mPagerAdapter);
		// Keeps one page on each side of the current one alive, so neighbouring searches are
		// already loaded when swiped to.
		mPager.setOffscreenPageLimit(1);

		Runnable r = new Runnable() {
			@Override
			public void run() {
				updateBookmark();
			}
		};
		// Posted rather than called, so the label is set on a later turn of the main loop, after
		// onCreate returns.
		handler.post(r);

		findViewById(R.id.bookmark).setOnClickListener(this);
		
		AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
		AdRegistration.enableTesting(false);
		adView = new AdLayout(this, AdSize.SIZE_320x50);
		adView.setListener(this);
		admobAdView = new AdView(this, com.google.ads.AdSize.SMART_BANNER, "YOUR_ADMOB_AD_UNIT_ID");
		adViewContainer = (ViewGroup)findViewById(R.id.ad_view);
		// The Amazon view starts in the container; onAdFailedToLoad swaps it out if no ad arrives.
		amazonAdEnabled = true;
		adViewContainer.addView(adView);
		adView.loadAd(adTargetingOptions);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			adView.setListener(null);
			adView.destroy();
		} catch (Throwable t) {
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	public boolean onLongClick(View arg0) {
		// Returning false leaves the long press unconsumed.
		return false;
	}

	/**
	 * Pager adapter that creates one search fragment per registered search type.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<String> types = new ArrayList<String>();

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void destroy() {
		}

		@Override
		public Fragment getItem(int position) {
			SearchFragment sf = null;
			try {
				// The type at this position picks the fragment class; any type not matched below,
				// including "tumblr", gets the tag search fragment.
				String type = types.get(position);
				if ("web".equals(type)) {
					sf = new SearchWebFragment();
				} else if ("500px".equals(type) || "brilliance".equals(type)) {
					sf = new Search500pxFragment();
				} else if ("reddit".equals(type)) {
					sf = new SearchImgurFragment();
				} else if ("imgur".equals(type)) {
					sf = new SearchRedditFragment();
				} else if ("flickr".equals(type)) {
					sf = new SearchFlickrFragment();
				} else if ("blogs".equals(type)) {
					sf = new SearchTumblrBlogsFragment();
				} else if ("moniker".equals(type)) {
					sf = new SearchStumblrBlogsFragment();
				} else if ("deviantart".equals(type)) {
					sf = new SearchDeviantFragment();
				} else if ("booru".equals(type)) {
					sf = new SearchBooruFragment();
				} else if ("instagram".equals(type)) {
					sf = new SearchInstagramFragment();
				} else {
					sf = new SearchTumblrTagsFragment();
				}
				Bundle args = new Bundle();
				// Fragments receive the term without surrounding whitespace, while the title and
				// the bookmark use it untrimmed.
				args.putString("term", term.trim());
				args.putInt("position", position);
				args.putString("guid", guid);
				sf.setArguments(args);
			} catch (Exception e) {
				Log.e("fragadapt", "getfrag", e);
			}
			// Returns null when any step above throws, for example on an out-of-range position.
			return sf;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return types.get(position);
		}

		@Override
		public int getCount() {
			return types.size();
		}

		public void add(String type) {
			types.add(type);
		}
	}

	private void updateBookmark() {
		try {
			TextView bookmark = (TextView) findViewById(R.id.bookmark);
			SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(this);
			// A record of type "search" named with the exact term marks the term as bookmarked;
			// the label switches between the two strings accordingly.
			FavoriteRecord record = FavoriteRecord.get(dao, "search", term);
			if (record == null) {
				bookmark.setText(R.string.bookmark);
			} else {
				bookmark.setText(R.string.bookmarked);
			}
		} catch (Exception e) {
			Log.e("search", "bookmarks", e);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.bookmark) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						SimpleDAO<FavoriteRecord> dao = FavoriteRecord.getDao(Search.this);
						FavoriteRecord record = FavoriteRecord.get(dao, "search", term);
						// Toggles the bookmark: saves a new record when none exists, otherwise
						// deletes the existing one by its luid.
						if (record == null) {
							record = new FavoriteRecord();
							record.setType("search");
							record.setName(term);
							record.setTitle(term);
							record.setUrl(term);
							// Created and modified come from two separate clock reads, so they may
							// differ by a millisecond.
							record.setModified(System.currentTimeMillis());
							record.setCreated(System.currentTimeMillis());
							dao.save(record);
						} else {
							dao.delete(record.getLuid());
						}
						Runnable r = new Runnable() {
							@Override
							public void run() {
								updateBookmark();
							}
						};
						// The label update is posted back to the main thread, because views must
						// not be changed from the executor thread.
						handler.post(r);
					} catch (Exception e) {
						Log.e("b", "u", e);
					}
				}
			};
			Session.photoThumbnailFetcher.execute(r);
		}
	}

	@Override
	public void onAdCollapsed(Ad arg0) {
	}

	@Override
	public void onAdDismissed(Ad arg0) {
	}

	@Override
	public void onAdExpanded(Ad arg0) {
	}

	@Override
	public void onAdFailedToLoad(Ad arg0, AdError arg1) {
		// The first failure swaps the AdMob view into the container; every failure requests a new
		// AdMob ad, even when it is already showing.
		if (amazonAdEnabled) {
			amazonAdEnabled = false;
			adViewContainer.removeView(adView);
			adViewContainer.addView(admobAdView);
		}
		admobAdView.loadAd(new AdRequest());
	}

	@Override
	public void onAdLoaded(Ad arg0, AdProperties arg1) {
		// A later successful Amazon load puts the Amazon view back in place of the AdMob one.
		if (!amazonAdEnabled) {
			amazonAdEnabled = true;
			adViewContainer.removeView(admobAdView);
			adViewContainer.addView(adView);
		}
	}
}
