/*
 * Shows one animated photo, parsed from the JSON "photo" argument, inside a WebView that loads a
 * small HTML page around the image URL, with a sliding drawer that holds a three-page info pager.
 * onCreate parses the photo into current, onCreateView builds the drawer and pager, and onStart
 * builds the WebView. The first time the drawer opens, it fills the center page and starts a
 * FragmentGifRTask, whose addResults callback fills the notes page. The details page is filled the
 * first time page 0 is selected. Taps go through onClick, which shows a popup dialog or opens the
 * drawer depending on oldOptions, read in onResume; long clicks run the action named by the
 * "browse.longclick" setting. onPause and onStop call cleanUp to recycle thumbnail bitmaps.
 */
package com.galreza.stumblr.mobile;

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
import android.text.method.LinkMovementMethod;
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

/**
 * Registers itself as the listener for the drawer, pager, notes list, clicks, long clicks and
 * preview-task callbacks, and as a ScrollChecker so callers can ask through shouldScroll whether a
 * touch should scroll.
 */
public class GIFPreviewFragment extends BasicFragment implements SlidingDrawer.OnDrawerOpenListener,
                                                                 SlidingDrawer.OnDrawerCloseListener,
																 						     FragmentPreviewTask.FragmentPreviewCallback, ViewPager.OnPageChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener, ScrollChecker
{
   /**
    * Built in onStart only while null, so it is created once per instance; destroyed in onDestroy.
    */
   private WebView webView;
   /**
    * Stays null if parsing in onCreate fails; onLongClick is the only handler that checks it for
    * null.
    */
   private MobilePhoto current;
   /**
    * Local copy of the image; edit, share, upload and the no-post reblog path each run only when
    * this is non-null and the file exists.
    */
   private File cacheFile;
   /**
    * Makes onDrawerOpened fill the center page and start the notes task at most once; it is
    * cleared only when the photo has a post.
    */
   private boolean firstTime=true;

	private View mContentView;
	/**
	 * Read from the arguments and stored as the root view's tag under R.id.handle.
	 */
	private int position;
   private Bitmap thumbnail;
   /**
    * Bound to the looper of the thread that constructs the fragment; pager setup, image-load
    * callbacks and JavaScript clicks are all posted through it.
    */
   private Handler handler = new Handler();

   public GIFPreviewFragment()
   {
   }

   /**
    * Notes-page adapter, created in addResults; cleanUp walks its items to release thumbnails.
    */
   private FollowingAdapter fladapter = null;
   private SlidingDrawer drawer;
   private ViewPager infoPager;
   private View infoLeft;
   private View infoRight;
   private View infoCenter;
   /**
    * Pages are added in the order left, center, right, so index 0 is the details page that
    * onPageSelected checks and index 1 is the center page shown first.
    */
   private ViewAdapter infoPagerAdapter;
   private ListView notesList;
   /**
    * Built lazily, the first time page 0 is selected.
    */
   private TupleAdapter<Integer,String,String> infoDetailsAdapter;
   /**
    * Last blog the user opened from this fragment; cleanUp skips its thumbnail so the opened blog
    * can keep using it.
    */
   private MobileBlog pickedBlog;

   @Override
   public void onActivityCreated(Bundle savedInstanceState) 
   {
      super.onActivityCreated(savedInstanceState);
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
   	
      // Not retained, so a configuration change rebuilds every field from the arguments; the
      // options-menu flag makes onCreateOptionsMenu run.
      setRetainInstance(false);
      setHasOptionsMenu(true);
      
      // Requires arguments holding a "photo" JSON string and an int "position".
      Bundle args = getArguments();
      String json = args.getString("photo");
      try
      {
         // On a parse failure, the error is logged and shown, and current stays null.
         current = JTumblr.instance.parseString(json, MobilePhoto.class);
      }
      catch ( Exception e )
      {
         Log.e(getClass().getName(), "viewm", e);
         showMessage(e.getMessage());
      }
      position = args.getInt("position");
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContentView = inflater.inflate(R.layout.viewphotogif, null);
		mContentView.setTag(R.id.handle, position);
		drawer = (SlidingDrawer)mContentView.findViewById(R.id.slidingDrawer1);
		drawer.setOnDrawerCloseListener(this);
		drawer.setOnDrawerOpenListener(this);
		
		infoPager = (ViewPager)mContentView.findViewById(R.id.infopager);
		infoLeft = inflater.inflate(R.layout.photoinfo_left, null);
		infoRight = inflater.inflate(R.layout.photoinfo_right, null);
		infoCenter = inflater.inflate(R.layout.photoinfo_center, null);
		infoPagerAdapter = new ViewAdapter();
		infoPagerAdapter.add(infoLeft);
		infoPagerAdapter.add(infoCenter);
		infoPagerAdapter.add(infoRight);

		// Posted so that it runs on a later pass of the message loop; because the listener is
		// attached after setCurrentItem(1), the initial move to the center page is not reported to
		// onPageSelected.
		handler.post(new Runnable()
		{
			public void run()
			{
		   	infoPager.setAdapter(infoPagerAdapter);
		   	infoPager.setCurrentItem(1);
			   infoPager.setOnPageChangeListener(GIFPreviewFragment.this);
			}
		});
		
		return mContentView;
	}

	public boolean shouldScroll(MotionEvent event)
   {
	   // Touches may scroll unless the drawer is open; this also returns true before onCreateView
	   // has set drawer.
	   return drawer==null || !drawer.isOpened();
   }

	public void onPageSelected(int page)
	{
		// Only page 0, the details page, needs work; the adapter null check means its rows are
		// built once.
		if ( page == 0 )
		{
			if ( infoDetailsAdapter == null )
			{
				infoDetailsAdapter = new TupleAdapter<Integer,String,String>(getActivity(), R.layout.tupleslist, R.id.first, R.id.second);
				// The original URL row is always present; the remaining rows are added only when
				// the photo has a post.
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.originalurl, getString(R.string.originalurl), current.getOriginalUrl()));

				Post post = current.getPost();
				if ( post != null )
				{
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.blogname, getString(R.string.blogname), post.getBlog_name()));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.date, getString(R.string.date), post.getDate()));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.format, getString(R.string.format), post.getFormat()));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.height, getString(R.string.height), String.valueOf(post.getHeight())));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.width, getString(R.string.width), String.valueOf(post.getWidth())));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.id, getString(R.string.id), String.valueOf(post.getId())));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.linkurl, getString(R.string.linkurl), post.getLink_url()));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.notes, getString(R.string.notes), String.valueOf(post.getNote_count())));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.posturl, getString(R.string.posturl), post.getPost_url()));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.reblogkey, getString(R.string.reblogkey), post.getReblog_key()));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.sourcetitle, getString(R.string.sourcetitle), post.getSource_title()));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.sourceurl, getString(R.string.sourceurl), post.getSource_url()));
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.type, getString(R.string.type), post.getType()));
					
					// Joins the whole tag array, from index 0 to its length, with ", " between
					// entries; for example {"cat","gif"} gives "cat, gif".
					String[] tags = post.getTags();
					infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.itags, getString(R.string.itags), Strings.join(tags, 0, tags.length, ", ")));
				}

				// Attached after all rows are added, and only on the first selection of page 0.
				ListView listView = (ListView)infoLeft.findViewById(R.id.details);
				listView.setAdapter(infoDetailsAdapter);
			}
		}
	}

	/**
	 * Sets the WebView's initial zoom, in percent, so the largest image size fits the display. For
	 * a 1080x1920 display and a 500x400 image, the ratios are 2.16 and 4.8; the smaller, 2.16,
	 * becomes 216.
	 */
	@SuppressWarnings("deprecation")
    private void setScale(WebView webView)
   {
	   Activity thisActivity=getActivity();
	   WindowManager wm = (WindowManager) thisActivity.getSystemService(Context.WINDOW_SERVICE);
	   Display display = wm.getDefaultDisplay();
	   
	   DisplayMetrics dm = new DisplayMetrics();
	   display.getMetrics(dm);
	   int dispw = dm.widthPixels;
	   int disph = dm.heightPixels;
   
	   // Fit the largest image size inside the display
	   Double dftarget = Math.min(Double.valueOf(dispw)/Double.valueOf(current.getLargest().getWidth()), 
	                              Double.valueOf(disph)/Double.valueOf(current.getLargest().getHeight()));
	   
	   Double target = Double.valueOf(dftarget);
	   // Converts the factor to the percent that setInitialScale expects; intValue truncates, so
	   // 2.167 becomes 216.
	   target *= 100;
	   webView.setInitialScale(target.intValue());
   }

	public void onDrawerClosed()
	{
	}

	public void onDrawerOpened()
	{
		Post post = current.getPost();
		if ( post != null && firstTime )
		{
			firstTime = false;
			ImageView imageView = (ImageView)infoCenter.findViewById(R.id.avatar);
			imageView.setOnLongClickListener(this);
			TextView textView = (TextView)infoCenter.findViewById(R.id.blogname);
			textView.setOnClickListener(this);

			// Without a source URL, the post's own blog name and its MEDIUM avatar are shown;
			// otherwise the source title, or the source URL when the title is null, is shown with
			// a SMALL avatar.
			if ( Strings.isNull(post.getSource_url()) )
			{
				textView.setText(post.getBlog_name());
				String url = JTumblr.instance.getBlogAvatarURL(post.getBlog_name(), JTumblr.AvatarSize.MEDIUM);
				imageView.setTag(url);
		   	// Queues the avatar load on the shared Session.photoThumbnailFetcher, with a callback
		   	// built on handler.
		   	FragmentLoadImageJob job = new FragmentLoadImageJob(this, this, imageView, url, new FragmentLoadImageCallback(handler), 0, 0, true);
		   	Session.photoThumbnailFetcher.execute(job);
			}
			else
			{
				textView.setText(Strings.ifNull(post.getSource_title(), post.getSource_url()));

				try
				{
					URL u = new URL(post.getSource_url());
					String host = u.getHost();
					// An avatar is fetched only for Tumblr hosts: "someblog.tumblr.com" yields
					// "someblog". Other hosts leave the image empty, and a malformed URL is caught
					// and logged after the text is already set.
					int index = host.indexOf(".tumblr.com");
					if ( index != -1 )
					{
						String blogname = host.substring(0, index);
						String url = JTumblr.instance.getBlogAvatarURL(blogname, JTumblr.AvatarSize.SMALL);
						imageView.setTag(url);
				   	FragmentLoadImageJob job = new FragmentLoadImageJob(this, this, imageView, url, new FragmentLoadImageCallback(handler), 0, 0, true);
				   	Session.photoThumbnailFetcher.execute(job);
					}
				}
				catch (Exception e)
				{
					Log.e("getimage", "getimage" , e );
				}
			}

			textView = (TextView)infoCenter.findViewById(R.id.description);
			// With no caption, the author line is shown. Otherwise the caption is rendered as HTML
			// with clickable links, and the timestamp appears only in this branch.
			if ( Strings.isNull(post.getCaption()) )
			{
				textView.setText(current.getAuthorLine(getResources()));
			}
			else
			{
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText(Html.fromHtml(post.getCaption()));

				if ( post.getTimestamp() > 0 )
				{
					TextView textView1 = (TextView)infoCenter.findViewById(R.id.timestamp);
					// The timestamp is multiplied by 1000 to turn seconds into milliseconds; for
					// example 1,500,000,000 becomes 1,500,000,000,000.
					textView1.setText(Days.getDaysString(getResources(), post.getTimestamp()*1000, Locale.getDefault()));
				}
			}

			// Runs only on this first opening; its results arrive in addResults.
			FragmentGifRTask task = new FragmentGifRTask(this, current);
			task.execute();
		}
	}

	/**
	 * Fills the notes page from the post's notes, but only while the adapter is missing or empty,
	 * so repeated calls do not add duplicate rows.
	 */
	public void addResults(FragmentGifRTask task, List<MobileBlog> blogs)
	{
		Post post = current.getPost();
		if ( fladapter == null || fladapter.isEmpty() )
		{
			if ( post != null )
			{
				fladapter = new FollowingAdapter((BasicActivity)getActivity(), R.layout.followingrow, new ArrayList<MobileBlog>());
				notesList = (ListView)infoRight.findViewById(R.id.rightfollowing);
				notesList.setAdapter(fladapter);
				notesList.setOnItemClickListener(this);
		
				Note[] notes = post.getNotes();
				if ( notes != null )
				{
					TextView titleText = (TextView)infoRight.findViewById(R.id.right_title);
					// The title's count is the length of the notes array.
					titleText.setText(getString(R.string.notecount, notes.length));

					for ( Note note : notes )
					{
						Blog blog = new Blog();
						blog.setName(note.getBlog_name());
						// Notes of type "like" get a liked-by title; every other type gets a
						// reblogged-by title.
						if ( "like".equals(note.getType()) )
							blog.setTitle(getString(R.string.notelikedby, note.getBlog_name()));
						else
							blog.setTitle(getString(R.string.noterebloggedby, note.getBlog_name()));
				
						MobileBlog mobileBlog = new MobileBlog(blog);
						fladapter.add(mobileBlog);
					}
				}
			}
		}
	}

   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
   	// Reacts only to clicks on the notes list; the chosen blog is kept in pickedBlog so cleanUp
   	// leaves its thumbnail alone.
   	if ( parent.getAdapter() == fladapter )
   	{
   		pickedBlog = fladapter.getItem(position);
         BasicActivity.showBlog(getActivity(), null, pickedBlog, true, true);
   	}
	}

	/**
	 * When logged in, the "browse.longclick" setting, which defaults to "save", picks the action,
	 * and "save" or any unrecognised value downloads; when logged out, it always downloads.
	 * Returns true so the long click is always consumed.
	 */
	public boolean onLongClick(View view)
   {
      if ( current != null )
      {
         if ( Session.loggedIn(getActivity()) )
         {
            String longclick = Session.getSettings(getActivity()).getString("browse.longclick", "save");
            if ( "like".equalsIgnoreCase(longclick) )
            {
               Post post = current.getPost();
               if ( post != null )
               {
                  LikeTask task = new LikeTask((BasicActivity)getActivity(), current);
                  task.execute(new Void[]{null});
               }
            }
            else if ( "reblog".equalsIgnoreCase(longclick) )
            {
               reblog();
            }
            else if ( "quickreblog".equalsIgnoreCase(longclick) )
            {
               // Without a post, the cached file is uploaded; with a post, it is reblogged by id
               // and reblog key.
               Post post = current.getPost();
               if ( post == null )
               {
                  try
                  {
                     if ( cacheFile != null && cacheFile.exists() )
                     {
                        UploadFileTask task = new UploadFileTask((BasicActivity) getActivity(), Uri.fromFile(cacheFile), current.getCaption(), false);
                        task.execute();
                     }
                  }
                  catch (Exception e)
                  {
                     Log.e(getClass().getName(), e.getMessage(), e);
                  }
               }
               else
               {
                  ReblogTask task = new ReblogTask((BasicActivity) getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, false);
                  task.setFinish(false);
                  task.execute(new Void[]{null});
               }
            }
            else if ( "quickqueue".equalsIgnoreCase(longclick) )
            {
               // Same as quickreblog except that the final argument to both tasks is true.
               Post post = current.getPost();
               if ( post == null )
               {
                  try
                  {
                     if ( cacheFile != null && cacheFile.exists() )
                     {
                        UploadFileTask task = new UploadFileTask((BasicActivity) getActivity(), Uri.fromFile(cacheFile), current.getCaption(), true);
                        task.execute();
                     }
                  }
                  catch (Exception e)
                  {
                     Log.e(getClass().getName(), e.getMessage(), e);
                  }
               }
               else
               {
                  ReblogTask task = new ReblogTask((BasicActivity) getActivity(), String.valueOf(post.getId()), post.getReblog_key(), null, true);
                  task.setFinish(false);
                  task.execute(new Void[]{null});
               }
            }
            else if ( "remix".equalsIgnoreCase(longclick) )
            {
               PrepareRemixTask task = new PrepareRemixTask((BasicActivity) getActivity(), current);
               task.execute();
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
      return true;
   }

   public void onClick(View v)
   {
   	// The popup is dismissed first, so any button in it closes it; R.id.close has no branch of its
   	// own and only dismisses.
   	if ( popupMenu != null )
   		popupMenu.dismiss();

      if ( v.getId() == R.id.preview )
      {
         // Tapping the preview or the WebView shows the popup when old options are on, and opens
         // the drawer otherwise.
         if ( oldOptions )
            showPopup();
         else
         	drawer.open();
      }
      else if ( v.getId() == R.id.webview )
      {
         if ( oldOptions )
            showPopup();
         else
         	drawer.open();
      }
      else if ( v.getId() == R.id.download )
      {
         Session.download(getActivity(), null, current);
      }
      else if ( v.getId() == R.id.sendto )
      {
         sendTo();
      }
      else if ( v.getId() == R.id.reblog )
      {
         reblog();
      }
      else if ( v.getId() == R.id.edit )
      {
         prepareForEdit();
      }
      else if ( v.getId() == R.id.blogname )
      {
			// Follows the same source rules as onDrawerOpened: the post's own blog, a Tumblr
			// source blog, or, for any other host, the source URL opened with ACTION_VIEW. Any
			// failure is logged.
			try
			{
				Post post = current.getPost();
				if ( post != null )
				{
					if ( Strings.isNull(post.getSource_url()) )
					{
						Blog blog = new Blog();
						blog.setName(post.getBlog_name());
						blog.setTitle(post.getBlog_name());
						pickedBlog = new MobileBlog(blog);
						BasicActivity.showBlog((BasicActivity)getActivity(), null, pickedBlog, true, true);
					}
					else
					{
						URL u = new URL(post.getSource_url());
						String host = u.getHost();
						int index = host.indexOf(".tumblr.com");
						if ( index != -1 )
						{
							String blogname = host.substring(0, index);
							Blog blog = new Blog();
							blog.setName(blogname);
							blog.setTitle(post.getBlog_name());
							pickedBlog = new MobileBlog(blog);
							BasicActivity.showBlog((BasicActivity)getActivity(), null, pickedBlog, true, true);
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
			catch (Exception e)
			{
				Log.e("getimage", "getimage" , e );
			}
      }
      else if ( v.getId() == R.id.like )
      {
         Post post = current.getPost();
         if ( post != null )
         {
            LikeTask task = new LikeTask((BasicActivity) getActivity(), current);
            task.execute(new Void[]{null});
         }
      }
   }

   /**
    * Builds a new dialog on each call. Reblog, edit and like are wired only when logged in; like
    * is disabled when there is no post, and the authrequired section is made visible.
    */
   public void showPopup()
   {
      try
      {
      	popupMenu = new Dialog(getActivity());
      	popupMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
      	popupMenu.setContentView(R.layout.popupmenu_dialog);
      	popupMenu.findViewById(R.id.download).setOnClickListener(this);
      	popupMenu.findViewById(R.id.sendto).setOnClickListener(this);
	   	popupMenu.findViewById(R.id.close).setOnClickListener(this);

         if ( Session.loggedIn(getActivity()) )
         {
         	popupMenu.findViewById(R.id.reblog).setOnClickListener(this);
         	popupMenu.findViewById(R.id.edit).setOnClickListener(this);
				if ( current.getPost() == null )
					popupMenu.findViewById(R.id.like).setEnabled(false);
				else
	            popupMenu.findViewById(R.id.like).setOnClickListener(this);
            popupMenu.findViewById(R.id.authrequired).setVisibility(View.VISIBLE);
         }

      	popupMenu.show();
      }
      catch (Exception e)
      {
         Log.e(getClass().getSimpleName(), "showPopup", e);
      }
   }

   /**
    * Does nothing unless a cached file exists.
    */
   public void prepareForEdit()
   {
      try
      {
         if ( cacheFile != null && cacheFile.exists() )
         {
            PrepareForEditTask task = new PrepareForEditTask((BasicActivity)getActivity(), current, cacheFile);
            task.execute();
         }
      }
      catch (Exception e)
      {
         Log.e(getClass().getName(), e.getMessage(), e);
      }
   }

   /**
    * Without a post, the cached file is sent to PicConfirm through the activity's
    * startActivityForResult, so the result with request code 2563 goes to the activity rather than
    * this fragment. With a post, Reblog is started with "id" and "reblogkey" extras.
    */
   public void reblog()
   {
      if ( current.getPost() == null )
      {
         try
         {
            if ( cacheFile != null && cacheFile.exists() )
            {
               Intent pick = new Intent(getActivity(), PicConfirm.class);
               pick.setData(Uri.fromFile(cacheFile));
               getActivity().startActivityForResult(pick, 2563);
            }
         }
         catch (Exception e)
         {
            Log.e(getClass().getName(), e.getMessage(), e);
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
    * Shares the cached file when one exists; otherwise shares the original URL as plain text
    * through a chooser.
    */
   public void sendTo()
   {
      try
      {
         if ( cacheFile != null && cacheFile.exists() )
         {
            ShareTask task = new ShareTask(getActivity(), cacheFile);
            task.execute();
         }
         else
         {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, current.getOriginalUrl());
            startActivity(Intent.createChooser(i,  getString(R.string.sendto)));
         }
      }
      catch (Exception e)
      {
         Log.e(getClass().getName(), e.getMessage(), e);
      }
   }

   public void open()
   {
      try
      {
         Intent intent = new Intent();
         intent.setAction(Intent.ACTION_VIEW);
         // Turning the URL into a URI before parsing rejects malformed addresses; they are caught
         // and logged.
         URL u = new URL(current.getOriginalUrl());
         intent.setData(Uri.parse(u.toURI().toString()));
         startActivity(intent);
      }
      catch (Exception e)
      {
         Log.e(getClass().getName(), e.getMessage(), e);
      }
   }
   
   @Override
   public void onStart()
   {
      super.onStart();
      try
      {
         if ( webView == null )
         {
            // The image URL is HTML-escaped for the src attribute, and the image's click calls the
            // Android.handleClick bridge, which matches the name passed to addJavascriptInterface
            // below.
            String html = "<html><script type=\"text/javascript\">function handleClick() { Android.handleClick(); }</script><body><table width=\"100%\" height=\"100%\"><tr><td valign=\"center\" align=\"center\"><img onClick=\"handleClick()\" src=\"" + TextUtils.htmlEncode(current.getOriginalUrl()) + "\"></td></tr></table></body></html>";
            SimpleViewClient svc = new SimpleViewClient();
            // Uses the application context and is added at index 1 of the frame's children;
            // setScale runs once the view exists.
            webView = new WebView(getActivity().getApplicationContext());
            webView.setVisibility(View.VISIBLE);
            webView.setOnClickListener(this);
            webView.setOnLongClickListener(this);
            webView.setWebViewClient(svc);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new JavaScriptInterface (), "Android");
            // The HTML is percent-encoded with Uri.encode, so characters such as '#' or '%' cannot
            // cut the data URL short.
            webView.loadData(Uri.encode(html), "text/html", null);
            webView.setBackgroundColor(Color.BLACK);
            webView.setId(R.id.webview);
            FrameLayout frame = (FrameLayout)findViewById(R.id.frame);
            frame.addView(webView, 1);
            setScale(webView);
            webView.loadData(Uri.encode(html), "text/html", null);
         }
      }
      catch (Exception e)
      {
         Log.e("viewphoto", "onstart", e);
      }
   }

   /**
    * WebView calls bridge methods off the UI thread, so handleClick posts to handler and then
    * calls onClick(webView), which takes the webview branch.
    */
   class JavaScriptInterface
   {
      public void handleClick()
      {
         handler.post(new Runnable()
         {
            public void run()
            {
               try
               {
                  onClick(webView);
               }
               catch ( Exception e )
               {
                  Log.e("webview", "click", e);
               }
            }
         });
      }
   }

   private class SimpleViewClient extends WebViewClient 
   {
      @Override
      public void onPageFinished(WebView view, String url)
      {
         // Clears the busy indicator once the page has loaded.
         setBackgroundActivity(false);
      }
   }

   public Bitmap getThumbnail()
   {
      return thumbnail;
   }

   public void setThumbnail(Bitmap thumbnail)
   {
      this.thumbnail = thumbnail;
   }

	/**
	 * The pager and list scroll callbacks are required by the implemented interfaces and do
	 * nothing.
	 */
	public void onPageScrollStateChanged(int arg0)
   {
   }

	public void onPageScrolled(int arg0, float arg1, int arg2)
   {
   }

   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
   {
   }

   public void onScrollStateChanged(AbsListView view, int scrollState)
   {
   }

   private void like()
   {
      // Liking needs a post; without one, nothing happens.
      if ( current.getPost() != null )
      {
         LikeTask task = new LikeTask((BasicActivity)getActivity(), current);
         task.execute(new Void[]{null});
      }
   }

	/**
	 * Pausing closes the popup and releases thumbnails, but leaves the WebView loading, unlike
	 * onStop.
	 */
	public void onPause()
	{
		super.onPause();
      if ( popupMenu != null )
      	popupMenu.dismiss();
      cleanUp(false);
	}

	private boolean oldOptions;

	public void onResume()
	{
		super.onResume();
		// Rows whose bitmaps were recycled in onPause are redrawn when the drawer is open;
		// notesList is set only after onCreateView, so drawer is non-null here.
		if ( notesList != null && drawer.isOpened() )
			notesList.invalidateViews();

	   // Read again on each resume, defaulting to true, so a changed setting takes effect when the
	   // user returns.
	   oldOptions = Session.getSettings(getActivity()).getBoolean("browse.oldoptions", true);
	}

	private Dialog popupMenu;

	public void started(FragmentPreviewTask task)
	{
		// The preview task's started and finished callbacks turn the busy indicator on and off.
		setBackgroundActivity(true);
	}

	public void finished(FragmentPreviewTask task)
	{
		setBackgroundActivity(false);
	}

	public Activity getActivity(FragmentPreviewTask task)
	{
		return getActivity();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      // The menu is cleared first, then the logged-in GIF menu or the plain one is inflated.
      menu.clear();
      if ( Session.loggedIn(getActivity()) )
         inflater.inflate(R.menu.preview_menu_auth_gif, menu);
      else
         inflater.inflate(R.menu.preview_menu, menu);
   }

   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Returns true for every item, including ids this switch does not handle.
      switch ( item.getItemId() )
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
         case R.id.like:
            like();
            break;
         case R.id.edit:
            prepareForEdit();
            break;
      }
      return true;
   }

   public void onDestroy()
   {
      super.onDestroy();

      try
      {
	      // A failure here, including a WebView that was never built, is caught and logged.
	      webView.destroy();
      }
      catch (Exception e)
      {
         Log.e("viewphoto", "destroy", e);
      }
   }

   public void onStop()
   {
      super.onStop();

      // Stopping also stops the WebView's loading and frees its memory.
      cleanUp(true);
   }

	/**
	 * Collects bitmaps first and recycles them only after detaching each one from its blog or
	 * view, so nothing still points at a recycled bitmap; pickedBlog's thumbnail is skipped.
	 */
	public void cleanUp(boolean all)
	{
		try
      {
			if ( all )
			{
	         if ( webView != null )
	         {
	            webView.stopLoading();
	            webView.freeMemory();
	         }	
			}

			List<Bitmap> bms = new ArrayList<Bitmap>();
			if ( fladapter != null )
			{
				for ( int i=0, stop=fladapter.getCount(); i<stop; i++ )
				{
					MobileBlog blog = fladapter.getItem(i);
					if ( blog != pickedBlog )
					{
						Bitmap bm = blog.getThumbnail();
						if ( bm != null )
						{
							bms.add(bm);
							blog.setThumbnail(null);
						}
					}
				}
			}

			if ( notesList != null )
			{
				// Visits only the rows the list currently has as children, and releases only
				// AstrientBitmapDrawable icons, clearing each view's tag and drawable.
				for ( int i=0, stop=notesList.getChildCount(); i<stop; i++ )
				{
					View chview = notesList.getChildAt(i);
					ImageView chimageView = (ImageView)chview.findViewById(R.id.icon);
					if ( chimageView != null )
					{
		            Drawable d = chimageView.getDrawable();
		            if ( d instanceof AstrientBitmapDrawable )
		            {
		               BitmapDrawable bd = (BitmapDrawable)d;
		               Bitmap bm = bd.getBitmap();
		               if ( bm != null )
		               {
		                  bms.add(bm);
		                  chimageView.setTag(null);
		                  chimageView.setImageDrawable(null);
		               }
		            }
					}
				}
			}

		   for ( Bitmap b : bms )
		      b.recycle();
      }
      catch (Exception e)
      {
         Log.e("viewphoto", "destroy", e);
      }
	}

   /**
    * Does nothing here.
    */
   public void dataChanged(Object dataObject)
   {
      
   }
}
