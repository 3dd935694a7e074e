/*
 * TextView whose setText passes every text through an optional case change and an optional weave
 * before display. Both options, and a font asset, are read from XML attributes in the inflating
 * constructors or set later through the public setters. Each option setter re-sets the current
 * text, so the change shows at once.
 */
package com.galreza.stumblr.view.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;

public class SmartTextView extends TextView {

	private static final String TAG = "TextView";
	private String transform;
	private String weave;
	
	public SmartTextView(Context context) {
		super(context);
	}

	public SmartTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomFont(context, attrs);
		setTransform(context, attrs);
		setWeave(context, attrs);
	}
	
	public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
		setTransform(context, attrs);
		setWeave(context, attrs);
	}
	
	private void setTransform(Context ctx, AttributeSet attrs) {
		TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.SmartTextView);
		transform = attributes.getString(1);
		attributes.recycle();
		// The super constructor may set text while transform is still null, so setting it again
		// applies the attribute to that text.
		setText(getText());
	}
	
	public boolean setTransform(String transform) {
		this.transform = transform;
		setText(getText());
		return true;
	}
	
	private void setWeave(Context ctx, AttributeSet attrs) {
		TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.SmartTextView);
		weave = attributes.getString(2);
		attributes.recycle();
		setText(getText());
	}
	
	public boolean setWeave(String weave) {
		this.weave = weave;
		setText(getText());
		return true;
	}
	
	private CharSequence transform(CharSequence in) {
		CharSequence ret = in;
		if (in!=null) {
			if (transform!=null) {
				// Matched ignoring case, so "Uppercase" also works, and "Hello" becomes "HELLO".
				// Any other value leaves the case as is.
				if ("uppercase".equalsIgnoreCase(this.transform)) {
					ret = String.valueOf(in).toUpperCase();
				} else if ("lowercase".equalsIgnoreCase(this.transform)) {
					ret = String.valueOf(in).toLowerCase();
				}
			}
			// Applied after the case change: the library helper splits the text, and the parts are
			// joined again with weave between them.
			if (weave!=null) {
				String[] parts = Strings.split(String.valueOf(ret), 1);
				ret = Strings.join(parts, 0, parts.length, weave);
			}
		}
		return ret;
	}
	
	@Override
	public void setText(CharSequence in, BufferType type) {
		CharSequence s = transform(in);
		super.setText(s, type);
	}

	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.SmartTextView);
		String fontAsset = attributes.getString(0);
		setCustomFont(ctx, fontAsset);
		attributes.recycle();
	}

	/**
	 * Loads fonts/<asset>.ttf from the assets, so "Roboto" gives fonts/Roboto.ttf. A null asset
	 * keeps the font and returns true. A load failure is logged and returns false, with the
	 * typeface unchanged.
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		if (asset!=null) {
			Typeface tf = null;
			try {
				tf = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + asset + ".ttf");
			} catch (Exception e) {
				Log.e(TAG, "Could not get typeface " + asset, e);
				return false;
			}
	
			setTypeface(tf);
		}
		return true;
	}

}
