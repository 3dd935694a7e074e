/*
 * Fragment that shows one preview image and, when the image is tapped, opens a fixed store listing
 * through an ACTION_VIEW intent. onCreateView inflates the layout and keeps the ImageView, and
 * onClick compares the click source against that stored reference.
 */
package com.galreza.stumblr.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AdPhoto500PreviewFragment extends BasicFragment implements View.OnClickListener {
	
    private View mContentView;
    private ImageView preview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        // Inflated with a null parent, so the root view gets no layout params from the container.
        mContentView = inflater.inflate(R.layout.brilliance_adpreviewfragment, null);
        preview = (ImageView) mContentView.findViewById(R.id.preview);
        preview.setOnClickListener(this);
        return mContentView;
    }

	@Override
	public void onClick(View src) {
		if (src == preview){
	        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.partnerapp");
	        Intent it = new Intent(Intent.ACTION_VIEW, uri);
	        startActivity(it);
		}
		
	}

}
