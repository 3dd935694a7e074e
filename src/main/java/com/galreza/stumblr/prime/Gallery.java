/*
 * Full-screen pager over 500px photos that loads further pages as the user swipes near the end.
 * onCreate builds the photo list from the launching intent, from a list handed over through
 * Session.last500Model, or, after recreation, from a JSON state file named by the intent's guid;
 * onPause writes the list back to that file. onPageSelected starts a PhotoFetcher, whose started,
 * finished and failed callbacks return to this activity. They append photos, show or hide the
 * indicator, or step back the page counter. shouldScroll lets the pager swipe only when the
 * current page's drawer is closed and its image cannot pan.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.ui.TouchImageView;
import com.lorverio.android.util.Tuple;
import com.lorverio.jtumblr.JTumblr;
import com.galroto.px.Photo500;
import com.galroto.px.Service500;
import com.galroto.px.StreamResponse;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.view.util.AstrientViewPager;
import com.galreza.stumblr.view.util.ScrollChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class Gallery extends BasicActivity implements ScrollChecker,
        AdapterView.OnItemClickListener, com.galreza.stumblr.tasks.Callback<Gallery.PhotoFetcher>,
        ViewPager.OnPageChangeListener {
    /**
     * Only onCreate reassigns this list, and it does so before the adapter is built over it, so
     * the photos that finished appends later are visible to the adapter.
     */
    private ArrayList<Photo500> model = new ArrayList<Photo500>();
    private GalleryPreviewFragmentAdapter fragmentAdapter;
    private AstrientViewPager fragmentViewPager;
    private Photo500 current;
    private Bundle args;
    private int mode;
    private ListView categories;
    private SlidingDrawer slidingDrawer;
    private int position;
    /**
     * Last page requested. It is advanced before a fetch starts and stepped back in failed, and it
     * is the only paging value kept in the saved instance state.
     */
    private int pageNumber = 0;
    private int pageSize = 50;
    /**
     * The most recent fetch; results from any other task are ignored, though finished and failed
     * still hide the indicator for them.
     */
    private PhotoFetcher fetcher;
    private File stateFile;
    private String guid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.gallery);
        Bundle extras = getIntent().getExtras();
        try {
            current = JTumblr.instance.parseString(extras.getString("photo"), Photo500.class);
            model.add(current);
            // A list left in Session replaces the single-photo seed and is then cleared, so only
            // one gallery uses it.
            if (Session.last500Model != null) {
                model = Session.last500Model;
                Session.last500Model = null;
            }
            position = extras.getInt("position");
            pageNumber = extras.getInt("pagenumber");
            pageSize = extras.getInt("pagesize");
            args = extras.getBundle("args");
            mode = extras.getInt("mode");
            guid = extras.getString("guid");
            File dir = new File(this.getFilesDir(), "state");
            dir.mkdirs();
            stateFile = new File(dir, guid + ".vpjson");
            // The state file is read only when the activity is being recreated; a fresh launch
            // starts from the intent data even when a file for the same guid exists.
            if (savedInstanceState != null) {
                pageNumber = savedInstanceState.getInt("pagenumber", 0);
                if (stateFile.exists()) {

                    ObjectMapper mapper = Session.getObjectMapper();

                    TypeFactory typeFactory = mapper.getTypeFactory();
                    model = (ArrayList<Photo500>) JTumblr.instance.parseFile(stateFile, typeFactory
                            .constructCollectionType(ArrayList.class, Photo500.class));
                }
            }
        } catch (Exception e) {
            // Any failure while reading the extras or the state file is logged and toasted, and
            // the activity carries on with whatever list was built so far.
            Log.e(getClass().getName(), "viewm", e);
            showMessage(e.getMessage());
        }
        fragmentViewPager = (AstrientViewPager) findViewById(R.id.fragmentpager);
        fragmentViewPager.setScrollChecker(this);
        fragmentAdapter = new GalleryPreviewFragmentAdapter(getSupportFragmentManager(), model);
        // Attaching the adapter is posted to run after onCreate returns. The starting position is
        // applied only when it is within the adapter's count and the pager is still at item 0.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                fragmentViewPager.removeAllViews();
                fragmentViewPager.setAdapter(fragmentAdapter);
                fragmentViewPager.setOnPageChangeListener(Gallery.this);
                if (fragmentAdapter.getCount() > position && fragmentViewPager.getCurrentItem() == 0) {
                    fragmentViewPager.setCurrentItem(position);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Saves the whole current list, appended pages included, so a recreated activity
            // resumes with the same pages.
            JTumblr.instance.toFile(stateFile, model);
        } catch (Exception e) {
            Log.e("userStream", "save", e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putInt("pagenumber", pageNumber);
        } catch (Exception e) {
            Log.e("userStream", "save", e);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int page) {
        // Load the next page when the user nears the end of the current model
        if (page >= model.size() - 2 && model.size() >= pageSize) {
            // Example with pageSize 50 and 50 photos loaded: selecting page 48 or 49 starts a
            // fetch for page 1, and a fetch that is still running blocks a second one. A list
            // shorter than pageSize never fetches more.
            if (fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED) {
                // The counter is pre-incremented so the new task carries the next page number;
                // failed undoes this.
                fetcher = new PhotoFetcher(this, this, mode, args, ++pageNumber, pageSize);
                fetcher.execute(new Void[] {
                    null
                });
            }
        }
    }

    @Override
    public void started(PhotoFetcher task) {
        if (task == fetcher) {
            setBackgroundActivity(true);
        }
    }

    @Override
    public void finished(PhotoFetcher task) {
        setBackgroundActivity(false);
        if (task == fetcher) {
            Photo500[] photos = task.getPhotos();
            if (photos != null) {
                // A page-0 result replaces the list instead of being appended to it.
                if (task.getPageNumber() == 0) {
                    model.clear();
                }
                for (Photo500 p : photos) {
                    model.add(p);
                }
                fragmentAdapter.notifyDataSetChanged();
                // After a page-0 load the pager jumps to the first item, and a photo with id -1 is
                // appended after the new photos, so the list ends with it.
                if (task.getPageNumber() == 0) {
                    fragmentViewPager.setCurrentItem(0, false);
                    fragmentViewPager.invalidate();
                    Photo500 ad = new Photo500();
                    ad.setId(-1);
                    model.add(ad);
                    fragmentAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void failed(PhotoFetcher task) {
        setBackgroundActivity(false);
        if (task == fetcher) {
            // Steps back the pre-increment from onPageSelected, so the next qualifying page
            // selection requests the same page again.
            pageNumber--;
        }
    }

    /**
     * Background loader for one page of photos. The page number and size are captured at
     * construction, and onPostExecute, which runs on the UI thread, reports back through the
     * callback: finished on success, failed on an exception.
     */
    class PhotoFetcher extends AsyncTask<Void, Void, Exception> {
        private Context context;
        private com.galreza.stumblr.tasks.Callback<PhotoFetcher> callback;
        private Photo500[] photos;
        private int mode;
        private Bundle args;
        private int pageNumber;
        private int pageSize;

        public PhotoFetcher(Context context,
                com.galreza.stumblr.tasks.Callback<PhotoFetcher> callback, int mode, Bundle args,
                int pageNumber, int pageSize) {
            this.context = context;
            this.callback = callback;
            this.mode = mode;
            this.args = args;
            this.pageNumber = pageNumber;
            this.pageSize = pageSize;
        }

        public Photo500[] getPhotos() {
            return photos;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            Exception result = null;
            try {
                // Only mode 0 loads anything; any other mode leaves photos null, which finished
                // treats as nothing to add.
                switch (mode) {
                    case 0:
                        int category = args.getInt("userid");
                        int imageSize = args.getInt("imagesize", 3);
                        String term = args.getString("term");
                        // The cache key combines term, category and page, so each page is cached
                        // separately; for example, term "cats", category 5 and page 2 give
                        // "search.cats.5.2".
                        String key = "search." + term + "." + category + "." + pageNumber;
                        photos = (Photo500[]) CacheHelper.NETWORK.get(key);
                        if (photos == null) {
                            StreamResponse sr;
                            String sort = Session.getSettings(context).getString("sort",
                                    "created_at");
                            Tuple<Integer, String, String> f = Service500.FEATURES.get(category);
                            // A category missing from Service500.FEATURES is searched only when it
                            // is -100; any other such category leaves photos null, so nothing is
                            // cached.
                            if (f == null) {
                                // -100 marks a plain category search
                                if (category == -100) {
                                    // Requests the current page and only then advances this task's
                                    // pageNumber, which getPageNumber reports afterwards; the
                                    // cache key was already built from the earlier value.
                                    sr = Service500.instance.getCategory(term, pageNumber++,
                                            pageSize, 4, sort);
                                    photos = sr.getPhotos();
                                }
                            } else {
                                // Terms of the form "<feature>, <include>, <exclude>" filter the stream
                                if (term.startsWith(f.second + ",")) {
                                    // For example, a term made of f.second followed by ", Nature,
                                    // None" gives include "Nature" and exclude null, and "All"
                                    // becomes null the same way. A term with fewer than three ",
                                    // "-separated parts throws at the index access, and the fetch
                                    // fails.
                                    String[] parts = term.split(", ");
                                    if ("All".equals(parts[1])) {
                                        parts[1] = null;
                                    }
                                    if ("None".equals(parts[2])) {
                                        parts[2] = null;
                                    }
                                    sr = Service500.instance.getStream(f.first, parts[1], parts[2],
                                            pageNumber, pageSize, imageSize, sort);
                                } else {
                                    sr = Service500.instance.getStream(f.first, pageNumber,
                                            pageSize, imageSize, sort);
                                }
                                photos = sr.getPhotos();
                            }
                        }
                        if (photos != null) {
                            // Only non-null results are cached, so a lookup that produced no array
                            // is tried again next time.
                            CacheHelper.NETWORK.put(key, photos);
                        }
                        break;
                }
            } catch (Exception e) {
                result = e;
            }
            return result;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public void setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        @Override
        protected void onPreExecute() {
            callback.started(this);
        }

        @Override
        protected void onPostExecute(Exception result) {
            // A failure is reported through failed and also toasted: an IOException as a network
            // error, anything else as an unknown error.
            if (result == null) {
                callback.finished(this);
            } else {
                callback.failed(this);
                Log.e(getClass().getName(), result.getMessage(), result);
                if (result instanceof IOException) {
                    showMessage(context, R.string.error_network);
                } else {
                    showMessage(context, R.string.error_unknown);
                }
            }
        }
    }

    @Override
    public boolean shouldScroll(MotionEvent m) {
        try {
            // The focused child is the fallback when no page is tagged with the current item.
            View root = fragmentViewPager.getFocusedChild();
            int count = fragmentViewPager.getChildCount();
            // Find the page whose fragment is the current item
            for (int i = 0; i < count; i++) {
                View v = fragmentViewPager.getChildAt(i);
                if (v != null) {
                    v = v.findViewById(R.id.fragmentmain);
                    if (v != null) {
                        // Pages are matched by comparing the current item index, boxed as an
                        // Integer, with the tag stored under R.id.handle on each page's
                        // fragmentmain view.
                        if (Integer.valueOf(fragmentViewPager.getCurrentItem()).equals(
                                v.getTag(R.id.handle))) {
                            root = v;
                            break;
                        }
                    }
                }
            }
            if (root != null) {
                TouchImageView iv = (TouchImageView) root.findViewById(R.id.preview);
                SlidingDrawer drawer = (SlidingDrawer) root.findViewById(R.id.slidingDrawer1);
                // Returning false stops the pager from swiping while the drawer is open or the
                // image can still pan for this event, so the gesture stays with the page.
                if ((drawer != null && drawer.isOpened()) || (iv != null && iv.canMove(m))) {
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            Log.e("viewblog", "roll", e);
        }
        // When no page is found or the lookup throws, the pager is allowed to scroll.
        return true;
    }
}
