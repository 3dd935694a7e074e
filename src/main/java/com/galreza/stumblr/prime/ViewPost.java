/*
 * Shows one blog's text posts in a swipeable pager and loads them a page at a time through
 * PostFetcher. onCreate reads the blog and paging values from the intent. On recreation only, it
 * restores the loaded posts from a JSON file named after the guid. A background task then fetches
 * page 0 if nothing was restored and installs the adapter over the shared model list.
 * onPageSelected requests further pages as the user nears the end, and finished() appends them.
 * onPause writes the list back to the file, a back press that leaves deletes it, and a bookmark
 * label and toggle are kept in sync through the handler and a background executor.
 */
package com.galreza.stumblr.prime;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorverio.android.io.DeleteFile;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.GetAvatarJob;
import com.galreza.stumblr.tasks.PostFetcher;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.util.Valuelet;
import com.galreza.stumblr.view.util.AstrientViewPager;
import com.galreza.stumblr.view.util.ScrollChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class ViewPost extends BasicActivity implements
com.galreza.stumblr.tasks.Callback<PostFetcher>, ViewPager.OnPageChangeListener,
AdapterView.OnItemClickListener, View.OnClickListener, ScrollChecker {

	public static final String
	TAG = "ViewPost";

	/**
	 * Posts in pager order; the same list instance is given to the adapter, appended by
	 * finished(), and serialized to stateFile on pause.
	 */
	private ArrayList<Post>
	model = new ArrayList<Post>();

	private Blog
	blog;

	/**
	 * The most recent page request; finished() ignores results from any other fetcher, and a new
	 * one starts only when this is null or finished with more data.
	 */
	private PostFetcher
	fetcher;

	/**
	 * position is the item to open first, pageNumber the last page requested (incremented before
	 * each further fetch), and pageSize the number of posts per page.
	 */
	private int
	position,
	pageNumber,
	pageSize;

	private String
	guid;

	private PostFragmentAdapter
	fragmentAdapter;

	private AstrientViewPager
	fragmentViewPager;

	private Handler
	handler = new Handler();

	Parcelable
	state;

	/**
	 * Holds the serialized model at files/state/<guid>.vpjson.
	 */
	private File
	stateFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_post);

		final Bundle extras = getIntent().getExtras();

		try{

			blog =
					JTumblr.instance.parseString(
							extras.getString("blog"), Blog.class);

			position = extras.getInt("position");

			pageNumber = extras.getInt("pagenumber");

			pageSize = extras.getInt("pagesize");

			guid = extras.getString("guid");

			File dir =
					new File(getFilesDir(), "state");

			// Creates the directory so that toFile in onPause can write into it.
			dir.mkdirs();

			stateFile =
					new File(dir, guid + ".vpjson");

			// retained properties

			if(savedInstanceState != null){

				// The saved page number replaces the extra, so later fetches continue after the
				// last page loaded before recreation.
				pageNumber =

						savedInstanceState.getInt(
								"pagenumber", 0);

				// The model is restored only on recreation; a fresh launch ignores any leftover
				// file and fetches again. The collection type carries Post as the element type,
				// because the list's generic type is erased at runtime.
				if(stateFile.exists()){

					final ObjectMapper
					mapper = Session.getObjectMapper();

					final TypeFactory
					factory = mapper.getTypeFactory();

					model = (ArrayList<Post>)

							JTumblr.instance.parseFile(stateFile,

									factory.constructCollectionType(

											ArrayList.class, Post.class
											)
											);
					}
			}

		} catch (Exception e) {
			// A parse failure is logged and shown, but setup goes on with whichever fields were
			// already assigned.
			Log.e(getClass().getName(),
					"viewm", e);
			showMessage(e.getMessage());
			}

		// the collection

		fragmentViewPager =
				(AstrientViewPager) findViewById(

						R.id.fragmentpager);

		// Lets the pager ask shouldScroll before it starts a swipe.
		fragmentViewPager.setScrollChecker(this);

		final AsyncTask<Void, Void, Exception>
		task = new AsyncTask<Void, Void, Exception>(){

		@Override
		protected Exception doInBackground(
				Void... params) {

			Exception
			result = null;

			try{

				// Only an empty model triggers the fetch. Page 0 is fetched synchronously on this
				// background thread through doInForeground.
				if(model.isEmpty()){

					pageNumber = 0;

					fetcher = new PostFetcher(ViewPost.this, ViewPost.this,
							blog.getName(), JTumblr.PostType.text,
							pageNumber, pageSize);

					final Exception
					exception = fetcher.doInForeground();

					// Fetch errors are shown here but not returned, so onPostExecute still
					// installs an adapter over whatever was loaded, which may be nothing.
					if(exception == null){

						Post[] posts =
								fetcher.getPosts();

						if(posts != null){

							for(Post post : posts){

								model.add(post);
								}

							}

						} else {

							Log.e(getClass().getName(),
									exception.getMessage(), exception);

							if(exception instanceof IOException){

								BasicActivity.showMessage(ViewPost.this,
										R.string.error_network);

							} else {

								BasicActivity.showMessage(ViewPost.this,
										R.string.error_unknown);

								}

							}

						// Clearing the field lets the first onPageSelected near the end start the
						// next page at once.
						fetcher.cancel(true);

						fetcher = null;

						}

			} catch (Exception e){

				Log.e(TAG, "fill", e);

				result = e;

				}

			// Non-null only for unexpected exceptions, in which case no adapter is installed.
			return result;
			}

		protected void onPostExecute(
				Exception result) {

			if(result == null)

				{

				fragmentAdapter =

						new PostFragmentAdapter(

								getSupportFragmentManager(), model);

				fragmentViewPager.removeAllViews();

				fragmentViewPager.setAdapter(fragmentAdapter);

				fragmentViewPager.setOnPageChangeListener

					(ViewPost.this);

				// Jumps to the requested item only if it is loaded and the pager is still at 0.
				// For example, position 7 with 20 posts opens item 7, while with 5 posts the pager
				// stays at 0.
				if(fragmentAdapter.getCount() > position)

					if(fragmentViewPager.getCurrentItem() == 0)

						fragmentViewPager

							.setCurrentItem(position);

				}
			else

				showMessage(result.getMessage());

			}

		};

		task.execute();

		final MobileBlog
		mb = new MobileBlog(blog);

		final ImageView
		imageView = (ImageView)

				findViewById(R.id.avatar);

		// The avatar is loaded on the shared thumbnail executor, with the handler used to post
		// back to the UI.
		final GetAvatarJob
		job = new GetAvatarJob(this, imageView, mb, handler);

		Session.thumbnailFetcher.execute(job);

		Runnable r = new Runnable(){

			@Override
			public void run() {

				updateBookmark();

				}

			};

		// Posting defers the bookmark lookup until after onCreate has returned.
		handler.post(r);

		final TextView
		textView = (TextView)

				findViewById(R.id.title);

		// Uses the blog name as the title when the blog has no title.
		textView.setText(Strings.ifNull(
				blog.getTitle(), blog.getName()));

		textView.setOnClickListener(this);

		findViewById(R.id.bookmark).setOnClickListener(this);

		AnalyticsUtils.getInstance(this).trackEvent(
				"Blogs", "Browse", blog.getName(), 1L);

		}

	/**
	 * Sets the bookmark label from a lookup by full host name. A name without the "tumblr.com"
	 * suffix gets ".tumblr.com" appended, so "foo" is queried as "\"foo.tumblr.com\"".
	 */
	private void updateBookmark(){

		try{

		final TextView
		bookmark = (TextView)

			findViewById(R.id.bookmark);

		SimpleDAO<BookmarkRecord> dao =

				BookmarkRecord.getDao(ViewPost.this);

		String key =

				blog.getName();

		if(!key.endsWith("tumblr.com"))

			key += ".tumblr.com";

		BookmarkRecord record =

			 dao.get("name", "\"" + key + "\"");

		if(record == null){

			bookmark.setText(R.string.bookmark);

			} else {

				bookmark.setText(R.string.bookmarked);

				}

		} catch(Exception e){

			Log.e("ViewBlog", "updateBookmark", e);
			}

		}

	@Override
	protected void onSaveInstanceState(
				Bundle bundle) {

		super.onSaveInstanceState(bundle);

		try{

			// Only the page number goes in the bundle; the post list itself is persisted to the
			// file in onPause.
			bundle.putInt("pagenumber", pageNumber);

		} catch(Exception e){

			Log.e(TAG, "save", e);

			}

		}

	@Override
	protected void onPause(){

		super.onPause();

		try {

			JTumblr.instance.toFile(stateFile, model);

		} catch (Exception e) {

			Log.e("userStream", "save", e);
			}

		}

	@Override
	protected void onDestroy(){

		super.onDestroy();

		}

	@Override
	public void onPageScrollStateChanged(
			int arg0) {
		}

	@Override
	public void onPageScrolled(
			int arg0,
			float arg1, int arg2) {
		}

	@Override
	public void onPageSelected(
			int page) {

		// Prefetches when the selected page is one of the last two. With 20 posts loaded,
		// selecting page 18 or 19 triggers the next page.
		if(page >= model.size() - 2){

			// Keeps at most one fetch in flight, and moreData stops requests after the last page.
			if(fetcher == null || ((fetcher.getStatus() == AsyncTask.Status.FINISHED) && fetcher.moreData())){

				fetcher = new PostFetcher(this, this,
						blog.getName(), JTumblr.PostType.text,
						++pageNumber, pageSize);

				fetcher.execute((Void) null);

				}

			}

		}

	@Override
	public void started(PostFetcher item) {

		setBackgroundActivity(true);
		}

	@Override
	public void finished(PostFetcher fetcher) {

		setBackgroundActivity(false);

		// Only results from the current fetcher are used, and posts without a valuelet are
		// dropped.
		if(fetcher == this.fetcher){

			final Post[] posts =

					fetcher.getPosts();

		if(posts != null)

			for(Post post : posts){

				final Valuelet v = post.valuelet;

				if(v != null)

					model.add(post);

					}

			// The adapter is null while the first load is still running; posts appended here then
			// show up when the adapter is built over the same list.
			if(fragmentAdapter != null)

				fragmentAdapter.notifyDataSetChanged();

			}

		}

	@Override
	public void failed(PostFetcher item) {

		setBackgroundActivity(false);
		}

	@Override
	public void onItemClick(
			AdapterView<?> arg0, View arg1,
			int arg2, long arg3) {
		}

	/**
	 * Finds the page whose root view is tagged under R.id.handle with the current item and allows
	 * paging only while that page's drawer is closed. If no page or drawer is found, or an
	 * exception occurs, it returns true.
	 */
	@Override
	public boolean shouldScroll(
			MotionEvent event) {

		try{

			View

			view = fragmentViewPager.getFocusedChild(),

			temp;

			// find the active child

			int stop =

					fragmentViewPager.getChildCount();

			for(int i = 0; i < stop; i++){

				temp = fragmentViewPager
						.getChildAt(i);

				if(temp != null){

					temp = temp.findViewById(R.id.root);

					if(temp != null){

						final Integer
						tag = fragmentViewPager.getCurrentItem();

						if(tag.equals(temp.getTag(R.id.handle))){

							view = temp;

							break;

							}

						}

					}

				}

			if(view != null){

				SlidingDrawer
				drawer = (SlidingDrawer)

						view.findViewById(R.id.drawer);

				if(drawer != null){

					return !drawer.isOpened();

					}

				}

			} catch (Exception e){

				Log.e("viewblog", "roll", e);

				}

		return true;
		}

	@Override
	public void onClick(View view) {

		switch(view.getId()){

		// Title and bookmark clicks fall through to the same toggle.
		case R.id.title :

		case R.id.bookmark :

			// toggle the bookmark for this blog

			if(blog != null){

				// The DAO work runs on the photoThumbnailFetcher executor, and the label refresh
				// is posted back through the handler.
				Runnable r = new Runnable(){

					@Override
					public void run() {

						try{

							String
							key = blog.getName();

							SimpleDAO<BookmarkRecord> dao =

									BookmarkRecord.getDao(ViewPost.this);

							BookmarkRecord record =

									dao.get("name", "\"" + key + "\"");

							// Tries the bare name first and then the suffixed one. For "foo" that
							// means looking up "foo" and then "foo.tumblr.com"; a new record is
							// saved as "foo.tumblr.com".
							if(record == null && !key.endsWith(".tumblr.com")){

								key += ".tumblr.com";

								record =

										dao.get("name", "\"" + key + "\"");

								}

							if(record == null){

								record =

										new BookmarkRecord();

								record.setName(key);

								record.setTitle(Strings.ifNull(

										blog.getTitle(), key));

								record.setModified(System.currentTimeMillis());

								record.setCreated(System.currentTimeMillis());

								dao.save(record);

								AnalyticsUtils.getInstance(ViewPost.this).trackEvent(
										"Blogs", "Bookmark", blog.getTitle(), 1L);

							} else {

								// An existing record is deleted, which turns the bookmark off.
								dao.delete(record.getLuid());

								}

							Runnable r = new Runnable(){

								@Override
								public void run() {

									updateBookmark();

									}

								};

							handler.post(r);

							} catch (Exception e){

								Log.e("b", "u", e);
								}

						}

					};

				Session.photoThumbnailFetcher.execute(r);

				}

			break;

			default: break;
			}

		}

	/**
	 * If the current page has an open drawer, the first back press moves the drawer's inner pager
	 * to item 1 and the next one closes the drawer. Only otherwise does the activity finish.
	 */
	@Override
	public void onBackPressed(){

		try {

		View
		view = fragmentViewPager.getFocusedChild(), temp;

		if(view == null){

			final Integer
			position = fragmentViewPager.getCurrentItem();

		final int stop =

				fragmentViewPager.getChildCount();

			for(int i = 0; i < stop; i++){

			temp = fragmentViewPager.getChildAt(i)

				.findViewById(R.id.fragmentmain);

			if(
					temp != null

				&&	position.equals(temp.getTag(R.id.handle))){

					view = temp;

					break;
					}

				}

			} else {

			view = view.findViewById(R.id.fragmentmain);

			}

		if(view != null){

			final SlidingDrawer
			drawer = (SlidingDrawer)

				view.findViewById(R.id.slidingDrawer1);

			if(drawer != null && drawer.isOpened()){

		final ViewPager
		viewPager = (ViewPager)

				drawer.findViewById(R.id.viewpager);

		if(viewPager.getCurrentItem() != 1){

			viewPager.setCurrentItem(1);

			return;

		} else {

			drawer.close();

			return;
			}

				}

			}

	} catch (Exception e){

		Log.e("ViewPhoto", "backpressed", e);
		}

		super.onBackPressed();

		// The state file is deleted on the thumbnail executor after the activity finishes.
		final DeleteFile
		task = new DeleteFile(stateFile);

		Session.thumbnailFetcher.execute(task);

		}

	}
