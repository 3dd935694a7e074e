/*
 * Shows liked photos in a list. They come from the blog passed as JSON in the "blog" extra or,
 * when that is missing or cannot be parsed, from the logged-in user's own blog built from the
 * user's name and like count. LikesTask loads pages of six and hands each to addResults, where
 * page 0 clears the list and later pages are appended. The "more" view requests the next page and
 * is hidden once the like count is covered. Scrolling recycles thumbnails far from the visible
 * rows. onStop frees every thumbnail, and if a page was still loading, onResume requests it again.
 * The title and bookmark views toggle a bookmark for the blog on a background job and refresh the
 * label through the handler.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.GetAvatarJob;
import com.galreza.stumblr.tasks.LikeTask;
import com.galreza.stumblr.tasks.LikesTask;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.ReblogTask;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback;
import com.galreza.stumblr.tasks.SimpleSetCallback;

import java.util.ArrayList;
import java.util.List;

public class ViewLikes extends BasicActivity implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnClickListener
{              

    private ListView photosGrid = null;
    private PhotosGridAdapter adapter = null;
    
    /**
     * The latest page request. addResults ignores other tasks, and the "more" view starts a new
     * one only when this is null or FINISHED.
     */
    private LikesTask currentTask = null;
    /**
     * Index of the page last requested, used both for paging and for the "(page/total)" title
     * text.
     */
    private int pageNumber  = 0;
    /**
     * Six likes per page. The value also drives the more-button check, the page total in the title
     * and the release windows in onScroll.
     */
    private int pageSize    = 6;
    private Handler handler = new Handler();
    /**
     * Never null after onCreate; it supplies the name, title and like count for display, paging
     * and bookmarks.
     */
    private Blog blog;
	/**
	 * The parsed extra, null when showing the user's own likes. It is passed as is to every
	 * LikesTask and serialized into the preview arguments.
	 */
	private Blog lBlog;
    private User user;
    private TextView nameView;
    
    private ArrayList<MobilePhoto> items;

    /**
     * True from construction until the first addResults finishes, and again while each addResults
     * runs. While true, onScroll releases thumbnails even when the bottom row is visible.
     */
    private boolean updating = true;

    /** Set by cleanUp when a page request was still loading, so onResume requests it again. */
    private boolean reloadPage = false;

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.viewlikes);
        
        this.user = Session.getUser(this);

        Bundle b = getIntent().getExtras();
        try
        {
        	// A missing extras bundle or unparsable JSON is caught and logged, leaving lBlog null
        	// so the user's own blog is used.
        	this.lBlog = JTumblr.instance.parseString(b.getString("blog"), Blog.class);
        }
        catch (Exception e)
        {
        	Log.e(getClass().getName(), "viewm", e);
        }
        
        if (lBlog == null)
        {
        	// The user's name serves as both blog arguments, and the like count is copied from the
        	// user so paging can stop at the end.
        	blog = new Blog(user.getName(), user.getName());
            blog.setLikes(user.getLikes());
        }
        else
        {
        	blog = lBlog;
        }
        nameView = (TextView)findViewById(R.id.title);
        
        photosGrid = (ListView) findViewById(R.id.gridview);
        photosGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        photosGrid.setVerticalScrollBarEnabled(false);
        photosGrid.setOnScrollListener(this);
        if (adapter == null)
        {
            items = new ArrayList<MobilePhoto>();
            adapter = new PhotosGridAdapter(this, new SimpleSetCallback(handler), new SimpleLoadImageCallback(handler), R.layout.likesthumbnail, 350, 350, items);
            photosGrid.setAdapter(adapter);
            photosGrid.setOnItemClickListener(this);
            photosGrid.setOnItemLongClickListener(this);
        }

        pageNumber = 0;
        // Page 0 is requested with lBlog, which may be null for the user's own likes.
        currentTask = new LikesTask(this, lBlog, pageNumber, pageSize);
        Session.execute(currentTask);
        
        findViewById(R.id.more).setOnClickListener(this);
        
        final MobileBlog mb = new MobileBlog(blog);
        ImageView imageView = (ImageView) findViewById(R.id.avatar);
        // The blog's small avatar is fetched as a job on Session.thumbnailFetcher and set into the
        // avatar view through the handler.
        GetAvatarJob job = new GetAvatarJob(this, JTumblr.instance.getBlogAvatarURL(mb.getName(), JTumblr.AvatarSize.SMALL), imageView, mb, handler);
        Session.thumbnailFetcher.execute(job);
        
        Runnable r2 = new Runnable()
        {
            public void run()
            {
                updateBookmark();
            }
        };
        // The bookmark label is filled in after onCreate returns, through a posted runnable.
        handler.post(r2);
		TextView v = (TextView) findViewById(R.id.title);
        v.setText(Strings.ifNull(blog.getTitle(), blog.getName()));
        v.setOnClickListener(this);
        findViewById(R.id.bookmark).setOnClickListener(this);
    }

    /**
     * Looks up a bookmark by blog name, adding ".tumblr.com" unless the name already ends with
     * "tumblr.com", and wraps the value in double quotes for dao.get. For example, "cats" is
     * looked up as "\"cats.tumblr.com\"". Exceptions are only logged.
     */
    private void updateBookmark()
    {
        try
        {
	        TextView bookmark = (TextView) findViewById(R.id.bookmark);
	        SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this);
            String name = blog.getName();
            if (!name.endsWith("tumblr.com"))
            {
                name = name + ".tumblr.com";
            }
            BookmarkRecord record = dao.get("name", "\"" + name + "\"");
	        if (record == null)
	        {
	            bookmark.setText(R.string.bookmark);
	        }
	        else 
	        {
	            bookmark.setText(R.string.bookmarked);
	        }
        }
        catch (Exception e)
        {
        	Log.e("ViewBlog", "updateBookmark", e);
        }
    }
    
    public void dataChanged(Object value)
    {
    }

    /**
     * Paging is never triggered by scrolling here; only the "more" view requests pages. With
     * firstVisibleItem 15 and pageSize 6, positions 3 to 8 are released above the screen. With
     * lastVisible 10 and total 30, positions 22 to 29 are released below it, keeping two pages
     * past the screen.
     */
    public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
    {
        final int lastVisible = (firstVisibleItem + visibleItemCount);
        if (updating || lastVisible < totalItemCount)
        {
            // release thumbnails that are far outside the visible range
            if (firstVisibleItem >= pageSize * 2)
            {
            	try
            	{
                    for (int i = firstVisibleItem - pageSize * 2; i < firstVisibleItem - pageSize; i++)
                    {
                        final MobilePhoto t = adapter.getItem(i);
                        Bitmap b = t.getThumbnail();
                        if (b != null)
                        {
                            t.setThumbnail(null);
                            // The photo is unmarked as queued and detached before its bitmap is
                            // recycled.
                            t.setAlreadyQueued(false);
                            b.recycle();
                        }
                    }
            	}
            	catch (final Exception e)
            	{
            		Log.e("viewblog", "roll", e);
            	}
            }
            if ((firstVisibleItem + visibleItemCount) + pageSize * 2 < totalItemCount)
            {
            	try
            	{
                    for (int i = lastVisible + pageSize * 2; i < totalItemCount; i++)
                    {
                        final MobilePhoto t = adapter.getItem(i);
                        Bitmap b = t.getThumbnail();
                        if (b != null)
                        {
                        	t.setThumbnail(null);
                        	t.setAlreadyQueued(false);
                        	b.recycle();
                        }
                    }
            	}
            	catch (final Exception e)
            	{
            		Log.e("viewblog", "roll", e);
            	}
            }
        }
    }

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	public boolean onLongClick(View v)
	{
        return false;
	}
	
	/**
	 * When logged in, browse.longclick (default "save") chooses the action. "like" runs LikeTask.
	 * "reblog" opens the Reblog activity with the post id and reblog key. "quickreblog" and
	 * "quickqueue" run ReblogTask with a final false or true argument and setFinish(false).
	 * "remix" runs PrepareRemixTask. Any other value, or a logged-out session, downloads the photo
	 * with a null tag. The three reblog modes do nothing when the photo has no Post.
	 */
	public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id)
    {
        
            final MobilePhoto p = adapter.getItem(position);
            if (p != null)
            {
		        if (Session.loggedIn(this))
		        {
	        		String what = Session.getSettings(this).getString("browse.longclick", "save");
	        		if ("like".equalsIgnoreCase(what))
	        		{
	        			LikeTask task = new LikeTask(this, p);
	        			Session.execute(task);
	        		}
	        		else if ("reblog".equalsIgnoreCase(what))
	        		{
		        		Post po = p.getPost();
		        		if (po != null)
		        		{
		            		Intent i = new Intent(this, Reblog.class);
		            		i.putExtra("id", String.valueOf(po.getId()));
		            		i.putExtra("reblogkey", po.getReblog_key());
		            		startActivity(i);
		        		}
	        		}
	        		else if ("quickreblog".equalsIgnoreCase(what))
	        		{
	        			Post post = p.getPost();
	            		if (post != null)
	            		{
	            			ReblogTask task = new ReblogTask(this, String.valueOf(post.getId()), post.getReblog_key(), null, false);
	            			task.setFinish(false);
	            			Session.execute(task);
	            		}
	        		}
	        		else if ("quickqueue".equalsIgnoreCase(what))
	        		{
	        			Post post = p.getPost();
	            		if (post != null)
	            		{
	            			ReblogTask task = new ReblogTask(this, String.valueOf(post.getId()), post.getReblog_key(), null, true);
	            			task.setFinish(false);
	            			Session.execute(task);
	            		}
	        		}
	        		else if ("remix".equalsIgnoreCase(what))
	    			{
		        		PrepareRemixTask task = new PrepareRemixTask(this, p);
						Session.execute(task);
	    			}
		            else
		            {
	                    Session.download(ViewLikes.this, null, p);
		            }
		        }
		        else
		        {
	                Session.download(ViewLikes.this, null, p);
		        }
            }
        
        return true;
    }

	public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
        MobilePhoto p = adapter.getItem(position);
        
        if (p != null)
        {
            if (p != null)
            {
                Bitmap b = p.getThumbnail();
                
                // If the thumbnail was released, the bitmap shown in the row's icon view is used;
                // the cast requires a BitmapDrawable there.
                if (b == null)
                {
                    ImageView imageView = (ImageView)v.findViewById(R.id.icon);
                    BitmapDrawable d = (BitmapDrawable)imageView.getDrawable();
                    b = d.getBitmap();
                }
                
                if (b != null)
                {
                    // The bitmap is cached under the photo's thumbnail URL before the preview
                    // opens.
                    CacheHelper.THUMBNAILS.put(p.getThumbnailUrl(), b);
                }

            	Bundle args = new Bundle();
            	// Only another user's blog is serialized into "blog". A serialization error is
            	// swallowed, so the preview, opened with mode 2, then gets an empty bundle.
            	if (lBlog != null)
            	{
            		try
            		{
            			args.putString("blog", JTumblr.instance.toString(lBlog));
            		}
            		catch (Exception e)
            		{
            			
            		}
            	}
                showPreview(adapter, position, pageNumber, pageSize, 2, args);
                
            }
        }
    }

	public void onClick(View v)
	{
        // Title and bookmark clicks toggle the bookmark in a job on Session.photoThumbnailFetcher,
        // then post updateBookmark back to the handler.
        if (v.getId() == R.id.title || v.getId() == R.id.bookmark)
        {
        	if (blog != null)
        	{
	        	Runnable r = new Runnable()
	            {
	                public void run()
	                {
        				try
	                    {
            		        String key = blog.getName();
                            SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(ViewLikes.this);
                            BookmarkRecord record = dao.get("name", "\"" + key + "\"");
	                        // The raw name is tried first, then the name with ".tumblr.com" added.
	                        // For example, an unbookmarked "cats" misses both lookups and is saved
	                        // as "cats.tumblr.com", the key of the last lookup.
	                        if (record == null && !key.endsWith(".tumblr.com"))
	                        {
	                        	key = key + ".tumblr.com";
	                        	record = dao.get("name", "\"" + key + "\"");
	                        }
        		            if (record == null)
	        	            {
        		                record = new BookmarkRecord();
        		                record.setName(key);
		                        record.setTitle(Strings.ifNull(blog.getTitle(), key));
        		                record.setModified(System.currentTimeMillis());
        		                record.setCreated(System.currentTimeMillis());
        		                dao.save(record);
        		            }
        		            else
        		            {
        		            	dao.delete(record.getLuid());
        		            }
        		            
                            Runnable r = new Runnable()
                            {
                                public void run()
                                {
                                    updateBookmark();
                                }
                            };
                            handler.post(r);
	                    }
	                    catch (Exception e)
	                    {
	                    	Log.e("b", "u", e);
	                    }
	                }
	            };
	            Session.photoThumbnailFetcher.execute(r);
        	}
        }
        else if (v.getId() == R.id.more)
        {
        	// The next page is requested only while pageNumber*pageSize is below the like count
        	// and no page is loading. For example, with 20 likes on page 2, 12 < 20, so page 3 is
        	// requested.
        	if (pageNumber * pageSize < blog.getLikes())
    		{
		        if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)
		        {
		            currentTask = new LikesTask(this, lBlog, ++pageNumber, pageSize);
		            Session.execute(currentTask);
		        }
    		}
    		// This uses the possibly incremented pageNumber. After requesting page 3 of 20 likes,
    		// 18 + 6 = 24 >= 20, so the view is hidden.
    		if ((pageNumber * pageSize) + pageSize >= blog.getLikes())
    		{
    			findViewById(R.id.more).setVisibility(View.GONE);
    		}
    		else
    		{
    			findViewById(R.id.more).setVisibility(View.VISIBLE);
    		}
	    }
		
	}

	/**
	 * Takes a page delivered by a LikesTask. Pages from any task other than currentTask are
	 * dropped, including every task once cleanUp has set it to null.
	 */
	public void addResults(LikesTask task, List<MobilePhoto> photos)
	{
	    try
	    {
	        updating = true;
	        if (task == currentTask)
	        {
	            if (photos != null)
	            {
	                // Page 0 replaces the list and scrolls to the top; any later page is appended.
	                if (task.getPageNumber() == 0)
	                {
	                    adapter.clear();
	                    photosGrid.smoothScrollToPosition(0);
	                }
	                for (MobilePhoto t : photos)
	                {
	                    adapter.add(t);
	                }
	            }
		        if ((pageNumber * pageSize) + pageSize >= blog.getLikes())
		        {
		            findViewById(R.id.more).setVisibility(View.GONE);
		        }
		        else
		        {
		            findViewById(R.id.more).setVisibility(View.VISIBLE);
		        }
	            // The title shows the likes string with the current page and ceil(likes/pageSize)
	            // pages. For example, 20 likes give 4 pages, so the title reads "(1/4)" after the
	            // first load.
	            nameView.setText(getString(R.string.likes) + " (" + (pageNumber + 1) + "/" + (int)Math.ceil(((double)blog.getLikes() / (double)pageSize)) + ")");
	        }
	    }
	    finally
	    {
	        // The flag is reset even if adding fails, so onScroll returns to its normal condition.
	        updating = false;
	    }
	}

    @Override
    protected void onStop()
    {
    	cleanUp();
    	super.onStop();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	if (adapter != null)
    	{
    		// Redraws the list, whose thumbnails onStop released.
    		adapter.notifyDataSetChanged();
    	}
    	// Requests the same page again. Page 0 clears the list first, while any other page is
    	// appended to what is already shown.
    	if (reloadPage)
    	{
    		reloadPage = false;
    		currentTask = new LikesTask(this, lBlog, pageNumber, pageSize);
    		Session.execute(currentTask);
    	}
    }

    /**
     * Clearing currentTask makes addResults drop the in-flight page, which is why reloadPage is
     * set first. Every thumbnail is then detached and recycled, with no exception for the
     * previewed photo.
     */
    protected void cleanUp()
    {
    	if (currentTask != null && currentTask.getStatus() != AsyncTask.Status.FINISHED)
    	{
    		reloadPage = true;
    	}
    	currentTask = null;
    	try
    	{
    		List<Bitmap> bms = new ArrayList<Bitmap>();
    		int stop = adapter.getCount();
    		for (int i = 0; i < stop; ++i)
	    	{
	        	MobilePhoto mp = adapter.getItem(i);
	        		Bitmap bm = mp.getThumbnail();
	        		if (bm != null)
	        		{
	        			bms.add(bm);
	        			mp.setThumbnail(null);
	        		}
	    	}
    		for (Bitmap b : bms)
    		{
    			b.recycle();
    		}
    	}
    	catch (Exception e)
    	{
    		Log.e("viewblog", "destroy", e);
    	}
    }
}
