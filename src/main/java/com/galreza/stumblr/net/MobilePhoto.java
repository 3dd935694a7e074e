/*
 * Wraps a parsed Photo and, on each setPhoto call, chooses which of its sizes serve as thumbnail,
 * middle preview and largest image. Most getters pass straight through to the wrapped photo. The
 * size choices, the gif flag and the lazily built author line are held in fields here. getURL
 * picks a size to fit a given display area, and getSafeName turns the original URL into a file
 * name.
 */
package com.galreza.stumblr.net;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.lorverio.android.util.Strings;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.view.util.Days;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnore;

public class MobilePhoto
    extends Photo
{
    /**
     * The smallest alt size above 200x200, or the first alt size when none qualifies; backs
     * getThumbnailUrl.
     */
    private Photo.AltSize smallest;
    /**
     * The smallest alt size that is at least 480 on both sides, falling back to the first alt
     * size; backs getMidUrl.
     */
    private Photo.AltSize midThumb;
    /**
     * The largest alt size by area, or the original size when setPhoto's override applies; backs
     * getPreviewUrl and getURL.
     */
    private Photo.AltSize largest;
    private boolean       alreadyQueued = false;
    private Bitmap thumbnail;
    private Photo photo;
    private boolean       gif;
    private String authorLine;
    private Post post;

    public MobilePhoto()
    {
        ;
    }
    
    public MobilePhoto(Photo photo)
    {
        setPhoto(photo);
    }

    public Post getPost() {
		return post;
	}

	public void setPost(Post post) {
		this.post = post;
	}

	public Photo getPhoto()
    {
        return photo;
    }
    
    public String getSafeName()
    {
    	String safeName = null;
    	try {
        	URL url = new URL(getOriginalUrl());
        	safeName = url.getFile();
    	} catch (Exception e) {
    		;
    	}
    	
    	if (Strings.isNull(safeName)) {
    		safeName = String.valueOf(getOriginalUrl().hashCode());
    	}
    	
    	// The check ignores case, so ".JPG" is kept, while any other ending such as ".png" gets
    	// ".jpg" added after it.
    	if (!safeName.toLowerCase().endsWith(".jpg")) {
    		safeName += ".jpg";
		}
    	
    	// Replaces plus, percent, hash, question mark, ampersand, angle brackets, asterisk, colon,
    	// space, slash and pipe with underscores.
    	safeName = safeName.replaceAll("[\\+%#\\?\\&\\>\\<\\*\\: \\/|]", "_");
    	
    	return safeName;
    }

    public void setPhoto(Photo photo)
    {
        this.photo = photo;
        // With no alt sizes, all three choices stay null and gif keeps its previous value.
        if (photo.getAlt_sizes() != null && photo.getAlt_sizes().length > 0)
        {
            smallest = photo.getAlt_sizes()[0];
            largest = smallest;
            midThumb = largest;
            for (AltSize size : photo.getAlt_sizes())
            {
                if (size.getHeight() * size.getWidth() > largest.getHeight() * largest.getWidth())
                {
                    largest = size;
                }
                // A size replaces smallest only if it is both smaller and above 40000 pixels, so a
                // first entry already under that can never be replaced. With sizes 1280x960,
                // 500x375, 250x188 and 100x75, largest ends as 1280x960 and smallest as 250x188,
                // because 100x75 is only 7500 pixels.
                if (size.getHeight() * size.getWidth() < smallest.getHeight() * smallest.getWidth() && size.getHeight() * size.getWidth() > 200 * 200)
                {
                    smallest = size;
                }

                // Both sides must be at least 480 and strictly smaller than the current pick. In
                // the example above no entry qualifies (375 is under 480), so midThumb stays
                // 1280x960.
                if(size.getHeight() >= 480 &&  size.getWidth() >= 480 && size.getHeight() < midThumb.getHeight() && size.getWidth() < midThumb.getWidth()) 
                {
                	midThumb = size;
                }
            }
            Photo.AltSize originalSize = photo.getOriginal_size() ;
            // An original image hosted on tumblr.com with fewer than 640000 pixels replaces
            // largest, even when an alt size was bigger.
            if(originalSize != null && originalSize.getUrl().indexOf("tumblr.com") > -1 && originalSize.getHeight()*originalSize.getWidth() < 800*800) {
                largest = originalSize;
            }
            // The gif flag follows largest's URL; if reading it throws, the flag keeps its
            // previous value.
            try {
            	gif = largest.getUrl().endsWith(".gif");
            } catch (Exception e) {
            	     	
            }
        }
    }

    public boolean isAlreadyQueued()
    {
        return alreadyQueued;
    }

    public void setAlreadyQueued(boolean alreadyQueued)
    {
        this.alreadyQueued = alreadyQueued;
    }

    /**
     * Keeps the decoded bitmap out of Jackson serialization.
     */
    @JsonIgnore
    public Bitmap getThumbnail()
    {
        return thumbnail;
    }

    @Override
    public String getTags()
    {
        return photo.getTags();
    }

    @JsonIgnore
    public void setThumbnail(Bitmap thumbnail)
    {
        this.thumbnail = thumbnail;
    }

    @Override
    public Photo.AltSize getOriginal_size()
    {
        return photo.getOriginal_size();
    }

    @Override
    public String getCaption()
    {
        return photo.getCaption();
    }

    @Override
    public Photo.AltSize[] getAlt_sizes() 
    {
        return photo.getAlt_sizes();
    }

    public String getThumbnailUrl() 
    {
        return smallest.getUrl();
    }

    public String getOriginalUrl() 
    {
        return photo.getOriginal_size().getUrl();
    }

    public String getPreviewUrl()
    {
        return largest.getUrl();
    }
    
    public AltSize getLargest() {
		return largest;
	}

	public String getMidUrl() 
    {
        return midThumb.getUrl();
    }

    @Override
    public HashSet<String> getRebloggers(String userAgent) throws IOException
    {
        return photo.getRebloggers(userAgent);
    }

    public CharSequence getAuthorLine(Resources res)
    {
        // The line is built once, on the first call made while a post is set, and reused
        // afterwards even if the post or locale changes. Post timestamps are in seconds, hence the
        // multiplication by 1000.
        if (authorLine == null && post != null) {
        	String date = Days.getDaysString(res, post.getTimestamp() * 1000l, Locale.getDefault());
    		authorLine = date + " - " + post.getBlog_name();
        }
        return authorLine;
    }

	public boolean isGif() {
		return gif;
	}

	public void setGif(boolean gif) {
		this.gif = gif;
	}
	
	/**
	 * Returns the alt size with the fewest pixels that still exceeds width*height, falling back to
	 * largest when none does. Example: asking for 400x400 (160000) from 1280x960 (largest,
	 * skipped), 500x375 and 250x188 returns 500x375, at 187500 pixels.
	 */
	public String getURL(int width, int height) {
		AltSize best = null;
		for(AltSize as: photo.getAlt_sizes()) {
			// The comparison is by reference, so when the original size was made largest nothing
			// matches here and every alt size is considered.
			if(as == largest) {
				continue;
			}
			if(as.getHeight() * as.getWidth() > width * height) {
				if(best == null || as.getHeight() * as.getWidth() < best.getWidth() * best.getHeight()) {
					best = as;
				}
			}
		}
		if(best == null) {
			return largest.getUrl();
		}
		else {
			return best.getUrl();
		}		
	}

	@Override
	public String getUsername()
	{
		return photo.getUsername();
	}

	@Override
	public void setUsername(String username)
	{
		photo.setUsername(username);
	}

	@Override
	public String getUserAvatarUrl()
	{
		return photo.getUserAvatarUrl();
	}

	@Override
	public void setUserAvatarUrl(String userAvatarUrl)
	{
		photo.setUserAvatarUrl(userAvatarUrl);
	}

	@Override
	public String getUserDisplayName()
	{
		return photo.getUserDisplayName();
	}

	@Override
	public void setUserDisplayName(String userDisplayName)
	{
		photo.setUserDisplayName(userDisplayName);
	}

	@Override
	public Type getType()
	{
		return photo.getType();
	}

	@Override
	public void setType(Type type)
	{
		photo.setType(type);
	}

	@Override
	public String getUserGuid()
	{
		return photo.getUserGuid();
	}

	@Override
	public void setUserGuid(String userGuid)
	{
		photo.setUserGuid(userGuid);
	}
}
