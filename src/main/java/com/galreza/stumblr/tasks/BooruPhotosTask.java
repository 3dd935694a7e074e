/*
 * Loads one page of posts from a Booru server in the background and turns each kept post into a
 * MobilePhoto for the ViewBooru activity. doInBackground first checks CacheHelper.NETWORK under a
 * key built from the server and page number. On a miss it fetches pageSize posts, drops posts not
 * rated "s" when either content setting is on, builds thumbnail and original sizes with URL
 * fallbacks, and caches the list. onPostExecute hands the list and this task to addResults, and
 * the activity reads moreData to decide whether to request another page; failures become a network
 * or generic message.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Photo;
import com.galroto.booru.Booru;
import com.galroto.booru.BooruPost;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.ViewBooru;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class BooruPhotosTask extends AsyncTask<Void, Void, Exception> {
    
    private Booru                booru;
    private List<MobilePhoto>    mobilePhotos;
    private ViewBooru            activity;
    private int                  pageSize;
    private int                  pageNumber;
    /**
     * Set only in doInBackground and read through moreData() once onPostExecute has delivered the
     * results.
     */
    private boolean              moreData;

    
    public BooruPhotosTask(ViewBooru activity, Booru booru, int page, int pageSize) {
        this.booru = booru;
        this.activity = activity;
        this.pageNumber = page;
        this.pageSize = pageSize;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        Exception ex = null;
        
        try {
            // Example: page 2 of a server is cached as "photos.<server>.2"; pageSize is not part
            // of the key.
            String key = "photos." + this.booru.getServer() + "." + 
                         this.pageNumber;
            
            this.mobilePhotos = (List<MobilePhoto>) CacheHelper.NETWORK.get(key);
            if (this.mobilePhotos == null) {
                this.mobilePhotos = new LinkedList<MobilePhoto>();
            } else {
                // a cached page may be short from filtering, so assume more may follow
                this.moreData = true;
                return null;
            }
            
            
            int                    filtered       = 0;
            // Both settings default to true, and either one being true is enough to filter, so
            // filtering stays on unless the user turns both off.
            boolean                blockUnsafe    = 
                Session.getSettings(activity)
                       .getBoolean("search.cloudfilter", true);
            boolean                blockExplicit  =
                Session.getSettings(activity)
                       .getBoolean("plugins.imageboards.safe", true);
            
            // pageNumber is zero-based here while findPosts receives pageNumber+1, so page 0 asks
            // the server for its page 1.
            BooruPost[] posts = booru.findPosts(this.pageNumber+1,this.pageSize);
            
            for (BooruPost post : posts) {
                // Any rating other than "s", including a null rating, is skipped when filtering
                // and counted so moreData can be forced on below.
                if (!"s".equals(post.getRating())) {
                    if ((blockUnsafe) || (blockExplicit)) {
                        filtered++;
                        continue;
                    }
                }

                Photo.AltSize original  = new Photo.AltSize();
                Photo.AltSize thumbnail = new Photo.AltSize();
                
                // The original URL prefers file_url, then jpeg_url, then preview_url; the
                // thumbnail below uses preview_url first, then jpeg_url, then file_url.
                if (!Strings.isNull(post.getFile_url()))
                    original.setUrl(post.getFile_url());
                else
                    if (!Strings.isNull(post.getJpeg_url()))
                        original.setUrl(post.getJpeg_url());
                    else 
                        original.setUrl(post.getPreview_url());

                original.setHeight(post.getHeight());
                original.setWidth(post.getWidth());
                
                if (!Strings.isNull(post.getPreview_url()))
                    thumbnail.setUrl(post.getPreview_url());
                else
                    if (!Strings.isNull(post.getJpeg_url()))
                        thumbnail.setUrl(post.getJpeg_url());                    
                    else
                        thumbnail.setUrl(post.getFile_url());

                
                // Thumbnail dimensions are fixed at 300 by 300, not taken from the post.
                thumbnail.setHeight(300);
                thumbnail.setWidth(300);
                
                Photo photo = new Photo();
                // The thumbnail comes first in the alt sizes and the original second; the original
                // is also set as the original size.
                photo.setAlt_sizes(new Photo.AltSize[] {thumbnail, original});
                photo.setOriginal_size(original);
                photo.setCaption(Strings.ifNull(post.getAuthor(), ""));
                
                photo.setPostUrl(this.booru.getServer());

                // The caption links the chosen original image URL as "Post" and links the server
                // under the booru's title.
                String caption = "<a href=\"" + original.getUrl() + "\">Post</a> by " +
                    post.getAuthor() + " to <a href=\"" + this.booru.getServer() + "\">" +
                    this.booru.getTitle() + "</a>";
                
                photo.setCaption(caption);
                
                String tags = post.getTags();
                if (tags != null)
                    photo.setTags(tags);

                MobilePhoto mp = new MobilePhoto(photo);
                // No Tumblr post backs these photos, so the post reference is left null.
                mp.setPost(null);
                this.mobilePhotos.add(mp);
            }

            // Example: with pageSize 20, 20 kept posts set moreData true, while 15 kept posts with
            // none filtered set it false and paging stops.
            this.moreData = this.mobilePhotos.size() >= pageSize;
            
            // filtered posts can leave a page short even though more are available
            if (filtered > 0)
                this.moreData = true;
            
            AnalyticsUtils.getInstance(activity)
                .trackEvent("Photos", "Booru", this.booru.getServer(), 
                    this.mobilePhotos.size());

            // Only a fetch that completes without an exception reaches this put; a failed page is
            // not cached and is fetched again next time.
            CacheHelper.NETWORK.put(key, this.mobilePhotos);
        } catch (Exception e) {
            ex = e;
        }

        return ex;
    }
    
    public boolean moreData() {
        return this.moreData;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
    
    @Override
    protected void onPreExecute() {
        this.activity.setBackgroundActivity(true);
    }
    
    @Override
    protected void onPostExecute(Exception result) {
        this.activity.setBackgroundActivity(false);
        
        if (result == null) {
            this.activity.addResults(this, this.mobilePhotos);
        } else {
            Log.e(this.getClass().getName(), result.getMessage(), result);
            // An IOException shows error_network; any other exception shows error_unknown.
            if (result instanceof IOException)
                this.activity.showMessage(R.string.error_network);
            else
                this.activity.showMessage(R.string.error_unknown);            
        }
    }
}
