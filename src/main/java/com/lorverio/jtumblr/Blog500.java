/*
 * Presents a User as a MobileBlog: the username goes to the superclass, while title, name and long
 * name all return the full name and the description returns the about text.
 */
package com.lorverio.jtumblr;

import com.galroto.px.User;
import com.galreza.stumblr.net.MobileBlog;

public class Blog500 extends MobileBlog
{
    User user;
    
    public Blog500(User user)
    {
        super(user.getUsername());
        this.user = user;
    }

    public User getUser()
    {
        return user;
    }

    @Override
    public String getTitle()
    {
        return user.getFullname();
    }

    @Override
    public String getName()
    {
        return user.getFullname();
    }

    @Override
    public String getLongName()
    {
        return user.getFullname();
    }

    @Override
    public String getDescription()
    {
        return user.getAbout();
    }

    @Override
    public String getAvatarUrl()
    {
        // All three avatar getters return the same userpic URL, so the small and tiny sizes do not
        // differ.
        return user.getUserpic_url();
    }

    @Override
    public String getSmallAvatarUrl()
    {
        return user.getUserpic_url();
    }

    @Override
    public String getTinyAvatarUrl()
    {
        return user.getUserpic_url();
    }
}
