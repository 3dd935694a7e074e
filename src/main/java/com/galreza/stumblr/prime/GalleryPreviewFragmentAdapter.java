/*
 * Supplies pager pages from a shared list of Photo500 items, one page per entry. Photos get a
 * preview page that receives the photo serialized by Service500 plus its index. saveState returns
 * null, so no page state is saved.
 */
package com.galreza.stumblr.prime;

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

	public GalleryPreviewFragmentAdapter(FragmentManager fm,
			ArrayList<Photo500> model) {
		super(fm);
		this.model = model;
	}

	@Override
	public int getCount() {
		return model.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		try {
			Photo500 photo500 = model.get(position);
			// An id of -1 marks an entry that gets an ad page with no arguments.
			if (photo500.getId() == -1) {
				fragment = new AdPhoto500PreviewFragment();
			} else {
				fragment = new Photo500PreviewFragment();
				Bundle args = new Bundle();
				args.putString("photo", Service500.instance.toString(photo500));
				args.putInt("position", position);
				fragment.setArguments(args);
			}
		} catch (Exception cause) {
			Log.e("fragadapt", "getfrag", cause);
			// Any failure, such as an out-of-range position, yields an empty Fragment so the pager
			// still gets a page.
			fragment = new Fragment();
		}
		return (fragment);
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}
