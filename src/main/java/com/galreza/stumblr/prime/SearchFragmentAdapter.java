/*
 * Pager adapter that builds one search fragment per model entry, creating each by reflection from
 * a class name and passing every fragment the same search term. Page titles come from the entries.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.lorverio.android.util.Tuple;

import java.util.ArrayList;

public class SearchFragmentAdapter extends FragmentStatePagerAdapter
{
	private ArrayList<Tuple<Integer, String, String>> model;
	private String term;

	public SearchFragmentAdapter(FragmentManager fm, String term, ArrayList<Tuple<Integer, String, String>> model)
	{
		super(fm);
        this.model = model;
        this.term = term;
	}

    @Override
    public int getCount()
    {
    	return this.model.size();
    }

    @Override
    public Fragment getItem(int position)
    {
    	Fragment item = null;
    	try
    	{
            Tuple<Integer, String, String> entry = this.model.get(position);
            // The entry's second element must name a Fragment class with a public no-argument
            // constructor; any failure is logged and null is returned for that page.
            item = (Fragment) Class.forName(entry.second).newInstance();
            Bundle args = new Bundle();
            args.putString("term", this.term);
            item.setArguments(args);
    	}
    	catch(Exception e)
    	{
    		Log.e("fragadapt", "getfrag", e);
    	}
    	
        return item; 	
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
    	CharSequence pagetitle = "";
    	
    	try
    	{
            Tuple<Integer, String, String> entry = this.model.get(position);
            // The title is the entry's first element; on an out-of-range position the error is
            // logged and the empty title is returned.
            pagetitle = entry.first;
    	}
    	catch(Exception e)
    	{
    		Log.e("fragadapt", "getfrag", e);
    	}

    	return pagetitle;
    }

    @Override
    public Parcelable saveState()
    {
        // Returning null means the pager stores no fragment state to restore.
        return null;
    }
}
