/*
 * Shows one photo from the photo service as a pager page with a zoomable image and an info panel.
 * onCreate parses the JSON in the "photo" argument into a Photo500 and reads "position".
 * onCreateView fills the info panel, and onStart starts a background task that loads the full
 * image from an in-memory preview cache, then a file in the app cache directory, then an HTTP
 * download into that file. Tapping the image opens a popup whose buttons route back through
 * onClick to download, share or reblog, and a long press runs the action named by the
 * "browse.longclick" setting. The cacheFile chosen in onStart is shared by the task, sendTo and
 * reblog: the last two use the local copy when it exists and fall back to the image URL otherwise.
 */
package com.galreza.stumblr.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.ui.TouchImageView;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.galroto.px.Photo500;
import com.galroto.px.Service500;
import com.galroto.px.User;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.ShareTask;
import com.galreza.stumblr.view.util.ScrollChecker;
import com.galreza.stumblr.view.util.ViewAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Photo500PreviewFragment extends BasicFragment implements ScrollChecker, View.OnLongClickListener, View.OnClickListener

{   
    private View mContentView;
    /**
     * Parsed photo. It stays null when the argument fails to parse, and then onCreateView leaves
     * the info fields empty and onStart loads nothing.
     */
    private Photo500 current;
    private SlidingDrawer drawer;
    private TouchImageView preview;
    private ViewPager infoPager;
    private ViewAdapter infoPagerAdapter;
    private View infoCenter;
    /**
     * Page index from the "position" argument, stored on the content view as its R.id.handle tag.
     */
    private int position;
    /**
     * Dialog from the latest showPopup call. It is dismissed on every click and on pause.
     */
    private Dialog popupMenu;
    private FragmentPreviewImageTask currentTask;
    /**
     * Local file for the full image, named "p_" plus Strings.getFileName of the image URL. It is
     * null until onStart runs.
     */
    private File cacheFile;
    

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
        this.setHasOptionsMenu(true);
        

        Bundle args = getArguments();
        String json = args.getString("photo");
        try{
            // Any parse failure is caught below, so the fragment still builds an empty page
            // instead of crashing.
            this.current = Service500.instance.parseString(json, Photo500.class);
            
        }catch (Exception e) {
            Log.e(this.getClass().getName(),"viewm",e);
            showMessage(e.getMessage());
        }
 

        // Read after the parse so the position is kept even when the photo JSON is bad.
        position = args.getInt("position");
    }
   
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.brilliance_previewfragment, null);
        // The tag lets code that holds only the view read back which page it belongs to.
        mContentView.setTag(R.id.handle, position);
        drawer = (SlidingDrawer)mContentView.findViewById(R.id.slidingDrawer1);
              
        preview = (TouchImageView)mContentView.findViewById(R.id.preview);
        preview.setOnClickListener(this);
        preview.setOnLongClickListener(this);

        

         
        infoPager = (ViewPager)mContentView.findViewById(R.id.infopager);
        infoCenter = inflater.inflate(R.layout.photoinfo_center, null);
        // The info pager gets a one-page adapter holding only infoCenter.
        this.infoPagerAdapter = new ViewAdapter();
        infoPagerAdapter.add(infoCenter);
        infoPager.setAdapter(infoPagerAdapter);
        // Without a parsed photo the layout is returned with the info fields at their layout
        // defaults.
        if(current == null)
            return mContentView;
        
        TextView tv = (TextView)infoCenter.findViewById(R.id.blogname);
        tv.setText(current.getName());
        
        User user = current.getUser();
        
        // The description gets the user's full name only when a user is attached. Otherwise it
        // keeps its layout text.
        if(user!=null) {

            tv = (TextView)infoCenter.findViewById(R.id.description);
            tv.setText(current.getUser().getFullname());
        
        }

        
        return mContentView;
    }

    
   
   
    @Override
    public boolean shouldScroll(MotionEvent ev) {
        // The enclosing pager may scroll only when the drawer is closed or absent and the image
        // view reports it cannot move for this event. This lets the image take drags meant for
        // panning before the pages are swiped.
        return ((drawer==null || !drawer.isOpened()) && (preview==null || !preview.canMove(ev)));  
    }

    


    @Override
    public void onStart() {
        super.onStart();
        if(current == null)
            return;

        // The cache file is only named here, not created. The task decides whether it holds a
        // usable copy.
        File cacheDir = this.getActivity().getCacheDir();  
        String filename = "p_" + Strings.getFileName(current.getImage_url(), true, null);
        this.cacheFile = new File(cacheDir, filename );

        // A new task runs on every start, so returning to the fragment loads the image again
        // through the same cache checks.
        this.currentTask = new FragmentPreviewImageTask(this, preview, current, cacheFile);
        currentTask.execute(new Void[] {null});     
        
    }


    
    
    public void onClick(View view) {
        // Every click closes an open popup first. The popup's close button relies on this alone,
        // because it matches none of the branches below.
        if(this.popupMenu!=null)
            this.popupMenu.dismiss();
        
        if(view.getId() == R.id.preview) {
            showPopup();
        }else if(view.getId() == R.id.download) {
            download();
        }else if(view.getId() == R.id.sendto) {
            sendTo();
        }else if(view.getId() == R.id.reblog) {
            reblog();
        }

 
    }
    
    
    

    public void showPopup() {
        try{
            this.popupMenu = new Dialog(this.getActivity());
            this.popupMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.popupMenu.setContentView(R.layout.bpopupmenu_dialog);
            this.popupMenu.findViewById(R.id.download).setOnClickListener(this);
            this.popupMenu.findViewById(R.id.sendto).setOnClickListener(this);
            this.popupMenu.findViewById(R.id.close).setOnClickListener(this);
            // The reblog button gets a listener and the authrequired view is shown only for a
            // logged-in session. Otherwise the reblog button does nothing.
            if(Session.loggedIn(this.getActivity())) {
                this.popupMenu.findViewById(R.id.reblog).setOnClickListener(this);
                this.popupMenu.findViewById(R.id.authrequired).setVisibility(View.VISIBLE);
            }
            this.popupMenu.show();
        }catch (Exception e) {
            Log.e(this.getClass().getSimpleName(),"showPopup",e);
        }
    }
    
    
    
    public void sendTo() {

        try{

            // When the full image is already on disk, the file itself is shared through ShareTask.
            // Otherwise the image URL is sent as plain text through a chooser.
            if(this.cacheFile!=null && this.cacheFile.exists()) {              
                ShareTask shareTask = new ShareTask(this.getActivity(), cacheFile);
                shareTask.execute();
            }else {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, current.getImage_url());
                startActivity(Intent.createChooser(intent,getString(R.string.sendto)));
                
            }
        }catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
        }
    }
    
    
    
    private void download() {

        // Wraps the Photo500 as a jtumblr Photo so Session.download can handle it as a
        // MobilePhoto. The single size points at the image URL, with a fixed 800x800 given as its
        // dimensions.
        Photo.AltSize s = new Photo.AltSize();
        s.setUrl(current.getImage_url());
        s.setHeight(800);
        s.setWidth(800);
        
        Photo.AltSize[] alt_sizes = {s};
        Photo p = new Photo();
        p.setAlt_sizes(alt_sizes);
        p.setCaption(current.getDescription());
        p.setPostUrl(current.getImage_url());
        // The same size object serves as both the only alt size and the original size.
        p.setOriginal_size(s);
        MobilePhoto photo = new MobilePhoto(p);
        Session.download(this.getActivity(), null, photo);

    }


    
    
    public void reblog() {
        
        try{
            
            // With a local copy, reblogging goes through PicConfirm, which shows the file and lets
            // the user edit the caption. Its result returns to the activity under request code
            // 2563.
            if(this.cacheFile!=null && this.cacheFile.exists()) {
                Intent intent = new Intent(this.getActivity(), PicConfirm.class);
                intent.setData(Uri.fromFile(this.cacheFile));
                
                User user = current.getUser(); 
                
                
                String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">" + current.getName() + "</a>" +
                    " by <a href=\"http://500px.com/" + user.getUsername()  +"\">" + user.getFullname() + "</a>";
                
                intent.putExtra("captionextra", captionExtra);
                
                // The photo description is offered separately as a default caption and is not
                // merged into captionExtra here.
                String defaultCaption = current.getDescription();
                if (!Strings.isNull(defaultCaption))
                    intent.putExtra("defaultcaption", defaultCaption);
                
                this.getActivity().startActivityForResult(intent, 2563);
            
            }else {
                // Without a local copy, the post is made at once by image URL to the logged-in
                // account. The photo's own user is named fuser to keep it apart from that account.
                User fuser = current.getUser();
                com.lorverio.jtumblr.User user = Session.getUser(this.getActivity());
                String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">" + current.getName() + "</a>" +
                " by <a href=\"http://500px.com/" + fuser.getUsername()  +"\">" + fuser.getFullname() + "</a>";
            
                String defaultCaption = current.getDescription();
                
                if (!Strings.isNull(defaultCaption)) {
                    // The description follows the links after two line breaks.
                    captionExtra += "<br><br>" + defaultCaption; 
                }
                
                // The "post.twitteroverride" setting (default false) is passed through as
                // postPic's override flag.
                boolean override = Session.getSettings(this.getActivity()).getBoolean("post.twitteroverride", false);
                String caption = captionExtra;
                
                
                
                // The final false publishes directly. The quickqueue branch of onLongClick passes
                // true here instead.
                JTumblr.instance.postPic(user, this.current.getImage_url(), caption, override, false);    
            }
            
            
    
        }catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
        }
 
    }


    


    /**
     * A logged-in user gets the action named by "browse.longclick", default "save". "reblog" goes
     * through reblog(), "quickreblog" posts directly, "quickqueue" posts with the queue flag, and
     * any other value downloads. A logged-out user always downloads. Returning true consumes the
     * long press, so the tap popup does not open as well.
     */
    public boolean onLongClick(View view) {
        try{
            if(Session.loggedIn(this.getActivity())) {
               String op = Session.getSettings(this.getActivity()).getString("browse.longclick", "save");
                
                
                if("reblog".equalsIgnoreCase(op)) {
                    reblog();
                }else if("quickreblog".equalsIgnoreCase(op)) {
                    User fuser = current.getUser();
                    com.lorverio.jtumblr.User user = Session.getUser(this.getActivity());
                    String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">" + current.getName() + "</a>" +
                    " by <a href=\"http://500px.com/" + fuser.getUsername()  +"\">" + fuser.getFullname() + "</a>";
                
                    String defaultCaption = current.getDescription();
                    
                    if (!Strings.isNull(defaultCaption)) {
                        captionExtra += "<br><br>" + defaultCaption; 
                    }
                    
                    boolean override = Session.getSettings(this.getActivity()).getBoolean("post.twitteroverride", false);
                    String caption = captionExtra;
                    JTumblr.instance.postPic(user, this.current.getImage_url(), caption, override, false);
                    
                }else if("quickqueue".equalsIgnoreCase(op)) {
                    User fuser = current.getUser();
                    com.lorverio.jtumblr.User user = Session.getUser(this.getActivity());
                    String captionExtra = "<a href=\"http://www.500px.com/photo/" + current.getId() + "\">" + current.getName() + "</a>" +
                    " by <a href=\"http://500px.com/" + fuser.getUsername()  +"\">" + fuser.getFullname() + "</a>";
                
                    String defaultCaption = current.getDescription();
                    
                    if (!Strings.isNull(defaultCaption)) {
                        captionExtra += "<br><br>" + defaultCaption; 
                    }
                    
                    boolean override = Session.getSettings(this.getActivity()).getBoolean("post.twitteroverride", false);
                    String caption = captionExtra;
                    // Same caption as quickreblog. Only the last argument differs, and true queues
                    // the post.
                    JTumblr.instance.postPic(user, this.current.getImage_url(), caption, override, true);
                    
                }else {
                    download();
                }
                
            }else {
                download();
            }
            
        }catch (Exception e) {
            Log.e("SDf", "sdf", e);
        }

        return true;
    }
    

    
    /**
     * Releases the preview bitmap when the fragment is destroyed. Failures are only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try{
            
            ImageView preview = (ImageView)findViewById(R.id.preview);
            
            if(preview!=null) {
                Drawable d = preview.getDrawable();
                
                // The view drops its drawable before the bitmap is recycled, so it no longer draws
                // the recycled pixels.
                preview.setImageBitmap(null);
                preview.setImageDrawable(null);
                
                // Only a BitmapDrawable's bitmap is recycled, and it is skipped when it is the
                // very object returned by current.getThumbnail().
                if(d instanceof BitmapDrawable) {           
                    Bitmap bm = ((BitmapDrawable)d).getBitmap();
                    
                    if(bm!=current.getThumbnail())
                        bm.recycle();
                }
            }
            
        }catch (Exception e) {
            Log.e("viewphoto","destroy",e);
        }
        
    }
    
 
    

    @Override
    public void onPause() {
        super.onPause();
        // A popup left open is closed when the fragment pauses, so it does not stay on screen over
        // a paused page.
        if(this.popupMenu!=null)
            this.popupMenu.dismiss();
    
    }

    
    
    
    // Loads the full image, using the file cache when it holds a decodable copy

    class FragmentPreviewImageTask extends AsyncTask<Void, Void, Bitmap>
    {
        private ImageView imageView;
        private Photo500 mobilePhoto;
        /**
         * Target file for downloads and source for decoding. The fragment reads the same file for
         * sharing and reblogging.
         */
        public File cacheFile;
    
        public FragmentPreviewImageTask(Photo500PreviewFragment game, ImageView imageView, Photo500 mobilePhoto, File cacheFile) {
            this.imageView = imageView;
            this.mobilePhoto = mobilePhoto;
            this.cacheFile = cacheFile;
        }
              
        @Override
        protected Bitmap doInBackground(Void... args) {
            Bitmap bm = null;
            String url = null;
            boolean fromCache = false;
          
            // The in-memory preview cache, keyed by image URL, is checked first. A hit skips both
            // the file and the network.
            bm = CacheHelper.PREVIEWS.get(mobilePhoto.getImage_url());
    
            if(bm == null) {
                HttpURLConnection connection = null;
    
                try {
                    Photo500 camera = mobilePhoto;
                    url = camera.getImage_url();
                    
                    // An existing file may still fail to decode, for example when it holds an
                    // interrupted download. A null decode leads to a fresh download that
                    // overwrites it.
                    if(cacheFile.exists()) {
                        bm = BitmapFactory.decodeFile(cacheFile.getPath());
                        
                        if(bm==null) {
                            HttpClient httpclient = new DefaultHttpClient();
    
                            HttpGet httpGet = new HttpGet(url);
                            HttpResponse response = httpclient.execute(httpGet);
                            
                            FileOutputStream fos = null;
                            
                            try{
                                // A non-200 status throws before the file is opened. The Throwable
                                // handler then deletes the cache file, so the next start downloads
                                // again.
                                if(response.getStatusLine().getStatusCode() != 200)
                                    throw new IllegalStateException("HTTP " + response.getStatusLine().getStatusCode());
                                fos = new FileOutputStream(cacheFile); 
                                response.getEntity().writeTo(fos);
                            }finally {
                                // The client is shut down and the stream closed whether the write
                                // succeeded or threw.
                                httpclient.getConnectionManager().shutdown();
                                if(fos!=null)
                                    fos.close();
                            }
                            
                            bm = BitmapFactory.decodeFile(cacheFile.getPath());
                        }
                        
                            
                    }else {
                        HttpClient httpclient = new DefaultHttpClient();
    
                        HttpGet httpGet = new HttpGet(url);
                        HttpResponse response = httpclient.execute(httpGet);
                        
                        FileOutputStream fos = null;
                        
                        try{
                            if(response.getStatusLine().getStatusCode() != 200)
                                throw new IllegalStateException("HTTP " + response.getStatusLine().getStatusCode());
                            fos = new FileOutputStream(cacheFile); 
                            response.getEntity().writeTo(fos);
                        }finally {
                            httpclient.getConnectionManager().shutdown();
                            if(fos!=null)
                                fos.close();
                        }
                        
                        // The bitmap always comes from decoding the saved file, not from the
                        // response body, so what is shown matches what later sharing or reblogging
                        // uses.
                        bm = BitmapFactory.decodeFile(cacheFile.getPath());
                        
                    }
    
                } catch(OutOfMemoryError oome) {
                    // Out of memory is only logged. The cache file is kept, unlike the other
                    // failures, and a null bitmap is returned.
                    Log.e(this.getClass().getName(), oome.getMessage(), oome);
                } catch (Throwable t) {
                    Log.e(this.getClass().getName(), t.getMessage(), t);
                    cacheFile.delete();
                } finally {
                    if(fromCache) connection.disconnect();
                }
            }
    
            return bm;
        }
        

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the load and turns on the fragment's
            // background-activity indicator. onPostExecute turns it off.
            Photo500PreviewFragment.this.setBackgroundActivity(true);
        }
    
    
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Photo500PreviewFragment.this.setBackgroundActivity(false);
    
            // A null bitmap leaves the view as it was, so a failed load shows nothing new.
            if(bitmap != null){
                this.imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
            }
        }
        
    
    }







    
}
