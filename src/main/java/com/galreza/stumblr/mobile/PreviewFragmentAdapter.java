/*
 * Supplies a ViewPager with one preview fragment per MobilePhoto in the model list. Each fragment
 * receives the photo as JSON under "photo" and its index under "position". When the gifs flag is
 * set, GIF photos get GIFPreviewFragment, and every other photo gets PreviewFragment. saveState
 * returns null, so the pager keeps no saved state for its fragments.
 */
package com.galreza.stumblr.mobile;

import android.os.Bundle;
import android.os.Parcelable;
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
    private boolean gifs;

    
    public PreviewFragmentAdapter(FragmentManager fm, ArrayList<MobilePhoto> model, boolean gifs) {
        super(fm);
        this.model = model;
        this.gifs = gifs;

    }
    
    
    public int getCount() {
        // The count follows the shared list directly, so list changes reach the pager only after
        // the adapter is notified.
        return model.size();
    }
    
    
    
    
    
    @Override
    public Parcelable saveState() {
        return null;
    }


    public Fragment getItem(int position) {
        Fragment fragment = null;

        try{
            MobilePhoto p =  model.get(position);
            
            if(this.gifs && p.isGif()) {
                fragment = new GIFPreviewFragment();
                Bundle args = new Bundle();
                args.putString("photo", JTumblr.instance.toString(p));
                args.putInt("position", position);
                fragment.setArguments(args);
            }else {
                fragment = new PreviewFragment();
                Bundle args = new Bundle();
                args.putString("photo", JTumblr.instance.toString(p));
                args.putInt("position", position);
                fragment.setArguments(args);
            }

        }catch (Exception e) {
            // On any exception the error is logged and null is returned as the fragment.
            Log.e("fragadapt", "getfrag", e);
        }
        return fragment;
    }

}
