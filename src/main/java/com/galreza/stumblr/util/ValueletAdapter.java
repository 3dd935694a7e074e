/*
 * Binds Valuelet items to rows inflated from one layout resource, filling whichever of the image,
 * first, second, third, fourth and fifth views the layout contains. An image comes from the item's
 * resource id, or from its URL through a LoadImageJob2. That job is set from cache or queued on
 * Session.thumbnailFetcher at the configured thumbnail size. Every job shares the adapter's one
 * callback, Handler and Symbiot. Each text view gets the matching field, or is emptied when that
 * field is null.
 */
package com.galreza.stumblr.util;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob2;
import com.galreza.stumblr.tasks.SimpleLoadImageCallback2;

public class ValueletAdapter extends ArrayAdapter<Valuelet> {

  private LayoutInflater           layoutInflator;
  private int                      thumbnailHeight;
  private int                      thumbnailWidth;
  private int                      viewResourceId;
  /**
   * new Handler() binds to the Looper of the thread that builds the adapter, so it must be
   * constructed on a thread with a Looper, normally the UI thread.
   */
  private Handler                  handler=new Handler();
  /**
   * One callback, posting through the handler above, serves every image job this adapter starts.
   */
  private SimpleLoadImageCallback2 callback=new SimpleLoadImageCallback2(handler);
  private Symbiot                  symbiot;

	public ValueletAdapter(Context context, int viewResourceId, int thumbnailWidth, int thumbnailHeight, Symbiot symbiot) {
    super(context, viewResourceId);
    layoutInflator=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.thumbnailHeight=thumbnailHeight;
    this.thumbnailWidth=thumbnailWidth;
    this.viewResourceId=viewResourceId;
    this.symbiot=symbiot;
  }

	@Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v=convertView;
    // Rows are reused; fields that are null on the current item are cleared.
    if (v==null) v=layoutInflator.inflate(viewResourceId, null);
    Valuelet valuelet=getItem(position);
    
    ImageView imageView;
    // A resource image is set first; when a URL is also present, the loader started below can
    // replace it.
    if (valuelet.imageResourceId!=-1) {
      imageView=(ImageView)v.findViewById(R.id.image);
      if (imageView!=null) imageView.setImageResource(valuelet.imageResourceId);
    }
    
    imageView=(ImageView)v.findViewById(R.id.image);
    if (imageView!=null) {
    	// With no URL and no resource image the image is cleared, so a reused row shows no picture from its previous
    	// item.
    	if (valuelet.imageUrl==null) { if (valuelet.imageResourceId==-1) imageView.setImageDrawable(null); }
    	else {
        LoadImageJob2 loader=new LoadImageJob2(valuelet, symbiot, imageView, valuelet.imageUrl, callback, thumbnailWidth, thumbnailHeight, false);
        if (!loader.setFromCache()) Session.thumbnailFetcher.execute(loader);
    	}
    }
    
    TextView textView;
    // Visibility is only ever set to VISIBLE. A view hidden in the layout appears once an item has
    // that field, and a later item without it leaves the view visible with empty text.
    if (valuelet.first!=null) {
      textView=(TextView)v.findViewById(R.id.first);
      if (textView!=null) {
        textView.setText(valuelet.first);
        textView.setVisibility(View.VISIBLE);
      }
    } else {
      textView=(TextView)v.findViewById(R.id.first);
      if (textView!=null) textView.setText(null);
    }
		// The second to fifth fields follow the same set-or-clear rule as the first.
		if (valuelet.second!=null) {
      textView=(TextView)v.findViewById(R.id.second);
      if (textView!=null) {
        textView.setText(valuelet.second);
        textView.setVisibility(View.VISIBLE);
      }
		} else {
      textView=(TextView)v.findViewById(R.id.second);
      if (textView!=null) textView.setText(null);
		}
		if (valuelet.third!=null) {
      textView=(TextView)v.findViewById(R.id.third);
      if (textView!=null) {
        textView.setText(valuelet.third);
        textView.setVisibility(View.VISIBLE);
      }
		} else {
      textView=(TextView)v.findViewById(R.id.third);
      if (textView!=null) textView.setText(null);
		}
		if (valuelet.fourth!=null) {
      textView=(TextView)v.findViewById(R.id.fourth);
      if (textView!=null) {
        textView.setText(valuelet.fourth);
        textView.setVisibility(View.VISIBLE);
      }
		} else {
      textView=(TextView)v.findViewById(R.id.fourth);
      if (textView!=null) textView.setText(null);
		}
		if (valuelet.fifth!=null) {
      textView=(TextView)v.findViewById(R.id.fifth);
      if (textView!=null) {
        textView.setText(valuelet.fifth);
        textView.setVisibility(View.VISIBLE);
      }
		} else {
      textView=(TextView)v.findViewById(R.id.fifth);
      if (textView!=null) textView.setText(null);
		}

    return v;
  }
}
