/*
 * Shows one post as a page of a pager. onCreate parses the post JSON from the fragment arguments
 * into current. onCreateView fills in the title, relative date, sanitized caption, page number and
 * source line. onResume shows the preview image from the cache or queues it on the shared
 * thumbnail fetcher. A sliding drawer holds a two-page info pager: opening the drawer calls
 * checkNotesAdapter, which refetches the post in the background and lists its notes on the right
 * page, and selecting the left page fills a details list once. onStop detaches and recycles the
 * bitmaps held by the preview and the notes list.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.AdapterView;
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
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LoadImageJob2;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback2;
import com.galreza.stumblr.view.util.Days;
import com.galreza.stumblr.view.util.ScrollChecker;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Besides the drawer, pager, list and click callbacks, implements ScrollChecker so the enclosing
 * pager can ask, through shouldScroll, whether a swipe may move it.
 */
public class PostFragment extends BasicFragment 
implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, ViewPager.OnPageChangeListener,
AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener, ScrollChecker
{
	private View mContentView;
	private ImageView preview;
	private View infoLeft;
	private View infoRight;
	private ViewPager infoPager;
	private TupleAdapter<Integer, String, String> infoDetailsAdapter;
	private ViewAdapter infoPagerAdapter;
	private SlidingDrawer drawer;
	/**
	 * Created with the fragment, so posted Runnables and image callbacks run on the thread that
	 * built it.
	 */
	private Handler handler = new Handler();
	private SimpleLoadImageCallback2 callback = new SimpleLoadImageCallback2(handler);
	/**
	 * Last blog tapped in the notes list; cleanUp skips its thumbnail so the blog screen being
	 * opened can still use it.
	 */
	private MobileBlog pickedBlog;
	private ListView notesList;
	/**
	 * Stays null until the drawer is first opened; checkNotesAdapter replaces it while it is null
	 * or empty.
	 */
	private FollowingAdapter fladapter = null;
	/**
	 * Parsed in onCreate, then replaced by the background refetch in checkNotesAdapter; every
	 * action reads whichever copy is current at the time.
	 */
	private Post current;
	/**
	 * Zero-based index of this page in the pager, shown to the user as a one-based number.
	 */
	private int position;
	
	public PostFragment() 
	{
		super();
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Not retained across configuration changes: a new instance rebuilds all of its state from
		// the arguments bundle.
		setRetainInstance(false);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		try 
		{
			// A parse failure is logged and shown as a message, leaving current unset.
			String json = args.getString("post");
			current = JTumblr.instance.parseString(json, com.lorverio.jtumblr.Post.class);
		} 
		catch (Exception e) 
		{
			Log.e(getClass().getName(), "viewm", e);
			showMessage(e.getMessage());
		}
		// Read whether or not the parse succeeded.
		position = args.getInt("position");
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) 
	{
		mContentView = inflater.inflate(R.layout.fragment_post, null);
		// Tags the root view with its page index under R.id.handle.
		mContentView.setTag(R.id.handle, position);
		
		drawer = (SlidingDrawer)mContentView.findViewById(R.id.drawer);
		drawer.setOnDrawerCloseListener(this);
		drawer.setOnDrawerOpenListener(this);
		infoPager = (ViewPager)mContentView.findViewById(R.id.viewpager);
		// The info pager's own state is not saved or restored, so each new view starts from the
		// setup posted below.
		infoPager.setSaveEnabled(false);
		
		infoLeft = inflater.inflate(R.layout.photoinfo_left, null);
		infoRight = inflater.inflate(R.layout.photoinfo_right, null);
		infoPagerAdapter = new ViewAdapter();
		infoPagerAdapter.add(infoLeft);
		infoPagerAdapter.add(infoRight);
		
		// Deferred until after onCreateView returns. The listener is attached only after
		// setCurrentItem(1), so opening on the right page does not call onPageSelected.
		handler.post(new Runnable()
		{

			@Override
			public void run() 
			{
				infoPager.setAdapter(infoPagerAdapter);
				infoPager.setCurrentItem(1);
				infoPager.setOnPageChangeListener(PostFragment.this);
			}
			
		});
		
		TextView tv = (TextView)mContentView.findViewById(R.id.title);
		// Falls back from title to source title to the untitled string.
		tv.setText(Strings.ifNull(Strings.ifNull(current.getTitle(),current.getSource_title()),getString(R.string.untitled)));
		tv = (TextView)mContentView.findViewById(R.id.subtitle);
		// The timestamp is in seconds; multiplying by 1000L converts it to milliseconds in long
		// arithmetic, e.g. 1400000000 becomes 1400000000000.
		tv.setText(Days.getDaysString(getResources(), current.getTimestamp()*1000L, Locale.getDefault(), 30L, "MMMMM dd, yyyy"));
		
		
		tv = (TextView)mContentView.findViewById(R.id.description);
		// Falls back to the body; when both are null the description keeps its layout text.
		String caption = Strings.ifNull(current.getCaption(),current.getBody());
		if(caption!=null)
		{
			// Starting from an empty whitelist keeps only these formatting tags, so Jsoup.clean
			// strips links, images and all attributes before Html.fromHtml renders the rest.
			Whitelist w = Whitelist.none();
			w.addTags("b","br","strong","h1","h2","h3","p");
			tv.setText(caption);
			// The auto-link mask applies on the next setText, so it must be set before the
			// sanitized text is assigned for plain URLs to become links.
			tv.setAutoLinkMask(Linkify.ALL);
			tv.setText(Html.fromHtml(Jsoup.clean(caption, w)));
		}

		tv = (TextView)mContentView.findViewById(R.id.handle);
		// Shows the one-based page number between two marker characters, e.g. position 0 shows 1.
		tv.setText("\u25C6 "+(position+1)+" \u25C6");
		
		// Joins the parts that are present and then prefixes "source", e.g. only a URL gives
		// "source: " plus the URL; the source row is made visible only when at least one part
		// exists.
		StringBuilder sb = new StringBuilder();
		if(!Strings.isNull(current.getSource_title()))
			sb.append(": ").append(current.getSource_title());
		if(!Strings.isNull(current.getSource_url()))
			sb.append(": ").append(current.getSource_url());
		if(sb.length()>0)
		{
			sb.insert(0, "source");
			mContentView.findViewById(R.id.source).setVisibility(View.VISIBLE);
			tv = (TextView)mContentView.findViewById(R.id.sourcetitle);
			tv.setText(sb.toString());
		}
		
		preview = (ImageView)mContentView.findViewById(R.id.preview);
		preview.setOnLongClickListener(this);
		preview.setOnClickListener(this);
		
		return mContentView;
	}
	
	
	
	@Override
	public void onResume() 
	{
		super.onResume();
		String thumbnail = current.getImageUrl();
		// A post without an image URL hides the preview entirely.
		if(thumbnail==null)
			preview.setVisibility(View.GONE);
		else
		{
			LoadImageJob2 thumbJob = new LoadImageJob2(current,symbiot,preview,thumbnail,callback,0,0,false);
			// setFromCache returning true means the cached bitmap was applied; otherwise the job
			// is queued on the shared Session.thumbnailFetcher.
			if(!thumbJob.setFromCache())
				Session.thumbnailFetcher.execute(thumbJob);
		}
		// cleanUp in onStop clears the row icons, so an open drawer has its rows rebound when the
		// fragment resumes.
		if(notesList!=null)
			if(drawer.isOpened())
				notesList.invalidateViews();
		
	}

	@Override
	public boolean shouldScroll(MotionEvent e) 
	{
		// Outer paging is blocked only while the drawer is open; before the view exists (drawer
		// null) scrolling is allowed.
		return drawer==null || !drawer.isOpened();
	}

	@Override
	public void onDrawerClosed() 
	{
	}

	@Override
	public void onDrawerOpened() 
	{
		checkNotesAdapter();
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) 
	{
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) 
	{
		
	}



	/**
	 * Rebuilds only when there is no adapter or it is empty. Reopening after notes have loaded
	 * does not refetch, but a post that yielded no notes is refetched on every open, each time
	 * with a fresh adapter on the right page's list.
	 */
	public void checkNotesAdapter()
	{
		com.lorverio.jtumblr.Post post = current;
		if(fladapter == null || fladapter.isEmpty())
		{
			if(post!=null)
			{
				fladapter = new FollowingAdapter((BasicActivity)getActivity(), R.layout.followingrow, new ArrayList<MobileBlog>());
				notesList = (ListView)infoRight.findViewById(R.id.rightfollowing);
				notesList.setAdapter(fladapter);
				notesList.setOnItemClickListener(this);
				
				final PostFragment vp = this;
				AsyncTask<Void, Void, Void> fragTask = new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected void onPreExecute() 
					{
						// Set before the fetch and cleared in onPostExecute whether or not the
						// fetch succeeded.
						PostFragment.this.setBackgroundActivity(true);
					}
					
					@Override
					protected Void doInBackground(Void... params) 
					{
						try
						{
							// On failure current keeps its earlier copy, and onPostExecute lists
							// that copy's notes.
							current = JTumblr.instance.getPost(current.getBlog_name(), current.getId());
						}
						catch(Exception e)
						{
							Log.e("n", "n",e);
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) 
					{
						vp.setBackgroundActivity(false);
						// With no notes only the activity indicator is cleared, and the adapter
						// stays empty so the next drawer open retries.
						Note[] notes = current.getNotes();
						if(notes!=null)
						{
							TextView tv = (TextView)infoRight.findViewById(R.id.right_title);
							// Header shows how many notes the post has.
							tv.setText(getString(R.string.notecount,notes.length));
							Blog f;
							MobileBlog mb;
							for(Note n:notes)
							{
								f = new Blog();
								f.setName(n.getBlog_name());
								// Each note becomes a Blog named after the noting blog. Any type
								// other than "like" is labelled as a reblog.
								if("like".equals(n.getType()))
									f.setTitle(getString(R.string.notelikedby,n.getBlog_name()));
								else
									f.setTitle(getString(R.string.noterebloggedby,n.getBlog_name()));
								
								mb = new MobileBlog(f);
								fladapter.add(mb);
							}
						}
					}
				};
				fragTask.execute();
			}
		}
		
	}

	/**
	 * Fills the details list once, on the first selection of the left page. With no post an empty
	 * adapter is still attached, so later calls do nothing.
	 */
	public void checkDetailsAdapter()
	{
		if(infoDetailsAdapter == null)
		{
			infoDetailsAdapter = new TupleAdapter<Integer, String, String>(getActivity(), R.layout.tupleslist, R.id.first, R.id.second);
			com.lorverio.jtumblr.Post post = current;
			if(post != null)
			{
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.blogname,getString(R.string.blogname),post.getBlog_name()));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.date,getString(R.string.date),post.getDate()));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.format,getString(R.string.format),post.getFormat()));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.height,getString(R.string.height),String.valueOf(post.getHeight())));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.width,getString(R.string.width),String.valueOf(post.getWidth())));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.id,getString(R.string.id),String.valueOf(post.getId())));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.linkurl,getString(R.string.linkurl),post.getLink_url()));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.notes,getString(R.string.notes),String.valueOf(post.getNote_count())));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.posturl,getString(R.string.posturl),post.getPost_url()));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.reblogkey,getString(R.string.reblogkey),post.getReblog_key()));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.sourcetitle,getString(R.string.sourcetitle),post.getSource_title()));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.sourceurl,getString(R.string.sourceurl),post.getSource_url()));
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.type,getString(R.string.type),post.getType()));
				String[] tags = post.getTags();
				infoDetailsAdapter.add(new Tuple<Integer,String,String>(R.string.itags,getString(R.string.itags),Strings.join(tags, 0, tags.length, ", ")));
			}
			ListView lv = (ListView)infoLeft.findViewById(R.id.details);
			lv.setAdapter(infoDetailsAdapter);
		}
	}
	
	@Override
	public void onPageSelected(int arg0) 
	{
		// Page 0 is the left details page; page 1, the notes page, is filled when the drawer opens
		// instead.
		if(arg0 == 0)
			checkDetailsAdapter();
	}
	
	
	@Override
	public boolean onLongClick(View v) 
	{
		// Consumes the long press on the preview so no other handler receives it.
		return true; //consume
	}

	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.preview)
		{
			// Tapping the preview opens the photo viewer for the current post.
			BasicActivity.showPhotos(getActivity(),current);
		}
		else if(v.getId() == R.id.description)
		{
			//do nothing
		}
		else if(v.getId() == R.id.save)
		{
		}
		else if(v.getId() == R.id.share)
		{
			sendTo();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long l) 
	{
		// Reacts only to taps on the notes list. Remembers the blog so cleanUp leaves its
		// thumbnail alone.
		if(adapterView.getAdapter() == fladapter)
		{
			pickedBlog = fladapter.getItem(position);
			BasicActivity.showBlog(getActivity(), null, pickedBlog, true, true);
		}
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		// Runs on every stop, which is why onResume reloads the preview each time.
		cleanUp();
	}
	
	/**
	 * Gathers bitmaps from the preview, the notes adapter and the visible note rows, and detaches
	 * them from their views. All are recycled at the end, so no view is left drawing a recycled
	 * bitmap. Only AstrientBitmapDrawable bitmaps are taken from views. Any exception is logged
	 * and ends the cleanup early.
	 */
	public void cleanUp()
	{
		try
		{
			List<Bitmap> bms = new ArrayList<Bitmap>();
			ImageView iv = (ImageView)findViewById(R.id.preview);
			if(iv!=null)
			{
				Drawable fd = iv.getDrawable();
				// Cleared before recycling so the view drops its reference first.
				iv.setImageBitmap(null);
				iv.setImageDrawable(null);
				if(fd instanceof AstrientBitmapDrawable)
				{
					Bitmap bm = ((BitmapDrawable)fd).getBitmap();
					if(bm!=null)
					{
						bms.add(bm);
					}
				}
			}
			if(fladapter!=null)
			{
				MobileBlog o;
				Bitmap bm;
				for(int i=0,stop=fladapter.getCount();i<stop;i++)
				{
					o = fladapter.getItem(i);
					// The blog opened from the notes list keeps its thumbnail.
					if(o!=pickedBlog)
					{
						bm = o.getThumbnail();
						if(bm!=null)
						{
							bms.add(bm);
							o.setThumbnail(null);
						}
					}
				}
			}
			if(notesList!=null)
			{
				View v;
				ImageView ivt;
				Drawable fd;
				for(int i=0,stop=notesList.getChildCount();i<stop;i++)
				{
					v = notesList.getChildAt(i);
					ivt = (ImageView)v.findViewById(R.id.icon);
					if(ivt!=null)
					{
						fd = ivt.getDrawable();
						if(fd instanceof AstrientBitmapDrawable)
						{
							Bitmap bm = ((BitmapDrawable)fd).getBitmap();
							if(bm!=null)
							{
								bms.add(bm);
								ivt.setTag(null);
								ivt.setImageDrawable(null);
							}
						}
					}
				}
			}
			for(Bitmap b:bms)
			{
				b.recycle();
			}
		}
		catch(Exception e)
		{
			Log.e("viewpost", "destroy", e);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		// Clears items added by the activity, then inflates the signed-in variant only when a
		// session is logged in.
		menu.clear();
		if(Session.loggedIn(getActivity()))
			inflater.inflate(R.menu.post_menu_auth, menu);
		else
			inflater.inflate(R.menu.post_menu, menu);
	}

	public void reblog()
	{
		// Reblogs by post id and reblog key.
		ReblogTask task = new ReblogTask((BasicActivity)getActivity(),String.valueOf(current.getId()),current.getReblog_key(),null,false);
		task.setFinish(false);
		task.execute(new Void[]{null});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.sendto:
				sendTo();
				break;
			case R.id.reblog:
				reblog();
				break;
			case R.id.like:
				like();
				break;
			default:
				break;
		}
		// Reports every item as handled, including ones not matched above.
		return true;
	}
	
	/**
	 * Shares the post URL as plain text through a chooser; failures, such as no matching app, are
	 * logged.
	 */
	public void sendTo()
	{
    	try 						
    	{
    		Intent i = new Intent(Intent.ACTION_SEND);
    		i.setType("text/plain");
    		i.putExtra(Intent.EXTRA_TEXT, current.getPost_url());
    		
    		startActivity(Intent.createChooser(i, getString(R.string.sendto)));
		} 
    	catch (Exception ex) 
		{
    		Log.e(getClass().getName(), ex.getMessage(), ex);
		}
	}
	
	
	public void open()
	{
		try 
		{
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			// Passing the URL through java.net.URL and toURI rejects malformed addresses, which
			// are logged and start nothing.
			URL u = new URL(current.getPost_url());
			intent.setData(Uri.parse(u.toURI().toString()));
			startActivity(intent);
		}
		catch(Exception ex)
		{
			Log.e(getClass().getName(), ex.getMessage(), ex);
		}
	}
	
	private void like()
    {
    	// Likes the current copy of the post in a background task.
    	LikeTask task = new LikeTask((BasicActivity)getActivity(),current);
    	task.execute(new Void[]{null});
    }
}
