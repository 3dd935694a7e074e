/*
 * Full-screen photo pager that opens at a given position, loads further pages through PhotoFetcher
 * as the user nears the end, lists a post's rebloggers in a bottom grid and shows a rotating
 * banner ad. onCreate builds model from the extras, Session.lastModel or a saved state file. It
 * then sets up the pager adapter, starts a GifRTask for the first photo and loads an ad. Each page
 * change may start a fetch, restarts the reblogger task and may refresh the ad. The fetch
 * callbacks append photos or roll back pageNumber. model is written to the state file on every
 * non-finishing pause and deleted on back.
 */
package com.galreza.stumblr.prime;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SlidingDrawer;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.lorverio.android.io.DeleteFile;
import com.lorverio.android.ui.TouchImageView;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.sync.CleanCacheService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.GifRTask;
import com.galreza.stumblr.tasks.PhotoFetcher;
import com.galreza.stumblr.util.AnalyticsUtils;
import com.galreza.stumblr.view.util.AstrientViewPager;
import com.galreza.stumblr.view.util.ScrollChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class ViewPhoto extends BasicActivity implements AdListener, com.amazon.device.ads.AdListener, AdapterView.OnItemClickListener, com.galreza.stumblr.tasks.Callback<PhotoFetcher>, ViewPager.OnPageChangeListener, View.OnClickListener, ScrollChecker{

    private GridView followers;
    private FollowingAdapter fadapter = null;
    private PhotoFetcher fetcher;
    
    /**
     * Ordered photos backing the pager; it is passed to fragmentAdapter, and finished() appends to
     * it before notifying that adapter.
     */
    private ArrayList<MobilePhoto> model = new ArrayList<MobilePhoto>();
    /**
     * Selects the paging rule in onPageSelected: 2, 5, or any other value.
     */
    private int mode;
    
    private MobilePhoto current;
    private int position;
    private String guid;
    
    private GifRTask gTask;
    private MobileBlog pickedBlog;
    private boolean showRebloggers = true;
    
    private Bundle args;
    /**
     * pageNumber is incremented before each fetch starts and decremented again when that fetch
     * fails.
     */
    private int pageSize;
    private int pageNumber;
    
    /**
     * Holds the JSON-serialized model under files/state/<guid>.vpjson; a null guid yields
     * "null.vpjson" through string concatenation.
     */
    private File stateFile;
    
    /**
     * Starts as the current time in seconds, then becomes the timestamp of the last loaded post;
     * mode 5 sends it as the "before" argument.
     */
    private long before = System.currentTimeMillis()/1000;
    
    private PreviewFragmentAdapter fragmentAdapter;
    private AstrientViewPager fragmentViewPager;
    
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.viewphotopager);

        
        Bundle extras = getIntent().getExtras();
        
        try{
            // Any failure in this block is logged and shown, and the activity continues with
            // whatever model was built so far.
            current = JTumblr.instance.parseString(extras.getString("photo"), MobilePhoto.class);

            model.add(current);

            // Sources are applied in order and the last one present wins: single photo, then
            // Session.lastModel (cleared so it is used once), then the state file on recreation or
            // the "photos" JSON on a fresh start.
            if(Session.lastModel != null){
                model = Session.lastModel;
                Session.lastModel = null;
            }

            position = extras.getInt("position");
            pageNumber = extras.getInt("pagenumber");
            pageSize = extras.getInt("pagesize");
            args = extras.getBundle("args");

            mode = extras.getInt("mode");
            guid = extras.getString("guid");
            File dir = new File(getFilesDir(), "state");
            dir.mkdirs();
            stateFile = new File(dir, guid+".vpjson");


            // On recreation only pageNumber comes from the bundle (default 0); the photo list
            // comes from the state file written in onPause.
            if(savedInstanceState != null){
                pageNumber = savedInstanceState.getInt("pagenumber", 0);
                if(stateFile.exists()){
                    ObjectMapper om = Session.getObjectMapper();
                    TypeFactory tf = om.getTypeFactory();
                    model = JTumblr.instance.parseFile(stateFile, tf.constructCollectionType(ArrayList.class, MobilePhoto.class));
                }
            }else{
                String json = extras.getString("photos");
                if(json != null){
                    ObjectMapper om = Session.getObjectMapper();
                    TypeFactory tf = om.getTypeFactory();
                    model = om.readValue(json, tf.constructCollectionType(ArrayList.class, MobilePhoto.class));
                }
            }

        }catch(Exception e){
            Log.e(this.getClass().getName(), "viewm", e);
            showMessage(e.getMessage());
        }

        fragmentViewPager = (AstrientViewPager)findViewById(R.id.fragmentpager);

        fragmentViewPager.setScrollChecker(this);

        boolean doGif = Session.getSettings(this).getBoolean("browse.gifsupport", true);

        fragmentAdapter = new PreviewFragmentAdapter(getSupportFragmentManager(), model, args, doGif);
        // Posted to the main looper, so the adapter is attached after onCreate returns; any error
        // is logged, shown and tracked.
        Handler handler = new Handler();
        handler.post(new Runnable(){
            @Override
            public void run() {

              try{
                  fragmentViewPager.setAdapter(fragmentAdapter);
                  fragmentViewPager.setOnPageChangeListener(ViewPhoto.this);
                  // Jumps to the requested photo only if it exists and the pager is still on page
                  // 0, e.g. count 10 and position 3 selects page 3, while position 10 is skipped.
                  if(fragmentAdapter.getCount() > position && fragmentViewPager.getCurrentItem() == 0){
                      fragmentViewPager.setCurrentItem(position);
                  }
              }catch(Throwable e){
                  Log.e("TAG", "setdap", e);
                  showErrorMessage(ViewPhoto.this, e.getMessage());
                  AnalyticsUtils.getInstance(getApplicationContext()).trackException("ViewPhotoSetAdapter", e, false);
              }
            }
        });


        
        
        showRebloggers = Session.getSettings(this).getBoolean("preview.showrebloggers", true);
       
        followers = (GridView) findViewById(R.id.bottombar);
        followers.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        followers.setVerticalScrollBarEnabled(false);

        if(fadapter == null){
            ArrayList<MobileBlog> blogs = new ArrayList<MobileBlog>();
            fadapter = new FollowingAdapter(this, R.layout.followerthumbnail, blogs);
            followers.setAdapter(fadapter);
            followers.setOnItemClickListener(this);
        }

        try {

            // If the first try failed before current was set, the resulting exception is caught
            // below and no reblogger task starts.
            if(showRebloggers && current.getPost() != null){

                gTask = new GifRTask(this, current);
                Session.execute(gTask, new Void[0]);

            }

            // Seeds before from the newest tail item so a mode 5 fetch continues after what is
            // already loaded.
            if(!model.isEmpty()){
                Post last = model.get(model.size()-1).getPost();
                if(last != null)  before = last.getTimestamp();
            }

        }catch(Exception e){
            Log.e("TAG", "setdap", e);
        }

            AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
            AdRegistration.enableTesting(false);
            if(Session.kindle){
                adView = new AdLayout(this, AdSize.SIZE_600x90);
            }else if(Session.isTablet){
                adView = new AdLayout(this, AdSize.SIZE_1024x50);
            }else{
                adView = new AdLayout(this, AdSize.SIZE_320x50);
            }
            adView = new AdLayout(this, AdSize.SIZE_320x50);
            adView.setListener(this);


            admobAdView = new AdView(this, com.google.ads.AdSize.SMART_BANNER, "YOUR_ADMOB_AD_UNIT_ID");

            adViewContainer = (ViewGroup)findViewById(R.id.ad_view);
            // amazonAdEnabled records which banner is in the container; onAdFailedToLoad and
            // onAdLoaded swap them, and lastAdTime starts the refresh clock used in
            // onPageSelected.
            amazonAdEnabled = true;
            adViewContainer.addView(adView);
            adView.loadAd(adTargetingOptions);
            lastAdTime = System.currentTimeMillis();

	}

    @Override public void onAdCollapsed(Ad arg0) {
    }

    @Override public void onAdDismissed(Ad arg0) {
    }

    @Override public void onAdExpanded(Ad arg0) {
    }

    /**
     * The first failure swaps the AdMob banner in, and every failure requests a fresh AdMob ad.
     */
    @Override public void onAdFailedToLoad(Ad ad, AdError errorCode) {
        if(amazonAdEnabled){
            amazonAdEnabled = false;
            adViewContainer.removeView(adView);
            adViewContainer.addView(admobAdView);
        }
        admobAdView.loadAd(new AdRequest());
    }

    /**
     * A later successful Amazon load swaps the Amazon banner back in place of the AdMob one.
     */
    @Override public void onAdLoaded(Ad ad, AdProperties adProperties) {
        if(!amazonAdEnabled){
            amazonAdEnabled = true;
            adViewContainer.removeView(admobAdView);
            adViewContainer.addView(adView);
        }
    }

    @Override
    public void onReceiveAd(com.google.ads.Ad ad) {
    }

    @Override
    public void onDismissScreen(com.google.ads.Ad ad) {
    }

    @Override
    public void onFailedToReceiveAd(com.google.ads.Ad ad, AdRequest.ErrorCode errorCode) {
    }

    @Override
    public void onLeaveApplication(com.google.ads.Ad ad) {
    }

    @Override
    public void onPresentScreen(com.google.ads.Ad ad) {
    }


	@Override
	protected void onPause() {
		super.onPause();
        try{
            // Saved on every pause so recreation can restore the full model, but not when
            // finishing: leaving by back deletes the file. Errors are only logged.
            if(!isFinishing())
                JTumblr.instance.toFile(stateFile, model);
        } catch (Exception e) {
            Log.e("userStream", "save", e);
        }
		// Recycles the reblogger thumbnails on every pause; onResume invalidates the grid so its
		// rows are redrawn.
		cleanUp();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Only the page counter goes in the bundle; the photo list is restored from stateFile
            // instead.
            outState.putInt("pagenumber", pageNumber);
        }catch(Exception e){
            Log.e("userStream", "save", e);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Mode 2 fetches only on the exact last index. Other modes fetch at or past the last index,
     * and only when model already holds at least pageSize items. Example: pageSize 20, model 20,
     * selecting 19 moves pageNumber from 1 to 2 and starts a fetch. A fetch starts only if no
     * fetcher exists or the last one has finished.
     */
    @Override
    public void onPageSelected(int position) {
        if(mode == 2){
            if(position == model.size() - 1){
                if(fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED){
                    fetcher = new PhotoFetcher(this, this, mode, args, ++pageNumber, pageSize);
                    Session.execute(fetcher, new Void[0]);
                }
            }
        }else if(mode == 5){
            if(position >= model.size() - 1){
                if(model.size() >= pageSize){
                    if(fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED){
                        // Mode 5 pages by timestamp: the args bundle is updated in place before
                        // being handed to the new fetcher.
                        args.putLong("before", before);
                        fetcher = new PhotoFetcher(this, this, mode, args, ++pageNumber, pageSize);
                        Session.execute(fetcher, new Void[0]);
                    }
                }

            }
        }else{
            if(position >= model.size() - 1){
                if(model.size() >= pageSize){
                    if(fetcher == null || fetcher.getStatus() == AsyncTask.Status.FINISHED){
                        fetcher = new PhotoFetcher(this, this, mode, args, ++pageNumber, pageSize);
                        Session.execute(fetcher, new Void[0]);
                    }
                }
            }
        }

        // Restarts the reblogger lookup for the newly shown photo; the old task is cancelled and
        // replaced, so addResults ignores its results.
        MobilePhoto mp = model.get(position);

        if(showRebloggers && mp.getPost() != null){
            if(gTask != null) gTask.cancel(false);
            gTask = new GifRTask(this, mp);
            Session.execute(gTask, new Void[0]);
        }

        // Refreshes the ad at most once per adExpTime, and only on a page change, e.g. 45 s after
        // the last load nothing happens, while after 61 s a new ad loads.
        if(System.currentTimeMillis() - lastAdTime > adExpTime && adView != null){
            adView.loadAd(adTargetingOptions);
            lastAdTime = System.currentTimeMillis();
        }
    }

    @Override
    public void started(PhotoFetcher fetcher){
        setBackgroundActivity(true);
    }

    @Override
    public void finished(PhotoFetcher fetcher) {
        setBackgroundActivity(false);

        // Results from a fetcher that has since been replaced are ignored. An empty or null page
        // only increments noDataCount and leaves before unchanged.
        if(fetcher == this.fetcher){
            List<MobilePhoto> photos = fetcher.getPhotos();
            if(photos != null && !photos.isEmpty()){
                noDataCount = 0;
                for(MobilePhoto photo : photos){
                    model.add(photo);
                }
                Post last = fetcher.getLast();
                if(last != null)  before = last.getTimestamp();
                fragmentAdapter.notifyDataSetChanged();
            }else{
                noDataCount++;
            }
        }
    }

    @Override
    public void failed(PhotoFetcher fetcher) {
        setBackgroundActivity(false);
        if (fetcher == this.fetcher) {
            // Rolling back lets the next page selection request the same page number again.
            pageNumber--;
        }
    }
    @Override
    public boolean shouldScroll(MotionEvent motionEvent){
        try {
            View fragment = fragmentViewPager.getFocusedChild();
            int max = fragmentViewPager.getChildCount();
            View temp;
            for (int i = 0; i < max; i++) {
                temp = fragmentViewPager.getChildAt(i);
                if (temp != null) {
                    temp = temp.findViewById(R.id.fragmentmain);
                    if (temp != null && Integer.valueOf(fragmentViewPager.getCurrentItem()).equals(temp.getTag(R.id.handle))) {
                        fragment = temp;
                        break;
                    }
                }
            }
            if (fragment != null) {
                TouchImageView timg = (TouchImageView)fragment.findViewById(R.id.preview);
                SlidingDrawer drawer = (SlidingDrawer)fragment.findViewById(R.id.slidingDrawer1);
                if(drawer == null || !drawer.isOpened()){
                    return timg == null || !timg.canMove(motionEvent);
                }else{
                    return false;
                }
            }
        }catch(Exception e){
            Log.e("viewblog", "roll", e);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position,
                            long arg3) {
        // Only clicks in the reblogger grid are handled; the picked blog is kept so the thumbnail
        // cleanup loops skip its bitmap.
        if (adapter.getAdapter() == this.fadapter) {
            pickedBlog = fadapter.getItem(position);
            showBlog(ViewPhoto.this, null, pickedBlog, true, true);
        }
    }
    
	/**
	 * Back first steps through an open info drawer: it moves the inner pager to page 1, or closes
	 * the drawer if already there, and consumes the press. Only when no drawer is open does the
	 * activity finish and delete its state file asynchronously.
	 */
	@Override
	public void onBackPressed() {
        try{
            View fragment = fragmentViewPager.getFocusedChild();
            if(fragment == null){
                Integer currentTag = fragmentViewPager.getCurrentItem();
                int max = fragmentViewPager.getChildCount();
                View temp;
                for(int i=0; i < max; i++){
                    temp = fragmentViewPager.getChildAt(i).findViewById(R.id.fragmentmain);
                    if(temp != null && currentTag.equals(temp.getTag(R.id.handle))){
                        fragment = temp;
                        break;
                    }
                }
            }else{
                fragment = fragment.findViewById(R.id.fragmentmain);
            }
            if(fragment != null){
                SlidingDrawer drawer = (SlidingDrawer)fragment.findViewById(R.id.slidingDrawer1);
                if(drawer != null && drawer.isOpened()){
                    ViewPager pager = (ViewPager)drawer.findViewById(R.id.infopager);
                    if(pager.getCurrentItem() != 1){
                        pager.setCurrentItem(1);
                    }else{
                        drawer.close();
                    }
                    return;
                }
            }
        }catch(Throwable e){
            Log.e("ViewPhoto", "backpressed", e);
        }
		super.onBackPressed();
		DeleteFile task = new DeleteFile(stateFile);
		Session.thumbnailFetcher.execute(task); 
	}

    private AdLayout adView;
    private AdView admobAdView;
    private boolean amazonAdEnabled;
    private ViewGroup adViewContainer;
    private long lastAdTime;
    private AdTargetingOptions adTargetingOptions = new AdTargetingOptions();
    /**
     * Minimum gap in milliseconds between ad reloads triggered by page changes.
     */
    private long adExpTime = 60000;
    /**
     * Creation time; onDestroy passes the range from this to now to CleanCacheService.clean.
     */
    private long start = System.currentTimeMillis();


    @Override
	protected void onDestroy() {
		super.onDestroy();
        // Ad teardown and cache cleaning run after super.onDestroy; any error here is ignored.
        try{

            adView.setListener(null);
            adView.destroy();
            admobAdView.destroy();


            CleanCacheService.clean(this, start, System.currentTimeMillis());

        }catch(Throwable e){

        }
	}


    private int noDataCount=0;
    
    @Override
    public void onResume() {
        super.onResume();
        if(followers != null)
            followers.invalidateViews();
    }


    /**
     * Accepts results only from the current gTask, and an empty or null list leaves the grid as it
     * is. It first recycles the bitmaps of visible icons and adapter items, except the picked
     * blog's. It then replaces the adapter contents and shows the bar.
     */
    public void addResults(GifRTask source, List<MobileBlog> blogs) {
        if(source == gTask){
            if(blogs != null && !blogs.isEmpty()){
                try{
                    List<Bitmap> trashcan = new ArrayList<Bitmap>();
                    BitmapDrawable bm;
                    Drawable d;
                    if(followers != null){
                        ImageView icon;
                        for(int i=0, stop=followers.getChildCount(); i < stop; i++){
                            icon = (ImageView) followers.getChildAt(i).findViewById(R.id.icon);
                            if(icon != null){
                                d = icon.getDrawable();
                                if(d instanceof AstrientBitmapDrawable){
                                    bm = (BitmapDrawable)d;
                                    Bitmap bitmap = bm.getBitmap();
                                    if(bitmap != null){
                                        trashcan.add(bitmap);
                                        // The icon's tag and drawable are cleared before the
                                        // bitmap is recycled below, so the view no longer points
                                        // at it.
                                        icon.setTag(null);
                                        icon.setImageDrawable(null);
                                    }
                                }
                            }
                        }
                    }

                    MobileBlog temp;

                    for(int i=0, stop=fadapter.getCount(); i < stop; i++){
                        temp = fadapter.getItem(i);
                        if(temp != pickedBlog){
                            Bitmap bitmap = temp.getThumbnail();
                            if(bitmap != null){
                                trashcan.add(bitmap);
                                temp.setThumbnail(null);
                            }
                        }
                    }
                    // Recycling waits until every bitmap is collected, so a bitmap reached through
                    // both an icon and an item is only handled in this one pass.
                    for(Bitmap ditto : trashcan){
                        ditto.recycle();
                    }
                }catch(Exception e){
                    Log.e("viewphoto", "destroy", e);
                }
                fadapter.clear();
                for(MobileBlog blog : blogs){
                    // Re-checks the source on each add and stops adding once gTask no longer
                    // matches it.
                    if(source == gTask){
                        fadapter.add(blog);
                    }else{
                        return;
                    }
                }
                findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
                followers.invalidate();
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();

    }
    
    /**
     * Same bitmap release as in addResults, but the adapter items stay in place; any error is
     * logged, and the grid rebinds in onResume.
     */
    public void cleanUp(){
        try{

            List<Bitmap> trashcan = new ArrayList<Bitmap>();
            BitmapDrawable bm;
            Drawable d;
            if(followers != null){

                ImageView icon;

                for(int i=0, stop=followers.getChildCount(); i < stop; i++){
                    icon = (ImageView) followers.getChildAt(i).findViewById(R.id.icon);
                    if(icon == null) continue;
                    d = icon.getDrawable();
                    if(!(d instanceof AstrientBitmapDrawable)) continue;
                    bm = (BitmapDrawable)d;
                    Bitmap bitmap = bm.getBitmap();
                    if(bitmap != null){
                        trashcan.add(bitmap);
                        icon.setTag(null);
                        icon.setImageDrawable(null);
                    }
                }
            }

            MobileBlog temp;

            for(int i=0, stop=fadapter.getCount(); i < stop; i++){
                temp = fadapter.getItem(i);
                if(temp != pickedBlog){
                    Bitmap bitmap = temp.getThumbnail();
                    if(bitmap != null){
                        trashcan.add(bitmap);
                        temp.setThumbnail(null);
                    }
                }
            }
            for(Bitmap ditto : trashcan){
                ditto.recycle();
            }
        }catch(Exception e){
            Log.e("viewphoto", "destroy", e);
        }
    }

}
