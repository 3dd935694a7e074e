/*
 * Displays one photo, usually an animated image, full screen in a WebView, with a sliding drawer
 * that holds a three-page info pager: a details list on the left, a caption-and-tags summary in
 * the centre and a notes list on the right. onCreate parses the "photo" argument into current,
 * onCreateView builds the drawer and pager, and onStart builds the WebView once. Opening the
 * drawer fills the centre page once, and for photos that belong to a post it starts a
 * FragmentGifRTask that calls back into addResults to fill the notes page. Clicks, long clicks,
 * popup and menu items lead to like, reblog, queue, share, edit or download actions. onPause and
 * onStop hand back notes-list bitmaps through cleanUp.
 */
package com.galreza.stumblr.prime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.lorverio.android.util.TupleAdapter;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Note;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.FragmentGifRTask;
import com.galreza.stumblr.tasks.FragmentLoadImageCallback;
import com.galreza.stumblr.tasks.FragmentLoadImageJob;
import com.galreza.stumblr.tasks.FragmentPreviewTask;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.PrepareForEditTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.ShareTask;
import com.galreza.stumblr.tasks.UploadFileTask;
import com.galreza.stumblr.view.util.Days;
import com.galreza.stumblr.view.util.ScrollChecker;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Suppresses the lint warning for the setJavaScriptEnabled(true) call in onStart, which the image
 * click bridge needs.
 */
@SuppressLint("SetJavaScriptEnabled")
public class GIFPreviewFragment extends BasicFragment implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, FragmentPreviewTask.FragmentPreviewCallback,
ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener, ScrollChecker {
	/**
	 * Stays null if parsing in onCreate fails; onLongClick checks for that before it does
	 * anything.
	 */
	private MobilePhoto current;
	
	/**
	 * Created lazily in addResults; onItemClick compares adapters by identity to tell a notes row
	 * from a details row.
	 */
	private FollowingAdapter fladapter = null;
	private WebView webView;
	private ViewPager infoPager;
	private View infoCenter;
	private View infoLeft;
	private View infoRight;
	private SlidingDrawer drawer;
	/**
	 * Null until page 0 is first selected, which keeps onPageSelected from building the details
	 * list twice.
	 */
	private TupleAdapter<Integer, String, String> infoDetailsAdapter;
	private ViewAdapter infoPagerAdapter;
	private ListView notesList;
	/**
	 * Cleared by the first onDrawerOpened, so opening the drawer again neither duplicates tag
	 * views nor restarts the notes task.
	 */
	private boolean firstTime = true;
	/**
	 * The last blog opened from the notes list or blog name; cleanUp leaves its thumbnail alone.
	 */
	private MobileBlog pickedBlog;
	private Dialog popupMenu;
	private View mContentView;
	/**
	 * Bound to the thread that builds the fragment; pager setup, image-load callbacks and WebView
	 * clicks are posted through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Pager index from the "position" argument, stored on the root view under R.id.handle.
	 */
	private int position;
	
	/**
	 * Local copy of the image; upload, edit, file sharing and reblogging a photo with no post only
	 * act when this file exists.
	 */
	private File cacheFile;
	
	private Bitmap thumbnail;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not kept across configuration changes, so onCreate parses the argument
		// again each time.
		setRetainInstance(false);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		// If the JSON cannot be parsed, the error is logged and shown and current stays null, but
		// position is still read below.
		String json = args.getString("photo");
		try {
			this.current = JTumblr.instance.parseString(json,  MobilePhoto.class);
		} catch (Exception e) {
			Log.e(getClass().getName(), "viewm", e);
			showMessage(e.getMessage());
		}
		this.position = args.getInt("position");
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.mContentView = inflater.inflate(R.layout.viewphotogif, null);
		// Lets code holding only the root view find which pager page it belongs to.
		mContentView.setTag(R.id.handle, position);
		drawer = (SlidingDrawer) mContentView.findViewById(R.id.slidingDrawer1);
		drawer.setOnDrawerCloseListener(this);
		drawer.setOnDrawerOpenListener(this);
		this.infoPager = (ViewPager) mContentView.findViewById(R.id.infopager);
		// The pager keeps no saved state, so it always reopens on the centre page chosen in the
		// posted runnable.
		infoPager.setSaveEnabled(false);
		this.infoLeft = inflater.inflate(R.layout.photoinfo_left, null);
		this.infoRight = inflater.inflate(R.layout.photoinfo_right, null);
		this.infoCenter = inflater.inflate(R.layout.photoinfo_center, null);
		// Page order matters: index 0 is the details page that onPageSelected fills, 1 is the
		// summary and 2 is the notes page.
		this.infoPagerAdapter = new ViewAdapter();
		this.infoPagerAdapter.add(infoLeft);
		this.infoPagerAdapter.add(infoCenter);
		this.infoPagerAdapter.add(infoRight);
	
		
		// Setup runs after onCreateView returns; the page listener is attached after
		// setCurrentItem(1), so that first selection never reaches onPageSelected.
		handler.post(new Runnable() {
			public void run() {
				infoPager.setAdapter(infoPagerAdapter);
				infoPager.setCurrentItem(1);
				infoPager.setOnPageChangeListener(GIFPreviewFragment.this);
			}
		});

		return mContentView;
	}

	@Override
	public boolean shouldScroll(MotionEvent event) {
		return drawer==null || !drawer.isOpened();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	
	@Override
	public void onPageSelected(int page) {
		// Each row is keyed by its label's string resource id, which onItemClick uses to pick the
		// URL rows. A photo without a post gets only the original-URL row; the note count goes
		// through String.valueOf.
		if (page == 0 && infoDetailsAdapter==null) {
			this.infoDetailsAdapter = new TupleAdapter<Integer, String, String>(getActivity(), R.layout.tupleslist, R.id.first, R.id.second);
			infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.originalurl, getString(R.string.originalurl), current.getOriginalUrl()));
			Post post = current.getPost();
			if (post!=null) {
				infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.blogname, getString(R.string.blogname), post.getBlog_name()));
				infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.date, getString(R.string.date), post.getDate()));
				infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.linkurl, getString(R.string.linkurl), post.getLink_url()));
				infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.notes, getString(R.string.notes), String.valueOf(post.getNote_count())));
				infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.posturl, getString(R.string.posturl), post.getPost_url()));
				infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.sourcetitle, getString(R.string.sourcetitle), post.getSource_title()));
				infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.sourceurl, getString(R.string.sourceurl), post.getSource_url()));
				infoDetailsAdapter.add(new Tuple<Integer, String, String>(R.string.type, getString(R.string.type), post.getType()));
			}
			ListView listView = (ListView) infoLeft.findViewById(R.id.details);
			listView.setAdapter(infoDetailsAdapter);
			listView.setOnItemClickListener(this);
		}	
	}
	
	/**
	 * Fits the largest version of the image to the display by taking the smaller of the two ratios
	 * and giving it to the WebView as a percentage.
	 */
	private void setScale(WebView webView) {
		//GET SCREEN WIDTH AND HEIGHT
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screen_width = display.getWidth();
		int screen_height = display.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		//CALCULATE INITIAL SCALE FOR WEBVIEW
		Double scale_width = (new Double(width) / 
							new Double(current.getLargest().getWidth()));

		Double scale_height = (new Double(height) / 
				new Double(current.getLargest().getHeight()));
		// Example: a 1080x1920 display and a 540x300 image give ratios 2.0 and 6.4, so scale is
		// 2.0 and the initial scale is 200; intValue drops the fraction, so 0.756 becomes 75.
		Double scale = Math.min(scale_width, scale_height);
		
		// CONVERT FROM decimal TO int
		int int_scale = (new Double(scale*100)).intValue();

		// RESIZE WEBVIEW
		webView.setInitialScale(int_scale);
    
   }

	@Override
	public void onDrawerClosed() {
		
	}

	@Override
	public void onDrawerOpened() {
		Post post =current.getPost(); 
		if (post==null) {
			if (firstTime) {
				firstTime = false;
				TextView textView = ((TextView)infoCenter.findViewById(R.id.title));
				textView.setText(Strings.ifNull(current.getSafeName(), getString(R.string.untitled)));
				textView = ((TextView)infoCenter.findViewById(R.id.description));
				String description = Strings.ifNull(current.getCaption(), "");
				if (description!=null) {
					// Jsoup.clean drops any tag not in this list before Html.fromHtml renders the
					// caption, and the result replaces the plain text set first.
					Whitelist w = Whitelist.none();
					w.addTags("b", "br", "strong", "h1", "h2", "h3", "p");
					textView.setText(description);
					textView.setAutoLinkMask(Linkify.ALL);
					textView.setText(Html.fromHtml(Jsoup.clean(description, w)));
				}

				String tagString = current.getTags();
				if (tagString!=null) {
					// Splits on single spaces, so two spaces in a row give an empty tag view.
					String[] tags = tagString.split(" ");
					LayoutInflater inflator = getLayoutInflater(null);
					ViewGroup tagView = (ViewGroup) infoCenter.findViewById(R.id.tags);
					for (String tag: tags) {
						View view = inflator.inflate(R.layout.tag, null);
						TextView textView2 = (TextView) view.findViewById(R.id.textview);
						// Underscores are shown as spaces, and since onClick reads the shown text,
						// the tag screen gets the spaced form.
						textView2.setText(tag.replaceAll("_", " "));
						textView2.setOnClickListener(this);
						// Only tags in this branch also take long clicks, which run the long-click
						// action in onLongClick.
						textView2.setOnLongClickListener(this);
						tagView.addView(view);
					}
					tagView.invalidate();
					return;
				}
			}
			return;
		}
		if (firstTime) {
			firstTime = false;
			ImageView imageView = (ImageView) infoCenter.findViewById(R.id.avatar);
			imageView.setOnLongClickListener(this);
			TextView textView = ((TextView)infoCenter.findViewById(R.id.blogname));
			textView.setOnClickListener(this);
			String url;
			// Without a source URL, the post's own blog name and a medium avatar are used.
			// Otherwise the source title (or the URL itself) is shown, and only a host containing
			// ".tumblr.com" yields an avatar: "artist.tumblr.com" gives the blog name "artist" and
			// a small avatar.
			if (Strings.isNull(post.getSource_url())) {
				textView.setText(post.getBlog_name());
				url = JTumblr.instance.getBlogAvatarURL(post.getBlog_name(), JTumblr.AvatarSize.MEDIUM);
				// The avatar URL is kept as the ImageView tag before the job is queued on the
				// shared thumbnail fetcher.
				imageView.setTag(url);
				FragmentLoadImageJob job = new FragmentLoadImageJob(this, this, imageView, url, new FragmentLoadImageCallback(handler), 0, 0, true);
				Session.photoThumbnailFetcher.execute(job);
				
			} else {
				textView.setText(Strings.ifNull(post.getSource_title(), post.getSource_url()));
				try {
					URL u = new URL(post.getSource_url());
					String host = u.getHost();
					int index = host.indexOf(".tumblr.com");
					if (index!=-1) {
						String blogName = host.substring(0, index);
						url = JTumblr.instance.getBlogAvatarURL(blogName, JTumblr.AvatarSize.SMALL);
						imageView.setTag(url);
						FragmentLoadImageJob job = new FragmentLoadImageJob(this,this, imageView, url, new FragmentLoadImageCallback(handler), 0, 0, true);
						Session.photoThumbnailFetcher.execute(job);
					}
				} catch (Exception e) {
					Log.e("getimage", "getimage", e);
				}
			}
				
		
			textView = ((TextView)infoCenter.findViewById(R.id.title));
			textView.setText(Strings.ifNull(post.getTitle(), getString(R.string.untitled)));
			textView = ((TextView)infoCenter.findViewById(R.id.subtitle));
			// The timestamp is in seconds; multiplying by 1L first keeps the millisecond value in
			// long range, since 1,500,000,000 × 1000 would overflow an int.
			textView.setText(Days.getDaysString(getResources(), post.getTimestamp() * 1L * 1000L, Locale.getDefault(), 30L, "MMMMM dd, yyyy"));				
			textView = ((TextView)infoCenter.findViewById(R.id.description));
			// The photo's own caption wins and the post caption is the fallback.
			String description = Strings.ifNull(current.getCaption(), post.getCaption());
			if (description!=null) {
				Whitelist w = Whitelist.none();
				w.addTags("b", "br", "strong", "h1", "h2", "h3", "p");
				textView.setText(description);
				textView.setAutoLinkMask(Linkify.ALL);
				textView.setText(Html.fromHtml(Jsoup.clean(description, w)));
			}

			// Post tags are shown as they are and get no long-click listener, unlike the tag
			// string above.
			String tags[] = current.getPost().getTags();
			if (tags!=null) {
				LayoutInflater inflator = getLayoutInflater(null);
				ViewGroup tagView = (ViewGroup) infoCenter.findViewById(R.id.tags);
				for (String tag: tags) {
					View view = inflator.inflate(R.layout.tag, null);
					TextView textView2 = (TextView) view.findViewById(R.id.textview);
					textView2.setText(tag);
					textView2.setOnClickListener(this);
					tagView.addView(view);
				}
				tagView.invalidate();
			}
			// Started once per fragment and only for photos with a post; its results come back
			// through addResults.
			FragmentGifRTask task = new FragmentGifRTask(this, current);
			task.execute();
		}
	}
	
	/**
	 * Rows come from the post's notes array: a note of type "like" reads as liked by its blog, any
	 * other type as reblogged by it, and the right-hand title shows the note count.
	 */
	public void addResults(final FragmentGifRTask task, List<MobileBlog> result) {
		Post post =current.getPost();
		// Once the adapter holds rows, later calls add nothing; if it stayed empty because there
		// were no notes, a later call builds it again.
		if (fladapter==null || fladapter.isEmpty()) {
			if (post!=null) {
				fladapter = new FollowingAdapter((BasicActivity)getActivity(), R.layout.followingrow, new ArrayList<MobileBlog>());
				notesList = (ListView) infoRight.findViewById(R.id.rightfollowing);
				notesList.setAdapter(fladapter);
				notesList.setOnItemClickListener(this);
				Note[] notes = post.getNotes();
				if (notes != null) {
					((TextView)infoRight.findViewById(R.id.right_title)).setText(getString(R.string.notecount, notes.length));
					for (Note note: notes) {
						Blog blog = new Blog();
						blog.setName(note.getBlog_name());
						if ("like".equals(note.getType())) {
							blog.setTitle(getString(R.string.notelikedby,note.getBlog_name()));
						} else {
							blog.setTitle(getString(R.string.noterebloggedby,note.getBlog_name()));
						}
						MobileBlog mobileBlog = new MobileBlog(blog);
						fladapter.add(mobileBlog);
					}
				}
			}
			
		}
	}

	@Override
	public void update(FragmentPreviewTask task) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		if (adapter.getAdapter()==fladapter) {
			this.pickedBlog = fladapter.getItem(position);
			BasicActivity.showBlog(getActivity(), null, pickedBlog, true, true);
		} else if (adapter.getAdapter()==infoDetailsAdapter) {
			Tuple<Integer,String,String> tuple = infoDetailsAdapter.getItem(position);
			int tid = tuple.id;
			if (tid== R.string.linkurl) {
				openUrl(tuple.second);
			} else if (tid== R.string.originalurl) {
				openUrl(tuple.second);
			} else if (tid== R.string.posturl) {
				openUrl(tuple.second);
			} else if (tid== R.string.sourceurl) {
				openUrl(tuple.second);
			}
		}
	}

	
	
	/**
	 * Opens the URL in whatever app handles ACTION_VIEW; any exception, such as no app being
	 * found, is shown to the user rather than thrown.
	 */
	public void openUrl(String url) { 
		try {
			Intent i = new Intent(Intent.ACTION_VIEW,
		            Uri.parse(url));
			startActivity(i);
		} catch (Exception e) {
			showMessage(e.getLocalizedMessage());
		}

	}

	@Override
	public boolean onLongClick(View view) {
		if (this.current==null) {
			return true;
		}
		if (Session.loggedIn(getActivity())) {
			String longClickMode = Session.getSettings(getActivity()).getString("browse.longclick", "save");
			if ("like".equalsIgnoreCase(longClickMode)) {
				Post post = current.getPost();
				if (post!=null) {
					LikeTask task = new LikeTask((BasicActivity) getActivity(), current);
					task.execute((Void)null);
				}
				return true;
			} else if ("reblog".equalsIgnoreCase(longClickMode)) {
				reblog();
				return true;
			} else if ("quickreblog".equalsIgnoreCase(longClickMode)) {
				Post post = current.getPost();
				if (post==null) { 
					try {
						if (cacheFile!=null && cacheFile.exists()) {
							UploadFileTask task = new UploadFileTask((BasicActivity)getActivity(), Uri.fromFile(cacheFile), current.getCaption(), false);
							task.execute();
						}
					} catch (Exception e) {
						Log.e(getClass().getName(), e.getMessage(), e);
					}
				} else {
					ReblogTask task = new ReblogTask((BasicActivity)getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
					task.setFinish(false);
					task.execute((Void)null);
				}
				return true;
			} else if ("quickqueue".equalsIgnoreCase(longClickMode)) {
				Post post = current.getPost();
				if (post==null) { 
					try {
						if (cacheFile!=null && cacheFile.exists()) {
							UploadFileTask task = new UploadFileTask((BasicActivity)getActivity(), Uri.fromFile(cacheFile), current.getCaption(), true);
							task.execute();
						}
					} catch (Exception e) {
						Log.e(getClass().getName(), e.getMessage(), e);
					}
				} else {
					ReblogTask task = new ReblogTask((BasicActivity)getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true);
					task.setFinish(false);
					task.execute((Void)null);
				}
				return true;
			} else if ("remix".equalsIgnoreCase(longClickMode)) {
				PrepareRemixTask task = new PrepareRemixTask((BasicActivity)getActivity(), current);
				task.execute();
				return true;
				
			} 
			else {
				Session.download(getActivity(), null, current);
				return true;
			} 
		} else {
			Session.download(getActivity(), null, current);
			return true;
			
		}
	}
	
	@Override
	public void onClick(View view) {
		if (popupMenu!=null ) {
			popupMenu.dismiss();
		}
		if (view.getId()==R.id.textview) {
			// Sends the tag as shown, so underscores already turned into spaces stay spaces.
			String tag = ((TextView)view).getText().toString();
			Intent intent = new Intent(getActivity(), ViewTag.class);
			intent.putExtra("tag", tag);
			startActivity(intent);
		} else if (view.getId()==R.id.preview) {
			// oldOptions is read in onResume; when false, tapping the image opens the info drawer
			// instead of the popup.
			if (oldOptions) {
				showPopup();
			} else {
				drawer.open();
			}
		} else if (view.getId()==R.id.webview) {
			if (oldOptions) {
				showPopup();
			} else {
				drawer.open();
			}
		} else if (view.getId()==R.id.download) {
			Session.download(getActivity(), null, current);
		} else if (view.getId()==R.id.sendto) {
			sendTo();
		} else if (view.getId()==R.id.reblog) {
			reblog();
		} else if (view.getId()==R.id.edit) {
			prepareForEdit();
		} else if (view.getId()==R.id.blogname) {
			// Same host rule as the avatar in onDrawerOpened: a source on a ".tumblr.com" host
			// opens that blog, and any other source URL opens in a browser.
			try {
				Post post = current.getPost();
				if (post!=null) {
					if (Strings.isNull(post.getSource_url())) {
						Blog blog = new Blog();
						blog.setName(post.getBlog_name());
						blog.setTitle(post.getBlog_name());
						pickedBlog = new MobileBlog(blog);
						BasicActivity.showBlog((BasicActivity) getActivity(), null, pickedBlog, true, true);
						
					} else {
						URL u = new URL(post.getSource_url());
						String host = u.getHost();
						int index = host.indexOf(".tumblr.com");
						if (index!=-1) {
							String blogName = host.substring(0, index);
							Blog blog = new Blog();
							blog.setName(blogName);
							// The name comes from the source host, but the title shown is still
							// the reblogging post's blog name.
							blog.setTitle(post.getBlog_name());
							pickedBlog = new MobileBlog(blog);
							BasicActivity.showBlog((BasicActivity) getActivity(), null, pickedBlog, true, true);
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
		} else if (view.getId()==R.id.like) {
			if (current.getPost()!=null) {
				LikeTask task = new LikeTask((BasicActivity) getActivity(), current);
				task.execute((Void)null);
			}
		}
	}
	
	
	public void dataChanged(Object result) {
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}
	
	/**
	 * Builds a new dialog on each call. Download, share and close are always wired; reblog, edit
	 * and like are wired only for logged-in users, where like is disabled for a photo with no post
	 * and the auth-required section is shown.
	 */
	public void showPopup() {
		try {
			popupMenu = new Dialog(getActivity());
			popupMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
			popupMenu.setContentView(R.layout.popupmenu_dialog);

			popupMenu.findViewById(R.id.download).setOnClickListener(this);
			popupMenu.findViewById(R.id.sendto).setOnClickListener(this);
			popupMenu.findViewById(R.id.close).setOnClickListener(this);

			if (Session.loggedIn(getActivity())) {
				popupMenu.findViewById(R.id.reblog).setOnClickListener(this);
				popupMenu.findViewById(R.id.edit).setOnClickListener(this);
				if (current.getPost()==null) {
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
	
	/**
	 * Loaded from "browse.oldoptions" in onResume, defaulting to true there.
	 */
	private boolean oldOptions = false;
	/**
	 * Clears the background-activity indicator once the WebView finishes loading the page.
	 */
	private class SimpleViewClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			setBackgroundActivity(false);
		}
		
		
	}
	

	
	/**
	 * Does nothing when cacheFile is absent, since the edit task needs the local file.
	 */
	public void prepareForEdit() {
		try {
			if (cacheFile!=null && cacheFile.exists()) {
				PrepareForEditTask task = new PrepareForEditTask((BasicActivity)getActivity(), current, cacheFile);
				task.execute();
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}
	

	
	/**
	 * A photo without a post goes to PicConfirm with the cached file, started from the activity so
	 * the result with ACTION_REQUEST_PIC_PICKED goes to the activity. A post opens the Reblog
	 * screen with its id and reblog key.
	 */
	public void reblog() {
		if (current.getPost()==null) { 
			try {
				if (cacheFile!=null && cacheFile.exists()) {
					Intent pick = new Intent(getActivity(), PicConfirm.class);
					pick.setData(Uri.fromFile(cacheFile));
					getActivity().startActivityForResult(pick, BasicActivity.ACTION_REQUEST_PIC_PICKED);
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		} else {
			Intent intent = new Intent(getActivity(), Reblog.class);
			intent.putExtra("id", String.valueOf(current.getPost().getId()));
			intent.putExtra("reblogkey", current.getPost().getReblog_key());
			startActivity(intent);
		}
	}
	
	/**
	 * Shares the cached file when there is one, or else sends the original URL as plain text
	 * through a chooser.
	 */
	public void sendTo() {
		try {
			if (cacheFile!=null && cacheFile.exists()) {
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
			intent.setAction(android.content.Intent.ACTION_VIEW);	
			// The round trip through URL and URI throws on malformed input, which is logged
			// instead of starting an intent.
			URL u = new URL(current.getOriginalUrl());
			intent.setData(Uri.parse(u.toURI().toString()));
			startActivity(intent);
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
		
	}


	@Override
	public void onStart() {
		super.onStart();
		try {
			if (webView==null) {
			    // the image url is html-escaped so it cannot break out of the src attribute
			    String summary = "<html><script type=\"text/javascript\">function handleClick() { Android.handleClick(); }</script><body><table width=\"100%\" height=\"100%\"><tr><td valign=\"center\" align=\"center\"><img onClick=\"handleClick()\" src=\"" + TextUtils.htmlEncode(current.getOriginalUrl()) + "\"></td></tr></table></body></html>";
				SimpleViewClient client = new SimpleViewClient();
				// Built on the application context rather than the activity.
				webView = new WebView(getActivity().getApplicationContext());
				webView.setVisibility(View.VISIBLE);
				webView.setOnClickListener(this);
				webView.setOnLongClickListener(this);
				webView.setWebViewClient(client);
				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webView.addJavascriptInterface(new JavaScriptInterface(), "Android");
				// With an encoding other than base64, loadData expects URL-style percent encoding,
				// so Uri.encode escapes characters such as '#' and '%' in the markup.
				webView.loadData(Uri.encode(summary), "text/html", null);
				webView.setBackgroundColor(Color.BLACK);
				webView.setId(R.id.webview);
				FrameLayout frame = (FrameLayout) findViewById(R.id.frame);
				// Index 1 places the WebView just above the frame's first child.
				frame.addView(webView, 1);
				// Runs after the view is attached; it needs current's largest-image size and the
				// display metrics.
				setScale(webView);
				webView.loadData(Uri.encode(summary), "text/html", null);
			}
			
		} catch (Exception e) {
			Log.e("viewphoto", "onstart", e);
			
		}
		
	}



	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	/**
	 * Exposed to the page as "Android". handleClick is invoked off the main thread, so it posts
	 * onClick(webView) to the handler, where the view's R.id.webview id picks the popup-or-drawer
	 * branch.
	 */
	class JavaScriptInterface {
		
		public void handleClick () {
			handler.post(new Runnable () {
				public void run() {
					try {
						onClick(webView);
					} catch (Exception e) {
						Log.e("webview", "click", e);
					}
				}
			});
		}
	}
	
	

	@Override
	public void started(FragmentPreviewTask task) {
		setBackgroundActivity(true);
		
	}

	@Override
	public void finished(FragmentPreviewTask task) {
		setBackgroundActivity(false);
	}
	
	
	/**
	 * Likes only when the photo belongs to a post; otherwise the menu item does nothing.
	 */
	private void like() {
		if (current.getPost()!=null) {
			LikeTask task = new LikeTask((BasicActivity) getActivity(), current);
			task.execute((Void)null);
		}
	}

	@Override
	public Activity getActivity(FragmentPreviewTask task) {
		return getActivity();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (popupMenu!=null) {
			popupMenu.dismiss();
		}
		cleanUp(false);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		if (notesList!=null && drawer.isOpened()) {
			notesList.invalidateViews();
		}
		oldOptions = Session.getSettings(getActivity()).getBoolean("browse.oldoptions", true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		menu.clear();
		if (Session.loggedIn(getActivity())) {

			inflater.inflate(R.menu.preview_menu_auth_gif, menu);
		} else {
			inflater.inflate(R.menu.preview_menu, menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.download: Session.download(getActivity(), null, current); break;
			case R.id.sendto: sendTo(); break;
			case R.id.reblog: reblog(); break;
			case R.id.edit: prepareForEdit(); break;
			case R.id.like: like(); break;
			default:
		}
		return true;
	}
	
	/**
	 * If onStart never built the WebView, the call fails and the exception is only logged.
	 */
	public void onDestroy() {
		super.onDestroy();
		try {
			webView.destroy();
		} catch (Exception e) {
			Log.e("viewphoto", "destroy", e);
		}
	}
	
	
	/**
	 * Unlike onPause, this also stops loading and frees WebView memory.
	 */
	public void onStop() {
		super.onStop();
		cleanUp(true);
	}
	
	/**
	 * Gathers bitmaps from the adapter's blog thumbnails, except pickedBlog's, and from visible
	 * rows' icons holding an AstrientBitmapDrawable. It clears each reference first and recycles
	 * them all at the end, so nothing still shown draws a recycled bitmap. Other drawable types
	 * are left in place.
	 */
	public void cleanUp(boolean all) {
		try {
			if (all && webView!=null) {
				webView.stopLoading();
				webView.freeMemory();
			}
			List<Bitmap> bms = new ArrayList<Bitmap>();
			int start, stop;
			if (fladapter!=null) {
				for (start = 0, stop = fladapter.getCount(); start < stop; start++) {
					MobileBlog blog = fladapter.getItem(start);
					if (blog!=pickedBlog) {
						Bitmap bm = blog.getThumbnail();
						if (bm!=null) {
							bms.add(bm);
							blog.setThumbnail(null);
						}
					}
				}
			} 
			if (notesList!=null) {
				for (start = 0, stop = notesList.getChildCount(); start < stop; start++) {
					ImageView imageView = (ImageView) notesList.getChildAt(start).findViewById(R.id.icon);
					if (imageView!=null) {
						Drawable d = imageView.getDrawable();
						if (d instanceof AstrientBitmapDrawable) {
							BitmapDrawable bd = (BitmapDrawable) d;
							Bitmap bm = bd.getBitmap();
							if (bm!=null) {
								bms.add(bm);
								imageView.setTag(null);
								imageView.setImageDrawable(null);
							}
						}
					}
				}
			}
			// Runs only after every collected bitmap has been detached from its blog or ImageView.
			for (Bitmap b: bms) {
				b.recycle();
			}
				
			
		} catch (Exception e) {
			Log.e("viewphoto", "destroy", e);
		}
	}

	
}
