package com.lorverio.jtumblr;

import android.content.Context;

import com.lorverio.android.util.Strings;
import com.galroto.search.Instagram;
import com.galroto.search.InstagramUser;
import com.galreza.stumblr.net.MobileBlog;

import java.io.UnsupportedEncodingException;

/**
 * Adapts an InstagramUser to MobileBlog, keyed by username.
 */
public class BlogInstagram extends MobileBlog
{
    InstagramUser user;
    /**
     * True when the user was loaded from a stored copy. While it is true, refresh fetches the user
     * again.
     */
    public boolean fromFile = false;
    
    public BlogInstagram(InstagramUser user)
    {
        super(user.getUsername());
        this.user = user;
    }

    public InstagramUser getUser()
    {
        return user;
    }

    @Override
    public String getTitle()
    {
        // Title, name and long name all make the same choice between full name and username.
        return Strings.ifNull(user.getFull_name(),user.getUsername());
    }

    @Override
    public String getName()
    {
        return Strings.ifNull(user.getFull_name(),user.getUsername());
    }

    @Override
    public String getLongName()
    {
        return Strings.ifNull(user.getFull_name(),user.getUsername());
    }

    @Override
    public String getDescription()
    {
        return user.getBio();
    }

    @Override
    public String getAvatarUrl()
    {
        return user.getProfile_picture();
    }

    @Override
    public String getSmallAvatarUrl()
    {
        return user.getProfile_picture();
    }

    @Override
    public String getTinyAvatarUrl()
    {
        return user.getProfile_picture();
    }
    
    /**
     * Does nothing unless fromFile is set. Otherwise it replaces the user with a copy fetched by
     * id and, once a copy arrives, clears the flag, so later calls make no request.
     */
    public void refresh(Context context) throws UnsupportedEncodingException
    {
        if(fromFile)
        {
            InstagramUser fetched = null;
            try
            {
                fetched = Instagram.instance.getUser(context, user.getId()).getData();
            }
            catch(NullPointerException e)
            {
                // getUser returns null when the request fails; keep the stored copy.
            }
            if(fetched != null)
            {
                this.user = fetched;
                fromFile = false;
            }
        }
    }
}
