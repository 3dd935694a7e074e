/*
 * Runs the home screen as a three-page swiper: history on the left, today's blog grid with a
 * category list and an info drawer in the center, and bookmarks and favorites on the right.
 * onCreate builds the pages and starts a TodayTask, whose results come back through addResult and
 * are posted onto the grid adapter on the UI thread. The side pages are built lazily:
 * onPageSelected posts this activity as a Runnable, and run() wires the history or shortcut list
 * for the selected page. Cursor rows are drawn through setViewValue, which starts thumbnail jobs
 * whose callbacks set the bitmap only if the view still carries the same URL tag. Search terms are
 * routed by prefix and remembered as suggestions, and cleanUp recycles grid thumbnails when the
 * screen is paused or stopped.
 */
package com.galreza.stumblr.prime;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.Blog500;
import com.lorverio.jtumblr.BlogInstagram;
import com.lorverio.jtumblr.JTumblr;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galroto.search.Instagram;
import com.galroto.search.InstagramUser;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.FavoriteRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.Record;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SuggestionRecord;
import com.galreza.stumblr.mobile.sync.LimitedSyncService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.Stats;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.LoadTagImageJob;
import com.galreza.stumblr.tasks.ReadRaw;
import com.galreza.stumblr.tasks.SimpleSetCallback2;
import com.galreza.stumblr.tasks.TodayTask;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.Days;
import com.galreza.stumblr.view.util.SetImage;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One object serves as the listener for clicks, long clicks, pager, scroll, editor, drawer and
 * image-job events, so most handlers branch on the view or adapter id to find which widget fired.
 */
public class MainActivity extends BasicActivity implements View.OnLongClickListener,
		ExpandableListView.OnChildClickListener, SimpleCursorTreeAdapter.ViewBinder, SlidingDrawer.OnDrawerOpenListener,
		SlidingDrawer.OnDrawerCloseListener, com.galreza.stumblr.tasks.Callback<LoadImageJob>,
		SimpleCursorAdapter.ViewBinder, AdapterView.OnItemLongClickListener, ViewPager.OnPageChangeListener,
		AbsListView.OnScrollListener, Runnable, TextView.OnEditorActionListener, TextWatcher,
		AdapterView.OnItemClickListener, View.OnClickListener {
	private com.galreza.stumblr.view.util.ViewAdapter pagerAdapter;
	private ViewPager pager;
	private View center;
	private View left;
	private View right;
	private GridView gridview;
	private ListView categories;
	private SlidingDrawer drawer;
	private AutoCompleteTextView searchField;
	/**
	 * The grid adapter holding MobileBlog results; onCreate only builds it and starts a TodayTask
	 * while it is still null.
	 */
	private TodayGridAdapter2 adapter = null;
	/**
	 * Identifies the task whose results are accepted; addResult drops results from any other task,
	 * and cleanUp sets this to null so late results are ignored.
	 */
	private TodayTask currentTask = null;
	/**
	 * Created with the activity, so runnables posted here (AddBlog, SetImage, this) run on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	private ExpandableListView shortCuts;
	private ListView hlistView;
	/**
	 * Two fixed rows that form the shortcut groups; row 0's children come from the favorites DAO
	 * and row 1's from the bookmarks DAO, as decided in getChildrenCursor.
	 */
	private MatrixCursor groupCursor;
	private SimpleCursorTreeAdapter shortCutsAdapter;
	/**
	 * Group and child of the last clicked shortcut, set in onChildClick and used by onResume to
	 * expand and reselect it; the group starts at 1.
	 */
	private int mListPosition = 1;
	private int mItemPosition = 0;
	private InputMethodManager in;
	protected Cursor hCursor;
	protected SimpleDAO<HistoryRecord> hdao;
	protected Cursor fCursor;
	protected SimpleDAO<FavoriteRecord> fdao;
	protected Cursor bCursor;
	protected SimpleDAO<BookmarkRecord> bdao;
	protected SimpleDAO<SuggestionRecord> sdao;
	protected Cursor sCursor;
	private Dialog introDialog;
	/**
	 * The grid blog last opened from the grid; cleanUp leaves its thumbnail unrecycled.
	 */
	private MobileBlog pickedBlog;
	private boolean showTagIcons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.today);
		// Session.black picks the dark variant of the screen layout and, below, of the center page
		// and thumbnail cells.
		if (Session.black) {
			setContentView(R.layout.today_black);
		} else {
			setContentView(R.layout.today);
		}
		searchField = (AutoCompleteTextView) findViewById(R.id.searchTermField);
		searchField.addTextChangedListener(this);
		searchField.setOnEditorActionListener(this);
		// Suggestions are read ordered by title and feed the search field's autocomplete dropdown.
		sCursor = SuggestionRecord.getDao(this).find("title");
		SuggestionsAdapter sadapter = new SuggestionsAdapter(this, sCursor);
		searchField.setAdapter(sadapter);
		in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		LayoutInflater layoutInflator = getLayoutInflater();
		center = layoutInflator.inflate(Session.black ? R.layout.today_center_black : R.layout.today_center, null);
		left = layoutInflator.inflate(R.layout.today_left, null);
		right = layoutInflator.inflate(R.layout.today_right, null);
		pagerAdapter = new com.galreza.stumblr.view.util.ViewAdapter();
		// The order of adds fixes the page indices used elsewhere: 0 is history, 1 is the center
		// grid, 2 is bookmarks; run, showHistory, showBookmarks, showCats and onBackPressed all
		// rely on it.
		pagerAdapter.add(left);
		pagerAdapter.add(center);
		pagerAdapter.add(right);
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(pagerAdapter);
		// Starts on the center page; the side pages stay empty until onPageSelected triggers
		// run().
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(this);
		gridview = (GridView) center.findViewById(R.id.gridview);
		gridview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		gridview.setVerticalScrollBarEnabled(false);
		gridview.setOnScrollListener(this);
		// Kindle devices get a three-column grid; otherwise the layout's column count stands.
		if (Session.kindle){
			gridview.setNumColumns(3);
		}
		if (adapter == null) {
			// Cells are 256 by 256 and the adapter starts empty; blogs arrive one by one through
			// addResult.
			adapter = new TodayGridAdapter2(this, new SimpleSetCallback2(handler), Session.black ? R.layout.todaythumbnail_black : R.layout.todaythumbnail, 256, 256,
					new ArrayList<MobileBlog>());
			gridview.setAdapter(adapter);
			gridview.setOnItemClickListener(this);
			currentTask = new TodayTask(this);
			Session.execute(currentTask, new Void[] { null });
		}
		findViewById(R.id.mainicon).setOnClickListener(this);
		findViewById(R.id.searchbutton).setOnClickListener(this);
		findViewById(R.id.menubutton).setOnClickListener(this);
		drawer = (SlidingDrawer) center.findViewById(R.id.slidingDrawer1);
		drawer.setOnDrawerCloseListener(this);
		drawer.setOnDrawerOpenListener(this);

		ArrayAdapter<String> catAdapter = new ArrayAdapter<String>(this, R.layout.pxcatrow);
		// Each plugin and filter setting defaults to true when it has never been saved.
		boolean imageboards = Session.getSettings(this).getBoolean("plugins.imageboards", true);
		boolean imgur = Session.getSettings(this).getBoolean("plugins.imgur", true);
		boolean filter = Session.getSettings(this).getBoolean("search.cloudfilter", true);
		catAdapter.add("Instagram: popular");
		if (imgur) {
			catAdapter.add("Imgur: hot");
			catAdapter.add("Imgur: user");
			catAdapter.add("Imgur: top");
		}
		// Imageboard entries are listed only when the plugin is on, its safe mode is off, the
		// cloud filter is off, and the locale's country is set and is not US.
		if (imageboards && !Session.getSettings(this).getBoolean("plugins.imageboards.safe", true) && !filter) {
			Locale locale = Locale.getDefault();
			if (locale != null && locale.getCountry() != null && !locale.getCountry().equalsIgnoreCase("US")) {
				catAdapter.add("Booru: Konachan.com");
				catAdapter.add("Booru: danbooru.donmai.us");
				catAdapter.add("Booru: sonohara.donmai.us");
				catAdapter.add("Booru: hijiribe.donmai.us");
				catAdapter.add("Booru: ichijou.org");
				catAdapter.add("Booru: behoimi.org");
				catAdapter.add("Booru: yande.re");
			}
		}
		for (String cat: Service500.getCategories().values()){
			catAdapter.add(cat);
		}
		// Entries starting with "@" are Instagram user names; onItemClick strips the "@" and looks
		// the user up. The prefix of each entry, not its position, decides how a click is handled.
		catAdapter.add("@GoPro");
		catAdapter.add("@dvl");
		catAdapter.add("@Eyemediaa");
		catAdapter.add("@BadGalRiri");
		catAdapter.add("@KylieeJennerr");
		catAdapter.add("@cristiano");
		catAdapter.add("@itsashbenzo");
		catAdapter.add("@shaym");
		catAdapter.add("@brunomars");
		catAdapter.add("@jennamarbles");
		catAdapter.add("@diloklak");
		catAdapter.add("@brahmino");
		catAdapter.add("@alexmdc");
		catAdapter.add("@darrylljones");
		catAdapter.add("@muradosmann");
		catAdapter.add("@instagram");
		catAdapter.add("@kendalljenner");
		catAdapter.add("@taylorswift");
		catAdapter.add("@beyonce");
		catAdapter.add("@kyliejenner");
		catAdapter.add("@questlove");
		catAdapter.add("@femfitnessmodels");
		catAdapter.add("@mankofit");
		catAdapter.add("@topblackmodels");
		catAdapter.add("@sporteluxe");
		catAdapter.add("@rei");
		catAdapter.add("@dannijo");
		catAdapter.add("@songofstyle");
		catAdapter.add("@lazar_angelov_official");
		catAdapter.add("@therock");
		catAdapter.add("@ryanphughes");
		catAdapter.add("@NewYorkCity");
		categories = (ListView) center.findViewById(R.id.categories);
		categories.setOnItemClickListener(this);
		categories.setAdapter(catAdapter);
		center.findViewById(R.id.rate).setOnClickListener(this);
		center.findViewById(R.id.follow).setOnClickListener(this);
		center.findViewById(R.id.like).setOnClickListener(this);
		// Read once here; setViewValue uses it to decide whether favorite tags get a fetched icon
		// or the static one.
		showTagIcons = Session.getSettings(this).getBoolean("browse.showtagicons", true);
		// A tap either captures or picks a photo, and a long press always picks one; both open a
		// login screen when no user is signed in.
		View view = findViewById(R.id.camera);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);

	}

	@Override
	public void onDrawerClosed() {

	}

	@Override
	public void onDrawerOpened() {
		// Fills the drawer with bytes received since the session start, the active network's type
		// and state, and the what's-new text. Any exception is logged and the drawer still opens,
		// possibly with some fields left unfilled.
		try {
			int pid = android.os.Process.myUid();
			// The count is for this app's uid only, relative to the session's starting value; for
			// example 5,000,000 current minus 1,000,000 at start shows as 4,000,000 bytes through
			// getSizeString.
			long in = TrafficStats.getUidRxBytes(pid) - Session.bytesInStart;
			TextView bytesInView = (TextView) center.findViewById(R.id.bytesin);
			bytesInView.setText(Strings.getSizeString(in));

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			TextView networkTypeView = (TextView) center.findViewById(R.id.networktype);
			networkTypeView.setText(networkInfo.getTypeName());
			TextView networkStateView = (TextView) center.findViewById(R.id.networkstate);
			networkStateView.setText(networkInfo.getState().name());
			TextView whatsNewView = (TextView) center.findViewById(R.id.whatsnew);
			// The text is read from a raw resource by an asynchronous task, which fills the view
			// when it finishes.
			ReadRaw rr = new ReadRaw(this, whatsNewView, R.raw.whatsnew);
			Session.execute(rr, new Void[] {});
		} catch (Exception e) {
			Log.e("main", "trafficstats", e);
		}
	}

	@Override
	public void dataChanged(Object value) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
		boolean handled = false;
		if (parent.getId() == R.id.shortcuts) {
			// Only child rows can be deleted; a long press on a group header falls through and is
			// still reported as handled.
			if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				try {
					int groupPosition = ExpandableListView.getPackedPositionGroup(id);
					// The id gives the group, but the child index is recomputed from the flat list
					// position so it matches the cursor row.
					long pos = shortCuts.getExpandableListPosition(position);
					int childPosition = ExpandableListView.getPackedPositionChild(pos);
					Cursor cursor = shortCutsAdapter.getChild(groupPosition, childPosition);
					Record record = null;
					// Group 1 holds bookmarks and every other group holds favorites, the same
					// split getChildrenCursor uses, so the record type matches the row's columns.
					if (groupPosition == 1) {
						record = new BookmarkRecord();
					} else {
						record = new FavoriteRecord();
					}
					record.load(cursor);
					// Confirmation is on by default; with it off the row is deleted at once.
					if (Session.getSettings(this).getBoolean("bookmarks.confirmdelete", true)) {
						askDelete(R.string.confirmdelete, record);
					} else {
						delete(record);
					}
				} catch (Exception e) {
					Log.e("longclick", "bm", e);
				}
			}
			handled = true;
		} else if (parent.getId() == R.id.history) {
			// History rows are deleted at once, with no confirmation. The scroll offset is saved
			// before the requery and restored after it so the list does not jump.
			Cursor cursor = (Cursor) ((hlistView).getAdapter().getItem(position));
			HistoryRecord record = new HistoryRecord();
			record.load(cursor);
			final int scrollX = hlistView.getScrollX();
			final int scrollY = hlistView.getScrollY();
			hdao.delete(record.getLuid());
			hCursor.requery();
			hlistView.scrollTo(scrollX, scrollY);
			handled = true;
		}
		return handled;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Picks the binding by the identity of the row's cursor: favorites, the group headers,
		// bookmarks, or anything else, which here is the history cursor. Returning false leaves
		// the view to SimpleCursorAdapter's default text binding.
		boolean customized = false;
		// Every view in a favorites row is reported as bound, so views that match none of the ids
		// below keep whatever they already showed.
		if (cursor == fCursor) {
			if (view.getId() == R.id.nameinenglish) {
				TextView textView = (TextView) view;
				textView.setText(cursor.getString(cursor.getColumnIndex("title")));
			} else if (view.getId() == R.id.description) {
				FavoriteRecord record = new FavoriteRecord();
				record.load(cursor);
				TextView textView = (TextView) view;
				textView.setText(record.getType());
			} else if (view.getId() == R.id.icon) {
				FavoriteRecord record = new FavoriteRecord();
				record.load(cursor);
				if ("index".equals(record.getType())) {
					String url = JTumblr.instance.getBlogAvatarURL(record.getName(), JTumblr.AvatarSize.SMALL);
					ImageView imageView = (ImageView) view;
					// The old bitmap is cleared and the tag set to the new URL before the job is
					// queued; finished() compares the tag with the job URL so a recycled row never
					// receives an image meant for an earlier binding.
					imageView.setImageBitmap(null);
					imageView.setTag(url);
					LoadImageJob job = new LoadImageJob(shortCuts, this,  imageView, url, this, 0, 0, true);
					Session.photoThumbnailFetcher.execute(job);
				} else if (showTagIcons && "tag".equals(record.getType())) {
					String url = "tag://" + record.getName();
					ImageView imageView = (ImageView) view;
					imageView.setImageBitmap(null);
					imageView.setTag(url);
					LoadTagImageJob job = new LoadTagImageJob(shortCuts, url, this,  imageView, record.getName(), loadTagImageCallback, 0, 0, true);
					Session.photoThumbnailFetcher.execute(job);
				} else {
					ImageView imageView = (ImageView) view;
					imageView.setImageResource(R.drawable.ic_favorite);
				}
			}
			customized = true;
		} else if (cursor == groupCursor) {

		} else if (cursor == bCursor) {
			if (view.getId() == R.id.nameinenglish) {
				TextView textView = (TextView) view;
				textView.setText(cursor.getString(columnIndex));
				customized = true;
			} else if (view.getId() == R.id.description) {
				TextView textView = (TextView) view;
				textView.setText(cursor.getString(columnIndex));
				customized = true;
			} else if (view.getId() == R.id.icon) {
				BookmarkRecord record = new BookmarkRecord();
				record.load(cursor);
				String url = JTumblr.instance.getBlogAvatarURL(record.getName(), JTumblr.AvatarSize.SMALL);
				ImageView imageView = (ImageView) view;
				imageView.setImageBitmap(null);
				imageView.setTag(url);
				LoadImageJob job = new LoadImageJob(shortCuts, this, imageView, url, this, 0, 0, true);
				Session.photoThumbnailFetcher.execute(job);
				customized = true;
			}
		} else {
			// History rows: the title comes from the record, the timestamp column becomes a
			// relative-days string in the default locale, and the name column is turned into an
			// avatar URL.
			if (view.getId() == R.id.nameinenglish) {
				BookmarkRecord record = new BookmarkRecord();
				record.load(cursor);
				TextView textView = (TextView) view;
				textView.setText(record.getTitle());
				customized = true;
			} else if (view.getId() == R.id.timestamp) {
				TextView textView = (TextView) view;
				textView.setText(Days.getDaysString(getResources(), cursor.getLong(columnIndex), Locale.getDefault()));
				customized = true;
			} else if (view.getId() == R.id.icon) {
				String name = cursor.getString(columnIndex);
				String url = JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.SMALL);
				ImageView imageView = (ImageView) view;
				imageView.setImageBitmap(null);
				imageView.setTag(url);
				LoadImageJob job = new LoadImageJob(shortCuts, this,  imageView, url, this, 0, 0, true);
				Session.photoThumbnailFetcher.execute(job);
				customized = true;
			} else if (view.getId() == R.id.hicon) {
				String name = cursor.getString(columnIndex);
				String url = JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.SMALL);
				ImageView imageView = (ImageView) view;
				imageView.setImageBitmap(null);
				imageView.setTag(url);
				// History icons use the history list as the job key, while shortcut icons use the
				// shortcuts list.
				LoadImageJob job = new LoadImageJob(hlistView, this,  imageView, url, this, 0, 0, true);
				Session.photoThumbnailFetcher.execute(job);
				customized = true;
			}
		}
		return customized;
	}

	@Override
	public void started(LoadImageJob item) {

	}

	@Override
	public void finished(final LoadImageJob job) {
		// A result is dropped when the view's tag no longer equals the job URL, meaning the view
		// was rebound while the image loaded. Accepted bitmaps are posted to the UI handler
		// instead of being set directly.
		if (job.getUrl().equals(job.getImageView().getTag())) {
			if (job.getKey() == adapter) {
				handler.post(new SetImage(null, null,  job.getImageView(), job.getBitmap()));
			} else {
				handler.post(new SetImage(null, null,  job.getImageView(), job.getBitmap()));
			}

		}
	}

	@Override
	public void failed(LoadImageJob item) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}
	int page;

	@Override
	public void onPageSelected(int page) {
		// Only stores the page and posts this activity; run() then builds the selected side page
		// on the UI thread after the page change finishes.
		this.page = page;
		handler.post(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Frees thumbnails far from the visible grid window, and does nothing once the last row is
		// visible.
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		if (lastVisibleItem < totalItemCount) {
			// Worked case: first 30, visible 10, total 100. Items 10 through 19, between two
			// screens and one screen above, are freed. Since 30 + 10 + 20 = 60 is below 100, items
			// 60 through 99 below are freed too.
			if (firstVisibleItem >= visibleItemCount * 2) {
				// recycle bitmaps
				for (int i = firstVisibleItem - visibleItemCount * 2; i < firstVisibleItem - visibleItemCount; i++) {
					try {
						MobileBlog mobileBlog = adapter.getItem(i);
						Bitmap b = mobileBlog.getThumbnail();
						if (b != null) {
							// Clearing the already-queued flag lets the grid fetch the thumbnail
							// again when the item scrolls back into view. An exception stops the
							// loop, for example an index the adapter no longer holds.
							mobileBlog.setThumbnail(null);
							mobileBlog.setAlreadyQueued(false);
							b.recycle();
						}
					} catch (Exception e) {
						Log.e("viewblog", "roll", e);
						break;
					}
				}
			}
			if (firstVisibleItem + visibleItemCount + visibleItemCount * 2 < totalItemCount) {
				for (int i = lastVisibleItem + visibleItemCount * 2; i < totalItemCount; i++) {
					try {
						MobileBlog mobileBlog = adapter.getItem(i);
						Bitmap b = mobileBlog.getThumbnail();
						if (b != null) {
							mobileBlog.setThumbnail(null);
							mobileBlog.setAlreadyQueued(false);
							b.recycle();
						}
					} catch (Exception e) {
						Log.e("today", "scroll", e);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only a real Enter key event starts a search; IME actions that come with a null event are
		// ignored. Returning false leaves the event to the default handling.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			search();
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	protected void onPause() {
		super.onPause();
		cleanUp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The intro dialog appears once per Session.showIntro flag. Its close button may then open
		// the dashboard, so the dashboard is never shown over the dialog.
		if (Session.showIntro) {
			Session.showIntro = false;
			introDialog = new Dialog(this);
			introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			introDialog.setContentView(R.layout.intro_dialog);
			TextView title = (TextView) introDialog.findViewById(R.id.maintitle);
			title.setText(Session.introTitle);
			TextView body = (TextView) introDialog.findViewById(R.id.text);
			ReadRaw rr = new ReadRaw(this, body, R.raw.intro);
			Session.execute(rr, new Void[] {});
			ImageView launcherImage = (ImageView) introDialog.findViewById(R.id.icon);
			launcherImage.setImageResource(R.drawable.ic_launcher);
			Button close = (Button) introDialog.findViewById(R.id.close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (introDialog != null) {
						introDialog.dismiss();
					}
					if (Session.showDashboard) {
						Session.showDashboard = false;
						MainActivity.this.showTumblr();
					}
				}
			});
			introDialog.show();
			// Records that the intro has been shown.
			Session.introShown(this);
		} else if (Session.showDashboard) {
			Session.showDashboard = false;
			showTumblr();
		} else {
			// On an ordinary resume, the shortcut list, if built, re-expands and reselects the
			// last clicked child, and the grid is told to rebind so thumbnails freed by cleanUp
			// are loaded again.
			if (shortCutsAdapter != null) {
				if (mListPosition > -1) {
					try {
						shortCuts.expandGroup(mListPosition);
						shortCuts.setSelectedChild(mListPosition, mItemPosition, true);
					} catch (Throwable t) {
						Log.e("Main", "resetlist", t);
					}
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	public void showHistory() {
		// Page 0 is the history page, per the order in onCreate.
		this.pager.setCurrentItem(0);
	}

	@Override
	public void showBookmarks() {
		// Page 2 is the bookmarks page.
		this.pager.setCurrentItem(2);
	}

	/** 
	 * LoadTagImageJob callback 
	 */
	public com.galreza.stumblr.tasks.Callback<LoadTagImageJob> loadTagImageCallback = new com.galreza.stumblr.tasks.Callback<LoadTagImageJob>() {

		@Override
		public void started(LoadTagImageJob item) {

		}

		@Override
		public void finished(final LoadTagImageJob job) {
			// Only tag images for the shortcuts list are applied, and only while the view still
			// carries the job's tag URL.
			if (job.getUrl().equals(job.getImageView().getTag())) {
				if (job.getKey() == shortCuts) {
					handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
				}
			}
		}

		@Override
		public void failed(final LoadTagImageJob job) {
			// A failed tag image falls back to the static favorite icon, set on the UI thread
			// through the handler.
			if (job.getUrl().equals(job.getImageView().getTag())) {
				if (job.getKey() == shortCuts) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							job.getImageView().setImageResource(R.drawable.ic_favorite);
						}
					});
				}
			}
		}
	};


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the blog named in the history row, building a minimal Blog from the row's name and
		// title.
		if (parent.getId() == R.id.history) {
			Cursor cursor = (Cursor) ((hlistView).getAdapter().getItem(position));
			HistoryRecord record = new HistoryRecord();
			record.load(cursor);
			Blog blog = new Blog();
			blog.setName(record.getName());
			blog.setTitle(record.getTitle());
			MobileBlog mobileBlog = new MobileBlog(blog);
			BasicActivity.showBlog(this, null, mobileBlog, false, false);
		} else if (parent.getId() == R.id.bookmarks) {

		} else if (parent.getId() == R.id.categories) {
			// The category text decides the target. For "Booru: X" the first 7 characters are cut,
			// leaving "X". For "Imgur: hot" the text after ": " leaves "hot". The "Instagram: "
			// prefix is handled the same way.
			String cat = String.valueOf(((Adapter) parent.getAdapter()).getItem(position));
			if (cat.startsWith("Booru: ")) {
				cat = cat.substring(7);
				Intent intent = new Intent(this, ViewBooru.class);
				intent.putExtra("source", cat);
				startActivity(intent);
			} else if (cat.startsWith("Imgur: ")) {
				cat = cat.substring(cat.indexOf(':') + 2);
				Intent intent = new Intent(this, ViewImgur.class);
				intent.putExtra("source", cat);
				startActivity(intent);
			} else  if (cat.startsWith("@")) {
				cat = cat.substring(1);
				final String name = cat;
				// The user lookup runs off the UI thread behind a progress dialog. The dialog is
				// dismissed whatever the outcome, and nothing opens when the lookup returns null
				// or throws an encoding exception.
				AsyncTask<Void, InstagramUser, InstagramUser> openUser = new AsyncTask<Void, InstagramUser, InstagramUser>() {
					ProgressDialog dialog;
					@Override
					protected void onPostExecute(InstagramUser result) {
						dialog.dismiss();
						if (result != null) {
							BasicFragment.showInstagramStream(MainActivity.this, result);
						}
					}
					@Override
					protected void onPreExecute() {
						dialog = BasicActivity.showProgressDialog(MainActivity.this, null, getString(R.string.pleasewait));
					}					
					@Override
					protected InstagramUser doInBackground(Void... params) {
						InstagramUser userByName = null;
						try {
							userByName = Instagram.instance.getUserByName(MainActivity.this, name);
						} catch (UnsupportedEncodingException e) {
							Log.e(getClass().getSimpleName(), "lookupuser", e);
						}
						return userByName;						
					}
				};
				openUser.execute();
			} else if (cat.startsWith("Instagram: ")) {
				cat = cat.substring(cat.indexOf(':') + 2);
				Intent intent = new Intent(this, ViewInstagram.class);
				intent.putExtra("source", cat);
				startActivity(intent);
			} else {
				// Remaining entries are the photo service categories from Service500 and are
				// opened as a search stream, with the category text as the term.
				Intent intent = new Intent(this, SearchStream.class);
				intent.putExtra("term", cat);
				intent.putExtra("userid", -100);
				startActivity(intent);
			}
			// The category list is hidden after any choice.
			showCats(false);
		} else {
			// The picked blog is remembered so cleanUp spares its thumbnail. Blog500 and
			// BlogInstagram items open their own user streams, and plain blogs open the blog
			// viewer.
			pickedBlog = adapter.getItem(position);
			if (pickedBlog != null) {
				if (pickedBlog instanceof Blog500) {
					BasicFragment.showUserStream(MainActivity.this, null, ((Blog500) pickedBlog).getUser(), true, false);
				} else if (pickedBlog instanceof BlogInstagram) {
						BasicFragment.showInstagramStream(MainActivity.this, ((BlogInstagram) pickedBlog).getUser());
				} else {
					BasicActivity.showBlog(this, null, pickedBlog, false, false);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.like) {
			Uri uri = Uri.parse("http://social.example/app");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (view.getId() == R.id.follow) {
			Uri uri = Uri.parse("https://profile.example/posts");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);

		} else if (view.getId() == R.id.rate) {
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.galroto.search");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (view.getId() == R.id.menubutton) {
			toggleCats();
		} else if (view.getId() == R.id.mainicon) {
			showHome();
		} else if (view.getId() == R.id.searchbutton) {
			search();
		} else if (view.getId() == R.id.clearhistory) {
			// History is cleared only if the history page was built. The boolean passed to
			// deleteAll depends on whether an account is linked. Search suggestions are cleared in
			// either case.
			if (hdao != null && hCursor != null) {
				if (Session.accountLinked(this)) {
					hdao.deleteAll(false);
				} else {
					hdao.deleteAll(true);
				}
				hCursor.requery();
			}
			SuggestionRecord.getDao(this).deleteAll(true);
		} else if (view.getId() == R.id.clearbookmarks) {
			if (bdao != null && bCursor != null) {
				askDelete(R.string.clearbookmarks, fdao);
			}
		} else if (view.getId() == R.id.importitem) {
			Intent intent = new Intent(this, Seeds.class);
			startActivity(intent);
		} else if (view.getId() == R.id.exportitem) {
			Intent intent = new Intent(this, Publish.class);
			startActivity(intent);
		} else if (view.getId() == R.id.apptitle) {
			if (Session.loggedIn(this)) {
				Intent intent = new Intent(this, Tumblr.class);
				startActivityForResult(intent, 0);
			}
		} else if (view.getId() == R.id.camera) {
			// With a camera, the shot goes to a new file named by the current time in
			// milliseconds, for example 1700000000000.jpg. Without one, the gallery picker opens
			// instead.
			if (Session.loggedIn(this)) {
				if (Session.hasCamera) {
					// A camera shot is written to a timestamped file.
					Session.uploadsDir.mkdirs();
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					tempFile = new File(Session.getExternalDir(), System.currentTimeMillis() + ".jpg");
					Uri fileUri = Uri.fromFile(tempFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					startActivityForResult(intent, ACTION_REQUEST_CAPTURE_PHOTO);					
				} else {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(photoPickerIntent, ACTION_REQUEST_PICK_FILE);				
				}
			} else {
				// The tumblr.xauth setting, on by default, chooses between the two login screens.
				// NO_HISTORY keeps the login screen out of the back stack, and the "today" extra
				// is passed to it.
				boolean xauth = Session.getSettings(this).getBoolean("tumblr.xauth", true);
				if (xauth) {
					Intent loginIntent = new Intent(this, XauthLogin.class);
					loginIntent.putExtra("today", true);
					loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(loginIntent);
				} else {
					Intent loginIntent = new Intent(this, TumblrLogin.class);
					loginIntent.putExtra("today", true);
					loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(loginIntent);
				}
			}
		}
	}

	@Override
	public boolean onLongClick(View view) {
		boolean handled = false;
		// A long press on the camera button always opens the gallery picker, even when a camera
		// exists.
		if (view.getId() == R.id.camera) {
			if (Session.loggedIn(this)) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, ACTION_REQUEST_PICK_FILE);
			} else {
				boolean xauth = Session.getSettings(this).getBoolean("tumblr.xauth", true);
				if (xauth) {
					Intent loginIntent = new Intent(this, XauthLogin.class);
					loginIntent.putExtra("today", true);
					loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(loginIntent);
				} else {
					Intent loginIntent = new Intent(this, TumblrLogin.class);
					loginIntent.putExtra("today", true);
					loginIntent.setFlags(loginIntent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(loginIntent);
				}
			}
			handled = true;
		}
		return handled;
	}

	public void toggleCats() {
		try {
			// Flips the category list's visibility. Exceptions, such as views that are not set up
			// yet, are logged and ignored.
			showCats(categories.getVisibility() != View.VISIBLE);
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "toggleCats", e);
		}
	}

	public void showCats(boolean show) {
		// Showing the categories also moves the pager to the center page, where the list lives.
		if (show) {
			pager.setCurrentItem(1);
			categories.setVisibility(View.VISIBLE);
		} else {
			categories.setVisibility(View.GONE);
		}
	}

	@Override
	public void delete(Object object) {
		// Dispatches on what is passed in: a DAO clears all of its rows, while a record deletes
		// one row by its luid. Passing the favorites DAO clears both favorites and bookmarks.
		// Single deletes keep the shortcut list's scroll offset.
		if (object == bdao) {
			if (Session.accountLinked(this)) {
				bdao.deleteAll(false);
			} else {
				bdao.deleteAll(true);
			}
			shortCutsAdapter.notifyDataSetChanged();
		} else if (object == fdao) {			
			if (Session.accountLinked(this)) {
				fdao.deleteAll(false);
				bdao.deleteAll(false);
			} else {
				fdao.deleteAll(true);
				bdao.deleteAll(true);
			}
			shortCutsAdapter.notifyDataSetChanged();
		} else if (object instanceof BookmarkRecord) {
			try {
				BookmarkRecord record = (BookmarkRecord) object;
				final int scrollX = shortCuts.getScrollX();
				final int scrollY = shortCuts.getScrollY();
				bdao.delete(record.getLuid());
				shortCutsAdapter.notifyDataSetChanged();
				shortCuts.scrollTo(scrollX, scrollY);
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), "deleteb", e);
			}			
		} else if (object instanceof FavoriteRecord) {
			try {
				FavoriteRecord record = (FavoriteRecord) object;
				final int scrollX = shortCuts.getScrollX();
				final int scrollY = shortCuts.getScrollY();
				fdao.delete(record.getLuid());
				shortCutsAdapter.notifyDataSetChanged();
				shortCuts.scrollTo(scrollX, scrollY);
			} catch (Exception e) {
				Log.e(this.getClass().getSimpleName(), "deletef", e);
			}
		}
	}

	public void clear() {
		adapter.clear();
	}

	public void addResult(TodayTask task, MobileBlog blog) {
		// Results from a superseded or cancelled task are dropped. Accepted ones are added through
		// the handler so the adapter changes only on the UI thread.
		if (task == currentTask) {
			handler.post(new AddBlog(blog));
		}
	}

	class AddBlog implements Runnable {
		MobileBlog blog;

		public AddBlog(MobileBlog blog) {
			this.blog = blog;
		}

		@Override
		public void run() {
			adapter.add(blog);
		}
	}

	@Override
	protected void onDestroy() {
		// Each cursor is detached from activity management before being closed, so the activity
		// does not later touch a closed cursor.
		if (hCursor != null) {
			stopManagingCursor(hCursor);
			hCursor.close();
		}
		if (fCursor != null) {
			stopManagingCursor(fCursor);
			fCursor.close();
		}
		if (bCursor != null) {
			stopManagingCursor(bCursor);
			bCursor.close();
		}
		if (sCursor != null) {
			stopManagingCursor(sCursor);
			sCursor.close();
		}
		try {
			if (introDialog != null) {
				introDialog.dismiss();
			}
		} catch (Exception e) {
			Log.e("main", "SyncService", e);
		}
		// After the cursors and the dialog, stats are saved, the analytics session is stopped, and
		// the sync service is started. A failure to start the service is only logged.
		Stats.save(this);
		AnalyticsUtils.getInstance(this).stopSession();
		try {
			Intent intent = new Intent(this, LimitedSyncService.class);
			startService(intent);
		} catch (Exception e) {
			Log.e("main", "SyncService", e);
		}
		super.onDestroy();
	}

	@Override
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	public void search() {
		// Hides the keyboard and the suggestion dropdown first. Terms of one character or fewer
		// are ignored, so "a" does nothing while "ab" searches.
		in.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		searchField.dismissDropDown();
		String term = searchField.getText().toString();
		if (!Strings.isNull(term) && term.length() > 1) {
			search(term);
		}
	}

	public boolean search(String term) {
		pager.setCurrentItem(1);
		// The prefix picks the viewer: "#tag" opens a tag, "@name" a blog, "*r " a subreddit, "*b
		// " an imageboard source and "*bt " an imageboard tag. For example, "*r pics" gives "pics"
		// after substring(2) and trim. "*bt x" is not caught by the "*b " test because its third
		// character is 't'. Anything else goes to general search.
		if (term.startsWith("#")) {
			Intent intent = new Intent(MainActivity.this, ViewTag.class);
			intent.putExtra("tag", term.substring(1));
			startActivity(intent);
		} else if (term.startsWith("@")) {
			String blogName = term.substring(1);
			Blog blog = new Blog();
			blog.setName(blogName);
			blog.setTitle(blogName);
			MobileBlog mobileBlog = new MobileBlog(blog);
			BasicActivity.showBlog(MainActivity.this, null, mobileBlog, false, false);
		} else if (term.startsWith("*r ")){
			Intent intent = new Intent(MainActivity.this, ViewSubreddit.class);
			intent.putExtra("subreddit", term.substring(2).trim());
			startActivity(intent);
		} else if (term.startsWith("*b ")) {
			Intent intent = new Intent(MainActivity.this, ViewBooru.class);
			intent.putExtra("source", term.substring(2).trim());
			startActivity(intent);
		} else if (term.startsWith("*bt ")) {
			Intent intent = new Intent(MainActivity.this, ViewBooruTag.class);
			intent.putExtra("tag", term.substring(3).trim());
			intent.putExtra("server", "http://sonohara.donmai.us");
			intent.putExtra("title", "sonohara.donmai.us");
			startActivity(intent);
		} else {
			Intent intent = new Intent(MainActivity.this, Search.class);
			intent.putExtra("term", term);
			startActivity(intent);
		}
		// The term is saved as a suggestion, in full with its prefix, unless the DAO already holds
		// a duplicate. The method always returns true.
		if (sdao == null) {
			sdao = SuggestionRecord.getDao(this);
		}
		SuggestionRecord record = new SuggestionRecord();
		record.setTitle(term);
		SuggestionRecord dupe = sdao.getDupe(record);
		if (dupe == null) {
			sdao.save(record);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.today_menu, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back steps out in order: from a side page to the center, then closes the drawer, then
		// hides the categories, and only then leaves the activity.
		if (pager.getCurrentItem() != 1) {
			pager.setCurrentItem(1);
		} else if (drawer.isOpened()) {
			drawer.close();
		} else if (categories.getVisibility() == View.VISIBLE) {
			toggleCats();			
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void run() {
		// Builds the history page the first time it is shown. On later visits it only re-queries
		// when the cursor was closed, newest entries first.
		if (page == 0) {
			if (hdao == null) {
				hdao = HistoryRecord.getDao(this);
				hlistView = (ListView) left.findViewById(R.id.history);
				hlistView.setOnItemClickListener(this);
				hlistView.setOnItemLongClickListener(this);
				left.findViewById(R.id.clearhistory).setOnClickListener(this);
			}
			if (hCursor == null || hCursor.isClosed()) {
				hCursor = hdao.find("modified desc");

				startManagingCursor(hCursor);
				// The name column is bound twice, to the avatar and to the name text. The modified
				// column feeds the relative timestamp through setViewValue.
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.historyrow, hCursor, new String[] { "name", "title", "name", "modified" }, new int[] { R.id.hicon,
						R.id.title, R.id.name, R.id.timestamp });
				adapter.setViewBinder(this);
				hlistView.setAdapter(adapter);
			}
		} else if (page == 2) {
			// The shortcuts page is built once: DAOs, buttons, a two-row group cursor, the tree
			// adapter and the list, with both groups expanded. The export button's visibility is
			// refreshed on every visit, because account linking can change in between.
			if (shortCuts == null) {
				bdao = BookmarkRecord.getDao(this);
				fdao = FavoriteRecord.getDao(this);
				right.findViewById(R.id.clearbookmarks).setOnClickListener(this);
				right.findViewById(R.id.importitem).setOnClickListener(this);
				right.findViewById(R.id.exportitem).setOnClickListener(this);
				groupCursor = new MatrixCursor(new String[] { "_id", "name" }, 2);
				groupCursor.addRow(new Object[] { 0, getString(R.string.shortcuts) });
				groupCursor.addRow(new Object[] { 1, getString(R.string.favorites) });
				startManagingCursor(groupCursor);
				shortCutsAdapter = new MyExpandableListAdapter(groupCursor, R.layout.bookmark_group_row, R.layout.bookmark_english_row, new String[] { "name", "name", "name" }, new int[] {
						R.id.icon, R.id.title, R.id.description }, new String[] { "_id", "title", "title", "name" }, new int[] { R.id.icon, R.id.nameinenglish, R.id.title,
						R.id.description });
				shortCutsAdapter.setViewBinder(this);
				shortCuts = getExpandableListView();
				shortCuts.setAdapter(shortCutsAdapter);
				shortCuts.setOnChildClickListener(this);
				shortCuts.setOnItemLongClickListener(this);
				shortCuts.setOnItemClickListener(this);
				shortCuts.setGroupIndicator(null);
				shortCuts.expandGroup(0);
				shortCuts.expandGroup(1);
				shortCuts.setSaveEnabled(true);
			}
			if (Session.accountLinked(this)) {
				right.findViewById(R.id.exportitem).setVisibility(View.VISIBLE);
			} else {
				right.findViewById(R.id.exportitem).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The clicked position is kept so onResume can restore the selection. Group 1 rows are
		// bookmarks opened as blogs, and the other group's favorites are dispatched by their
		// stored type.
		mListPosition = groupPosition;
		mItemPosition = childPosition;
		if (groupPosition == 1) {
			Cursor cursor = shortCutsAdapter.getChild(groupPosition, childPosition);
			final BookmarkRecord record = new BookmarkRecord();
			record.load(cursor);
			Blog blog = new Blog();
			blog.setName(record.getName());
			blog.setTitle(record.getTitle());
			MobileBlog mobileBlog = new MobileBlog(blog);
			BasicActivity.showBlog(MainActivity.this, null, mobileBlog, false, false);
		} else {
			Cursor cursor = shortCutsAdapter.getChild(groupPosition, childPosition);
			FavoriteRecord record = new FavoriteRecord();
			record.load(cursor);
			if ("tag".equals(record.getType())) {
				Intent intent = new Intent(MainActivity.this, ViewTag.class);
				intent.putExtra("tag", record.getUrl());
				startActivity(intent);
			} else if ("booru".equals(record.getType())) {
				try {
					URL u = new URL(record.getUrl());
					Intent intent = new Intent(MainActivity.this, ViewBooruTag.class);
					intent.putExtra("tag", record.getName());
					intent.putExtra("server", u.getProtocol() + "://" + u.getHost());
					intent.putExtra("title", record.getTitle());
					startActivity(intent);
				} catch (Exception e) {
				}
			} else if ("subreddit".equals(record.getType())) {
				Intent intent = new Intent(MainActivity.this, ViewSubreddit.class);
				intent.putExtra("subreddit", record.getName());
				startActivity(intent);
			} else if ("Instagram Tag".equals(record.getType())) {
				Intent intent = new Intent(MainActivity.this, ViewInstagramTag.class);
				intent.putExtra("tag", record.getName());
				startActivity(intent);
			} else if ("Instagram User".equals(record.getType())) {
				// Instagram user favorites store the user id in the url column and the profile
				// picture in the name column.
				InstagramUser u = new InstagramUser();
				u.setFull_name(record.getTitle());
				u.setUsername(record.getTitle());
				u.setId(record.getUrl());
				u.setProfile_picture(record.getName());
				BasicFragment.showInstagramStream(MainActivity.this, u);
			} else if ("search".equals(record.getType())) {
				Intent intent = new Intent(MainActivity.this, Search.class);
				intent.putExtra("term", record.getUrl());
				startActivity(intent);
			} else if ("500px Category".equals(record.getType())) {
				Intent intent = new Intent(MainActivity.this, SearchStream.class);
				intent.putExtra("term", record.getUrl());
				intent.putExtra("userid", -100);
				startActivity(intent);
			} else if ("500px User".equals(record.getType())) {
				User user = new User();
				user.setFullname(record.getName());
				user.setUserpic_url(null);
				// For this type the url column is parsed as the integer user id.
				user.setId(Integer.parseInt(record.getUrl()));
				BasicFragment.showUserStream(MainActivity.this, null, user, false, false);
			} else if ("index".equals(record.getType())) {
				Blog blog = new Blog();
				blog.setName(record.getName());
				blog.setTitle(record.getTitle());
				blog.setUrl(record.getUrl());
				MobileBlog mobileBlog = new MobileBlog(blog);
				// Blog index favorites reopen at their saved page number and page size.
				BasicActivity.showBlog(MainActivity.this, null, mobileBlog, false, false, record.getPageNumber(), record.getPageSize());
			}
		}
		return true;
	}

	private ExpandableListView getExpandableListView() {
		return (ExpandableListView) right.findViewById(R.id.shortcuts);
	}

	/**
	 * Tree adapter whose group rows come from the fixed group cursor and whose child rows come
	 * from the bookmark or favorite cursors.
	 */
	class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
		MatrixCursor blank;

		public MyExpandableListAdapter(Cursor cursor, int groupLayout, int childLayout, String[] groupFrom, int[] groupTo, String[] childrenFrom, int[] childrenTo) {
			super(MainActivity.this, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
			// An empty cursor with the child columns, returned when a DAO yields no cursor so the
			// group still renders with no children.
			blank = new MatrixCursor(childrenFrom, 0);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			Cursor c = null;
			// Group position 1 gets bookmarks and any other group gets favorites, newest first. A
			// cursor is re-queried only when it is missing or closed, so repeated expansions reuse
			// the open one.
			if (groupCursor.getPosition() == 1) {
				if (bCursor == null || bCursor.isClosed()) {
					bCursor = bdao.find("modified desc");
				}
				c = bCursor;
			} else {
				if (fCursor == null || fCursor.isClosed()) {
					fCursor = fdao.find("modified desc");
				}
				c = fCursor;
			}
			if (c == null) {
				c = blank;
			}
			return c;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebinds the grid so thumbnails cleared by cleanUp are requested again.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop() {
		cleanUp();
		super.onStop();
	}

	protected void cleanUp() {
		// Cancels result delivery by clearing the current task; addResult then rejects any late
		// results.
		currentTask = null;
		try {
			// Thumbnails are detached from their blogs first and recycled afterwards, so no blog
			// keeps a reference to a recycled bitmap. The picked blog keeps its thumbnail.
			List<Bitmap> bms = new ArrayList<Bitmap>();
			for (int i = 0, stop = adapter.getCount(); i < stop; i++) {
				MobileBlog mp = adapter.getItem(i);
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
			// Also releases images held by the grid cells' icon views.
			recycleViewGroup(gridview, R.id.icon);
		} catch (Exception e) {
			Log.e("viewblog", "destroy", e);
		}		
	}

}
