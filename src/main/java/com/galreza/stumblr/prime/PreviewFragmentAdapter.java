/*
 * Supplies a pager with one preview fragment per MobilePhoto, each given the photo as JSON and its
 * index. A GIF gets GIFPreviewFragment only when gifs is enabled. Every other photo gets
 * PreviewFragment, which also receives the activity's arguments nested under "activityargs". Any
 * Throwable is logged and null is returned.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.lorverio.jtumblr.JTumblr;
import com.galreza.stumblr.net.MobilePhoto;

import java.util.ArrayList;

public class PreviewFragmentAdapter extends FragmentStatePagerAdapter 
{
	private ArrayList<MobilePhoto> model;
	/**
	 * When false, GIF photos are shown with the plain PreviewFragment.
	 */
	private boolean gifs;
	/**
	 * Activity arguments passed only to PreviewFragment pages; may be null, in which case nothing
	 * is nested.
	 */
	private Bundle args;
	
	public PreviewFragmentAdapter(FragmentManager fm, ArrayList<MobilePhoto> model, Bundle args, boolean gifs) 
	{
		super(fm);
		this.model = model;
		this.gifs = gifs;
		this.args = args;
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
			MobilePhoto mb = model.get(position);
			if(gifs && mb.isGif())
			{
	    		ret = new GIFPreviewFragment();
	        	// This local bundle shadows the args field; this.args below refers to the activity
	        	// arguments.
	        	Bundle args = new Bundle();
	        	args.putString("photo", JTumblr.instance.toString(mb));
	        	args.putInt("position", position);
	        	ret.setArguments(args);
			}
			else
			{
	    		ret = new PreviewFragment();
	        	Bundle args = new Bundle();
	        	args.putString("photo", JTumblr.instance.toString(mb));
	        	args.putInt("position", position);
	        	if(this.args!=null)
	        		args.putBundle("activityargs", this.args);
	        	ret.setArguments(args);
			}
		}
		catch(Throwable e)
		{
			Log.e("fragadapt", "getfrag", e);
		}
		return ret;
	}
}
