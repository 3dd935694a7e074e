/*
 * Inflates a preview image and opens a Play Store listing in whatever app handles a view intent
 * when the image is tapped.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galreza.stumblr.mobile.R;

public class AdPhoto500PreviewFragment extends BasicFragment implements View.OnClickListener {
	private View mContentView;
	private ImageView preview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With a null parent, the layout_* attributes on the layout's root are not applied; the
		// returned view is attached by the fragment's host.
		mContentView = inflater.inflate(R.layout.brilliance_adpreviewfragment, null);

		preview=(ImageView)mContentView.findViewById(R.id.preview);
		preview.setOnClickListener(this);

		return mContentView;
	}

	@Override
	public void onClick(View view) {
		// Compares by reference against the stored preview, so only that view's clicks launch the
		// store link.
		if (view==preview) {
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.galroto.tablet");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
