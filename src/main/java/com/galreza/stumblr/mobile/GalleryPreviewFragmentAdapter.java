/*
 * Turns Gallery's shared photo list into pager fragments. An entry with id -1 becomes an ad
 * fragment with no arguments, and every other photo becomes a preview fragment given the photo as
 * Service500 serializes it, plus its index.
 */
package com.galreza.stumblr.mobile;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.galroto.px.Photo500;
import com.galroto.px.Service500;

import java.util.ArrayList;

public class GalleryPreviewFragmentAdapter extends FragmentStatePagerAdapter {

	private ArrayList<Photo500> model;

	public GalleryPreviewFragmentAdapter(FragmentManager fragmentManager,  ArrayList<Photo500> photoset) {
		super(fragmentManager);
		this.model = photoset;

	}

	public Parcelable saveState() {

		// Returning null means no fragment state is saved with the pager.
		return null;
	}

	@Override
	public int getCount() {

		
		
		// Reads the shared list live, so Gallery calls notifyDataSetChanged after each change.
		return model.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment frag = null;
		try {
			Photo500 photo = model.get(position);
			if (photo.getId()==-1){
				frag = new AdPhoto500PreviewFragment();	
				 
				
			}
			else {
			frag = new Photo500PreviewFragment();
			Bundle bundle = new Bundle();
			bundle.putString("photo", Service500.instance.toString(photo));
		
			
			bundle.putInt("position", position);

			frag.setArguments(bundle);
			}
			

		} catch (Exception e) {
			// On any failure the error is logged and null is returned.
			Log.e("fragadapt", "getfrag", e);
		}
		return frag;
	}

}
