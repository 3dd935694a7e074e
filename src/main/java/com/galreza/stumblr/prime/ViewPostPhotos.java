/*
 * Shows the photos of one post, passed in as JSON, in a full-screen pager. The inner adapter
 * builds a GIF or a static preview fragment for each page. shouldScroll and onBackPressed locate
 * the current page's view through its R.id.handle tag, so the page's sliding drawer and zoomable
 * image take priority over paging and over leaving the screen.
 */
package com.galreza.stumblr.prime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SlidingDrawer;

import com.lorverio.android.ui.TouchImageView;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.view.util.AstrientViewPager;
import com.galreza.stumblr.view.util.ScrollChecker;

import java.util.ArrayList;

public class ViewPostPhotos extends BasicActivity implements
AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener, View.OnClickListener, ScrollChecker {

	/**
	 * One MobilePhoto per photo of the post, in the post's order, shared with the adapter.
	 */
	private ArrayList<MobilePhoto>
	model = new ArrayList<MobilePhoto>();

	private Post
	post;

	private AstrientViewPager
	fragmentViewPager;

	private FragmentAdapter
	fragmentAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.overridePendingTransition(

				R.anim.fadein,
				R.anim.fadeout);

		setContentView(R.layout.activity_viewphotopager);

		final Bundle extras = getIntent().getExtras();

		try {

			post = JTumblr.instance.parseString(
					extras.getString("post"), Post.class);

			// If parsing fails, the model stays empty and the pager shows no pages.
			for(final Photo photo: post.getPhotos())

				model.add(new MobilePhoto(photo));

			} catch (Exception e){

				Log.e(getClass().getName(),
						"viewm", e);
				showMessage(e.getMessage());

				}

		fragmentViewPager =

				(AstrientViewPager) findViewById(

						R.id.fragmentpager);

		fragmentViewPager.setScrollChecker(this);

		final SharedPreferences
		preferences = Session.getSettings(this);

		// GIF playback is on when the setting has never been stored.
		final boolean
		gifs = preferences.getBoolean("browse.gifsupport", true);

		fragmentAdapter =

				new FragmentAdapter(

						getSupportFragmentManager(),
						model, gifs);

		fragmentViewPager.setAdapter(fragmentAdapter);

		fragmentViewPager.setOnPageChangeListener(this);

		}

	@Override
	public void onPageScrollStateChanged(
			int arg0) {
		}

	@Override
	public void onPageScrolled(
			int arg0,
			float arg1,
			int arg2) {
		}

	@Override
	public void onPageSelected(
			int page) {
		}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1,
			int arg2, long arg3) {
		}

	/**
	 * Allows a page swipe only when the current page's drawer is closed and its preview cannot
	 * move for this event; for example, a zoomed image that can still pan keeps the gesture. If no
	 * page view is found, it returns true.
	 */
	@Override
	public boolean shouldScroll(
			MotionEvent event) {

		try{

			View

			view = fragmentViewPager.getFocusedChild(),

			temp;

			// find the active child

			final int stop =

					fragmentViewPager.getChildCount();

			for(int i = 0; i < stop; i++){

				temp = fragmentViewPager
						.getChildAt(i);

				if(temp != null){

					temp = temp.findViewById(R.id.fragmentmain);

					if(temp != null)
					if(temp.getTag(R.id.handle)

							==

							Integer.valueOf(fragmentViewPager.getCurrentItem())){

							view = temp;

							break;

							}

					}

				}

			if(view != null){

				final TouchImageView
				preview = (TouchImageView)

						view.findViewById(R.id.preview);

				final SlidingDrawer
				drawer = (SlidingDrawer)

						view.findViewById(R.id.slidingDrawer1);

				if(!(

						(drawer != null

						&& drawer.isOpened()) ||

						(preview != null

						&& preview.canMove(event)))){

					return true;

					}

				return false;

				}

			} catch (Exception e){

				Log.e("viewblog", "roll", e);

				}

		return true;
		}

	@Override
	public void onClick(View view) {
		}

	/**
	 * Back first moves an open drawer's info pager to item 1, then closes the drawer, and only
	 * after that leaves the activity.
	 */
	@Override
	public void onBackPressed(){

		try {

		View
		view = fragmentViewPager.getFocusedChild(), temp;

		if(view == null){

			final Integer
			position = fragmentViewPager.getCurrentItem();

		final int stop =

				fragmentViewPager.getChildCount();

			for(int i = 0; i < stop; i++){

			temp = fragmentViewPager.getChildAt(i)

				.findViewById(R.id.fragmentmain);

			if(
					temp != null

				&&	position.equals(temp.getTag(R.id.handle))){

					view = temp;

					break;
					}

				}

			} else {

			view = view.findViewById(R.id.fragmentmain);

			}

		if(view != null){

			final SlidingDrawer
			drawer = (SlidingDrawer)

				view.findViewById(R.id.slidingDrawer1);

			if(drawer != null && drawer.isOpened()){

		final ViewPager
		viewPager = (ViewPager)

				drawer.findViewById(R.id.infopager);

		if(viewPager.getCurrentItem() != 1){

			viewPager.setCurrentItem(1);

			return;

		} else {

			drawer.close();

			return;
			}

				}

			}

	} catch (Exception e){

		Log.e("ViewPhoto", "backpressed", e);
		}

		super.onBackPressed();
		}

	/**
	 * A state-saving pager adapter whose page count follows the size of the shared photo list.
	 */
	class FragmentAdapter
	extends FragmentStatePagerAdapter {

		private ArrayList<MobilePhoto>
		model;

		private boolean
		gifs;

		public FragmentAdapter(

				FragmentManager fm,
				ArrayList<MobilePhoto> model, boolean gifs) {

			super(fm);

			this.model = model;

			this.gifs = gifs;
			}

		@Override
		public int getCount() {

			return model.size();
			}

	    /**
	     * Chooses GIFPreviewFragment only when GIF support is on and the photo is a GIF. Both
	     * fragment types receive the photo JSON, the post JSON and the position, and the method
	     * returns null if building them throws.
	     */
	    @Override
	    public Fragment getItem(
	    		int position) {

	    	Fragment

	    	fragment = null;

	    	try{

	    	final MobilePhoto
	    	photo = model.get(position);

	    	if(gifs && photo.isGif()){

	        fragment =

	        		new GIFPreviewFragment();

	        final Bundle
	        args = new Bundle();

	        args.putString("photo",

	        		JTumblr.instance.toString(photo));

	        args.putString("post",

		        		JTumblr.instance.toString(post));

	        args.putInt("position", position);

	        fragment.setArguments(args);

	        } else {

	    	fragment =

	        		new PreviewFragment();

	        final Bundle
		        args = new Bundle();

		        args.putString("photo",

		        		JTumblr.instance.toString(photo));

		        args.putString("post",

			        		JTumblr.instance.toString(post));

		        args.putInt("position", position);

	        fragment.setArguments(args);

	        }

	    	} catch(Exception e){

	    		Log.e("fragadapt", "getfrag", e);

	    		}

	    	return fragment;
	    	}

	    }

	}
