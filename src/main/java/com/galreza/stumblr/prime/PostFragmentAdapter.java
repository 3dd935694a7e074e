/*
 * Supplies a pager with one PostFragment per post in a shared list. Each fragment receives the
 * post as JSON plus its index, the two arguments PostFragment.onCreate reads. Both type branches
 * build the same fragment. If building fails, the error is logged and null is returned.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;

import java.util.ArrayList;

public class PostFragmentAdapter extends FragmentStatePagerAdapter 
{
	/**
	 * Held by reference; getCount reads its size on every call.
	 */
	private ArrayList<Post> model;
	
	public PostFragmentAdapter(FragmentManager fm, ArrayList<Post> model) 
	{
		super(fm);
		this.model = model;
	}

	@Override
	public int getCount() 
	{
		return model.size();
	}

	@Override
	public Fragment getItem(int position) 
	{
		Fragment ret = null;
		try
		{
			Post post = model.get(position);
			
			// Photo posts and all other types currently get the same fragment.
			if(Post.POST_TYPES.photo.toString().equals(post.getType()))
			{
	    		ret = new PostFragment();
	        	Bundle args = new Bundle();
	        	args.putString("post", JTumblr.instance.toString(post));
	        	args.putInt("position", position);
	        	ret.setArguments(args);
			}
			else
			{
				ret = new PostFragment();
	        	Bundle args = new Bundle();
	        	args.putString("post", JTumblr.instance.toString(post));
	        	args.putInt("position", position);
	        	ret.setArguments(args);
			}
		}
		catch(Exception e)
		{
			Log.e("fragadapt", "getfrag", e);
		}
		return ret;
	}

	@Override
	public Parcelable saveState() 
	{
		// Returns no saved state, so page fragment states are not restored after the pager is
		// recreated.
		return null;
	}

	
}
