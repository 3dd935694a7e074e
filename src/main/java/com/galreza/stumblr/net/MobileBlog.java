/*
 * Adapts a Tumblr Blog for the app's views. When a Blog is wrapped, most getters delegate to it;
 * otherwise they use the fields inherited from Blog, with the name given to the constructor. It
 * also carries view state (page number, queued flag, thumbnail). Its network helpers fetch
 * avatars, image posts and the following set through JTumblr.instance, and the following set is
 * cached in CacheHelper.NETWORK. The avatar, post and following helpers dereference blog, so the
 * name-only constructor needs a subclass that overrides them.
 */
package com.galreza.stumblr.net;

import android.graphics.Bitmap;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class MobileBlog extends Blog {

    private Blog  blog;
    private int   pageNumber;
    private boolean alreadyQueued = false;
    private Bitmap  thumbnail;

	public MobileBlog(String name) {
		super();
		this.name = name;
	}
	
	public MobileBlog(Blog blog) {
        super();
        this.blog = blog;
        this.name = blog.getName();
    }

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public Blog getBlog() {
		return blog;
	}

	public void setBlog(Blog blog) {
		this.blog = blog;
	}
	
    public boolean isAlreadyQueued() {
        return alreadyQueued;
    }

    public void setAlreadyQueued(boolean alreadyQueued) {
        this.alreadyQueued = alreadyQueued;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
    
	@Override
	public String getUrl() {
		return blog == null?url:blog.getUrl();
	}

	@Override
	public String getTitle() {
		// Falls back from the wrapped title to the wrapped name, then to "..." when the result is
		// still null.
		return Strings.ifNull(blog==null?name:Strings.ifNull(blog.getTitle(),blog.getName()), "...");
	}

	@Override
	public int getPosts() {
		return blog==null?posts:blog.getPosts();
	}

	@Override
	public String getName() {
		// Returns the long form, so a blog named "staff" reports "staff.tumblr.com".
		return getLongName();
	}
	
	public String getLongName() {
		if (name == null) return name;
		// The case-insensitive check keeps the suffix from being added twice, and a null name is
		// returned as is.
		if (name.toLowerCase().endsWith(".tumblr.com")) return name;
		return name + ".tumblr.com";
	}

	@Override
	public long getUpdated() {
		return blog==null?updated:blog.getUpdated();
	}

	@Override
	public String getDescription() {
		return blog==null?description:blog.getDescription();
	}

	@Override
	public boolean isAsk() {
		return blog==null?ask:blog.isAsk();
	}

	@Override
	public boolean isAsk_anon() {
		return blog==null?ask_anon:blog.isAsk_anon();
	}

	@Override
	public boolean isShare_likes() {
		return blog==null?share_likes:blog.isShare_likes();
	}

	@Override
	public int getLikes() {
		return blog==null?likes:blog.getLikes();
	}
	
    public String getAvatarUrl() {
        return JTumblr.instance.getBlogAvatarURL(blog.getName(),JTumblr.AvatarSize.HUGE);
    }
    
    public String getSmallAvatarUrl() {
        return JTumblr.instance.getBlogAvatarURL(blog.getName(),JTumblr.AvatarSize.DEFAULT);
    }
    
    public String getTinyAvatarUrl() {
        return JTumblr.instance.getBlogAvatarURL(blog.getName(),JTumblr.AvatarSize.MEDIUM);
    }
    
    // fetches in pages of 20 posts, then the remainder
    public Post[] getImagePosts(int max) throws JsonParseException, JsonMappingException, IOException {
        ArrayList<Post> all = new ArrayList<Post>(max);
        // For max 45: two full calls at offsets 0 and 20, then one call for the remaining 5 at
        // offset 40.
        int shouldRun = max / 20;
        int i = 0;
        for (; i < shouldRun; i++) {
            Post[] posts = JTumblr.instance.getImagePosts(blog.getName(),i * 20,20);
            all.addAll(Arrays.asList(posts));
        }
        int remainder = max % 20;
        if (remainder > 0) {
            Post[] posts = JTumblr.instance.getImagePosts(blog.getName(),(i) * 20,remainder);
            all.addAll(Arrays.asList(posts));
        }
        return all.toArray(new Post[0]);
    }
    

    public Post[] getImagePosts(int pageNumber, int perPage) throws JsonParseException, JsonMappingException, IOException {
        // The offset counts posts, so page 2 at 10 per page starts at post 20.
        return JTumblr.instance.getImagePosts(blog,pageNumber * perPage, perPage);
    }

    public HashSet<String> getFollowing() throws IOException {
    	
    	String url = blog.getUrl();
        if (url == null) {
        	// Without a URL, one is built from the blog name.
        	url = "http://" + blog.getName() + ".tumblr.com";
        }
    	
        // The key depends only on the URL's hash, so each blog's set is fetched once and then
        // served from the cache.
        final String key = "f." + url.hashCode();
        HashSet<String> following = (HashSet<String>) CacheHelper.NETWORK.get(key);
        
        if (following == null) {
            following = JTumblr.instance.getFollowing(url, "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");
            CacheHelper.NETWORK.put(key, following);
        }
        
        return following;
    }

}
