/*
 * Binds MobilePhoto items to grid cells, starting image loads and filling in the caption, author,
 * age, note count and GIF label. The image takes one of three paths: the widephotothumbnail layout
 * loads the mid-size URL, obeyLarge loads a URL chosen for the configured cell size, and otherwise
 * the current thumbnail is shown at once while a GetPhotoJob fetches the image. A job is handed to
 * its fetcher only when its setFromCache or setFromCacheRecycle call returns true. The caller
 * supplies the callbacks that receive the job results.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.GetPhotoJob;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.Days;

import java.util.ArrayList;
import java.util.Locale;

public class PhotosGridAdapter extends ArrayAdapter<MobilePhoto>{

    private Callback<LoadImageJob> callback;
    private Callback<GetPhotoJob> gCallback;
    private BasicActivity activity;
    /**
     * Target cell size, passed to every load job and used to choose the URL in obeyLarge mode.
     */
    private int height, width;
    
    private int viewId;
    private LayoutInflater layoutInflator;
    private Resources resources;
    /**
     * Created on the thread that builds the adapter and handed to each GetPhotoJob.
     */
    private Handler handler = new Handler();
    
    public PhotosGridAdapter(BasicActivity a, Callback<GetPhotoJob> gcallback, Callback<LoadImageJob> callback, int resource, int width,  int height, ArrayList<MobilePhoto> objects) {
        super(a, resource, objects);
        this.viewId = resource;
        layoutInflator = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = a.getResources();
        this.callback = callback;
        this.height = height;
        this.width = width;
        this.gCallback = gcallback;
        this.activity = a;
        
    }
    
    
    

    
    /**
     * When true, layouts other than the wide one load a size-specific URL on every bind instead of
     * the photo's thumbnail.
     */
    private boolean obeyLarge = false;


    public boolean isObeyLarge() {
        return obeyLarge;
    }


    public void setObeyLarge(boolean obeyLarge) {
        this.obeyLarge = obeyLarge;
    }


    
    
    
    
    
    public Callback<GetPhotoJob> getGCallback() {
        return gCallback;
    }



    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;
        // A recycled cell is reused, so each field below must be reset for the new item.
        if (view == null) 
            view = layoutInflator.inflate(viewId, null);

        MobilePhoto photo = this.getItem(position);
        
        if(photo!=null) {
            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            
            
            if(viewId == R.layout.widephotothumbnail) {
                // Reloads only when the icon's tag differs from the mid URL or the thumbnail is
                // missing or recycled. A cell already tagged for this image with a live thumbnail
                // is left alone.
                if(!photo.getMidUrl().equals(icon.getTag()) || icon.getTag()==null || photo.getThumbnail()==null || photo.getThumbnail().isRecycled()) {
                    LoadImageJob job = new LoadImageJob(this, this.activity, icon, photo.getMidUrl(), this.callback, this.width, this.height, true);
                    if(job.setFromCache())
                        Session.photoThumbnailFetcher.execute(job);
                }
            }else {
                
                if(obeyLarge) {
                    
                    // This path loads on every bind, with no tag or thumbnail check.
                    String url = photo.getURL(this.width, this.height);
                    LoadImageJob job = new LoadImageJob(this, this.activity, icon, url, this.callback, this.width, this.height, true);
                    if(job.setFromCache())
                        Session.photoThumbnailFetcher.execute(job);
                    
                }else {
                    
                    ImageView iconView = (ImageView)view.findViewById(R.id.icon);
                        
                    iconView.setImageDrawable(new AstrientBitmapDrawable(photo.getThumbnail()));
                    
                    iconView.setTag(photo.getOriginalUrl());
                    
                    // The alreadyQueued flag stops a photo from being queued again each time its
                    // cell is bound. A missing or recycled thumbnail queues it again anyway.
                    if(!photo.isAlreadyQueued() || photo.getThumbnail() == null || photo.getThumbnail().isRecycled()) {
                        photo.setAlreadyQueued(true);
                        GetPhotoJob job = new GetPhotoJob(this.activity, iconView, photo, handler, this.gCallback, this.width, this.height);
                        if(job.setFromCacheRecycle())
                            Session.thumbnailFetcher.execute(job);
                    }
                    
                }

            }
            

            // An empty caption writes "" rather than skipping, so a recycled cell does not keep
            // the previous item's caption.
            if(!Strings.isNull(photo.getCaption())) {
                
                TextView desc = (TextView)view.findViewById(R.id.description);

                if(desc!=null)
                    desc.setText(photo.getCaption());
            } else {
                
                TextView desc = (TextView)view.findViewById(R.id.description);

                if(desc!=null)
                    desc.setText("");
            }
            
            Post post = photo.getPost();
            
            if(post!=null) {

                TextView tv = (TextView)view.findViewById(R.id.author);

                if(tv!=null){
                    tv.setText(post.getBlog_name());       
                }
                
                tv = (TextView)view.findViewById(R.id.timestamp);
                
                if(tv!=null){        
                    // The post timestamp is in seconds and is scaled as a long. For example,
                    // 1,500,000,000 s becomes 1,500,000,000,000 ms, which would overflow an int.
                    tv.setText(Days.getDaysString(resources, post.getTimestamp()*1000L, Locale.getDefault()));
                }      
            
                tv = (TextView)view.findViewById(R.id.notecount);
                
                if(tv!=null){
                    tv.setText(resources.getString(R.string.notecount, Session.numberFormat.format(post.getNote_count())));
                }
            }
        

            TextView tv = (TextView)view.findViewById(R.id.mediatype);
            
            if(tv!=null){
                // Cleared for non-GIFs, so a reused cell does not keep an old "GIF" label.
                if(photo.isGif())
                    tv.setText("GIF");
                else
                    tv.setText("");
            }
            
        }

        return view;
    }


    
    
}
