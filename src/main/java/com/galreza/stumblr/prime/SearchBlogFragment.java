/*
 * Runs a blog search for a term and shows the found blogs as thumbnails in a horizontal list.
 * setTerm starts a SearchTask that works in the background: it collects blog host names from a web
 * search, may add one entry built from cloud image results, tries the term itself as a blog
 * address, then loads seed blogs, skipping bookmarked ones and, when filtering is on, ones whose
 * name, title or description match keyword lists. Each blog goes through addResult, which drops
 * results from any task but currentTask and posts the rest to the handler, so the adapter changes
 * only on that thread. Tapping a blog opens it; onStop recycles every thumbnail except the opened
 * one's.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lorverio.android.util.StringCounter;
import com.lorverio.android.util.Strings;
import com.lorverio.cloudsearch.net.MSNCommand;
import com.lorverio.cloudsearch.net.MobileFile;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.galroto.search.BOSSResponse;
import com.galroto.search.Query;
import com.galroto.search.SearchResponse;
import com.galroto.search.SearchResult;
import com.galroto.search.SearchResults;
import com.galroto.search.TumblrWebQuery;
import com.galroto.search.YahooSearch;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageCallback;
import com.galreza.stumblr.view.util.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchBlogFragment extends BasicFragment implements
    AdapterView.OnItemLongClickListener, 
    AdapterView.OnItemClickListener,
    View.OnLongClickListener
{
    private HorizontalListView listView;
    private TodayGridAdapter adapter = null;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it;
     * AddBlog runs there.
     */
    private Handler handler = new Handler();
    private View mContentView;
    /**
     * Remembered on tap so cleanUp keeps this blog's thumbnail while the blog is being shown.
     */
    private MobileBlog pickedBlog;
    /**
     * Identifies the only search whose results addResult accepts; cleanUp sets it to null.
     */
    private SearchTask currentTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment instance, with its fields and any running task, survives configuration
        // changes, though onCreateView still builds a fresh, empty adapter for each new view.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so layout params from the container are not applied to the root
        // view.
        mContentView = inflater.inflate(R.layout.fragment_searchblogs, null);
        listView = (HorizontalListView) mContentView.findViewById(R.id.list);
        adapter = new TodayGridAdapter
        (
            (BasicActivity) getActivity(),
            new LoadImageCallback(handler),
            R.layout.blogthumbnail3,
            new ArrayList<MobileBlog>()
        );
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        return mContentView;
    }

    public void setTerm(String term)
    {
        // A new search starts only when none has been started since the last cleanUp or when the
        // list is still empty; for example, a second term arriving while results are showing is
        // ignored. adapter must exist, so onCreateView has to have run first.
        if((currentTask == null) || (adapter.isEmpty()))
        {
            currentTask = new SearchTask(term);
            currentTask.execute(new Void[]{null});
        }
    }

	@Override
	public boolean onLongClick(View view)
	{
		int id = view.getId();
	    // Returning false leaves the long click unconsumed.
	    return false;
	}

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id)
    {
        // Returning true consumes the long press, so it does not also count as an item click.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        // Stored before the blog is opened so that cleanUp spares its thumbnail.
        pickedBlog = adapter.getItem(position);
        if(pickedBlog != null)
            BasicActivity.showBlog(getActivity(), null, pickedBlog, false, false);
    }

    private void cleanUp()
    {
        try
        {
            // Clearing the task first makes a still-running search drop its later results, because
            // addResult compares against this field, and it lets the next setTerm start a new
            // search.
            currentTask = null;
            // Bitmaps are collected and detached from their blogs before any is recycled, so no
            // listed blog keeps a recycled bitmap.
            List<Bitmap> trash = new ArrayList<Bitmap>();
            int count = adapter.getCount();
            for(int i = 0; i < count; i++)
            {
                MobileBlog blog = adapter.getItem(i);
                if(blog != pickedBlog)
                {
                    Bitmap image = blog.getThumbnail();
                    if(image != null)
                    {
                        trash.add(image);
                        blog.setThumbnail(null);
                    }
                }
            }

            for(Bitmap image : trash)
                image.recycle();

            BasicActivity.recycleViewGroup(listView, R.id.icon);
        }
        catch(Exception ex)
        {
            // Any failure is only logged, so onStop still reaches super.onStop.
            Log.e("viewblog", "cleanUp", ex);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Rebinds the visible rows, for example after onStop cleared the thumbnails of the listed
        // blogs.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop()
    {
        cleanUp();
        super.onStop();
    }

    /**
     * Background search that returns the exception that ended it, or null, for onPostExecute to
     * report on the UI thread.
     */
    class SearchTask extends AsyncTask<Void, Void, Exception>
    {
        private String term;

        public SearchTask(String term)
        {
            super();
            this.term = term;
        }

        @Override
        protected Exception doInBackground(Void... arg0)
        {
            try
            {
                Context context = getActivity();

                // Both settings default to true when unset: cloud search on and filtering on.
                boolean cloudSearch = Session.getSettings(context).getBoolean("search.cloudsearch", true);
                boolean filter = Session.getSettings(context).getBoolean("search.cloudfilter", true);

                // Caps only the seed blogs added in the final loop; the cloud entry and the blog
                // named by the term are not counted.
                int maxresults = 10;
                YahooSearch tweb = new YahooSearch();

                List<String> seedBlogs = new ArrayList<String>();

                Query query = new TumblrWebQuery(term);
                query.setFilter(filter);
                // Asks the web search for up to 50 results, which are the only source of seed blog
                // hosts.
                query.setCount(50);

                SearchResponse response = tweb.execute(query);
                BOSSResponse bossresponse = response.getBossresponse();
                // Only a 200 response code yields seeds; otherwise seedBlogs stays empty and only
                // the later steps can add results.
                if(bossresponse.getResponsecode() == 200)
                {
                    SearchResults results = bossresponse.getSearchResults();
                    if(results != null)
                    {
                        SearchResult[] searchResults = results.getResults();
                        if(searchResults != null)
                        {
                            for(SearchResult result : searchResults)
                            {
                                // The substring test runs before parsing. Hosts ending in
                                // .tumblr.com, other than www, are kept once each in first-seen
                                // order; e.g. foo.tumblr.com/post/1 and foo.tumblr.com/ give one
                                // entry, foo.tumblr.com. A malformed URL throws
                                // MalformedURLException, an IOException, which ends the whole
                                // search with the network error message.
                                if(result.getUrl().indexOf(".tumblr.com") > -1)
                                {
                                    URL u = new URL(result.getUrl());
                                    if((u.getHost().endsWith(".tumblr.com")) && (! u.getHost().equalsIgnoreCase("www.tumblr.com")))
                                    {
                                        if(! seedBlogs.contains(u.getHost()))
                                        {
                                            seedBlogs.add(u.getHost());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                int count = 0;
                // Cloud results become a single list entry. Each file is mapped to a SearchResult
                // with a fixed 800x800 size, a 200x200 thumbnail and jpeg format, then wrapped in
                // a locally built response with code 200 and attached to a CloudMobileBlog. Adult
                // results are allowed only when filtering is off, and any Throwable here is logged
                // while the search goes on.
                if(cloudSearch)
                {
                    try
                    {
                        MSNCommand command = new MSNCommand();
                        command.setPageNumber(0);
                        command.setAllowAdult(! filter);
                        command.setPageSize(100);
                        command.setKeyword(term);
                        command.execute();

                        List<MobileFile> files = command.getResponse().getModel();
                        // A null model adds nothing.
                        if(files != null)
                        {
                            ArrayList<SearchResult> images = new ArrayList<SearchResult>();
                            for(MobileFile file : files)
                            {
                                SearchResult image = new SearchResult();
                                image.setAbstract(null);
                                image.setClickurl(file.getDownloadURL());
                                image.setDate((new Date()).toString());
                                image.setDispurl(file.getDownloadURL());
                                image.setFormat("image/jpeg");
                                image.setHeight(800);
                                image.setRefererclickurl(file.getDownloadURL());
                                image.setRefererurl(file.getDownloadURL());
                                image.setSize(Strings.getSizeString(file.getSize()));
                                image.setThumbnailheight(200);
                                image.setThumbnailurl(file.getThumbnailURL());
                                image.setThumbnailwidth(200);
                                image.setTitle(file.getName());
                                image.setUrl(file.getDownloadURL());
                                image.setWidth(800);
                                images.add(image);
                            }

                            SearchResults results = new SearchResults();
                            results.setCount(images.size());
                            results.setStart(0);
                            results.setTotalresults(images.size());
                            results.setResults(images.toArray(new SearchResult[]{}));

                            BOSSResponse bossResponse = new BOSSResponse();
                            bossResponse.setResponsecode(200);
                            bossResponse.setSearchResults(results);

                            SearchResponse dummyResponse = new SearchResponse();
                            dummyResponse.setQuery(query);
                            dummyResponse.setBossresponse(bossResponse);

                            CloudMobileBlog cloud = new CloudMobileBlog();
                            cloud.setSearchResponse(dummyResponse);

                            addResult(this, cloud);
                        }
                        
                    }
                    catch(Throwable t)
                    {
                        Log.e(this.getClass().getName(), "cloudsearch", t);
                    }
                }

                File cacheDir = context.getCacheDir();
                // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
                long MAX_CACHE_AGE = 1000 * 60 * 60 * 24;

                // A term with no inner space is tried as a blog address; e.g. " cats " becomes
                // cats.tumblr.com. It is removed from seedBlogs so the loop does not load it
                // twice, and it is added without bookmark or keyword checks. Any failure here is
                // ignored.
                if(term.trim().indexOf(' ') == -1)
                {
                    try
                    {
                        term = term.trim();
                        if(! term.endsWith(".tumblr.com"))
                            term += ".tumblr.com";
                        if(seedBlogs.contains(term))
                            seedBlogs.remove(term);
                        // The cache file name is built from the host's hashCode, the same scheme
                        // the seed loop uses, so both steps share cached data for the same host.
                        File cacheFile = new File(cacheDir, term.hashCode() + ".blog.json");
                        Blog blog = JTumblr.instance.getBlog(term, cacheFile, MAX_CACHE_AGE);
                        addResult(this, new MobileBlog(blog));
                    }
                    catch(Exception e)
                    {
                        // ignore
                    }
                }

                // Three keyword lists, checked against the blog name, title and description in the
                // seed loop, but only when filtering is on; a non-zero getOverage result rejects
                // the blog.
                StringCounter overcounter = new StringCounter();
                overcounter.add("naked", 0, false);
                overcounter.add("sexy", 0, false);
                overcounter.add("boobs", 0, false);
                overcounter.add("fuck", 0, false);
                overcounter.add("shit", 0, false);
                overcounter.add("tits", 0, false);
                overcounter.add("pussy", 0, true);
                overcounter.add("gay", 0, true);
                overcounter.add("cum", 0, false);
                overcounter.add("anus", 0, false);
                overcounter.add("dick", 0, false);
                overcounter.add("hotwives", 0, false);
                overcounter.add("penis", 0, false);
                overcounter.add("breasts", 0, false);
                overcounter.add("in-car", 0, false);
                overcounter.add("women.tumblr.com", 0, false);
                overcounter.add("girls.tumblr.com", 0, false);
                overcounter.add("softgirls.tumblr.com", 0, false);
                overcounter.add("girlsongirls.tumblr.com", 0, false);
                overcounter.add("fordrangerredneck.tumblr.com", 0, false);
                overcounter.add("nsfw", 0, false);
                overcounter.add("milf", 0, false);
                overcounter.add("strapon", 0, false);
                overcounter.add("shemale", 0, false);
                overcounter.add("tranny", 0, false);
                overcounter.add("mature", 0, false);
                overcounter.add("adult", 0, false);
                overcounter.add("bdsm", 0, false);
                overcounter.add("femdom", 0, false);

                StringCounter titlecounter = new StringCounter();
                titlecounter.add("naked", 0, false);
                titlecounter.add("sexy", 0, false);
                titlecounter.add("boobs", 0, false);
                titlecounter.add("fuck", 0, false);
                titlecounter.add("shit", 0, false);
                titlecounter.add("ass", 0, false);
                titlecounter.add("tits", 0, false);
                titlecounter.add("pussy", 0, true);
                titlecounter.add("gay", 0, true);
                titlecounter.add("naked", 0, true);
                titlecounter.add("cum", 0, false);
                titlecounter.add("semen", 0, false);
                titlecounter.add("anus", 0, false);
                titlecounter.add("dick", 0, false);
                titlecounter.add("weed", 0, true);
                titlecounter.add("drugs", 0, false);
                titlecounter.add("public", 0, false);
                titlecounter.add("breasts", 0, false);
                titlecounter.add("nsfw", 0, false);
                titlecounter.add("milf", 0, false);
                titlecounter.add("strapon", 0, false);
                titlecounter.add("shemale", 0, false);
                titlecounter.add("tranny", 0, false);
                titlecounter.add("mature", 0, false);
                titlecounter.add("adult", 0, false);
                titlecounter.add("bdsm", 0, false);
                titlecounter.add("femdom", 0, false);
                titlecounter.add("penis", 0, false);
                titlecounter.add("sex", 0, false);

                StringCounter desccounter = new StringCounter();
                desccounter.add("naked", 0, false);
                desccounter.add("sexy", 0, false);
                desccounter.add("boobs", 0, false);
                desccounter.add("hotwives", 0, false);
                desccounter.add("fuck", 0, false);
                desccounter.add("shit", 0, false);
                desccounter.add("tits", 0, false);
                desccounter.add("pussy", 0, true);
                desccounter.add("gay", 0, true);
                desccounter.add("naked", 0, true);
                desccounter.add("cum", 0, false);
                desccounter.add("semen", 0, false);
                desccounter.add("anus", 0, false);
                desccounter.add("dick", 0, false);
                desccounter.add("weed", 0, true);
                desccounter.add("drugs", 0, false);
                desccounter.add("breasts", 0, false);
                desccounter.add("pubic", 0, false);
                desccounter.add("nsfw", 0, false);
                desccounter.add("milf", 0, false);
                desccounter.add("strapon", 0, false);
                desccounter.add("shemale", 0, false);
                desccounter.add("tranny", 0, false);
                desccounter.add("mature", 0, false);
                desccounter.add("adult", 0, false);
                desccounter.add("bdsm", 0, false);
                desccounter.add("femdom", 0, false);
                desccounter.add("penis", 0, false);
                desccounter.add("penis", 0, false);

                // Seed hosts are tried in list order and bookmarked hosts are skipped outright.
                // The name check runs before the fetch, so a host rejected by name is never
                // loaded.
                for(String name : seedBlogs)
                {
                    if(! Session.getBookmarks(getActivity()).contains(name))
                    {
                        try
                        {
                            if(filter)
                            {
                                overcounter.resetRegisters();                            
                                if(overcounter.inspect(name.toLowerCase(), true).getOverage() > 0)
                                {
                                    continue;
                                }
                            }

                            File cacheFile = new File(cacheDir, name.hashCode() + ".blog.json");
                            Blog blog = JTumblr.instance.getBlog(name, cacheFile, MAX_CACHE_AGE);

                            // Blogs with three posts or fewer are skipped: 3 is dropped, 4 goes
                            // on.
                            if(blog.getPosts() <= 3)
                            {
                                continue;
                            }

                            // Each counter's resetRegisters is called before every inspect, as in
                            // the name check above.
                            if(filter)
                            {
                                overcounter.resetRegisters();                            
                                if(overcounter.inspect(name.toLowerCase(), true).getOverage() != 0)
                                {
                                    continue;
                                }

                                titlecounter.resetRegisters();                            
                                if(titlecounter.inspect(blog.getTitle().toLowerCase(), false).getOverage() != 0)
                                {
                                    continue;
                                }

                                desccounter.resetRegisters();
                                if(desccounter.inspect(blog.getDescription().toLowerCase(), true).getOverage() != 0)
                                {
                                    continue;
                                }
                            }

                            // Only blogs added here count toward maxresults; the tenth one ends
                            // the loop.
                            addResult(this, new MobileBlog(blog));
                            
                            count++;
                            if(count >= maxresults)
                                break;
                        }
                        catch(Exception e)
                        {
                            // A failure for one blog is logged and the loop moves on to the next
                            // host.
                            Log.e(this.getClass().getName(), "findblogs", e);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Anything not caught inside ends the search and is handed to onPostExecute
                // instead of being thrown.
                return e;
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground; onPostExecute clears it again whether
            // or not the search failed.
            setParentBackgroundActivity(true);
        }

        @Override
        protected void onPostExecute(Exception ex)
        {
            setParentBackgroundActivity(false);

            if(ex != null)
            {
                Log.e(this.getClass().getName(), ex.getMessage(), ex);
                // IOException and its subclasses get the network error message; every other
                // exception gets the generic one.
                if(ex instanceof IOException)
                {
                    showMessage(R.string.error_network);
                }
                else
                {
                    showMessage(R.string.error_unknown);
                }
            }
        }
    }

    public void addResult(SearchTask task, MobileBlog blog)
    {
        // Results from a task that is not current, such as one cut off by cleanUp, are dropped;
        // the rest are posted so the adapter changes only on the handler's thread.
        if(task == currentTask)
            handler.post(new AddBlog(blog));
    }

    class AddBlog implements Runnable
    {
        MobileBlog blog;

        public AddBlog(MobileBlog blog)
        {
            this.blog = blog;
        }

        @Override
        public void run()
        {
            // Reads the adapter field when it runs, so after a new view is created the blog goes
            // into the new adapter.
            adapter.add(blog);
        }
    }

}
