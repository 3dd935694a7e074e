/*
 * Pager adapter over a growing list of views: each view is its own page key, added to the
 * container when the pager asks for its position and removed when the pager drops it.
 */
package com.galreza.stumblr.view.util;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of ready-made views, in the order they were added.
 */
public class ViewAdapter extends PagerAdapter {

	private final List<View> views = new ArrayList<View>();

	public void add(View view) {
		views.add(view);
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A view that still has a parent is not added again, since addView rejects a child that
		// already has one.
		if (view.getParent() == null) {
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
