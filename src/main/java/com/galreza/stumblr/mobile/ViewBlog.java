/*
 * Shows one blog as a three-page swipe screen: a profile page on the left, a photo grid with
 * followers and a comments panel in the centre, and a full following list on the right that is
 * added only once followers are known. onCreate parses the blog passed in the intent and starts
 * the photo and follower tasks. Those tasks report back through the addResults overloads, which
 * accept a result only if it comes from the task currently held in the matching field. Scrolling
 * loads further pages and releases thumbnails far from view. onStop releases every cached bitmap
 * except the one the user opened.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.CommentTask;
import com.galreza.stumblr.tasks.CommentsTask;
import com.galreza.stumblr.tasks.DeleteCommentTask;
import com.galreza.stumblr.tasks.FollowTask;
import com.galreza.stumblr.tasks.FollowingTask;
import com.galreza.stumblr.tasks.GetAvatarJob;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.PhotosTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleSetCallback;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.AnimationFactory;
import com.galreza.stumblr.view.util.Days;
import com.galreza.stumblr.view.util.SetImage;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewBlog extends BasicActivity implements TextView.OnEditorActionListener, TextWatcher, com.galreza.stumblr.tasks.Callback<LoadImageJob>, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener
{
	/**
	 * Backs the photo grid; wraps the items list, so adding through the adapter also fills items.
	 */
	private PhotosGridAdapter adapter = null;
	/**
	 * Small follower grid on the centre page, filled by the first FollowingTask.
	 */
	private FollowingAdapter fadapter = null;
	/**
	 * Following list on the right page; stays null until that page is first selected.
	 */
	private FollowingAdapter fladapter = null;
	private CommentsAdapter commentsAdapter;
	/**
	 * Each task field doubles as a token: addResults drops results from any task that is no longer
	 * the one stored here.
	 */
	private PhotosTask currentTask = null;
	private FollowingTask fcurrentTask = null;
	private FollowingTask flcurrentTask = null;
	private CommentsTask commentsTask;
	private MobileBlog current;
	/**
	 * pickedBlog and pickedPhoto mark the items just opened, so cleanUp leaves their bitmaps alone
	 * for the next screen.
	 */
	private MobileBlog pickedBlog;
	private MobilePhoto pickedPhoto;
	/**
	 * Zero-based photo page last requested; each page holds pageSize posts.
	 */
	private int pageNumber = 0;
	private int pageSize = 10;
	private GridView photosGrid;
	private EditText commentBox;
	private ArrayList<MobilePhoto> items;
	private ViewPager pager;
	private View left;
	private View center;
	private View right;
	private ViewFlipper flipper;

	private ViewAdapter pagerAdapter;

	/**
	 * Created with the activity, so posted runnables such as SetImage and updateBookmark run on
	 * the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Makes the left page's description, timestamp and link get filled only on its first
	 * selection.
	 */
	private boolean firstTime = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.viewblog);

		// The blog arrives as serialized text under the "blog" extra and is parsed back into a
		// Blog.
		String blogString = getIntent().getStringExtra("blog");
		try
		{
			Blog blog = JTumblr.instance.parseString(blogString, Blog.class);
			current = new MobileBlog(blog);
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(), "viewb", ex);
			String message = ex.getMessage();
			showMessage(message);
		}

		LayoutInflater inflater = getLayoutInflater();
		left = inflater.inflate(R.layout.viewblog_left, null);
		center = inflater.inflate(R.layout.viewblog_center, null);

		// The pager starts with two pages; the right page is appended later by addResults once the
		// blog has followers.
		pagerAdapter = new ViewAdapter();
		pagerAdapter.add(left);
		pagerAdapter.add(center);

		pager = (ViewPager)findViewById(R.id.viewpager);
		pager.setAdapter(pagerAdapter);
		// Opens on the centre page, so the profile is a swipe to the left.
		pager.setCurrentItem(1);
		pager.setOnPageChangeListener(this);

		photosGrid = (GridView)center.findViewById(R.id.gridview);
		photosGrid.setScrollBarStyle(0);
		photosGrid.setVerticalScrollBarEnabled(false);
		photosGrid.setOnScrollListener(this);
		if (adapter == null)
		{
			items = new ArrayList<MobilePhoto>();
			// Layout choice: single column uses the wide cell at 480x480 in one column; otherwise
			// the grid keeps its own column count with 256x256 cells, detailed unless
			// "browse.detailed" is false.
			boolean singleColumn = Session.getSettings(this).getBoolean("browse.singlecolumn", false);
			if (singleColumn)
			{
				adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), this, R.layout.widephotothumbnail, 480, 480, items);
				photosGrid.setNumColumns(1);
			}
			else
			{
				SharedPreferences preferences = Session.getSettings(this);
				if (preferences.getBoolean("browse.detailed", true))
				{
					adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), this, R.layout.photothumbnaildetailed, 256, 256, items);
				}
				else
				{
					adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), this, R.layout.photothumbnail, 256, 256, items);
				}
			}
			photosGrid.setAdapter(adapter);
			photosGrid.setOnItemClickListener(this);
			photosGrid.setOnItemLongClickListener(this);
		}
		GridView followers = (GridView)center.findViewById(R.id.followers);
		followers.setScrollBarStyle(0);
		followers.setVerticalScrollBarEnabled(false);
		followers.setHorizontalScrollBarEnabled(false);
		if (fadapter == null)
		{
			fadapter = new FollowingAdapter(this, R.layout.followerthumbnail2, new ArrayList<MobileBlog>());
			followers.setAdapter(fadapter);
			followers.setOnItemClickListener(this);
		}
		final TextView textView = (TextView)findViewById(R.id.title);
		textView.setText(Strings.ifNull(current.getTitle(), current.getName()));
		textView.setOnClickListener(this);

		// The avatar is fetched only when there is no thumbnail and no fetch is already queued;
		// otherwise the blog's thumbnail is wrapped once and shared by the small and the large
		// avatar.
		if ((current.getThumbnail() == null) && !current.isAlreadyQueued())
		{
			ImageView avatar = (ImageView)findViewById(R.id.avatar);
			GetAvatarJob job = new GetAvatarJob(this, avatar, current, handler);
			Session.thumbnailFetcher.execute(job);
		}
		else
		{
			AstrientBitmapDrawable bmd = new AstrientBitmapDrawable(current.getThumbnail());
			ImageView avatar = (ImageView)findViewById(R.id.avatar);
			avatar.setVisibility(View.VISIBLE);
			avatar.setImageDrawable(bmd);
			ImageView largetAvatar = (ImageView)left.findViewById(R.id.largeavatar);
			largetAvatar.setVisibility(View.VISIBLE);
			largetAvatar.setImageDrawable(bmd);
		}

		// Posted rather than called, so the bookmark lookup runs after onCreate has returned.
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				updateBookmark();
			}
		};
		handler.post(r);

		// First photo page is page 0, which addResults treats as a fresh load; the follower task
		// asks for 12 blogs.
		pageNumber = 0;
		currentTask = new PhotosTask(this, current, pageNumber, pageSize);
		currentTask.execute((Void)null);
		fcurrentTask = new FollowingTask(this, current, 0, 12);
		fcurrentTask.execute((Void)null);

		left.findViewById(R.id.follow).setOnClickListener(this);
		left.findViewById(R.id.unfollow).setOnClickListener(this);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.bookmark).setOnClickListener(this);

		flipper = (ViewFlipper)center.findViewById(R.id.flipper);

		commentBox = (EditText)center.findViewById(R.id.comment);
		commentBox.addTextChangedListener(this);
		commentBox.setOnEditorActionListener(this);
		// Comments can be typed only when logged in; onEditorAction reads the session user and
		// needs it non-null.
		if (Session.loggedIn(this))
		{
			commentBox.setEnabled(true);
			commentBox.setHint(R.string.saysomething);
		}
		else
		{
			commentBox.setEnabled(false);
		}

		AnalyticsUtils.getInstance(this).trackEvent("Blogs", "View", current.getName(), 1L);
	}

	@Override
	public void started(LoadImageJob job)
	{

	}

	@Override
	public void finished(LoadImageJob job)
	{
		// Grid cells are reused, so the bitmap is applied only if the view is still tagged with
		// this job's URL; otherwise it would land on a cell now showing another photo.
		if (job.getUrl().equals(job.getImageView().getTag()))
		{
			SetImage si = new SetImage(null, null, job.getImageView(), job.getBitmap());
			handler.post(si);
		}
	}

	@Override
	public void failed(LoadImageJob job)
	{

	}

	@Override
	public void dataChanged(Object state)
	{
		// Repaints both follower lists, for example after their avatars have been fetched.
		fadapter.notifyDataSetChanged();
		if (fladapter != null)
		{
			fladapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}

	@Override
	public void onPageScrolled(int page, float percent, int abs)
	{

	}

	@Override
	public void onPageSelected(int page)
	{
		// Page 0 is the profile page, page 2 the following list.
		if (page == 0)
		{
			ImageView largetAvatar = (ImageView)left.findViewById(R.id.largeavatar);
			if (firstTime)
			{
				firstTime = false;
				largetAvatar.setOnLongClickListener(this);

				if (!Strings.isNull(current.getDescription()))
				{
					TextView description = (TextView)left.findViewById(R.id.description);
					description.setMovementMethod(LinkMovementMethod.getInstance());
					description.setText(Html.fromHtml(current.getDescription()));
				}
				if (current.getUpdated() > 0)
				{
					TextView timestamp = (TextView)left.findViewById(R.id.timestamp);
					String str = Days.getDaysString(getResources(), current.getUpdated() * 1000L, Locale.getDefault());
					timestamp.setText(str);
				}
				// Errors while rendering the blog URL are swallowed so the rest of the profile
				// page still shows.
				try
				{
					TextView url = (TextView)left.findViewById(R.id.url);
					url.setMovementMethod(LinkMovementMethod.getInstance());
					url.setText(Html.fromHtml(current.getUrl()));
					Linkify.addLinks(url, Linkify.ALL);
				}
				catch (Exception ex)
				{
				}
			}
			// The "done" tag stops the full-size avatar from being fetched again each time the
			// page is revisited.
			if (!"done".equals(largetAvatar.getTag()))
			{
				largetAvatar.setTag("done");
				GetAvatarJob job = new GetAvatarJob(this, largetAvatar, current, handler);
				job.setFullsize(true);
				Session.thumbnailFetcher.execute(job);
			}
		}
		else
			if (page == 2)
			{
				// The right list is built and filled with up to 50 followed blogs only on the
				// first visit; the page exists only after addResults has added the right view.
				if (fladapter == null)
				{
					fladapter = new FollowingAdapter(this, R.layout.followingrow, new ArrayList<MobileBlog>());
					ListView followers = (ListView)right.findViewById(R.id.rightfollowing);
					followers.setAdapter(fladapter);
					followers.setOnItemClickListener(this);
					flcurrentTask = new FollowingTask(this, current, 0, 50);
					flcurrentTask.execute((Void)null);
				}
			}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Load more when the last visible cell reaches the end of the list. Example with pageSize
		// 10: first 35, visible 5, total 40, blog has 120 posts, no task running, so page
		// pageNumber+1 is requested. A list shorter than one page means the blog has no more posts
		// to fetch.
		if ((firstVisibleItem + visibleItemCount) >= (totalItemCount))
		{
			if (totalItemCount >= pageSize)
			{
				if (current.getPosts() > totalItemCount)
				{
					// A running task blocks new requests, so repeated scroll events cannot queue
					// the same page twice.
					if ((currentTask == null) || ((currentTask != null) && (currentTask.getStatus() == AsyncTask.Status.FINISHED)))
					{
						pageNumber += 1;
						currentTask = new PhotosTask(this, current, pageNumber, pageSize);
						currentTask.execute((Void)null);
					}
				}
			}
		}
		else
			if (!adapter.isObeyLarge())
			{
				try
				{
					if (firstVisibleItem >= pageSize) // we have more than 1 page
					{
						for (int i = 0; i < (firstVisibleItem - pageSize); ++i)
						{
							MobilePhoto mobilePhoto = adapter.getItem(i);
							Bitmap b = mobilePhoto.getThumbnail();
							if (b != null)
							{
								mobilePhoto.setThumbnail(null);
								mobilePhoto.setAlreadyQueued(false);
								b.recycle();
							}
						}
					}
				}
				catch (Exception ex)
				{
					Log.e("viewblog", "roll", ex);
				}
				try
				{
					if ((firstVisibleItem + visibleItemCount + pageSize) < totalItemCount)
					{
						for (int i = firstVisibleItem + visibleItemCount + pageSize; i < totalItemCount; ++i)
						{
							MobilePhoto mobilePhoto = adapter.getItem(i);
							Bitmap b = mobilePhoto.getThumbnail();
							if (b != null)
							{
								mobilePhoto.setThumbnail(null);
								mobilePhoto.setAlreadyQueued(false);
								b.recycle();
							}
						}
					}
				}
				catch (Exception ex)
				{
					Log.e("viewblog", "roll", ex);
				}
			}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{

	}

	@Override
	public boolean onLongClick(View view)
	{
		boolean handled = false;
		if (view.getId() == R.id.largeavatar)
		{
			// Wraps the avatar URL in a throwaway Photo and Post so Session.download can save it
			// like a post photo, filed under the blog's name.
			Photo.AltSize originalSize = new Photo.AltSize();
			originalSize.setUrl(current.getAvatarUrl());
			Photo photo = new Photo();
			Post post = new Post();
			post.setBlog_name(current.getName());
			photo.setOriginal_size(originalSize);
			MobilePhoto mobilePhoto = new MobilePhoto(photo);
			mobilePhoto.setPost(post);
			mobilePhoto.setThumbnail(current.getThumbnail());
			Session.download(getApplicationContext(), current.getTitle(), mobilePhoto);
			handled = true;
		}
		else
			if (view.getId() == R.id.title)
			{
				// Resets the blog's own page counter and asks for page 1; addResults clears the
				// grid only for page 0, so these posts are appended.
				current.setPageNumber(0);
				pageNumber = 0;
				currentTask = new PhotosTask(this, current, ++pageNumber, pageSize);
				currentTask.execute((Void)null);
				handled = false;
			}
		return handled;
	}

	private void updateBookmark()
	{
		try
		{
			// Bookmarks are stored under the full host name, so "foo" is looked up as
			// "foo.tumblr.com"; the value is wrapped in double quotes for the DAO query.
			TextView bookmark = (TextView)findViewById(R.id.bookmark);
			SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this);
			String name = current.getName();
			if (!name.endsWith("tumblr.com"))
			{
				name += ".tumblr.com";
			}
			BookmarkRecord record = dao.get("name", "\"" + name + "\"");
			if (record == null)
			{
				// The label shows "bookmark" when no record exists and "bookmarked" when one does.
				bookmark.setText(R.string.bookmark);
			}
			else
			{
				bookmark.setText(R.string.bookmarked);
			}
		}
		catch (Exception ex)
		{
			Log.e("ViewBlog", "updateBookmark", ex);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back from a side page returns to the centre page first; only on the centre page does it
		// leave the activity.
		if (pager.getCurrentItem() != 1)
		{
			pager.setCurrentItem(1);
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent.getAdapter() == commentsAdapter)
		{
			ObjectCommentRecord comment = commentsAdapter.getItem(position);
			User user = Session.getUser(this);
			if (user != null)
			{
				// A comment can be deleted only by its author: its object id must equal the user's
				// name plus ".tumblr.com". The row is removed from the list at once, without
				// waiting for the delete task.
				if (new StringBuilder(String.valueOf(user.getName())).append(".tumblr.com").toString().equals(comment.getObjectId()))
				{
					DeleteCommentTask task = new DeleteCommentTask(this, comment);
					task.execute();

					commentsAdapter.remove(comment);
				}
			}
		}
		else
		{
			MobilePhoto mobilePhoto = adapter.getItem(position);
			if (mobilePhoto != null)
			{
				if (Session.loggedIn(this))
				{
					SharedPreferences preferences = Session.getSettings(this);
					// The "browse.longclick" preference picks the action, defaulting to "save";
					// any value not matched below also downloads the photo.
					String longClickMode = preferences.getString("browse.longclick", "save");
					if ("like".equalsIgnoreCase(longClickMode))
					{
						LikeTask task = new LikeTask(this, mobilePhoto);
						task.execute((Void)null);
					}
					else
						if ("reblog".equalsIgnoreCase(longClickMode))
						{
							Post post = mobilePhoto.getPost();
							if (post != null)
							{
								Intent intent = new Intent(this, Reblog.class);
								intent.putExtra("id", String.valueOf(post.getId()));
								intent.putExtra("reblogkey", post.getReblog_key());
								startActivity(intent);
							}
						}
						else
							if ("quickreblog".equalsIgnoreCase(longClickMode))
							{
								Post post = mobilePhoto.getPost();
								if (post != null)
								{
									// Quick reblog and quick queue differ only in the last
									// argument, true for the queue; setFinish(false) is passed for
									// both.
									ReblogTask task = new ReblogTask(this, String.valueOf(post.getId()), post.getReblog_key(), null, false);
									task.setFinish(false);
									task.execute((Void)null);
								}
							}
							else
								if ("quickqueue".equalsIgnoreCase(longClickMode))
								{
									Post post = mobilePhoto.getPost();
									if (post != null)
									{
										ReblogTask task = new ReblogTask(this, String.valueOf(post.getId()), post.getReblog_key(), null, true);
										task.setFinish(false);
										task.execute((Void)null);
									}
								}
								else
									if ("remix".equalsIgnoreCase(longClickMode))
									{
										PrepareRemixTask task = new PrepareRemixTask(this, mobilePhoto);
										task.execute();
									}
									else
									{
										Session.download(this, current.getTitle(), mobilePhoto);
									}
				}
				else
				{
					Session.download(this, current.getTitle(), mobilePhoto);
				}
			}
		}
		// Always consumes the long press, so a short click is not fired after it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		MobilePhoto mobilePhoto;
		if (parent.getAdapter() == commentsAdapter)
		{
			ObjectCommentRecord comment = commentsAdapter.getItem(position);
			final Blog blog = new Blog();
			blog.setName(comment.getName());
			blog.setTitle(comment.getName());
			MobileBlog mblog = new MobileBlog(blog);
			BasicActivity.showBlog(this, current, mblog, false, true);
		}
		else
			if (parent.getAdapter() == fadapter)
			{
				final MobileBlog blog = fadapter.getItem(position);
				pickedBlog = blog;
				// Blogs with no title are fetched in full on a new thread before opening, carrying
				// over the thumbnail already loaded; showBlog is then called from that thread.
				if (blog.getTitle() == null)
				{
					Runnable r = new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								Bitmap b = blog.getThumbnail();
								MobileBlog b2 = new MobileBlog(JTumblr.instance.getBlog(blog.getName()));
								b2.setThumbnail(b);
								BasicActivity.showBlog(ViewBlog.this, current, b2, false, true);
							}
							catch (Exception ex)
							{
								Log.e(this.getClass().getName(), ex.getMessage(), ex);
							}
						}
					};
					Thread thread = new Thread(r);
					thread.start();
				}
				else
				{
					BasicActivity.showBlog(this, current, blog, false, true);
				}
			}
			else
				if (parent.getAdapter() == fladapter)
				{
					final MobileBlog blog = fladapter.getItem(position);
					pickedBlog = blog;
					if (blog.getTitle() == null)
					{
						Runnable r = new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									Bitmap b = blog.getThumbnail();
									MobileBlog b2 = new MobileBlog(JTumblr.instance.getBlog(blog.getName()));
									b2.setThumbnail(b);
									BasicActivity.showBlog(ViewBlog.this, current, b2, false, true);
								}
								catch (Exception ex)
								{
									Log.e(this.getClass().getName(), ex.getMessage(), ex);
								}
							}
						};
						Thread thread = new Thread(r);
						thread.start();
					}
					else
					{
						BasicActivity.showBlog(this, current, blog, false, true);
					}
				}
				else
				{
					mobilePhoto = adapter.getItem(position);
					if (mobilePhoto != null)
					{
						pickedPhoto = mobilePhoto;
						if (mobilePhoto != null)
						{
							// fall back to the bitmap shown in the cell when the thumbnail was released
							Bitmap b = mobilePhoto.getThumbnail();
							// When the thumbnail has been released, the bitmap still drawn in the
							// cell is used instead; either one is put in the thumbnail cache under
							// the photo's thumbnail URL.
							if (b == null)
							{
								ImageView imageView = (ImageView)view.findViewById(R.id.icon);
								BitmapDrawable d = (BitmapDrawable)imageView.getDrawable();
								b = d.getBitmap();
							}
							if (b != null)
							{
								CacheHelper.THUMBNAILS.put(mobilePhoto.getThumbnailUrl(), b);
							}
							Bundle extras = new Bundle();
							extras.putString("blogname", current.getLongName());
							// The preview gets the grid adapter with the current page and size,
							// and the blog's long name in the extras.
							showPreview(adapter, position, pageNumber, pageSize, 1, extras);
						}
					}
				}
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.title || view.getId() == R.id.bookmark)
		{
			if (current != null)
			{
				// The bookmark toggle runs on a background executor because it touches the
				// database, then posts updateBookmark back to the UI thread.
				Runnable r = new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							String name = current.getName();
							SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(ViewBlog.this);
							BookmarkRecord record = dao.get("name", "\"" + name + "\"");
							// The name is looked up as given first, then with ".tumblr.com"
							// appended. When no record is found, a name not ending in
							// ".tumblr.com" has it appended, so new records get the full host
							// name.
							if ((record == null) && !name.endsWith(".tumblr.com"))
							{
								name += ".tumblr.com";
								record = dao.get("name", "\"" + name + "\"");
							}
							if (record == null)
							{
								record = new BookmarkRecord();
								record.setName(name);
								record.setTitle(Strings.ifNull(current.getTitle(), name));
								record.setModified(System.currentTimeMillis());
								record.setCreated(System.currentTimeMillis());
								dao.save(record);

								AnalyticsUtils.getInstance(ViewBlog.this).trackEvent("Blogs", "Bookmark", current.getTitle(), 1L);
							}
							else
							{
								dao.delete(record.getLuid());
							}
							Runnable r = new Runnable()
							{
								@Override
								public void run()
								{
									updateBookmark();
								}
							};
							handler.post(r);
						}
						catch (Exception ex)
						{
							Log.e("b", "u", ex);
						}
					}
				};
				Session.photoThumbnailFetcher.execute(r);
			}
		}
		else
			if (view.getId() == R.id.avatar)
			{
				// A tap on the avatar reloads the grid from page 0.
				pageNumber = 0;
				currentTask = new PhotosTask(this, current, pageNumber, pageSize);
				currentTask.execute((Void)null);
			}
			else
				if (view.getId() == R.id.follow)
				{
					FollowTask task = new FollowTask(this, current.getName(), true);
					task.execute();
				}
				else
					if (view.getId() == R.id.unfollow)
					{
						FollowTask task = new FollowTask(this, current.getName(), false);
						task.execute();
					}
					else
						if (view.getId() == R.id.tags)
						{
							// The comments list is set up and its first 24 comments requested on
							// the first tap only; each tap flips the centre panel between photos
							// and comments.
							if (commentsAdapter == null)
							{
								commentsAdapter = new CommentsAdapter(this, this, R.layout.tagthumbnail, 96, 96, new ArrayList<ObjectCommentRecord>());
								ListView listView = (ListView)center.findViewById(R.id.comments);
								listView.setAdapter(commentsAdapter);
								listView.setOnItemClickListener(this);
								listView.setOnItemLongClickListener(this);

								commentsTask = new CommentsTask(this, current, 0, 24);
								commentsTask.execute((Void)null);
							}
							AnimationFactory.flipTransition(flipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
						}
	}

	public void addResults(PhotosTask task, List<MobilePhoto> photos)
	{
		// Results from an older or cancelled task are ignored. A page-0 result clears the grid,
		// scrolls to the top and refreshes the title, the post and like counts and the follow
		// buttons.
		if ((task == currentTask) && (photos != null))
		{
			try
			{
				if (task.getPageNumber() == 0)
				{
					adapter.clear();
					photosGrid.smoothScrollToPosition(0);
					TextView textView = (TextView)findViewById(R.id.title);
					textView.setText(current.getTitle());
					TextView textView2 = (TextView)findViewById(R.id.postslikes);
					String line2 = getString(R.string.postslikes, Session.numberFormat.format(current.getPosts()), Session.numberFormat.format(current.getLikes()));
					textView2.setText(line2);
					if (Session.loggedIn(this))
					{
						findViewById(R.id.follow).setVisibility(View.VISIBLE);
						findViewById(R.id.unfollow).setVisibility(View.VISIBLE);
					}
					else
					{
						findViewById(R.id.follow).setVisibility(View.GONE);
						findViewById(R.id.unfollow).setVisibility(View.GONE);
					}
				}
				for (MobilePhoto photo : photos)
				{
					adapter.add(photo);
				}
			}
			catch (Exception ex)
			{
				BasicActivity.showMessage(this, ex.getMessage());
				Log.e("ViewBlog", "addresults", ex);
			}
		}
	}

	public void addResults(FollowingTask task, List<MobileBlog> items)
	{
		if (task == fcurrentTask)
		{
			try
			{
				// Each delivery clears the grid first. A non-empty result shows the grid and also
				// inflates the right page and adds it to the pager.
				fadapter.clear();
				if ((items != null) && !items.isEmpty())
				{
					findViewById(R.id.followers).setVisibility(View.VISIBLE);

					for (MobileBlog item : items)
					{
						fadapter.add(item);
					}

					right = getLayoutInflater().inflate(R.layout.viewblog_right, null);
					pagerAdapter.add(right);
				}
			}
			catch (Exception ex)
			{
				BasicActivity.showMessage(this, ex.getMessage());
				Log.e("ViewBlog", "addresults", ex);
			}
		}
		else
		{
			if (task == flcurrentTask)
			{
				try
				{
					if (fladapter != null)
					{
						// Filled only when both the list and the right page exist.
						if (right != null)
						{
							fladapter.clear();
							if ((items != null) && !items.isEmpty())
							{
								for (MobileBlog item : items)
								{
									fladapter.add(item);
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					BasicActivity.showMessage(this, ex.getMessage());
					Log.e("ViewBlog", "addresults", ex);
				}
			}
		}
	}

	public void addResults(CommentsTask task, ArrayList<ObjectCommentRecord> items)
	{
		if ((task == commentsTask) && (items != null))
		{
			// Replaces the whole list, including comments inserted locally by onEditorAction.
			commentsAdapter.clear();

			for (ObjectCommentRecord item : items)
			{
				commentsAdapter.add(item);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
	{
		// Only an Enter key event submits; an editor action with no key event does nothing.
		if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		{
			String body = commentBox.getText().toString();
			if (body != null)
			{
				body = body.trim();
				if (!Strings.isNull(body))
				{
					User user = Session.getUser(this);
					ObjectCommentRecord record = new ObjectCommentRecord();
					record.setComment(body);
					// The default locale's country code goes into the email-address field.
					record.setEmailAddress(Locale.getDefault().getCountry());
					record.setName(user.getName());
					record.setImageURL(user.getAvatarUrl());
					record.setObjectId(current.getName());
					// The comment is attached to the blog name with object type "tag".
					record.setObjectType("tag");
					commentBox.setText(null);

					// Shown at the top at once, before CommentTask runs; commentsAdapter exists
					// only after the tags button has been tapped once.
					commentsAdapter.insert(record, 0);

					CommentTask task = new CommentTask(this, record);
					task.execute();
				}
			}
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(commentBox.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		// Returns false, so the key event is not reported as consumed.
		return false;
	}

	@Override
	public void afterTextChanged(Editable editable)
	{

	}

	@Override
	public void beforeTextChanged(CharSequence cs, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence cs, int start, int before, int count)
	{

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Repaints the lists after a restart, since cleanUp cleared their thumbnails in onStop.
		adapter.notifyDataSetChanged();
		fadapter.notifyDataSetChanged();
	}

	@Override
	protected void onStop()
	{
		// Bitmaps are released whenever the activity leaves the screen, before the superclass
		// stops.
		cleanUp();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	protected void cleanUp()
	{
		// Clearing the task fields makes every addResults overload drop results that arrive later.
		currentTask = null;
		fcurrentTask = null;
		flcurrentTask = null;

		try
		{
			// Bitmaps are detached from their items first and recycled only at the end; if any
			// step throws, the catch skips the recycle loop.
			List<Bitmap> bms = new ArrayList<Bitmap>();
			for (int i = 0, stop2 = adapter.getCount(); i < stop2; ++i)
			{
				MobilePhoto mp = adapter.getItem(i);
				// The picked photo and picked blog keep their bitmaps for the screen they were
				// opened in.
				if (mp != pickedPhoto)
				{
					Bitmap bm = mp.getThumbnail();
					if (bm != null)
					{
						bms.add(bm);
						mp.setThumbnail(null);
					}
				}
			}
			for (int i = 0, stop2 = fadapter.getCount(); i < stop2; ++i)
			{
				MobileBlog blog = fadapter.getItem(i);
				if (blog != pickedBlog)
				{
					Bitmap bm = blog.getThumbnail();
					if (bm != null)
					{
						bms.add(bm);
						blog.setThumbnail(null);
					}
				}
			}
			// The right list is walked only if the right page was built and its adapter created.
			if ((right != null) && (fladapter != null))
			{
				for (int i = 0, stop2 = fladapter.getCount(); i < stop2; ++i)
				{
					MobileBlog blog = fladapter.getItem(i);
					if (blog != pickedBlog)
					{
						Bitmap bm = blog.getThumbnail();
						if (bm != null)
						{
							bms.add(bm);
							blog.setThumbnail(null);
						}
					}
				}
			}
			for (Bitmap b : bms)
			{
				b.recycle();
			}
		}
		catch (Exception ex)
		{
			Log.e("viewblog", "destroy", ex);
		}
	}
}
