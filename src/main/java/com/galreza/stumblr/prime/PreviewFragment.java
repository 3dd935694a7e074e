/*
 * Shows one photo in a page of a pager. It loads the image into a cache file through a
 * FragmentPreviewTask and offers actions on that photo. The photo arrives as JSON in the fragment
 * arguments and is parsed once in onCreate. onResume starts a load whenever the preview lacks a
 * usable bitmap, and the task reports back through started, update and finished, which set the
 * preview image and the status text. A sliding drawer holds a three-page info pager: the centre
 * page is filled the first time the drawer opens, and the left and right lists are built when
 * their pages are selected. Taps, long taps, the popup dialog and the options menu all lead to
 * shared actions such as reblog, remix, sendTo and prepareForEdit, several of which act only once
 * the cache file exists; onPause calls cleanUp, which cancels the load and recycles bitmaps so the
 * next onResume loads again.
 */
package com.galreza.stumblr.prime;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorverio.android.ui.TouchImageView;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.lorverio.android.util.TupleAdapter;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Note;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.galroto.search.InstagramUser;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.Stats;
import com.galreza.stumblr.tasks.FragmentLoadImageCallback;
import com.galreza.stumblr.tasks.FragmentLoadImageJob;
import com.galreza.stumblr.tasks.FragmentPreviewTask;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.PrepareForEditTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.RemixTask;
import com.galreza.stumblr.tasks.ShareTask;
import com.galreza.stumblr.tasks.UploadFileTask;
import com.galreza.stumblr.view.util.Days;
import com.galreza.stumblr.view.util.ScrollChecker;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * The fragment is the single listener for the drawer, pager, lists, views and load task. Each
 * callback tells its sources apart by view id or by comparing the list's adapter with the stored
 * adapters.
 */
public class PreviewFragment extends BasicFragment implements SlidingDrawer.OnDrawerOpenListener,
		SlidingDrawer.OnDrawerCloseListener, FragmentPreviewTask.FragmentPreviewCallback,
		ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		View.OnLongClickListener, View.OnClickListener, ScrollChecker
{
	private View mContentView;

	/**
	 * Parsed from the "photo" argument in onCreate and read by almost every action; it stays null
	 * if parsing fails.
	 */
	private MobilePhoto current;

	private SlidingDrawer drawer;

	private TouchImageView preview;

	private TextView statusView;

	private Dialog popupMenu;

	/**
	 * Set in onResume to a file in the activity cache directory, named from the preview URL, and
	 * handed to the load task. Actions that need the image file check exists() first, because the
	 * download may not have finished.
	 */
	private File cacheFile;

	/**
	 * Read in onResume from the "browse.oldoptions" setting, default true; a tap on the image then
	 * shows the popup dialog instead of opening the drawer.
	 */
	private boolean oldOptions;

	/**
	 * The most recent load started by onResume; cleanUp cancels it.
	 */
	private FragmentPreviewTask currentTask;

	private Bitmap thumbnail;

	/**
	 * This fragment's page index from the arguments, stored as a tag on the root view under
	 * R.id.handle.
	 */
	private int position;

	private ViewPager infoPager;

	private ViewAdapter infoPagerAdapter;

	/**
	 * Built on the first selection of pager page 0 and kept after that; onItemClick finds details
	 * rows by comparing against this instance.
	 */
	private TupleAdapter<Integer, String, String> infoDetailsAdapter;

	/**
	 * Pages 0, 1 and 2 of the info pager, in the order they are added to the adapter.
	 */
	private View infoLeft, infoRight, infoCenter;

	/**
	 * Makes onDrawerOpened fill the centre page once per fragment instance, so views such as tag
	 * chips are not added again each time the drawer opens.
	 */
	private boolean firstTime = true;

	private ListView notesList;

	/**
	 * The blog opened last from the notes list or the blog name; cleanUp leaves its thumbnail in
	 * place.
	 */
	private MobileBlog pickedBlog;

	/**
	 * Used to post the pager setup and passed to image-load callbacks.
	 */
	private Handler handler = new Handler();

	/**
	 * Nested "activityargs" bundle. When it is present and the photo has no post, a tap on a tag
	 * opens ViewBooruTag with its "server" and "title" values.
	 */
	private Bundle activityArgs;

	/**
	 * Adapter of the notes list on page 2. It is rebuilt whenever it is null or empty.
	 */
	private FollowingAdapter fladapter = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fragment is not retained, so after a configuration change onCreate runs again and
		// parses the arguments again.
		setRetainInstance(false);

		setHasOptionsMenu(true);

		Bundle args = getArguments();
		final String json = args.getString("photo");
		try
		{
			// If parsing fails, the error is logged and shown, and current stays null.
			current = JTumblr.instance.parseString(json, MobilePhoto.class);
		}
		catch (Exception e)
		{
			Log.e(this.getClass().getName(), "viewm", e);
			showMessage(e.getMessage());
		}

		position = args.getInt("position");
		activityArgs = args.getBundle("activityargs");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContentView = inflater.inflate(R.layout.viewphoto, null);

		mContentView.setTag(R.id.handle, position);
		drawer = (SlidingDrawer) mContentView.findViewById(R.id.slidingDrawer1);
		drawer.setOnDrawerCloseListener(this);
		drawer.setOnDrawerOpenListener(this);

		preview = (TouchImageView) mContentView.findViewById(R.id.preview);
		preview.setOnClickListener(this);
		preview.setOnLongClickListener(this);

		statusView = (TextView) mContentView.findViewById(R.id.status);

		infoPager = (ViewPager) mContentView.findViewById(R.id.infopager);
		// The pager does not save or restore its own state, so it always starts on the centre page
		// chosen in the posted runnable.
		infoPager.setSaveEnabled(false);
		infoLeft = inflater.inflate(R.layout.photoinfo_left, null);
		infoRight = inflater.inflate(R.layout.photoinfo_right, null);
		infoCenter = inflater.inflate(R.layout.photoinfo_center, null);
		infoPagerAdapter = new ViewAdapter();
		infoPagerAdapter.add(infoLeft);
		infoPagerAdapter.add(infoCenter);
		infoPagerAdapter.add(infoRight);

		// The pager setup is posted to run after this method returns the view. setCurrentItem(1)
		// runs before the listener is attached, so choosing the first page does not call
		// onPageSelected.
		handler.post(new Runnable()
		{
			public void run()
			{
				infoPager.setAdapter(infoPagerAdapter);
				infoPager.setCurrentItem(1);
				infoPager.setOnPageChangeListener(PreviewFragment.this);
			}

		});

		mContentView.findViewById(R.id.remix).setOnClickListener(this);

		return mContentView;

	}

	/**
	 * Lets the outer pager scroll only when the drawer is closed and the zoomable preview cannot
	 * move for this event. For example, a zoomed image that can still pan returns false. A null
	 * drawer or preview counts as not blocking.
	 */
	public boolean shouldScroll(MotionEvent event)
	{
		return (drawer == null || !drawer.isOpened()) && (preview == null || !preview.canMove(event));
	}

	/**
	 * Builds the list for a side page the first time it is shown. Page 0 gets the details table
	 * and page 2 gets the notes list; page 1 is filled by onDrawerOpened instead.
	 */
	public void onPageSelected(int page)
	{
		if (page == 0)
		{
			if (infoDetailsAdapter == null)
			{
				infoDetailsAdapter = new TupleAdapter<Integer, String, String>(getActivity(),
						R.layout.tupleslist, R.id.first, R.id.second);
				// Each row's first element is the string resource id. onItemClick uses it as a key
				// to decide whether a row opens a URL. The original URL row is always present; the
				// rest need a post.
				infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.originalurl, getString(R.string.originalurl),
						current.getOriginalUrl()));

				Post post = current.getPost();
				if (post != null)
				{
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.blogname,
							getString(R.string.blogname), post.getBlog_name()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.date,
							getString(R.string.date), post.getDate()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.linkurl,
							getString(R.string.linkurl), post.getLink_url()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.notes,
							getString(R.string.notes), String.valueOf(post.getNote_count())));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.posturl,
							getString(R.string.posturl), post.getPost_url()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.sourcetitle,
							getString(R.string.sourcetitle), post.getSource_title()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.sourceurl,
							getString(R.string.sourceurl), post.getSource_url()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.type, getString(R.string.type), post
							.getType()));
				}

				ListView lv = (ListView) infoLeft.findViewById(R.id.details);
				lv.setAdapter(infoDetailsAdapter);
				lv.setOnItemClickListener(this);
			}
		}
		else if (page == 2)
		{
			Post post = current.getPost();

			// An adapter that stays empty, for example when the post has no notes array, is
			// replaced with a new one on each later visit to page 2.
			if ((fladapter == null || fladapter.isEmpty()) && post != null)
			{
				fladapter = new FollowingAdapter((BasicActivity) getActivity(), R.layout.followingrow,
						new ArrayList<MobileBlog>());

				notesList = (ListView) infoRight.findViewById(R.id.rightfollowing);
				notesList.setAdapter(fladapter);
				notesList.setOnItemClickListener(this);

				Note[] notes = post.getNotes();
				if (notes != null)
				{
					((TextView) infoRight.findViewById(R.id.right_title)).setText(getString(R.string.notecount, notes.length));
					// Each note becomes a Blog with the note's blog name. Its title reads "liked
					// by" only for type "like", and every other note type gets the "reblogged by"
					// text.
					for (Note note : notes)
					{
						Blog b = new Blog();
						b.setName(note.getBlog_name());
						if ("like".equals(note.getType()))
						{
							b.setTitle(getString(R.string.notelikedby, note.getBlog_name()));
						}
						else
						{
							b.setTitle(getString(R.string.noterebloggedby, note.getBlog_name()));
						}
						MobileBlog blog = new MobileBlog(b);
						fladapter.add(blog);
					}
				}
			}
		}
	}

	public void onPageScrollStateChanged(int state)
	{

	}

	public void onPageScrolled(int arg0, float arg1, int arg2)
	{

	}

	public void onDrawerClosed()
	{

	}

	/**
	 * Fills the centre info page the first time the drawer opens. A photo without a post takes its
	 * user, caption and tag string from the photo itself; a photo with a post uses the post's blog
	 * or source, date, caption and tag array.
	 */
	public void onDrawerOpened()
	{
		try
		{

			Post post = current.getPost();
			if (post == null)
			{
				if (firstTime)
				{
					firstTime = false;

					// The avatar URL is stored as the view's tag before the asynchronous load
					// starts on the shared thumbnail fetcher.
					if (current.getUserAvatarUrl() != null)
					{
						ImageView ava = (ImageView) infoCenter.findViewById(R.id.avatar);
						ava.setOnLongClickListener(this);
						ava.setTag(current.getUserAvatarUrl());
						FragmentLoadImageJob fitask = new FragmentLoadImageJob(this, this, ava, current.getUserAvatarUrl(),
								new FragmentLoadImageCallback(handler), 0, 0, true);
						Session.photoThumbnailFetcher.execute(fitask);
					}

					if (current.getUsername() != null)
					{
						TextView tv = (TextView) infoCenter.findViewById(R.id.blogname);
						tv.setOnClickListener(this);
						tv.setText(Strings.ifNull(current.getUserDisplayName(), current.getUsername()));
					}
					TextView tv = (TextView) infoCenter.findViewById(R.id.title);

					tv.setText(Strings.ifNull(current.getSafeName(), getString(R.string.untitled)));
					TextView descView = ((TextView) infoCenter.findViewById(R.id.description));

					String description = Strings.ifNull(current.getCaption(), "");

					if (description != null)
					{
						// Only the listed tags survive Jsoup cleaning before Html.fromHtml renders
						// the caption. The raw setText is replaced by the cleaned one, and the
						// link mask is set between the two so it applies to the final text.
						Whitelist w = Whitelist.none();
						w.addTags("b", "br", "strong", "h1", "h2", "h3", "p");
						descView.setText(description);
						descView.setAutoLinkMask(Linkify.ALL);
						descView.setText(Html.fromHtml(Jsoup.clean(description, w)));
					}

					String tagString = current.getTags();
					if (tagString != null)
					{
						// an "I*" prefix marks Instagram tags
						String[] tags;
						// For example, "I*sunset beach_day" gives the tags "sunset" and
						// "beach_day", and the second is shown as "beach day". A tag click or long
						// click later sends the shown text, with spaces in place of underscores.
						if (tagString.startsWith("I*"))
						{
							tags = tagString.substring(2).split(" ");
						}
						else
						{
							tags = tagString.split(" ");
						}

						LayoutInflater inflator = getLayoutInflater(null);
						ViewGroup tagView = (ViewGroup) infoCenter.findViewById(R.id.tags);

						for (String tag : tags)
						{
							View tagV = inflator.inflate(R.layout.tag, null);
							TextView t = (TextView) tagV.findViewById(R.id.textview);
							t.setText(tag.replaceAll("_", " "));
							t.setOnClickListener(this);
							t.setOnLongClickListener(this);
							tagView.addView(tagV);
						}
						tagView.invalidate();
					}
				}

			}
			else if (firstTime)
			{
				firstTime = false;

				ImageView ava = (ImageView) infoCenter.findViewById(R.id.avatar);
				ava.setOnLongClickListener(this);

				TextView tv = (TextView) infoCenter.findViewById(R.id.blogname);
				tv.setOnClickListener(this);
				// With no source URL, the post's own blog name and MEDIUM avatar are shown.
				// Otherwise the source title is shown, or the source URL if there is no title, and
				// an avatar is loaded only for a tumblr.com host.
				if (Strings.isNull(post.getSource_url()))
				{
					tv.setText(post.getBlog_name());

					String url = JTumblr.instance.getBlogAvatarURL(post.getBlog_name(), JTumblr.AvatarSize.MEDIUM);
					ava.setTag(url);
					FragmentLoadImageJob fitask = new FragmentLoadImageJob(this, this, ava, url, new FragmentLoadImageCallback(
							handler), 0, 0, true);
					Session.photoThumbnailFetcher.execute(fitask);

				}
				else
				{
					tv.setText(Strings.ifNull(post.getSource_title(), post.getSource_url()));

					try
					{
						URL u = new URL(post.getSource_url());

						String host = u.getHost();
						// For example, host "artist.tumblr.com" gives index 6 and the blog name
						// "artist".
						int index = host.indexOf(".tumblr.com");
						if (index != -1)
						{
							String name = host.substring(0, index);
							String url = JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.SMALL);
							ava.setTag(url);
							FragmentLoadImageJob fitask = new FragmentLoadImageJob(this, this, ava, url,
									new FragmentLoadImageCallback(handler), 0, 0, true);
							Session.photoThumbnailFetcher.execute(fitask);
						}
					}
					catch (Exception error)
					{
						// A malformed source URL only skips the avatar; the blog name text is
						// already set.
						Log.e("getimage", "getimage", error);

					}
				}
				tv = (TextView) infoCenter.findViewById(R.id.title);
				tv.setText(Strings.ifNull(post.getTitle(), getString(R.string.untitled)));
				tv = (TextView) infoCenter.findViewById(R.id.subtitle);
				// The post timestamp is in seconds and is multiplied by 1000 to get the
				// milliseconds Days expects.
				tv.setText(Days.getDaysString(getResources(), post.getTimestamp() * 1000L, Locale.getDefault(), 30L,
						"MMMMM dd, yyyy"));

				TextView descView = ((TextView) infoCenter.findViewById(R.id.description));

				String description = Strings.ifNull(current.getCaption(), post.getCaption());

				if (description != null)
				{
					Whitelist w = Whitelist.none();
					w.addTags("b", "br", "strong", "h1", "h2", "h3", "p");
					descView.setText(description);
					descView.setAutoLinkMask(Linkify.ALL);
					descView.setText(Html.fromHtml(Jsoup.clean(description, w)));
				}

				// Post tags are shown as they are, without the underscore replacement used for the
				// photo's own tag string.
				String[] tags = current.getPost().getTags();
				if (tags != null)
				{
					LayoutInflater inflator = getLayoutInflater(null);
					ViewGroup tagView = (ViewGroup) infoCenter.findViewById(R.id.tags);

					for (String tag : tags)
					{
						View tagV = inflator.inflate(R.layout.tag, null);
						TextView t = (TextView) tagV.findViewById(R.id.textview);
						t.setText(tag);
						t.setOnClickListener(this);
						t.setOnLongClickListener(this);
						tagView.addView(tagV);
					}
					tagView.invalidate();
				}
			}
		}
		catch (Exception error)
		{
			// Any failure is logged. Because firstTime is already false, the page stays as far as
			// it got and is not filled again on the next open.
			Log.e("PreviewFragment", "onDrawerOpened", error);
		}
	}

	/**
	 * Dispatches by adapter identity. A notes row opens that blog and records it as pickedBlog. A
	 * details row opens its value in a browser only for the four URL keys; the blog name, date,
	 * notes, source title and type rows do nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (parent.getAdapter() == fladapter)
		{
			pickedBlog = fladapter.getItem(position);
			BasicActivity.showBlog(getActivity(), null, pickedBlog, true, true);
		}
		else if (parent.getAdapter() == infoDetailsAdapter)
		{
			Tuple<Integer, String, String> item = infoDetailsAdapter.getItem(position);
			int id2 = item.id;
			if (id2 == R.string.linkurl)
			{
				openUrl(item.second);
			}
			else if (id2 == R.string.originalurl)
			{
				openUrl(item.second);
			}
			else if (id2 == R.string.posturl)
			{
				openUrl(item.second);
			}
			else if (id2 == R.string.sourceurl)
			{
				openUrl(item.second);
			}
		}
	}

	/**
	 * Any exception from parsing or starting the view intent is shown to the user as a message
	 * instead of being thrown.
	 */
	public void openUrl(String url)
	{
		try
		{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
		catch (Exception error)
		{
			showMessage(error.getLocalizedMessage());
		}

	}

	/**
	 * A long tap on a tag chip opens ViewTag for Instagram-prefixed tags or for post-less photos
	 * with activity args; otherwise it opens Search with the tag as "term". On other views, the
	 * avatar downloads the user avatar and the image runs the configured long-press action.
	 * Returning true always consumes the long tap.
	 */
	public boolean onLongClick(View view)
	{
		if (view.getId() == R.id.textview)
		{
			String tag = ((TextView) view).getText().toString();
			if (current.getTags() != null && current.getTags().startsWith("I*"))
			{
				Intent intent = new Intent(getActivity(), ViewTag.class);
				intent.putExtra("tag", tag);
				startActivity(intent);
			}
			else if (current.getPost() == null && activityArgs != null)
			{
				Intent intent = new Intent(getActivity(), ViewTag.class);
				intent.putExtra("tag", tag);
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(getActivity(), Search.class);
				intent.putExtra("term", tag);
				startActivity(intent);
			}
		}
		else if (current != null)
		{
			if (view.getId() == R.id.avatar)
			{
				if (current.getUserAvatarUrl() != null)
				{
					Session.download(getActivity(), null, current.getUserAvatarUrl());
				}
			}
			else
			{
				if (Session.loggedIn(getActivity()))
				{
					// The known actions are like, reblog, quickreblog, quickqueue and remix,
					// compared ignoring case. Any other value, including the default "save",
					// downloads the photo, as happens whenever the user is logged out.
					String action = Session.getSettings(getActivity()).getString("browse.longclick", "save");
					if ("like".equalsIgnoreCase(action))
					{
						Post post = current.getPost();
						if (post != null)
						{
							LikeTask task = new LikeTask((BasicActivity) getActivity(), current);
							Session.execute(task);
						}
					}
					else if ("reblog".equalsIgnoreCase(action))
					{
						reblog();
					}
					else if ("quickreblog".equalsIgnoreCase(action))
					{
						// Without a post, the cached image file is uploaded with the caption. With
						// a post, the post is reblogged by id and reblog key. Quick queue takes
						// the same path but passes true as the last argument of both tasks.
						Post post = current.getPost();
						if (post == null)
						{
							try
							{
								if (cacheFile != null && cacheFile.exists())
								{
									UploadFileTask task = new UploadFileTask((BasicActivity) getActivity(), Uri
											.fromFile(cacheFile), current.getCaption(), false);
									Session.execute(task);
								}
							}
							catch (Exception error)
							{
								Log.e(this.getClass().getName(), error.getMessage(), error);
							}
						}
						else
						{
							ReblogTask task = new ReblogTask((BasicActivity) getActivity(), String.valueOf(post.getId()),
									post.getReblog_key(), null, false);
							task.setFinish(false);
							Session.execute(task);
						}
					}
					else if ("quickqueue".equalsIgnoreCase(action))
					{
						Post post = current.getPost();
						if (post == null)
						{
							try
							{
								if (cacheFile != null && cacheFile.exists())
								{
									UploadFileTask task = new UploadFileTask((BasicActivity) getActivity(), Uri
											.fromFile(cacheFile), current.getCaption(), true);
									Session.execute(task);
								}
							}
							catch (Exception error)
							{
								Log.e(this.getClass().getName(), error.getMessage(), error);
							}
						}
						else
						{
							ReblogTask task = new ReblogTask((BasicActivity) getActivity(), String.valueOf(post.getId()),
									post.getReblog_key(), null, true);
							task.setFinish(false);
							Session.execute(task);
						}
					}
					else if ("remix".equalsIgnoreCase(action))
					{
						PrepareRemixTask task = new PrepareRemixTask((BasicActivity) getActivity(), current);
						Session.execute(task);
					}
					else
					{
						Session.download(getActivity(), null, current);

					}
				}
				else
				{
					Session.download(getActivity(), null, current);
				}
			}
		}
		return true;
	}

	public void onClick(View view)
	{
		// The popup is dismissed on every click, so its close button, which has no branch below,
		// closes it this way.
		if (popupMenu != null)
		{
			popupMenu.dismiss();
		}

		if (view.getId() == R.id.textview)
		{
			String tag = ((TextView) view).getText().toString();
			// Tag taps choose between three screens: the Instagram tag view for an "I*" tag
			// string, the ViewBooruTag screen for post-less photos opened with activity args, and
			// ViewTag otherwise.
			if (current.getTags() != null && current.getTags().startsWith("I*"))
			{
				Intent intent = new Intent(getActivity(), ViewInstagramTag.class);
				intent.putExtra("tag", tag);
				startActivity(intent);
			}
			else if (current.getPost() == null && activityArgs != null)
			{
				Intent intent = new Intent(getActivity(), ViewBooruTag.class);
				intent.putExtra("tag", tag);
				intent.putExtra("server", activityArgs.getString("server"));
				intent.putExtra("title", activityArgs.getString("title"));
				startActivity(intent);
			}
			else
			{
				Intent intent = new Intent(getActivity(), ViewTag.class);
				intent.putExtra("tag", tag);
				startActivity(intent);
			}
		}
		else if (view.getId() == R.id.remix)
		{
			try
			{
				if (cacheFile != null && cacheFile.exists())
				{
					RemixTask task = new RemixTask((BasicActivity) getActivity(), current, cacheFile);
					Session.execute(task);
				}
			}
			catch (Exception error)
			{
				Log.e(this.getClass().getName(), error.getMessage(), error);
			}
		}
		else if (view.getId() == R.id.preview)
		{
			// Taps on the image or the web view show the popup when oldOptions is true and open
			// the drawer otherwise.
			if (oldOptions)
			{
				showPopup();
			}
			else
			{
				drawer.open();
			}
		}
		else if (view.getId() == R.id.webview)
		{

			if (oldOptions)
			{
				showPopup();
			}
			else
			{
				drawer.open();
			}
		}
		else if (view.getId() == R.id.download)
		{
			Session.download(getActivity(), null, current);
		}
		else if (view.getId() == R.id.sendto)
		{
			sendTo();
		}
		else if (view.getId() == R.id.reblog)
		{
			reblog();
		}
		else if (view.getId() == R.id.edit)
		{
			prepareForEdit();
		}
		else if (view.getId() == R.id.blogname)
		{
			try
			{
				// Without a post, only Instagram photos react, by opening that user's stream built
				// from the photo's user fields. With a post, the blog or source is resolved as in
				// onDrawerOpened, and a source outside tumblr.com opens in the browser.
				Post post = current.getPost();
				if (post == null)
				{
					if (current.getType() == Photo.Type.Instagram)
					{
						InstagramUser u = new InstagramUser();
						u.setFull_name(current.getUserDisplayName());
						u.setUsername(current.getUsername());
						u.setId(current.getUserGuid());
						u.setProfile_picture(current.getUserAvatarUrl());
						BasicFragment.showInstagramStream(getActivity(), u);
					}
				}
				else
				{
					if (Strings.isNull(post.getSource_url()))
					{
						Blog b = new Blog();
						b.setName(post.getBlog_name());
						b.setTitle(post.getBlog_name());
						pickedBlog = new MobileBlog(b);
						BasicActivity.showBlog((BasicActivity) getActivity(), null, pickedBlog, true, true);
					}
					else
					{
						URL u = new URL(post.getSource_url());
						String host = u.getHost();
						int index = host.indexOf(".tumblr.com");
						if (index != -1)
						{
							String name = host.substring(0, index);
							Blog b = new Blog();
							b.setName(name);
							b.setTitle(post.getBlog_name());
							pickedBlog = new MobileBlog(b);
							BasicActivity.showBlog((BasicActivity) getActivity(), null, pickedBlog, true, true);
						}
						else
						{
							Uri uri = Uri.parse(post.getSource_url());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				}
			}
			catch (Exception error)
			{
				Log.e("getimage", "getimage", error);
			}
		}
		else if (view.getId() == R.id.like)
		{
			if (current.getPost() != null)
			{
				LikeTask task = new LikeTask((BasicActivity) getActivity(), current);
				Session.execute(task);
			}
		}
	}

	/**
	 * Starts a remix from the cached file, the same work as the remix button; it does nothing
	 * until the file exists.
	 */
	public void remix()
	{
		try
		{
			if (cacheFile != null && cacheFile.exists())
			{
				RemixTask task = new RemixTask((BasicActivity) getActivity(), current, cacheFile);
				Session.execute(task);
			}
		}
		catch (Exception error)
		{
			Log.e(this.getClass().getName(), error.getMessage(), error);
		}
	}

	/**
	 * Opens ViewPage with the preview URL under the "url" extra.
	 */
	public void searchByImage()
	{
		Intent intent = new Intent(getActivity(), ViewPage.class);
		intent.putExtra("url", current.getPreviewUrl());
		getActivity().startActivity(intent);
	}

	public void prepareForEdit()
	{
		try
		{
			if (cacheFile != null && cacheFile.exists())
			{
				PrepareForEditTask task = new PrepareForEditTask((BasicActivity) getActivity(), current, cacheFile);
				Session.execute(task);
			}
		}
		catch (Exception error)
		{
			Log.e(this.getClass().getName(), error.getMessage(), error);
		}
	}

	/**
	 * Without a post, the cached file goes to PicConfirm through the activity's
	 * startActivityForResult, so the result arrives at the activity. The caption extra is added
	 * only when the caption is not empty. With a post, the Reblog screen gets the post id as a
	 * string and the reblog key.
	 */
	public void reblog()
	{
		if (current.getPost() == null)
		{
			try
			{
				if (cacheFile != null && cacheFile.exists())
				{

					Intent pick = new Intent(getActivity(), PicConfirm.class);
					pick.setData(Uri.fromFile(cacheFile));
					if (!Strings.isNull(current.getCaption()))
					{
						pick.putExtra("captionextra", current.getCaption());
					}
					getActivity().startActivityForResult(pick, BasicActivity.ACTION_REQUEST_PIC_PICKED);
				}
			}
			catch (Exception error)
			{
				Log.e(this.getClass().getName(), error.getMessage(), error);
			}
		}
		else
		{
			Intent intent = new Intent(getActivity(), Reblog.class);
			intent.putExtra("id", String.valueOf(current.getPost().getId()));
			intent.putExtra("reblogkey", current.getPost().getReblog_key());
			startActivity(intent);
		}
	}

	/**
	 * Builds a new dialog on each call and replaces the field. The layout with a post also offers
	 * like. Reblog, edit and like are wired, and the auth view made visible, only when the user is
	 * logged in.
	 */
	public void showPopup()
	{
		try
		{
			if (current.getPost() == null)
			{
				popupMenu = new Dialog(getActivity());
				popupMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
				popupMenu.setContentView(R.layout.npopupmenu_dialog);
				popupMenu.findViewById(R.id.download).setOnClickListener(this);
				popupMenu.findViewById(R.id.sendto).setOnClickListener(this);
				popupMenu.findViewById(R.id.close).setOnClickListener(this);

				if (Session.loggedIn(getActivity()))
				{
					popupMenu.findViewById(R.id.reblog).setOnClickListener(this);
					popupMenu.findViewById(R.id.edit).setOnClickListener(this);
					popupMenu.findViewById(R.id.authrequired).setVisibility(View.VISIBLE);
				}
			}
			else
			{
				popupMenu = new Dialog(getActivity());
				popupMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
				popupMenu.setContentView(R.layout.popupmenu_dialog);
				popupMenu.findViewById(R.id.download).setOnClickListener(this);
				popupMenu.findViewById(R.id.sendto).setOnClickListener(this);
				popupMenu.findViewById(R.id.close).setOnClickListener(this);

				if (Session.loggedIn(getActivity()))
				{
					popupMenu.findViewById(R.id.reblog).setOnClickListener(this);
					popupMenu.findViewById(R.id.edit).setOnClickListener(this);
					popupMenu.findViewById(R.id.like).setOnClickListener(this);
					popupMenu.findViewById(R.id.authrequired).setVisibility(View.VISIBLE);
				}
			}
			popupMenu.show();
		}
		catch (Exception e)
		{
			Log.e(getClass().getSimpleName(), "showPopup", e);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
	}

	/**
	 * Shares the image file when it is cached; otherwise it shares the original URL as plain text
	 * through a chooser.
	 */
	public void sendTo()
	{
		try
		{
			if (cacheFile != null && cacheFile.exists())
			{
				ShareTask task = new ShareTask(getActivity(), cacheFile);
				task.execute(new Void[0]);
			}
			else
			{
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, current.getOriginalUrl());
				startActivity(Intent.createChooser(i, getString(R.string.sendto)));
			}
		}
		catch (Exception error)
		{
			Log.e(this.getClass().getName(), error.getMessage(), error);
		}
	}

	/**
	 * Passing the URL through URL and toURI makes a malformed original URL fail here, where it is
	 * logged, before any activity is started.
	 */
	public void open()
	{
		try
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			URL u = new URL(current.getOriginalUrl());
			intent.setData(Uri.parse(u.toURI().toString()));
			startActivity(intent);
		}
		catch (Exception error)
		{
			Log.e(this.getClass().getName(), error.getMessage(), error);
		}
	}

	/**
	 * Reloads the image when the preview has no drawable or its bitmap is missing or recycled. The
	 * pause-time cleanUp produces exactly that state, so each return after a pause usually starts
	 * a new load.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			boolean load = false;

			if (preview == null)
			{
				preview = (TouchImageView) mContentView.findViewById(R.id.preview);
				preview.setOnClickListener(this);
				preview.setOnLongClickListener(this);
			}

			Drawable d = preview.getDrawable();
			// The image is reloaded when there is no drawable, for example after cleanUp on a
			// pause, or its bitmap was recycled. Any other drawable is kept as it is.
			if (d == null)
			{
				load = true;
			}
			else if (d instanceof BitmapDrawable)
			{
				BitmapDrawable bd = (BitmapDrawable) d;
				Bitmap b = bd.getBitmap();
				if (b == null || b.isRecycled())
				{
					load = true;
				}
			}

			if (load)
			{
				File dir = getActivity().getCacheDir();
				String file = Strings.getFileName(current.getPreviewUrl(), true, null);
				cacheFile = new File(dir, file);

				// The new task replaces currentTask so the next cleanUp cancels this load.
				// Stats.views counts loads, reloads included.
				currentTask = new FragmentPreviewTask(this, current, cacheFile);
				Session.execute(currentTask);

				Stats.views += 1;
			}

			if (notesList != null)
			{
				// invalidateViews rebuilds the visible notes rows from the adapter, because
				// cleanUp cleared their icons on pause.
				if (drawer.isOpened())
				{
					notesList.invalidateViews();
				}
			}
		}
		catch (Exception e)
		{
			Log.e("viewphoto", "onstart", e);
		}

		// Read after any load has started, so a changed setting applies to taps from this resume
		// on.
		oldOptions = Session.getSettings(getActivity()).getBoolean("browse.oldoptions", true);
	}

	public Bitmap getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{

	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{

	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (popupMenu != null)
		{
			popupMenu.dismiss();
		}

		// This runs on every pause. It cancels the load and recycles the shown image, and onResume
		// then sees no image and loads again.
		cleanUp(true);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	/**
	 * The thumbnail is shown while loading, with a null tag so cleanUp never recycles it.
	 */
	public void started(FragmentPreviewTask task)
	{
		setBackgroundActivity(true);
		preview.setImageDrawable(task.getThumbnail());
		preview.setTag(null);
	}

	/**
	 * The "recycle" tag is set only when a full image arrives. If the image is null, the thumbnail
	 * stays and cleanUp leaves it alone.
	 */
	public void finished(FragmentPreviewTask task)
	{
		setBackgroundActivity(false);
		AstrientBitmapDrawable d = task.getImage();
		if (d != null)
		{
			preview.setImageDrawable(d);
			// a non-null tag marks a bitmap that cleanUp may recycle
			preview.setTag("recycle");
		}
	}

	public Activity getActivity(FragmentPreviewTask task)
	{
		return getActivity();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Cancels the current load with cancel(false), so a running load is not interrupted. With all
	 * true, it also drops the preview image, but only when the preview is tagged. Thumbnails from
	 * the notes adapter, except pickedBlog's, and icons from visible note rows are collected and
	 * detached first, then recycled together at the end, so no view or blog still refers to a
	 * bitmap when it is recycled.
	 */
	public void cleanUp(boolean all)
	{
		try
		{

			if (currentTask != null)
			{
				currentTask.cancel(false);
			}

			if (all)
			{
				if (preview != null)
				{
					Drawable d = preview.getDrawable();
					if (d != null && preview.getTag() != null)
					{
						if (d instanceof BitmapDrawable)
						{
							Bitmap b = ((BitmapDrawable) d).getBitmap();
							// The view lets go of the drawable before its bitmap is recycled, so
							// it never draws a recycled bitmap.
							preview.setImageDrawable(null);
							b.recycle();
						}
					}
				}
			}

			List<Bitmap> bms = new ArrayList<Bitmap>();
			if (fladapter != null)
			{
				int stop = fladapter.getCount();
				for (int i = 0; i < stop; i++)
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

			if (notesList != null)
			{
				int stop = notesList.getChildCount();
				for (int i = 0; i < stop; i++)
				{
					View row = notesList.getChildAt(i);
					ImageView imageView = (ImageView) row.findViewById(R.id.icon);
					if (imageView != null)
					{
						Drawable d = imageView.getDrawable();
						if (d instanceof AstrientBitmapDrawable)
						{
							BitmapDrawable bd = (BitmapDrawable) d;
							Bitmap bm = bd.getBitmap();
							if (bm != null)
							{
								bms.add(bm);

								imageView.setTag(null);
								imageView.setImageDrawable(null);
							}
						}
					}
				}
			}

			for (Bitmap b : bms)
			{
				b.recycle();
			}
		}
		catch (Exception error)
		{
			Log.e("viewphoto", "destroy", error);

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// The menu is cleared first so only one of the two menus shows, chosen by login state each
		// time it is built.
		menu.clear();
		if (Session.loggedIn(getActivity()))
		{
			inflater.inflate(R.menu.preview_menu_auth, menu);
		}
		else
		{
			inflater.inflate(R.menu.preview_menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{

		// Menu items reuse the same actions as the popup and buttons. Every item, known or not, is
		// reported as handled.
		switch (item.getItemId())
		{
		case R.id.download:
			Session.download(getActivity(), null, current);
			break;
		case R.id.sendto:
			sendTo();
			break;
		case R.id.reblog:
			reblog();
			break;
		case R.id.edit:
			prepareForEdit();
			break;
		case R.id.like:
			like();
			break;
		case R.id.remix:
			remix();
			break;
		case R.id.search:
			searchByImage();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Liking needs a post; photos without one are ignored.
	 */
	private void like()
	{
		if (current.getPost() != null)
		{
			LikeTask task = new LikeTask((BasicActivity) getActivity(), current);
			Session.execute(task);
		}
	}

	public void dataChanged(Object value)
	{

	}

	/**
	 * Writes load progress to the status line. With an unknown length (below 1), the bytes read
	 * are shown once any have arrived. With a known length, the text is "read/total (percent)";
	 * for example, 1 of 4 units read formats 0.25 as 25% with the default locale's percent format.
	 */
	public void update(FragmentPreviewTask task)
	{
		if (task.getLength() < 1)
		{
			if (task.getTotalRead() > 0)
			{
				statusView.setText(Strings.getSizeString(task.getTotalRead()));
			}
			else if (Strings.isNull(task.getImageType()))
			{
				statusView.setText(task.getImageType());
			}
			else if (task.getImageHeight() > 0 && task.getImageWidth() > 0)
			{
				statusView.setText(task.getImageWidth() + "x" + task.getImageHeight());
			}
		}
		else
		{
			statusView.setText(Strings.getSizeString(task.getTotalRead()) + "/" + Strings.getSizeString(task.getLength()) + " ("
					+ NumberFormat.getPercentInstance().format(((double) task.getTotalRead()) / task.getLength()) + ")");
		}

	}
}
