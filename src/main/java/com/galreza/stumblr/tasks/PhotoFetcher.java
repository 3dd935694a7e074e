/*
 * Loads one page of photos from one of several sources, chosen by an integer mode, and turns every
 * result into a MobilePhoto list for the caller. The work runs as an Android AsyncTask.
 * doInBackground branches on mode, and each branch builds a cache key from its arguments and the
 * page number. On a cache hit it reuses the list stored in CacheHelper.NETWORK. On a miss it
 * fetches, converts and stores the list, and some branches also add the count to Stats.views. The
 * photos, moreData and last fields are written in the background and read through the getters by
 * the Callback, which onPreExecute and onPostExecute invoke on the UI thread. Failures are
 * returned as the task result rather than thrown, so onPostExecute alone decides between finished
 * and failed.
 */
package com.galreza.stumblr.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.lorverio.jtumblr.User;
import com.lorverio.jtumblr.search.Deviant;
import com.galroto.booru.Booru;
import com.galroto.booru.BooruPost;
import com.galroto.search.BOSSResponse;
import com.galroto.search.Flickr;
import com.galroto.search.FlickrImage;
import com.galroto.search.FlickrResponse;
import com.galroto.search.ImageQuery;
import com.galroto.search.Imgur;
import com.galroto.search.ImgurImage;
import com.galroto.search.ImgurResponse;
import com.galroto.search.Instagram;
import com.galroto.search.InstagramData;
import com.galroto.search.InstagramPagination;
import com.galroto.search.InstagramResponse;
import com.galroto.search.InstagramUser;
import com.galroto.search.Query;
import com.galroto.search.SearchResponse;
import com.galroto.search.SearchResult;
import com.galroto.search.YahooSearch;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.CloudMobileBlog;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.net.Stats;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Nothing is passed in to execute and no progress is published; the result is the Exception caught
 * in doInBackground, or null when the page was loaded without error.
 */
public class PhotoFetcher extends AsyncTask<Void, Void, Exception> {
    
    /**
     * Used for the session user, the settings, several network calls that take a context, and the
     * error message shown after a failure.
     */
    private Context context;
    /**
     * Receives this task in started, finished or failed, so it reads the outcome from getPhotos,
     * moreData and getLast rather than from a return value.
     */
    private Callback<PhotoFetcher> callback;
    /**
     * Selects the branch in doInBackground; the handled values are 1, 2, 3 and 5 through 16. A
     * value with no branch does no work, and the task still reports success.
     */
    private int mode;
    /**
     * Which keys are read depends on the mode (blogname, blog, tag, before, title, server, source,
     * subreddit, minid, nexturl). Modes 16 and 11 also write nexturl back into this same Bundle.
     */
    private Bundle args;
    /**
     * Stays null until doInBackground assigns it. Modes 2, 5 and 12 can also leave it null when
     * their fetch returns nothing usable.
     */
    private LinkedList<com.galreza.stumblr.net.MobilePhoto> photos;
    /**
     * Starts false and is not reset per mode. A cache hit in a mode that never assigns it, such as
     * 1 or 3, leaves whatever value it already had.
     */
    private boolean moreData = false;
    /**
     * Used in three ways depending on the source: as an offset pageNumber*pageSize (dashboard,
     * likes), as pageNumber+1 (image boards, Flickr), or as given (Imgur, blogs). In every mode it
     * is part of the cache key.
     */
    private int pageNumber;
    private int pageSize;
    /**
     * Assigned only by the tagged-posts branch, where it ends up as the last post in the returned
     * array, whether or not that post had photos.
     */
    private Post last;
    private String guid;
    
    /**
     * Meaningful only after doInBackground has run. Each mode sets it by its own rule, described
     * at each branch.
     */
    public boolean moreData() {
        return moreData;
    }
    
    public LinkedList<com.galreza.stumblr.net.MobilePhoto> getPhotos() {
        return photos;
    }

    /**
     * Only stores the arguments; no network or cache work happens until the task is executed.
     */
    public PhotoFetcher(Context context, Callback<PhotoFetcher> callback, int mode, Bundle args, int pageNumber, int pageSize) {
        super();
        this.context = context;
        this.callback = callback;
        this.mode = mode;
        this.args = args;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
    }
    
    /**
     * Runs on the background thread and fills photos, moreData and last for the selected mode. Any
     * exception from any branch is caught and returned, so onPostExecute, not this thread, reports
     * the failure. A null return means success, even when photos ended up empty or null.
     */
    protected Exception doInBackground(Void... arg0) {
    	try {
	        // Produces an empty page without touching the cache or the network, and reports that
	        // nothing more follows.
	        if (mode == 14) {
	            photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
	            moreData = false;
	        } else if (mode == 1) {
	            // photo posts of a named blog
	        	String blogName = args.getString("blogname");
	            // Keyed by blog name and page, so every page of every blog is cached on its own,
	            // for example xphotos.someblog.2.
	            String key = "xphotos." + blogName+"."+pageNumber;
	            // A hit skips the fetch and Stats, and returns the cached list as it was stored.
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>)CacheHelper.NETWORK.get(key);
	            if (photos == null) {
	                photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
	                
	                // Only the name is set on the Blog; MobileBlog uses it to fetch image posts by
	                // page number and page size.
	                Blog b = new Blog();
	                b.setName(blogName);
	                MobileBlog blog = new MobileBlog(b);
	
	                Post[] posts =  blog.getImagePosts(pageNumber, pageSize);
	                
	                // Flattens posts into photos: each photo of each post becomes one MobilePhoto
	                // linked back to its post. For three posts holding 2, none and 4 photos, the
	                // page gets 6 entries, and the post with no photos adds nothing.
	                for (Post post: posts) {
	                    if (post.getPhotos() != null) {
	                        for (Photo photo: post.getPhotos()) {
	                            com.galreza.stumblr.net.MobilePhoto p = new com.galreza.stumblr.net.MobilePhoto(photo);
	                            p.setPost(post);
	                            photos.add(p);
	                        }
	                    } 
	                }
	                      
	                // Counts only photos built on a cache miss, so pages served from the cache are
	                // not counted again.
	                Stats.views += photos.size();
	                // An empty list is cached too, so the next request for the same key returns it
	                // without fetching.
	                CacheHelper.NETWORK.put(key, photos);        
	            }
	        } else if (mode == 3) {
	            // dashboard of the logged-in user
	            String key = "dashboard." + pageNumber;
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>)CacheHelper.NETWORK.get(key);
	            User user = Session.getUser(context);
	            if (photos == null) {
	                photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
	                
	                // The dashboard is requested by offset, not by page: page 2 with a page size
	                // of 20 starts at post 40.
	                Post[] posts = JTumblr.instance.getDashboard(user, pageNumber*pageSize, pageSize);
	                
	                for (Post post: posts) {
	                    if (post.getPhotos() != null) {
	                        for (Photo photo: post.getPhotos()) {
	                            com.galreza.stumblr.net.MobilePhoto p = new com.galreza.stumblr.net.MobilePhoto(photo);
	                            p.setPost(post);
	                            photos.add(p);
	                        }
	                    }
	                }
	            
	                Stats.views += photos.size();
	                CacheHelper.NETWORK.put(key, photos);        
	            }
	        } else if (mode == 2) {
	            // likes of the user or of a given blog
	            Blog blog = null;
	            // The blog arrives as a serialized string and is parsed back into a Blog with
	            // JTumblr. When it is absent, the logged-in user's likes are loaded instead.
	            String blogString = args.getString("blog");
	            if (blogString != null) {
	                blog = JTumblr.instance.parseString(blogString, Blog.class);
	            }
	            // Yields likes.user.N for the user's own likes, or likes.<blog name>.N for a blog.
	            String key = "likes."+(blog == null ? "user": blog.getName())+"."+pageNumber;
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>)CacheHelper.NETWORK.get(key);
	            if (photos == null) {
	                // If the likes call returns null, nothing below runs: photos stays null,
	                // nothing is cached, and the task still succeeds.
	                Post[] posts = null;
	                if (blog == null) {
	                    User user = Session.getUser(context);
	                    posts = JTumblr.instance.getLikes(user, pageNumber*pageSize, pageSize);
	                } else {
	                    posts = JTumblr.instance.getLikes(blog, pageNumber*pageSize, pageSize);
	                }
	                
	                // Counts posts with no photos. It only ever raises moreData, because a page
	                // that dropped posts may have fewer photos than a full page.
	                int skipped = 0;
	                if (posts != null) {
		                photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
		                for (Post post: posts) {
		                    if (post.getPhotos() == null) {
		                        skipped++;
		                    } else {
			                	for (Photo photo: post.getPhotos()) {
			                	    com.galreza.stumblr.net.MobilePhoto p = new com.galreza.stumblr.net.MobilePhoto(photo);
			                	    p.setPost(post);
			                	    photos.add(p);
			                		
			                	}
		                    }
		                }
		                
		                // Example: 20 liked posts with one text post among them gives skipped 1,
		                // so moreData becomes true. With none skipped, moreData keeps its earlier
		                // value.
		                if (skipped > 0) {
		                    moreData = true;
		                }
                  
		                Stats.views += photos.size();
		                CacheHelper.NETWORK.put(key, photos);        
	                }
	            }
	      
	        } else if (mode == 5) {
	            // tagged posts, falling back to shorter tags when nothing is found
                String tag = args.getString("tag");
	            // Defaults to the current time in seconds. Because it is part of the key, a
	            // request without a before value gets a new key every second and rarely hits the
	            // cache.
	            long before = args.getLong("before", System.currentTimeMillis()/1000);
	            String key = "tags."+tag+"."+before+"."+pageNumber;
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>)CacheHelper.NETWORK.get(key);
	            if (photos == null) {
	                Post[] posts = null;
	                int skipped = 0;
	                User user = Session.getUser(context);
	                // Only this first request passes the context; the shorter retries below use
	                // the overload without it.
	                posts = JTumblr.instance.getTaggedPosts(context, user, tag, before, pageSize, "raw");
	                
	                // The setting defaults to true, so the fallback search runs unless the user
	                // turned it off.
	                boolean agressive = Session.getSettings(context).getBoolean("search.tagsagressive", true); 
	                
	                // Runs only when the full tag found nothing. It retries with leading word
	                // prefixes of the tag, longest first, and stops at the first query that
	                // returns posts. A single-word tag makes the loop start at -1, so no retry is
	                // made.
	                if ((posts == null || posts.length == 0) && agressive) {
	                	String[] split = tag.split(" ");
	                	if (split != null) {
	                		for(int i=split.length-2; i >= 0; i--) {
	                			String s = Strings.join(split, 0, i, " ");
	                			posts = JTumblr.instance.getTaggedPosts(user, s, before, pageSize, "raw");
	                			if (posts != null && posts.length > 0) {
	                				break;
	                			}
	                		}
	                    	
	                	}
	                }
	                
	                // If every attempt returned null, photos stays null and nothing is cached for
	                // this key.
	                if (posts != null) {
		                photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
		                for (Post post: posts) {
	                        if (post.getPhotos() == null) {
		                        skipped++;
		                    } else {
			                	for (Photo photo: post.getPhotos()) {
			                	    com.galreza.stumblr.net.MobilePhoto p = new com.galreza.stumblr.net.MobilePhoto(photo);
			                	    p.setPost(post);
			                	    photos.add(p);
			                		
			                	}
		                    }
		                	// Updated for every post, including ones without photos, so getLast
		                	// reports the final post the service returned.
		                	last = post;
		                }
		                // A full page suggests more follow: with a page size of 20, 20 posts gives
		                // true and 12 posts gives false, unless a skipped post forces it to true
		                // below.
		                moreData = (posts.length >= pageSize);
		                
		                if (skipped > 0) {
		                    moreData = true;
		                }
                  
		                Stats.views += photos.size();
		                CacheHelper.NETWORK.put(key, photos);        
	                }
	            }

	        } else if (mode == 6) {
	            // image board listing, safe-rated posts only
	            String title = args.getString("title");
                String server = args.getString("server");
                // Built from the server and title arguments; the key uses the server as Booru
                // reports it.
                Booru booru = new com.galroto.booru.Booru(server, title);
                String key = "photos."+booru.getServer()+"."+pageNumber;
                photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>) CacheHelper.NETWORK.get(key);
                if (photos == null) {
                    photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
                    // The board is asked for page pageNumber+1, so page 0 here requests page 1.
                    BooruPost[] posts = booru.findPosts(pageNumber+1, pageSize);
                    int skipped = 0;
                    for (BooruPost post: posts) {
                        // Only posts rated exactly s are kept. Any other rating, including a
                        // missing one, counts as skipped.
                        if (!"s".equals(post.getRating())) {
                            skipped++;
                        } else {
	                        Photo p = new Photo();
	                        Photo.AltSize original = new Photo.AltSize();
	                        Photo.AltSize thumbnail = new Photo.AltSize();
	                        // The full-size url prefers file_url, then jpeg_url, then preview_url.
	                        // The thumbnail below uses the reverse order, so each size falls back
	                        // to whichever url exists.
	                        if (!Strings.isNull(post.getFile_url())) {
	                            original.setUrl(post.getFile_url());
	                        } else if (!Strings.isNull(post.getJpeg_url())) {
	                            original.setUrl(post.getJpeg_url());
	                        } else {
	                            original.setUrl(post.getPreview_url());
	                        }
	                        original.setHeight(post.getHeight());
	                        original.setWidth(post.getWidth());
	
	                        if (!Strings.isNull(post.getPreview_url())) {
	                            thumbnail.setUrl(post.getPreview_url());
	                        } else if (!Strings.isNull(post.getJpeg_url())) {
	                        	thumbnail.setUrl(post.getJpeg_url());
	                        } else {
	                        	thumbnail.setUrl(post.getFile_url());
	                        }
	                        // The thumbnail size is fixed at 300 by 300 rather than taken from the
	                        // post.
	                        thumbnail.setHeight(300);
	                        thumbnail.setWidth(300);
	                        // The thumbnail goes first and the original last in alt_sizes, with
	                        // the original also set as the original size.
	                        p.setAlt_sizes(new Photo.AltSize[] {thumbnail, original});
	                        p.setOriginal_size(original);
	                        p.setCaption(Strings.ifNull(post.getAuthor(), ""));
	                        p.setPostUrl(booru.getServer());
	                        // Each value goes through escape, so a null author appears as the text
	                        // null. This caption replaces the author-only caption set two lines
	                        // above.
	                        String caption = "<a href=\""+escape(original.getUrl())+"\">Post</a> by "+escape(post.getAuthor())+" to <a href=\""+escape(booru.getServer())+"\">"+escape(booru.getTitle())+"</a>";
	                        p.setCaption(caption);
	                        String tags = post.getTags();
	                        if (tags != null) {
	                            p.setTags(tags);
	                        }
	                        
	                        com.galreza.stumblr.net.MobilePhoto mp = new com.galreza.stumblr.net.MobilePhoto(p);
	                        // No Tumblr post stands behind image-board, search or Instagram
	                        // results, so their post link is cleared.
	                        mp.setPost(null);
	                        photos.add(mp);
                        }
                    }
                    // Based on the number of photos kept, not the number of posts fetched. Any
                    // skipped post still forces true, since filtering can shorten a page.
                    moreData = (photos.size()>= pageSize);
                    if (skipped > 0) {
                        moreData = true;
                    }
              
                    Stats.views += photos.size();
                    CacheHelper.NETWORK.put(key, photos);        
                }
	            
	        } else if (mode == 7) {
	            // image board search by tag
	            String title = args.getString("title");
                String server = args.getString("server");
                String tag = args.getString("tag");
                Booru booru = new com.galroto.booru.Booru(server, title);
                String key = "photos."+booru.getServer()+"."+tag+"."+pageNumber;
                photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>) CacheHelper.NETWORK.get(key);
                // a cached page may be short from filtering, so assume more may follow
                moreData = photos != null;
                if (photos == null) {
                    photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
                    // Both settings default to true. Non-safe posts are dropped when either
                    // setting is on, and kept only when both are off.
                    boolean filter = Session.getSettings(context).getBoolean("search.cloudfilter", true);
                    boolean safe   = Session.getSettings(context).getBoolean("plugins.imageboards.safe", true);
                    // Spaces become underscores, so the tag blue sky is sent as blue_sky, and page
                    // pageNumber+1 is requested.
                    BooruPost[] posts = booru.findPosts(context, pageNumber+1, pageSize, new String[] {tag.replaceAll(" ", "_")});
                    int skipped = 0;
                    for (BooruPost post: posts) {
                        if (!"s".equals(post.getRating()) && (filter || safe)) {
                            skipped++;
                        } else {
	                        Photo p = new Photo();
	                        Photo.AltSize original = new Photo.AltSize();
	                        Photo.AltSize thumbnail = new Photo.AltSize();
	                        if (!Strings.isNull(post.getFile_url())) {
	                            original.setUrl(post.getFile_url());
	                        } else if (!Strings.isNull(post.getJpeg_url())) {
	                            original.setUrl(post.getJpeg_url());
	                        } else {
	                            original.setUrl(post.getPreview_url());
	                        }
	                        original.setHeight(post.getHeight());
	                        original.setWidth(post.getWidth());
	
	                        if (!Strings.isNull(post.getPreview_url())) {
	                            thumbnail.setUrl(post.getPreview_url());
	                        } else if (!Strings.isNull(post.getJpeg_url())) {
	                        	thumbnail.setUrl(post.getJpeg_url());
	                        } else {
	                        	thumbnail.setUrl(post.getFile_url());
	                        }
	                        thumbnail.setHeight(300);
	                        thumbnail.setWidth(300);
	                        p.setAlt_sizes(new Photo.AltSize[] {thumbnail, original});
	                        p.setOriginal_size(original);
	                        p.setCaption(Strings.ifNull(post.getAuthor(), ""));
	                        p.setPostUrl(booru.getServer());
	                        String caption = "<a href=\""+escape(original.getUrl())+"\">Post</a> by "+escape(post.getAuthor())+" to <a href=\""+escape(booru.getServer())+"\">"+escape(booru.getTitle())+"</a>";
	                        p.setCaption(caption);
	                        String tags = post.getTags();
	                        if (tags != null) {
	                            p.setTags(tags);
	                        }
	                        com.galreza.stumblr.net.MobilePhoto mp = new com.galreza.stumblr.net.MobilePhoto(p);
	                        mp.setPost(null);
	                        photos.add(mp);
                        }
                    }
                    moreData = (photos.size()>= pageSize);
                    if (skipped > 0) {
                        moreData = true;
                    }
              
                    Stats.views += photos.size();
                    CacheHelper.NETWORK.put(key, photos);        
                }
	            
	        } else if (mode == 15) {
	            // Flickr search
	            String tag = args.getString("source");
	            boolean filter = Session.getSettings(context).getBoolean("search.cloudfilter", true);
	            // The filter setting leads the key, so filtered and unfiltered results are cached
	            // apart, for example true.flickrphotos.cats.0.
	            String key = filter+".flickrphotos."+tag+"."+pageNumber;
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>) CacheHelper.NETWORK.get(key);
	            // On a hit, moreData is judged from the cached page size. A miss recomputes it
	            // below.
	            moreData = photos != null && photos.size() >= pageSize;
	            if (photos == null) {
	                photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
	                // Requests page pageNumber+1 with the filter setting. A null response, or one
	                // with no photo set, yields an empty page.
	                FlickrResponse resp = Flickr.instance.search(context, tag, pageNumber+1, filter, true);
	                if (resp != null && resp.getPhotos() != null) {
	                    FlickrImage[] results = resp.getPhotos().getPhoto();
	                    if (results != null) {
	                        for (FlickrImage r: results) {
	                            Photo p = new Photo();
	                            Photo.AltSize original = new Photo.AltSize();
	                            // Fixed at 500 by 500 rather than the image's real size.
	                            original.setHeight(500);
	                            original.setWidth(500);
	                            original.setUrl(r.getUrl(null));
	                            
	                            Photo.AltSize medium = new Photo.AltSize();
	                            medium.setHeight(320);
	                            medium.setWidth(320);
	                            medium.setUrl(r.getUrl(FlickrImage.ThumbnailSize.m));
	                            
	                            Photo.AltSize thumbnail = new Photo.AltSize();
	                            thumbnail.setHeight(320);
	                            thumbnail.setWidth(320);
	                            thumbnail.setUrl(r.getUrl(FlickrImage.ThumbnailSize.m));
	                            
	                            // Only the thumbnail and original sizes are listed; the medium
	                            // size built above is not part of the photo.
	                            p.setAlt_sizes(new Photo.AltSize[] {thumbnail, original});
	                            p.setOriginal_size(original);
	                            p.setPostUrl(r.getPageUrl());
	                            
	                            String caption = "<a href=\""+escape(original.getUrl())+"\">"+escape(r.getTitle())+"</a> (<a href=\""+escape(r.getPageUrl())+"\">Flickr</a>)";
	                            p.setCaption(caption);
	                            
	                            com.galreza.stumblr.net.MobilePhoto mp = new com.galreza.stumblr.net.MobilePhoto(p);
	                            mp.setPost(null);
	                            photos.add(mp);
	                        }
	                    }
	                }
	                // Unlike the other search branches, this one does not add to Stats.views.
	                moreData = (photos.size()>= pageSize);
	                CacheHelper.NETWORK.put(key, photos);        
	            }
             
	        } else if (mode == 8) {
	            // Imgur gallery
	            String tag = args.getString("source");	            
	            // The source's name together with the page number keys the cache.
	            String key = "fimgphotos."+tag+"."+pageNumber;
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>) CacheHelper.NETWORK.get(key);
	            moreData = photos != null && photos.size() >= pageSize;
	            if (photos == null) {
	                photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
	                // Lists the gallery sorted by time, passing the page number unchanged rather
	                // than incremented.
	                ImgurResponse resp = Imgur.instance.listGallery(context, tag, "time", pageNumber, false);
	                if (resp != null) {
	                    ImgurImage[] results = resp.getData();
	                    if (results != null) {
	                        for (ImgurImage r: results) {
	                            Photo p = new Photo();
	                            Photo.AltSize original = new Photo.AltSize();
	                            original.setHeight(r.getHeight());
	                            original.setWidth(r.getWidth());
	                            original.setUrl(r.getUrl(null));
	                            
	                            Photo.AltSize thumbnail = new Photo.AltSize();
	                            thumbnail.setHeight(320);
	                            thumbnail.setWidth(320);
	                            thumbnail.setUrl(r.getUrl(ImgurImage.ThumbnailSize.m));
	                            
	                            p.setAlt_sizes(new Photo.AltSize[] {thumbnail, original});
	                            p.setOriginal_size(original);
	                            p.setPostUrl(r.getPageUrl());
	                            
	                            String caption = "<a href=\""+escape(original.getUrl())+"\">"+escape(r.getTitle())+"</a> (<a href=\""+escape(r.getPageUrl())+"\">Imgur</a>)";
	                            p.setCaption(caption);
	                            
	                            com.galreza.stumblr.net.MobilePhoto mp = new com.galreza.stumblr.net.MobilePhoto(p);
	                            mp.setPost(null);
	                            photos.add(mp);
	                        }
	                    }
	                }
	                // A short page means the end: fewer photos than the page size gives false.
	                moreData = (photos.size()>= pageSize);
                    Stats.views += photos.size();
	                CacheHelper.NETWORK.put(key, photos);        
	            }
             
	        } else if (mode == 9) {
	            // subreddit images via Imgur
	            String tag = args.getString("subreddit");	            
	            // Uses the fphotos prefix, apart from the gallery's fimgphotos, so a subreddit and
	            // a gallery with the same name never share an entry.
	            String key = "fphotos."+tag+"."+pageNumber;
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>) CacheHelper.NETWORK.get(key);
	            moreData = photos != null && photos.size() >= pageSize;
	            if (photos == null) {
	                photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
	                // Same conversion as the gallery branch, but the images come from the
	                // subreddit listing.
	                ImgurResponse resp = Imgur.instance.listReddit(context, tag, "time", pageNumber, false);
	                if (resp != null) {
	                    ImgurImage[] results = resp.getData();
	                    if (results != null) {
	                        for (ImgurImage r: results) {
	                            Photo p = new Photo();
	                            Photo.AltSize original = new Photo.AltSize();
	                            original.setHeight(r.getHeight());
	                            original.setWidth(r.getWidth());
	                            original.setUrl(r.getUrl(null));
	                            
	                            Photo.AltSize thumbnail = new Photo.AltSize();
	                            thumbnail.setHeight(320);
	                            thumbnail.setWidth(320);
	                            thumbnail.setUrl(r.getUrl(ImgurImage.ThumbnailSize.m));
	                            
	                            p.setAlt_sizes(new Photo.AltSize[] {thumbnail, original});
	                            p.setOriginal_size(original);
	                            p.setPostUrl(r.getPageUrl());
	                            
	                            // Differs from the gallery caption only in where the parentheses
	                            // around Imgur fall.
	                            String caption = "<a href=\""+escape(original.getUrl())+"\">"+escape(r.getTitle())+"</a> <a href=\""+escape(r.getPageUrl())+"\">(Imgur)</a>";
	                            p.setCaption(caption);
	                            
	                            com.galreza.stumblr.net.MobilePhoto mp = new com.galreza.stumblr.net.MobilePhoto(p);
	                            mp.setPost(null);
	                            photos.add(mp);
	                        }
	                    }
	                }
	                moreData = (photos.size()>= pageSize);
                    Stats.views += photos.size();
	                CacheHelper.NETWORK.put(key, photos);        
	            }
             
	        } else if (mode == 10) {
	            // Instagram feed
	            String tag = args.getString("source");
	            // The page number is in the key, but the list call below takes no page argument.
	            String key = "dphotos."+tag+"."+pageNumber;
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>) CacheHelper.NETWORK.get(key);
	            if (photos == null) {
	                photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
	                InstagramResponse resp = Instagram.instance.list(context, tag, false);
	                if (resp != null) {
	                    InstagramData[] results = resp.getData();
	                    if (results != null) {
	                        for (InstagramData r: results) {
	                            // Entries whose type is not image, such as videos, are skipped
	                            // entirely.
	                            if (!"image".equals(r.getType())) {
	                                continue;
	                            }
	                            Photo p = new Photo();
	                            Photo.AltSize original = new Photo.AltSize();
	                            original.setHeight(r.getImages().getStandard_resolution().height);
	                            original.setWidth(r.getImages().getStandard_resolution().width);
	                            original.setUrl(r.getImages().getStandard_resolution().url);
	                            
	                            Photo.AltSize thumbnail = new Photo.AltSize();
	                            thumbnail.setHeight(r.getImages().getLow_resolution().height);
	                            thumbnail.setWidth(r.getImages().getLow_resolution().width);
	                            thumbnail.setUrl(r.getImages().getLow_resolution().url);
	                            
	                            p.setAlt_sizes(new Photo.AltSize[] {thumbnail, original});
	                            p.setOriginal_size(original);
	                            p.setPostUrl(r.getLink());
	                            
	                            if (r.getTags() != null && r.getTags().length > 0) {
	                                // Tags are joined with tabs, spaces inside a tag become
	                                // underscores, then the tabs become spaces, all behind an I*
	                                // prefix. For example, new york and sky become I*new_york sky.
	                                p.setTags("I*"+Strings.join(r.getTags(), 0, r.getTags().length, "\t").replace(' ', '_').replace('\t', ' '));
	                            }
	                            String caption = null;
	                            // When the item has caption text, it is escaped and appended below
	                            // the links after two line breaks.
	                            if (r.getCaption() != null && r.getCaption().getText() != null) {
	                                caption = "<a href=\""+escape(original.getUrl())+"\">Photo</a> from <a href=\""+escape(r.getLink())+"\">Instagram</a><br/><br/>"+escape(r.getCaption().getText());
	                            } else {
	                                caption = "<a href=\""+escape(original.getUrl())+"\">Photo</a> from <a href=\""+escape(r.getLink())+"\">Instagram</a>";
	                            }
	                            p.setCaption(caption);
	                            
	                            InstagramUser iu = r.getUser();
	                            // User details, and the Instagram photo type, are set only when
	                            // the item carries a user.
	                            if (iu != null) {
	                                p.setUsername(iu.getUsername());
	                                p.setUserAvatarUrl(iu.getProfile_picture());
	                                p.setUserDisplayName(iu.getFull_name());
	                                p.setUserGuid(iu.getId());
	                                p.setType(Photo.Type.Instagram);
	                            }
	                            com.galreza.stumblr.net.MobilePhoto mp = new com.galreza.stumblr.net.MobilePhoto(p);
	                            mp.setPost(null);
	                            photos.add(mp);
	                        }
	                    }
	                }
	                // This feed is always a single page.
	                moreData = false;
                    Stats.views += photos.size();
	                CacheHelper.NETWORK.put(key, photos);        
	            }
             
	        } else if (mode == 16) {
	            // Instagram user photos, paged by the response's next url
	            String tag = args.getString("source");
	            String minId = args.getString("minid");
	            String nextURL = args.getString("nexturl");
	            // The next url is part of the key, so each step of a chain has its own entry. The
	            // first page of a fresh chain is keyed as duphotos.<source>.null.0.
	            String key = "duphotos."+tag+"."+nextURL+"."+pageNumber;
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>) CacheHelper.NETWORK.get(key);
	            // On a page other than 0 with no stored url, no request is made, and an empty page
	            // is cached.
	            if (photos == null) {
	                photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
	                InstagramResponse resp = null; 
	                // Page 0 starts the chain from listUser with minid. A later page fetches the
	                // stored url as it is; once the chain has ended (no url) nothing is fetched.
	                if (pageNumber == 0) {
	                    resp = Instagram.instance.listUser(context, tag, minId, true);
	                } else if (nextURL != null) {
	                    resp = Instagram.instance.execute(context, nextURL, true);
	                }
	                if (resp != null) {
	                    InstagramPagination ipg = resp.getPagination();
	                    if (ipg != null) {
	                        // If the response has no pagination block, nextURL keeps the value
	                        // read from args, and that value is what gets cached.
	                        nextURL = ipg.getNext_url();
	                        // Writes the next-page url (null on the last page) back into the
	                        // caller's Bundle, so a later task built with the same args goes on
	                        // from there. It is cached beside the page for a cache hit to restore.
	                        args.putString("nexturl", nextURL);
	                    }
	                    
	                    InstagramData[] results = resp.getData();
	                    if (results != null) {
	                        for (InstagramData r: results) {
	                            if (!"image".equals(r.getType())) {
	                                continue;
	                            }
	                            
	                            Photo p = new Photo();
	                            Photo.AltSize original = new Photo.AltSize();
	                            original.setHeight(r.getImages().getStandard_resolution().height);
	                            original.setWidth(r.getImages().getStandard_resolution().width);
	                            original.setUrl(r.getImages().getStandard_resolution().url);
	                            
	                            Photo.AltSize thumbnail = new Photo.AltSize();
	                            thumbnail.setHeight(r.getImages().getLow_resolution().height);
	                            thumbnail.setWidth(r.getImages().getLow_resolution().width);
	                            thumbnail.setUrl(r.getImages().getLow_resolution().url);
	                            
	                            p.setAlt_sizes(new Photo.AltSize[] {thumbnail, original});
	                            p.setOriginal_size(original);
	                            p.setPostUrl(r.getLink());
	                            
	                            if (r.getTags() != null && r.getTags().length > 0) {
	                                p.setTags("I*"+Strings.join(r.getTags(), 0, r.getTags().length, "\t").replace(' ', '_').replace('\t', ' '));
	                            }
	                            String caption = null;
	                            if (r.getCaption() != null && r.getCaption().getText() != null) {
	                                caption = "<a href=\""+escape(original.getUrl())+"\">Photo</a> from <a href=\""+escape(r.getLink())+"\">Instagram</a><br/><br/>"+escape(r.getCaption().getText());
	                            } else {
	                                caption = "<a href=\""+escape(original.getUrl())+"\">Photo</a> from <a href=\""+escape(r.getLink())+"\">Instagram</a>";
	                            }
	                            p.setCaption(caption);
	                            
	                            InstagramUser iu = r.getUser();
	                            if (iu != null) {
	                                p.setUsername(iu.getUsername());
	                                p.setUserAvatarUrl(iu.getProfile_picture());
	                                p.setUserDisplayName(iu.getFull_name());
	                                p.setUserGuid(iu.getId());
	                                p.setType(Photo.Type.Instagram);
	                            }
	                            
	                            com.galreza.stumblr.net.MobilePhoto mp = new com.galreza.stumblr.net.MobilePhoto(p);
	                            mp.setPost(null);
	                            photos.add(mp);
	                        }
	                    }
	                }
	                // Paging here follows nexturl in args rather than moreData, which is always
	                // false.
	                moreData = false;
	                CacheHelper.NETWORK.put(key, photos);        
	                // Stored under the page key plus .next, so a later hit can put the same
	                // continuation back into args.
	                CacheHelper.NETWORK.put(key + ".next", nextURL);
	            } else {
	                // Restores the continuation that was saved when this page was first fetched,
	                // so a following task built from these args goes on from the right place.
	                args.putString("nexturl", (String) CacheHelper.NETWORK.get(key + ".next"));
	            }
             
	        } else if (mode == 11) {
	            // Instagram photos by tag, paged by the response's next url
	            String tag = args.getString("tag");
	            String nextURL = args.getString("nexturl");
	            // The same chain keying as the user branch, with the tdphotos prefix.
	            String key = "tdphotos."+tag+"."+nextURL+"."+pageNumber;
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>) CacheHelper.NETWORK.get(key);
	            if (photos == null) {
	                photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
	                InstagramResponse resp = null; 
	                // Page 0 starts the tag listing from its first page; later pages follow the
	                // stored url until the chain ends.
	                if (pageNumber == 0) {
	                    resp = Instagram.instance.listTag(context, tag, true);
	                } else if (nextURL != null) {
	                    resp = Instagram.instance.execute(context, nextURL, true);
	                }
	                if (resp != null) {
	                    InstagramPagination ipg = resp.getPagination();
	                    if (ipg != null) {
	                        nextURL = ipg.getNext_url();
	                        // Same as the user chain: the next url (or null) is stored in the
	                        // caller's args, and restored from the cache on a hit.
	                        args.putString("nexturl", nextURL);
	                    }
	                    
	                    InstagramData[] results = resp.getData();
	                    if (results != null) {
	                        for (InstagramData r: results) {
	                            if (!"image".equals(r.getType())) {
	                                continue;
	                            }
	                            
	                            Photo p = new Photo();
	                            Photo.AltSize original = new Photo.AltSize();
	                            original.setHeight(r.getImages().getStandard_resolution().height);
	                            original.setWidth(r.getImages().getStandard_resolution().width);
	                            original.setUrl(r.getImages().getStandard_resolution().url);
	                            
	                            Photo.AltSize thumbnail = new Photo.AltSize();
	                            thumbnail.setHeight(r.getImages().getLow_resolution().height);
	                            thumbnail.setWidth(r.getImages().getLow_resolution().width);
	                            thumbnail.setUrl(r.getImages().getLow_resolution().url);
	                            
	                            p.setAlt_sizes(new Photo.AltSize[] {thumbnail, original});
	                            p.setOriginal_size(original);
	                            p.setPostUrl(r.getLink());
	                            
	                            if (r.getTags() != null && r.getTags().length > 0) {
	                                p.setTags("I*"+Strings.join(r.getTags(), 0, r.getTags().length, "\t").replace(' ', '_').replace('\t', ' '));
	                            }
	                            String caption = null;
	                            if (r.getCaption() != null && r.getCaption().getText() != null) {
	                                caption = "<a href=\""+escape(original.getUrl())+"\">Photo</a> from <a href=\""+escape(r.getLink())+"\">Instagram</a><br/><br/>"+escape(r.getCaption().getText());
	                            } else {
	                                caption = "<a href=\""+escape(original.getUrl())+"\">Photo</a> from <a href=\""+escape(r.getLink())+"\">Instagram</a>";
	                            }
	                            p.setCaption(caption);
	                            
	                            InstagramUser iu = r.getUser();
	                            if (iu != null) {
	                                p.setUsername(iu.getUsername());
	                                p.setUserAvatarUrl(iu.getProfile_picture());
	                                p.setUserDisplayName(iu.getFull_name());
	                                p.setUserGuid(iu.getId());
	                                p.setType(Photo.Type.Instagram);
	                            }
	                            
	                            com.galreza.stumblr.net.MobilePhoto mp = new com.galreza.stumblr.net.MobilePhoto(p);
	                            mp.setPost(null);
	                            photos.add(mp);
	                        }
	                    }
	                }
	                // Paged only through nexturl, as in the user branch. This branch does add the
	                // count to Stats.views.
	                moreData = false;
                    Stats.views += photos.size();
	                CacheHelper.NETWORK.put(key, photos);        
	                // Saved next to the page so the cache-hit path below can write it back into
	                // args.
	                CacheHelper.NETWORK.put(key + ".next", nextURL);
	            } else {
	                args.putString("nexturl", (String) CacheHelper.NETWORK.get(key + ".next"));
	            }
             
	        } else if (mode == 12) {
	            // Yahoo image search
	            String tag = args.getString("tag");
	            // The filter setting is both sent with the query and used in the key, as in the
	            // Flickr branch.
	            boolean filter = Session.getSettings(context).getBoolean("search.cloudfilter", true);
	            String key = filter+".ddphotos."+tag+"."+pageNumber;
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>) CacheHelper.NETWORK.get(key);
	            if (photos == null) {
	                YahooSearch search = new YahooSearch();
	                Query query = new ImageQuery(tag);
	                query.setFilter(filter);
	                // Asks for 50 results whatever the page size; CloudMobileBlog then cuts out
	                // the requested page.
	                query.setCount(50);
	                SearchResponse resp = search.execute(context, query);
	                BOSSResponse bossResponse = resp.getBossresponse();
	                // If the response code is not 200 or there are no results, photos stays null,
	                // and that null is what is passed to the cache and reported to the callback.
	                if (bossResponse.getResponsecode() == 200 && bossResponse.getSearchResults() != null) {
	                    // Wraps the whole search response so it can be read through the same
	                    // getImagePosts paging as a blog.
	                    CloudMobileBlog cloudMobileBlog = new CloudMobileBlog();
	                    cloudMobileBlog.setSearchResponse(resp);
	                    photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
	                    Post[] posts = cloudMobileBlog.getImagePosts(pageNumber, pageSize);
	                    for (Post post: posts) {
	                        if (post.getPhotos() != null) {
	                            for (Photo photo: post.getPhotos()) {
	                                com.galreza.stumblr.net.MobilePhoto mp = new com.galreza.stumblr.net.MobilePhoto(photo);
	                                mp.setPost(null);
	                                photos.add(mp);
	                            }
	                        }
	                    }
	                }
	                moreData = false;
	                CacheHelper.NETWORK.put(key, photos);        
	            }
             
	        } else if (mode == 13) {
	            // DeviantArt search
	            String tag = args.getString("tag");
	            String key = "devphotos."+tag+"."+pageNumber;
	            photos = (LinkedList<com.galreza.stumblr.net.MobilePhoto>) CacheHelper.NETWORK.get(key);
	            if (photos == null) {
	                // Searches by tag only. The page number is used for the key but not for the
	                // search.
	                Deviant deviant = new Deviant();
	                photos = new LinkedList<com.galreza.stumblr.net.MobilePhoto>();
	                for (SearchResult r: deviant.search(tag)) {
	                    Photo p = new Photo();
	                    Photo.AltSize original = new Photo.AltSize();
	                    Photo.AltSize thumbnail = new Photo.AltSize();
	                    original.setUrl(r.getUrl());
	                    // Full and thumbnail sizes both come from the search result's own
	                    // dimensions, unlike the fixed sizes used by other sources.
	                    original.setHeight(r.getHeight());
	                    original.setWidth(r.getWidth());
	                    thumbnail.setUrl(r.getThumbnailurl());
	                    thumbnail.setHeight(r.getThumbnailheight());
	                    thumbnail.setWidth(r.getThumbnailwidth());
	                    
	                    p.setAlt_sizes(new Photo.AltSize[] {thumbnail, original});
	                    p.setOriginal_size(original);
	                    p.setCaption(r.getAbstract());
	                    p.setPostUrl(r.getClickurl());
	                    
	                    com.galreza.stumblr.net.MobilePhoto mp = new com.galreza.stumblr.net.MobilePhoto(p);
	                    mp.setPost(null);
	                    photos.add(mp);
	                }
	                // Always one page per tag, so no further page is requested.
	                moreData = false;
	                CacheHelper.NETWORK.put(key, photos);        
	            }
             
	        }
    	} catch (Exception ex) {
    		// Also catches failures such as a missing Bundle key or a bad cast of a cached value,
    		// all of which surface as a failed task.
    		return ex;
    	}
    	return null;
    }

    /**
     * String.valueOf turns null into the text null before HTML encoding, so the caption never
     * receives a raw null. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escape(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Non-null only after a tagged-posts fetch that returned at least one post.
     */
    public Post getLast() {
        return last;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Changes what is loaded only if called before the task runs, because doInBackground reads the
     * field at that point.
     */
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
    
    /**
     * Called on the UI thread before the background work starts, so the callback sees the task
     * before any result exists.
     */
    protected void onPreExecute() {
        callback.started(this);
    }
    
    /**
     * On the UI thread, the callback is told about a failure first, then the error is logged and a
     * message shown. An IOException gives the network message, and any other exception gives the
     * generic one.
     */
    protected void onPostExecute(Exception result) {
        if (result == null) {
            callback.finished(this);
        } else {
            callback.failed(this);
            
            Log.e(getClass().getName(),  result.getMessage(), result);
            if (result instanceof IOException) {
            	BasicActivity.showMessage(context, R.string.error_network);
            } else {
            	BasicActivity.showMessage(context, R.string.error_unknown);
            }
        }
    }
}
