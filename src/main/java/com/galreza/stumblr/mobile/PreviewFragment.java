/*
 * Shows one photo in a zoomable view, with a sliding drawer that holds a three-page info pager
 * (details, caption and author, notes). The photo arrives as JSON in the fragment arguments and is
 * parsed in onCreate. onResume starts a FragmentPreviewTask that caches the image to a file in the
 * app cache directory and reports back through started and finished, which show the thumbnail and
 * then the full image. That cached file then feeds sharing, editing, reblogging and the quick
 * long-click actions, reached by click, long click, popup dialog or options menu. Info pages fill
 * lazily on first use, and onPause dismisses the popup and recycles the bitmaps this fragment set.
 */
package com.galreza.stumblr.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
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
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.FragmentLoadImageCallback;
import com.galreza.stumblr.tasks.FragmentLoadImageJob;
import com.galreza.stumblr.tasks.FragmentPreviewTask;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.PrepareForEditTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.ShareTask;
import com.galreza.stumblr.tasks.UploadFileTask;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.Days;
import com.galreza.stumblr.view.util.ScrollChecker;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PreviewFragment extends BasicFragment implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, FragmentPreviewTask.FragmentPreviewCallback, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener, ScrollChecker {
	private SlidingDrawer drawer;
	private ViewPager infoPager;
	private View mContentView;
	private View infoLeft;
	private View infoCenter;
	private View infoRight;
	private ViewAdapter infoPagerAdapter;
	/**
	 * Guards onDrawerOpened so the center info page is filled only once per instance; it is
	 * cleared only when the photo has a post.
	 */
	private boolean firstTime = true;
	/**
	 * Created with the fragment, it delays the pager wiring by one message-loop cycle and is
	 * handed to avatar load callbacks.
	 */
	private Handler handler = new Handler();
	/**
	 * Stays null until page 0 is first selected; once built it is never rebuilt.
	 */
	private TupleAdapter<Integer, String, String> infoDetailsAdapter;
	private TouchImageView preview;
	private Bitmap thumbnail;
	private MobilePhoto current;
	private FragmentPreviewTask currentTask;
	/**
	 * Adapter for the notes page, rebuilt whenever it is null or still empty when page 2 is
	 * selected.
	 */
	private FollowingAdapter fladapter = null;
	private ListView notesList;
	private int position;
	/**
	 * Set in onResume only when a preview load starts, so it is null before the first load. Edit,
	 * share, reblog and upload paths check that the file exists and otherwise do nothing or fall
	 * back.
	 */
	private File cacheFile;
	/**
	 * The last popup dialog shown; any click and onPause dismiss it.
	 */
	private Dialog popupMenu;
	/**
	 * Read at the end of each onResume from the "browse.oldoptions" setting, which defaults to
	 * true. It picks popup dialog versus drawer when the preview is tapped.
	 */
	private boolean oldOptions;
	/**
	 * The blog last opened from the notes list or the blog name; cleanUp skips this blog's
	 * thumbnail so the opened blog keeps its icon.
	 */
	private MobileBlog pickedBlog;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	  super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  // Not retained, so after a configuration change a new instance parses the arguments again.
	  setRetainInstance(false);
	
	  //Add this line in order for this fragment to handle menu events.
	  setHasOptionsMenu(true);
	  Bundle args = getArguments();
	  String json = args.getString("photo");
	  // If parsing fails, current stays null and the error message is shown; position is still
	  // read afterwards.
	  try {
		  current = JTumblr.instance.parseString(json, MobilePhoto.class);
	  } catch (Exception e) {
		  Log.e(getClass().getName(), "viewm", e);
		  showMessage(e.getMessage());
	  }
	  position = args.getInt("position");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView =  inflater.inflate(R.layout.viewphoto, null);
		// Tags the root view with this page's position under R.id.handle, so code holding only the
		// view can tell which page it shows.
		mContentView.setTag(R.id.handle, Integer.valueOf(position));
		drawer = (SlidingDrawer) mContentView.findViewById(R.id.slidingDrawer1);
		drawer.setOnDrawerCloseListener(this);
		drawer.setOnDrawerOpenListener(this);
		preview = (TouchImageView) mContentView.findViewById(R.id.preview);
		
		preview.setOnClickListener(this);
		preview.setOnLongClickListener(this);
		infoPager = (ViewPager) mContentView.findViewById(R.id.infopager);
		// Pages are added in a fixed order, left (index 0, details), center (1), right (2, notes),
		// and onPageSelected depends on those indices.
		infoLeft = inflater.inflate(R.layout.photoinfo_left, null);
		infoRight = inflater.inflate(R.layout.photoinfo_right, null);
		infoCenter = inflater.inflate(R.layout.photoinfo_center, null);
		infoPagerAdapter = new ViewAdapter();
		infoPagerAdapter.add(infoLeft);
		infoPagerAdapter.add(infoCenter);
		infoPagerAdapter.add(infoRight);
		//Wait until the next cycle before wiring up the pager adapter.
		handler.post(new Runnable() {
			public void run() {
				infoPager.setAdapter(infoPagerAdapter);
				// The listener is attached after setCurrentItem(1), so the initial move to the
				// center page does not reach onPageSelected.
				infoPager.setCurrentItem(1);
				infoPager.setOnPageChangeListener(PreviewFragment.this);
			}
		});
		return mContentView;
	}
	
	@Override
	public boolean shouldScroll(MotionEvent ev) {
		// Lets the outer pager scroll only when the drawer is not open and the zoomable preview
		// cannot move for this event. A missing view counts as no objection.
		boolean result = (drawer == null || !drawer.isOpened()) && (preview == null || !preview.canMove(ev));
		return result;
	}
	
	/**
	 * Page 0 builds its details list once. Page 2 builds the notes list from the post's notes, and
	 * other pages do nothing here.
	 */
	@Override
	public void onPageSelected(int page) {
		//If the page is the left side, populate the details portion with current blog/post details.
		if (page == 0) {
			if (infoDetailsAdapter == null) {
				infoDetailsAdapter = new TupleAdapter<Integer, String, String>(getActivity(), R.layout.tupleslist, R.id.first, R.id.second);
				// The original URL row is always added; the post rows that follow appear only when
				// the photo has a post.
				infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.originalurl, getString(R.string.originalurl), current.getOriginalUrl()));
				Post post = current.getPost();
				if (post != null) {
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.blogname, getString(R.string.blogname), post.getBlog_name()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.date, getString(R.string.date), post.getDate()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.format, getString(R.string.format), post.getFormat()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.height, getString(R.string.height), String.valueOf(post.getHeight())));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.width, getString(R.string.width), String.valueOf(post.getWidth())));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.id, getString(R.string.id), String.valueOf(post.getId())));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.linkurl, getString(R.string.linkurl), post.getLink_url()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.notes, getString(R.string.notes), String.valueOf(post.getNote_count())));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.posturl, getString(R.string.posturl), post.getPost_url()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.reblogkey, getString(R.string.reblogkey), post.getReblog_key()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.sourcetitle, getString(R.string.sourcetitle), post.getSource_title()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.sourceurl, getString(R.string.sourceurl), post.getSource_url()));
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.type, getString(R.string.type), post.getType()));
					String[] tags = post.getTags();
					// Joins every tag from index 0 to the end with ", ", so the tags {"cat",
					// "sky"} give "cat, sky".
					infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.itags, getString(R.string.itags), Strings.join(tags, 0, tags.length, ", ")));
				}
				final ListView listView = (ListView) infoLeft.findViewById(R.id.details);
				listView.setAdapter(infoDetailsAdapter);
			}
		} else if (page == 2) {
			Post post = current.getPost();
			// Because an empty adapter also triggers a rebuild, a post whose notes list is null or
			// empty gets a fresh adapter each time page 2 is selected.
			if ((fladapter == null || fladapter.isEmpty()) && post != null) {
				fladapter = new FollowingAdapter((BasicActivity) getActivity(), R.layout.followingrow, new ArrayList<MobileBlog>());
				notesList = (ListView) infoRight.findViewById(R.id.rightfollowing);
				notesList.setAdapter(fladapter);
				notesList.setOnItemClickListener(this);
				Note[] notes = post.getNotes();
				if (notes != null) {
					TextView textView = (TextView) infoRight.findViewById(R.id.right_title);
					// The title shows the number of notes in the array, not the post's note count
					// field.
					textView.setText(getString(R.string.notecount, notes.length));
					for (Note note : notes) {
						// Each note becomes a minimal Blog named after the noting blog. Type
						// "like" gets the liked-by title, and every other type gets the
						// reblogged-by title.
						Blog blog = new Blog();
						blog.setName(note.getBlog_name());
						if ("like".equals(note.getType())) {
							blog.setTitle(getString(R.string.notelikedby, note.getBlog_name()));
						} else {
							blog.setTitle(getString(R.string.noterebloggedby, note.getBlog_name()));
						}
						MobileBlog mobileBlog = new MobileBlog(blog);
						fladapter.add(mobileBlog);
					}
				}
			}
		}
	}
	
	@Override
	public void onDrawerClosed() {
	}
	
	/**
	 * Fills the center info page on the first open, and only when the photo has a post. Without a
	 * post nothing is set and firstTime stays true.
	 */
	@Override
	public void onDrawerOpened() {
		try {
			Post post = current.getPost();
			if (post != null) {
				if (firstTime) {
					firstTime = false;
					ImageView imageView = (ImageView) infoCenter.findViewById(R.id.avatar);
					imageView.setOnLongClickListener(this);
					TextView textView = (TextView) infoCenter.findViewById(R.id.blogname);
					textView.setOnClickListener(this);
					// With no source URL, it shows the post's own blog and loads its medium
					// avatar. Otherwise it shows the source title, or the source URL when the
					// title is empty.
					if (Strings.isNull(post.getSource_url())) {
						textView.setText(post.getBlog_name());
						String url = JTumblr.instance.getBlogAvatarURL(post.getBlog_name(), JTumblr.AvatarSize.MEDIUM);
						// The avatar view is tagged with the URL being loaded before the job is
						// queued on the shared thumbnail fetcher.
						imageView.setTag(url);
						FragmentLoadImageJob job = new FragmentLoadImageJob(this, this, imageView, url, new FragmentLoadImageCallback(handler), 0, 0, true);
						Session.photoThumbnailFetcher.execute(job);
					} else {
						textView.setText(Strings.ifNull(post.getSource_title(), post.getSource_url()));
						try {
							URL u = new URL(post.getSource_url());
							String host = u.getHost();
							// Only source hosts containing ".tumblr.com" get an avatar. For
							// "art.tumblr.com" the index is 3, so the blog name is "art" and its
							// small avatar is loaded.
							int index = host.indexOf(".tumblr.com");
							if (index != -1) {
								String blogName = host.substring(0, index);
								String url = JTumblr.instance.getBlogAvatarURL(blogName, JTumblr.AvatarSize.SMALL);
								imageView.setTag(url);
								FragmentLoadImageJob job = new FragmentLoadImageJob(this, this, imageView, url, new FragmentLoadImageCallback(handler), 0, 0, true);
								Session.photoThumbnailFetcher.execute(job);
							}
						} catch (Exception e) {
							Log.e("getimage", "getimage", e);
						}
					}
					TextView textView1 = (TextView) infoCenter.findViewById(R.id.description);
					// With no caption the author line is shown. With a caption, the HTML is
					// rendered with tappable links, and the relative time is shown only when the
					// timestamp is positive.
					if (Strings.isNull(post.getCaption())) {
						textView1.setText(current.getAuthorLine(getResources()));
					} else {
						textView1.setMovementMethod(LinkMovementMethod.getInstance());
						textView1.setText(Html.fromHtml(post.getCaption()));
						if (post.getTimestamp() > 0) {
							TextView textView2 = (TextView) infoCenter.findViewById(R.id.timestamp);
							Resources res = getResources();
							// The post timestamp is in seconds and Days expects milliseconds, so
							// 1500000000 becomes 1500000000000.
							textView2.setText(Days.getDaysString(res, post.getTimestamp() * 1000, Locale.getDefault()));							
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("PreviewFragment", "onDrawerOpened", e);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Reacts only to the notes list; the picked blog is remembered so cleanUp spares its icon.
		if (parent.getAdapter() == fladapter) {
			pickedBlog = fladapter.getItem(position);
			BasicActivity.showBlog(getActivity(), null, pickedBlog, true, true);
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		// Long click on the preview or the avatar. Logged-out users always download. Logged-in
		// users get the action named by the "browse.longclick" setting, and any unknown value,
		// including the default "save", also downloads.
		if (current != null) {
			if (Session.loggedIn(getActivity())) {
				String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");
				if ("like".equalsIgnoreCase(longClickMode)) {
					Post post = current.getPost();
					if (post != null) {
						LikeTask task = new LikeTask((BasicActivity) getActivity(), current);
						task.execute(new Void[] { null });	
					}
				} else if ("reblog".equalsIgnoreCase(longClickMode)) {
					reblog();
				} else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
					// Quick reblog without a post uploads the cached file with the photo's
					// caption, passing false. The quick-queue branch below is the same but passes
					// true.
					Post post = current.getPost();
					if (post == null) {
						try {
							if (cacheFile != null && cacheFile.exists()) {
								UploadFileTask task = new UploadFileTask((BasicActivity) getActivity(), Uri.fromFile(cacheFile), current.getCaption(), false);
								task.execute();	
							}
						} catch (Exception e) {
							Log.e(getClass().getName(), e.getMessage(), e);
						}
					} else {
						// With a post, it reblogs by post id and reblog key with finishing turned
						// off. The quick-queue branch differs only in the last flag, which is true
						// there.
						ReblogTask task = new ReblogTask((BasicActivity) getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
						task.setFinish(false);
						task.execute(new Void[] {null});
					}
				} else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
					Post post = current.getPost();
					if (post == null) {
						try {
							if (cacheFile != null && cacheFile.exists()) {
								UploadFileTask task = new UploadFileTask((BasicActivity) getActivity(), Uri.fromFile(cacheFile), current.getCaption(), true);
								task.execute();	
							}
						} catch (Exception e) {
							Log.e(getClass().getName(), e.getMessage(), e);
						}
					} else {
						ReblogTask task = new ReblogTask((BasicActivity) getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true);
						task.setFinish(false);
						task.execute(new Void[] {null});
					}
				} else if ("remix".equalsIgnoreCase(longClickMode)) {
					PrepareRemixTask task = new PrepareRemixTask((BasicActivity) getActivity(), current);
					task.execute();
				} else {
					Session.download(getActivity(), null, current);					
				}
			} else {
				Session.download(getActivity(), null, current);
			}
		}
		// Always returns true, consuming the long press so no click follows it.
		return true;
	}
	
	@Override
	public void onClick(View view) {
		// Every click dismisses an open popup first, including clicks on its own buttons.
		// R.id.close has no branch, so it only dismisses.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		// Tapping the preview or web view shows the popup when old options are on, and otherwise
		// opens the drawer.
		if (view.getId() == R.id.preview) {
			if (oldOptions) {
				showPopup();
			} else {
				drawer.open();				
			}
		} else if (view.getId() == R.id.webview) {
			if (oldOptions) {
				showPopup();
			} else {
				drawer.open();				
			}
		} else if (view.getId() == R.id.download) {
			Session.download(getActivity(), null, current);
		} else if (view.getId() == R.id.sendto) {
			sendTo();
		} else if (view.getId() == R.id.reblog) {
			reblog();
		} else if (view.getId() == R.id.edit) {
			prepareForEdit();
		} else if (view.getId() == R.id.blogname) {
			try {
				Post post = current.getPost();
				if (post != null) {
					// With no source URL, it opens the post's own blog. A source on a
					// ".tumblr.com" host opens the blog named by the subdomain, titled with the
					// post's blog name. Any other source opens in a viewer through ACTION_VIEW.
					if (Strings.isNull(post.getSource_url())) {
						Blog blog = new Blog();
						blog.setName(post.getBlog_name());
						blog.setTitle(post.getBlog_name());
						pickedBlog = new MobileBlog(blog);
						BasicActivity.showBlog((BasicActivity)getActivity(), null, pickedBlog, true, true);
					} else {
						URL u = new URL(post.getSource_url());
						String host = u.getHost();
						int index = host.indexOf(".tumblr.com");
						if (index != -1) {
							String blogName = host.substring(0, index);

							Blog blog = new Blog();
							blog.setName(blogName);
							blog.setTitle(post.getBlog_name());
							pickedBlog = new MobileBlog(blog);
							BasicActivity.showBlog((BasicActivity)getActivity(), null, pickedBlog, true, true);
						} else {
							Uri uri = Uri.parse(post.getSource_url());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					}
				}
			} catch (Exception e) {
				Log.e("getimage", "getimage", e);
			}
		} else if (view.getId() == R.id.like) {
			if (current.getPost() != null) {
				LikeTask task = new LikeTask((BasicActivity) getActivity(), current);
				task.execute(new Void[] { null });	
			}
		}
	}
	
	/**
	 * Edits only the cached image file; before the preview has been cached this does nothing.
	 */
	public void prepareForEdit() {
		try {
			if (cacheFile != null && cacheFile.exists()) {
				PrepareForEditTask task = new PrepareForEditTask((BasicActivity) getActivity(), current, cacheFile);
				task.execute();
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}
	
	public void reblog() {
		// Photos without a post are confirmed as a new upload from the cached file. The request is
		// started on the activity with code 2563, so the activity, not this fragment, receives the
		// result.
		if (current.getPost() == null) {
			try {
				if (cacheFile != null && cacheFile.exists()) {
					Intent pick = new Intent(getActivity(), PicConfirm.class);
					pick.setData(Uri.fromFile(cacheFile));
					getActivity().startActivityForResult(pick, 2563);
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		} else {
			// Photos with a post open the reblog screen with the post id as a string and its
			// reblog key.
			Intent intent = new Intent(getActivity(), Reblog.class);
			intent.putExtra("id", String.valueOf(current.getPost().getId()));
			intent.putExtra("reblogkey", current.getPost().getReblog_key());
			startActivity(intent);
		}
	}
	
	public void showPopup() {
		try {
	      // Each call builds a new dialog and replaces the stored one.
	      popupMenu = new Dialog(getActivity());
	      popupMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
	      popupMenu.setContentView(R.layout.popupmenu_dialog);
	      popupMenu.findViewById(R.id.download).setOnClickListener(this);
	      popupMenu.findViewById(R.id.sendto).setOnClickListener(this);
	      popupMenu.findViewById(R.id.close).setOnClickListener(this);
	      // Logged-out users get download, send-to and close only. Reblog, edit and like get no
	      // listener, so tapping them does nothing.
	      if (Session.loggedIn(getActivity())) {
	    	  popupMenu.findViewById(R.id.reblog).setOnClickListener(this);
	    	  popupMenu.findViewById(R.id.edit).setOnClickListener(this);
	    	  if (current.getPost() == null) {
	    		  // Like stays disabled for photos without a post, since LikeTask is used only
	    		  // when a post exists.
	    		  popupMenu.findViewById(R.id.like).setEnabled(false);
	    	  } else {
	    		  popupMenu.findViewById(R.id.like).setOnClickListener(this);
	    	  }
	          popupMenu.findViewById(R.id.authrequired).setVisibility(View.VISIBLE);
	      }
	      popupMenu.show();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "showPopup", e);
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
	}
	
	public void sendTo() {
		try {
			// Shares the cached image file when there is one; otherwise it sends the original URL
			// as plain text through a chooser.
			if (cacheFile != null && cacheFile.exists()) {
				ShareTask task = new ShareTask(getActivity(), cacheFile);
				task.execute();
			} else {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, current.getOriginalUrl());
				startActivity(Intent.createChooser(i, getString(R.string.sendto)));
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}
	public void open() {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			// Passing the string through URL and URI makes a malformed original URL throw here,
			// where it is caught and logged, before any intent starts.
			URL u = new URL(current.getOriginalUrl());
			intent.setData(Uri.parse(u.toURI().toString()));
			startActivity(intent);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);   
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			boolean load = false;
			// The preview can be null if this runs before onCreateView has set it, so it is looked
			// up again from the content view.
			if (preview == null) {
				preview = (TouchImageView) mContentView.findViewById(R.id.preview);
				preview.setOnClickListener(this);
				preview.setOnLongClickListener(this);
			}
			// A reload is needed when there is no drawable, or when a bitmap drawable has a null
			// or recycled bitmap, as after cleanUp in onPause. Drawables that are not bitmaps
			// count as loaded.
			Drawable d = preview.getDrawable();
			if (d == null) {
				load = true;
			} else if (d instanceof BitmapDrawable) {
				BitmapDrawable bd = (BitmapDrawable) d;
				Bitmap b = bd.getBitmap();
				if (b == null || b.isRecycled()) {
					load = true;
				}
			}
			if (load) {
				//Only make the call if we haven't already loaded the drawable.
				File cacheDir = getActivity().getCacheDir();
				// The cache file name is derived from the preview URL, so the same photo maps to
				// the same file each time.
				String fileName = Strings.getFileName(current.getPreviewUrl(), true, null);
				cacheFile = new File(cacheDir, fileName);
				currentTask = new FragmentPreviewTask(this, current, cacheFile);
				currentTask.execute(new Void[] { null });
				AnalyticsUtils.getInstance(getActivity()).trackEvent("Photos", "Preview", current.getPreviewUrl(), 1L);
			}
			// Redraws the notes rows when the drawer is open, since cleanUp cleared their icons on
			// pause.
			if (notesList != null && drawer.isOpened()) {
				notesList.invalidateViews();
			}
		} catch (Exception e) {
			Log.e("viewphoto", "onstart", e);
		}
		
		oldOptions = Session.getSettings(getActivity()).getBoolean("browse.oldoptions", true);
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing dismisses the popup and releases every bitmap this fragment set, and onResume
		// then reloads the preview.
		if (popupMenu != null) {
			popupMenu.dismiss();
		}
		cleanUp(true);
	}
	
	public void dataChanged(Object value) {
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void started(FragmentPreviewTask task) {
		// Shows the task's thumbnail while loading, with a null tag so cleanUp treats it as not
		// ours and does not recycle it.
		setBackgroundActivity(true);
		preview.setImageDrawable(task.getThumbnail());
		preview.setTag(null);
	}

	@Override
	public void finished(FragmentPreviewTask task) {
		// Only a non-null full image replaces the thumbnail. The "recycle" tag marks it as owned,
		// so cleanUp recycles it.
		setBackgroundActivity(false);
		AstrientBitmapDrawable d = task.getImage();
		if (d != null) {
			preview.setImageDrawable(d);
			preview.setTag("recycle");
		}
	}

	@Override
	public Activity getActivity(FragmentPreviewTask task) {
		return getActivity();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * With all set, the preview bitmap is recycled too, but only when the preview's tag marks it
	 * as set by finished. Bitmaps from notes are gathered first and recycled after both loops,
	 * once their views and items have been cleared.
	 */
	public void cleanUp(boolean all) {
		try {
			if (all && preview != null) {
				Drawable d = preview.getDrawable();
				if (d != null) {
					if (preview.getTag() != null) {
						//Only recycle if its the bitmap we set.
						if (d instanceof BitmapDrawable) {
							BitmapDrawable bd = (BitmapDrawable) d;
							Bitmap bm = bd.getBitmap();
							bm.recycle();
						}
					}
				}
			}
			List<Bitmap> bms = new ArrayList<Bitmap>();
			if (fladapter != null) {
				// Takes the thumbnails from every notes item except the picked blog, and clears
				// them on the item.
				for (int i = 0, stop = fladapter.getCount(); i < stop; i++) {
					MobileBlog blog = fladapter.getItem(i);
					//Do NOT recycle the icon if it's for the picked blog.
					if (blog != pickedBlog) {
						Bitmap bm = blog.getThumbnail();
						if (bm != null) {
							bms.add(bm);
							blog.setThumbnail(null);
						}
					}
				}
			}
			if (notesList != null) {
				// Only rows currently on screen are checked. Their AstrientBitmapDrawable icons
				// are cleared from the view and queued for recycling.
				for (int i = 0, stop = notesList.getChildCount(); i < stop; i++) {
					View view = notesList.getChildAt(i);
					ImageView imageView = (ImageView) view.findViewById(R.id.icon);
					if (imageView != null) {
						Drawable d = imageView.getDrawable();
						if (d instanceof AstrientBitmapDrawable) {
							BitmapDrawable bd = (BitmapDrawable) d;
							Bitmap bm = bd.getBitmap();
							if (bm != null) {
								bms.add(bm);
								imageView.setTag(null);
								imageView.setImageDrawable(null);
							}
						}
					}
				}
			}
			for (Bitmap b : bms) {
				b.recycle();
			}
		} catch (Exception e) {
			android.util.Log.e("viewphoto", "destroy", e);
		}
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first so only this fragment's items appear. Logged-in users get the
		// menu with the extra actions.
		menu.clear();
		if (Session.loggedIn(getActivity())) {
			inflater.inflate(R.menu.preview_menu_auth, menu);
		} else {
			inflater.inflate(R.menu.preview_menu, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids it does not handle.
		switch (item.getItemId()) {
		case R.id.download:
			Session.download(getActivity(), null, current);
			break;
		case R.id.sendto:
			sendTo();
			break;
		case R.id.reblog:
			reblog();
			break;
		case R.id.like:
			like();
			break;
		case R.id.edit:
			prepareForEdit();
			break;
		}
		return true;
	}
	
	/**
	 * Likes only photos that have a post; otherwise it does nothing.
	 */
	private void like() {
		if (current.getPost() != null) {
			LikeTask task = new LikeTask((BasicActivity) getActivity(), current);
			task.execute(new Void[] { null });	
		}
	}
	
}
