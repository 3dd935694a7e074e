/*
 * Runs the main screen: a three-page pager whose center page holds a grid of blogs, with history
 * and bookmark lists on either side, read from local DAOs through cursors. onCreate builds the
 * pages and starts a TodayTask. Tasks hand results to addResult, which posts AddBlog runnables to
 * the handler so that grid additions happen on the handler's thread. Selecting page 0 or 2 posts
 * the activity itself as a Runnable, and run then creates that page's DAO, cursor and adapter on
 * first use. A search replaces currentTask so that results from the older task are dropped, and
 * the query is stored as a suggestion unless a duplicate already exists.
 */
package com.galreza.stumblr.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SuggestionRecord;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.ReadRaw;
import com.galreza.stumblr.tasks.SearchTask;
import com.galreza.stumblr.tasks.TodayTask;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.Days;
import com.galreza.stumblr.view.util.SetImage;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements many listener interfaces itself, so one method per callback serves the grid, both
 * lists, the pager, the drawer, the search field and the image jobs, and tells them apart by view
 * id. The Runnable implementation is the page-setup step posted from onPageSelected.
 */
public class MainActivity extends BasicActivity implements SlidingDrawer.OnDrawerOpenListener,
		SlidingDrawer.OnDrawerCloseListener, com.galreza.stumblr.tasks.Callback<LoadImageJob>,
		SimpleCursorAdapter.ViewBinder, AdapterView.OnItemLongClickListener,
		ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, Runnable, TextView.OnEditorActionListener,
		TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener {
	private InputMethodManager in;
	private GridView gridview;
	/**
	 * The bookmark and history cursors stay null until their page is first shown. All three
	 * cursors are closed in onDestroy.
	 */
	protected Cursor bCursor;
	protected Cursor hCursor;
	protected Cursor sCursor;
	/**
	 * Grid adapter for the center page, created in onCreate and also compared against image job
	 * keys in finished.
	 */
	private TodayGridAdapter adapter = null;
	/**
	 * Only results from the task stored here are accepted by addResult, so replacing this field
	 * discards later results from the previous task.
	 */
	private TodayTask currentTask = null;
	/**
	 * Created during construction, so it posts to the looper of the thread that builds the
	 * activity.
	 */
	private Handler handler = new Handler();
	private AutoCompleteTextView searchField;
	private Dialog introDialog;
	private View center, right, left;
	private SlidingDrawer drawer;
	private ViewAdapter pagerAdapter;
	private ViewPager pager;
	/**
	 * bdao and hdao are created when their page is first shown. sdao is created on the first
	 * search.
	 */
	protected SimpleDAO<BookmarkRecord> bdao;
	protected SimpleDAO<HistoryRecord> hdao;
	protected SimpleDAO<SuggestionRecord> sdao;
	private ListView hlistView;
	private ListView blistView;
	/**
	 * Last selected pager page, written by onPageSelected and read later by run.
	 */
	int page;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.today);

		searchField = (AutoCompleteTextView) findViewById(R.id.searchTermField);
		searchField.addTextChangedListener(this);
		searchField.setOnEditorActionListener(this);

		// The argument sorts the suggestions by title, like the "modified desc" order passed to
		// the other find calls. This cursor backs the search field's drop-down.
		sCursor = SuggestionRecord.getDao(this).find("title");

		SuggestionsAdapter sadapter = new SuggestionsAdapter(this, sCursor);
		searchField.setAdapter(sadapter);

		in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		LayoutInflater layoutInflator = getLayoutInflater();
		center = layoutInflator.inflate(R.layout.today_center, null);
		left = layoutInflator.inflate(R.layout.today_left, null);
		right = layoutInflator.inflate(R.layout.today_right, null);

		// Pages: 0 = history, 1 = today grid, 2 = bookmarks
		pagerAdapter = new ViewAdapter();
		pagerAdapter.add(left);
		pagerAdapter.add(center);
		pagerAdapter.add(right);

		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(pagerAdapter);
		// Opens on the center grid page rather than on history.
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(this);

		gridview = (GridView) center.findViewById(R.id.gridview);
		gridview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		gridview.setVerticalScrollBarEnabled(false);
		gridview.setOnScrollListener(this);

		// When Session.kindle is set, the grid uses three columns and the rate and follow buttons
		// are hidden.
		if (Session.kindle) {
			gridview.setNumColumns(3);
			center.findViewById(R.id.rate).setVisibility(View.GONE);
			center.findViewById(R.id.follow).setVisibility(View.GONE);
		}
		// On a new instance adapter is still null, so every onCreate wires the grid and starts the
		// first TodayTask.
		if (adapter == null) {
			adapter = new TodayGridAdapter(this, this, R.layout.todaythumbnail,
					new ArrayList<MobileBlog>());

			gridview.setAdapter(adapter);
			gridview.setOnItemClickListener(this);
			currentTask = new TodayTask(this);
			// The single null element fills the task's Void varargs parameter.
			currentTask.execute(new Void[] { null });
		}

		View view = findViewById(R.id.mainicon);
		view.setOnClickListener(this);
		findViewById(R.id.searchbutton).setOnClickListener(this);

		// The drawer lives inside the center page, so it is looked up through center and not
		// through the activity's content view.
		drawer = (SlidingDrawer) center.findViewById(R.id.slidingDrawer1);
		drawer.setOnDrawerCloseListener(this);
		drawer.setOnDrawerOpenListener(this);

		center.findViewById(R.id.rate).setOnClickListener(this);
		center.findViewById(R.id.follow).setOnClickListener(this);
		center.findViewById(R.id.like).setOnClickListener(this);
	}

	@Override
	public void onDrawerClosed() {
	}

	@Override
	public void onDrawerOpened() {
		try {
			int pid = android.os.Process.myUid();
			// Bytes received by this app's uid since the session start. For example, 5,000,000 now
			// minus 1,000,000 at start gives 4,000,000, which is then formatted as a size.
			long in = TrafficStats.getUidRxBytes(pid) - Session.bytesInStart;
			TextView view = (TextView) center.findViewById(R.id.bytesin);
			view.setText(Strings.getSizeString(in));

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();

			// No active network while offline
			if (networkInfo != null) {
				TextView networkTypeView = (TextView) center
						.findViewById(R.id.networktype);
				networkTypeView.setText(networkInfo.getTypeName());

				TextView networkStateView = (TextView) center
						.findViewById(R.id.networkstate);
				networkStateView.setText(networkInfo.getState().name());
			}

			// The what's-new text is read from a raw resource in the background each time the
			// drawer opens.
			TextView whatsNewView = (TextView) center.findViewById(R.id.whatsnew);
			ReadRaw rr = new ReadRaw(this, whatsNewView, R.raw.whatsnew);
			rr.execute(new Void[0]);
		} catch (Exception e) {
			Log.e("main", "trafficstats", e);
		}
	}

	@Override
	public void dataChanged(Object value) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean handled = true;
		// A long press deletes a history row at once. A bookmark row goes through a confirmation
		// instead.
		if (parent.getId() == R.id.history) {
			Cursor cursor = (Cursor) hlistView.getAdapter().getItem(position);
			HistoryRecord record = new HistoryRecord();
			record.load(cursor);
			// The scroll offsets are saved before the requery and restored afterwards, so the list
			// does not jump when the row disappears.
			int scrollX = hlistView.getScrollX();
			int scrollY = hlistView.getScrollY();
			hdao.delete(record.getLuid());
			hCursor.requery();
			hlistView.scrollTo(scrollX, scrollY);
		} else if (parent.getId() == R.id.bookmarks) {
			Cursor cursor = (Cursor) blistView.getAdapter().getItem(position);
			BookmarkRecord record = new BookmarkRecord();
			record.load(cursor);

			// The record is passed to askDelete with a confirmation string. delete handles a
			// BookmarkRecord object by removing it by luid.
			askDelete(R.string.confirmdelete, record);
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = true;
		// Binds the timestamp as a relative day string and fills the two icon views with blog
		// avatars. Any other view returns false, so SimpleCursorAdapter falls back to its default
		// text binding.
		if (view.getId() == R.id.timestamp) {
			TextView textView = (TextView) view;
			textView.setText(Days.getDaysString(this.getResources(),
					cursor.getLong(columnIndex), Locale.getDefault()));
		} else if (view.getId() == R.id.icon) {
			String name = cursor.getString(columnIndex);
			String url = JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.SMALL);
			ImageView imageView = (ImageView) view;
			// Clearing the bitmap and tagging the view with the url lets finished skip a stale
			// result when this row view is reused for another blog.
			imageView.setImageBitmap(null);
			imageView.setTag(url);
			LoadImageJob job = new LoadImageJob(blistView, this, imageView, url, this, 0, 0, true);
			// Jobs run on the shared thumbnail executor in Session.
			Session.photoThumbnailFetcher.execute(job);
		} else if (view.getId() == R.id.hicon) {
			String name = cursor.getString(columnIndex);
			String url = JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.SMALL);
			ImageView imageView = (ImageView) view;
			imageView.setImageBitmap(null);
			imageView.setTag(url);
			LoadImageJob job = new LoadImageJob(hlistView, this, imageView, url, this, 0, 0, true);
			Session.photoThumbnailFetcher.execute(job);
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void started(LoadImageJob item) {
	}

	@Override
	public void finished(LoadImageJob job) {
		// Only set the bitmap if the view has not been recycled for another url
		if (job.getUrl().equals(job.getImageView().getTag())) {
			// Posting to the handler moves the view update onto the handler's thread.
			if (job.getKey() == adapter)
				handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
			else
				handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
		}
	}

	@Override
	public void failed(LoadImageJob item) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int page) {
		// The page is stored before posting, so run, which executes later on the handler, sees the
		// newly selected page.
		this.page = page;
		handler.post(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int pos = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A search starts only when a key event is present and its key code is 66. Returning false
		// lets the default editor handling continue.
		if (event != null) {
			if (event.getKeyCode() == 66) {
				search();
			}
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The intro appears once: the flag is cleared before the dialog is built, and
		// Session.introShown is called after it is shown.
		if (Session.showIntro) {
			Session.showIntro = false;

			introDialog = new Dialog(this);
			introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			introDialog.setContentView(R.layout.intro_dialog);

			TextView titleView = (TextView) introDialog
					.findViewById(R.id.maintitle);
			titleView.setText(Session.introTitle);

			TextView bodyView = (TextView) introDialog.findViewById(R.id.text);
			ReadRaw rr = new ReadRaw(this, bodyView, R.raw.intro);
			rr.execute(new Void[0]);

			((ImageView) introDialog.findViewById(R.id.icon))
					.setImageResource(R.drawable.ic_launcher);
			Button close = (Button) introDialog.findViewById(R.id.close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (introDialog != null)
						introDialog.dismiss();
					// While the intro is displayed, opening the dashboard waits until the close
					// button is pressed.
					if (Session.showDashboard) {
						Session.showDashboard = false;
						showTumblr();
					}
				}
			});

			introDialog.show();
			Session.introShown(this);
		} else {
			if (Session.showDashboard) {
				Session.showDashboard = false;
				showTumblr();
			}
		}

	}

	@Override
	public void showHistory() {
		pager.setCurrentItem(0);
	}

	@Override
	public void showBookmarks() {
		pager.setCurrentItem(2);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows in the side lists open a blog built from the row's name and title. Taps on the grid
		// use the adapter's MobileBlog directly and skip null items.
		if (parent.getId() == R.id.history) {
			Cursor cursor = (Cursor) hlistView.getAdapter().getItem(position);
			HistoryRecord record = new HistoryRecord();
			record.load(cursor);

			Blog blog = new Blog();
			blog.setName(record.getName());
			blog.setTitle(record.getTitle());
			MobileBlog mobileBlog = new MobileBlog(blog);

			BasicActivity.showBlog(this, null, mobileBlog, false, false);
		} else if (parent.getId() == R.id.bookmarks) {
			Cursor cursor = (Cursor) blistView.getAdapter().getItem(position);
			HistoryRecord record = new HistoryRecord();
			record.load(cursor);

			Blog blog = new Blog();
			blog.setName(record.getName());
			blog.setTitle(record.getTitle());
			MobileBlog mobileBlog = new MobileBlog(blog);

			BasicActivity.showBlog(this, null, mobileBlog, false, false);
		} else {
			MobileBlog blog = adapter.getItem(position);
			if (blog != null)
				BasicActivity.showBlog(this, null, blog, false, false);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.like) {
			Uri uri = Uri.parse("http://facebook.com/example.app");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (view.getId() == R.id.follow) {
			Uri uri = Uri
					.parse("https://plus.google.com/000000000000000000000/posts");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (view.getId() == R.id.rate) {
			Uri uri = Uri
					.parse("https://play.google.com/store/apps/details?id=com.galreza.stumblr.tablet");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if (view.getId() == R.id.mainicon) {
			showHome();
		} else if (view.getId() == R.id.searchbutton) {
			search();
		} else if (view.getId() == R.id.clearhistory) {
			// History is cleared with deleteAll(false) when an account is linked and with
			// deleteAll(true) otherwise. Suggestions are cleared with true on every press of this
			// button.
			if ((hdao != null) && (hCursor != null)) {
				if (Session.accountLinked(this)) {
					hdao.deleteAll(false);
				} else {
					hdao.deleteAll(true);
				}
				hCursor.requery();
			}
			SuggestionRecord.getDao(this).deleteAll(true);
		} else if (view.getId() == R.id.clearbookmarks) {
			if ((bdao != null) && (bCursor != null)) {
				// Passing the DAO itself to askDelete asks to clear all bookmarks; delete
				// recognises this case by identity.
				askDelete(R.string.clearbookmarks, bdao);
			}
		} else if (view.getId() == R.id.importitem) {
			Intent intent = new Intent(this, Seeds.class);
			startActivity(intent);
		} else if (view.getId() == R.id.exportitem) {
			Intent intent = new Intent(this, Publish.class);
			startActivity(intent);
		} else if (view.getId() == R.id.apptitle) {
			// Only a logged-in session opens the Tumblr activity; otherwise the click does
			// nothing.
			if (Session.loggedIn(this)) {
				Intent intent = new Intent(this, Tumblr.class);
				startActivityForResult(intent, 0);
			}
		}
	}

	@Override
	public void delete(Object object) {
		// object is first matched by identity against bdao, meaning clear all, and otherwise
		// treated as a single BookmarkRecord.
		if (object == bdao) {
			if (Session.accountLinked(this)) {
				bdao.deleteAll(false);
			} else {
				bdao.deleteAll(true);
			}
			// The requery refreshes the bookmark list so the cleared rows disappear.
			bCursor.requery();
		} else if (object instanceof BookmarkRecord) {
			try {
				BookmarkRecord record = (BookmarkRecord) object;
				int scrollX = blistView.getScrollX();
				int scrollY = blistView.getScrollY();
				bdao.delete(record.getLuid());
				bCursor.requery();
				blistView.scrollTo(scrollX, scrollY);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "deleteb", e);
			}
		}
	}

	/**
	 * Empties the grid and discards thumbnail jobs still waiting in the fetcher's queue, so rows
	 * from the previous results stop loading.
	 */
	public void clear() {
		adapter.clear();
		Session.photoThumbnailFetcher.getQueue().clear();
		Session.photoThumbnailFetcher.purge();
	}

	/**
	 * Called with the task that produced the blog, so that superseded tasks can be recognised.
	 */
	public void addResult(TodayTask task, MobileBlog blog) {
		// Ignore results from tasks that have been superseded
		if (task == currentTask) {
			handler.post(new AddBlog(blog));
		}
	}

	/**
	 * Adds one blog to the grid adapter when run by the handler.
	 */
	class AddBlog implements Runnable {
		MobileBlog blog;

		public AddBlog(MobileBlog blog) {
			super();
			this.blog = blog;
		}

		@Override
		public void run() {
			adapter.add(blog);
		}
	}

	@Override
	protected void onDestroy() {
		// Each cursor is unmanaged before it is closed, so the activity no longer tracks it.
		if (hCursor != null) {
			stopManagingCursor(hCursor);
			hCursor.close();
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
			if (introDialog != null)
				introDialog.dismiss();
		} catch (Exception e) {
			Log.e("main", "SyncService", e);
		}
		// Ends the analytics session together with the activity.
		AnalyticsUtils.getInstance(this).stopSession();
		try {
			// A sync service is started as the activity is destroyed. A failure to start it is
			// logged and does not skip super.onDestroy.
			Intent intent = new Intent(this, SyncService.class);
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

	/**
	 * Only terms of at least two characters search: "a" is ignored, "ab" searches. The keyboard
	 * and drop-down are hidden in both cases.
	 */
	public void search() {
		in.hideSoftInputFromWindow(searchField.getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		searchField.dismissDropDown();
		String term = searchField.getText().toString();
		if (!Strings.isNull(term)) {
			if (term.length() > 1) {
				search(term);
			}
		}
	}

	public boolean search(String query) {
		// Returns to the grid page so the new results are visible.
		pager.setCurrentItem(1);
		// A leading '#' searches by tag
		if (query.startsWith("#")) {
			Intent intent = new Intent(this, ViewTag.class);
			intent.putExtra("tag", query.substring(1));
			startActivity(intent);
		} else {
			// Clearing before replacing currentTask empties the grid. The old task is not stopped,
			// but its later addResult calls no longer match.
			clear();
			currentTask = new SearchTask(this, query);
			currentTask.execute(new Void[] { null });
		}

		if (sdao == null) {
			sdao = SuggestionRecord.getDao(this);
		}
		SuggestionRecord record = new SuggestionRecord();
		record.setTitle(query);
		// Saving only when getDupe finds no match keeps each query once among the suggestions,
		// including tag queries with their leading '#'.
		SuggestionRecord dupe = sdao.getDupe(record);
		if (dupe == null) {
			sdao.save(record);
		}

		// Always reports true, whichever branch ran.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.today_menu, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back first returns to the grid, then closes the drawer, and only then leaves the
		// activity.
		if (pager.getCurrentItem() != 1) {
			pager.setCurrentItem(1);
		} else if (drawer.isOpened()) {
			drawer.close();
		} else {
			super.onBackPressed();
		}
	}

	// Lazily sets up the history (page 0) or bookmarks (page 2) list
	@Override
	public void run() {
		if (page == 0) {
			// The listeners and DAO are set up once per activity, on the first visit to the page.
			if (hdao == null) {
				hdao = HistoryRecord.getDao(this);
				hlistView = (ListView) left.findViewById(R.id.history);
				hlistView.setOnItemClickListener(this);
				hlistView.setOnItemLongClickListener(this);
				(left.findViewById(R.id.clearhistory))
						.setOnClickListener(this);
			}
			// A new cursor and adapter are built when none exists yet or the previous cursor was
			// closed.
			if ((hCursor == null) || hCursor.isClosed()) {
				hCursor = hdao.find("modified desc");
				startManagingCursor(hCursor);
				// name is bound twice: once to the avatar view, which setViewValue turns into an
				// image fetch, and once to the name text.
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
						R.layout.historyrow, hCursor, new String[] {
								"name", "title",
								"name", "modified" }, new int[] {
								R.id.hicon, R.id.title, R.id.name,
								R.id.timestamp });
				adapter.setViewBinder(this);
				hlistView.setAdapter(adapter);
			}
		} else if (page == 2) {
			if (bdao == null) {
				bdao = BookmarkRecord.getDao(this);
				blistView = (ListView) right.findViewById(R.id.bookmarks);
				blistView.setOnItemClickListener(this);
				blistView.setOnItemLongClickListener(this);
				(right.findViewById(R.id.clearbookmarks))
						.setOnClickListener(this);
				(right.findViewById(R.id.importitem)).setOnClickListener(this);
				(right.findViewById(R.id.exportitem)).setOnClickListener(this);
			}
			if ((bCursor == null) || bCursor.isClosed()) {
				bCursor = bdao.find("modified desc");
				startManagingCursor(bCursor);
				SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
						R.layout.bookmarkrow, bCursor, new String[] {
								"name", "title",
								"name", "modified" },
						new int[] { R.id.icon, R.id.title, R.id.name,
								R.id.timestamp });
				adapter.setViewBinder(this);
				blistView.setAdapter(adapter);
			}

			// The export item is shown only for linked accounts, checked again on every visit to
			// the bookmarks page.
			if (Session.accountLinked(this)) {
				(right.findViewById(R.id.exportitem)).setVisibility(View.VISIBLE);
			} else {
				(right.findViewById(R.id.exportitem)).setVisibility(View.GONE);
			}
		}
	}
}
