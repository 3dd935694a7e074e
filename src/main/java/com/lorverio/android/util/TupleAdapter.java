/*
 * Renders Tuple items added through the ArrayAdapter methods. getView inflates the given row
 * layout or reuses a recycled row, then writes first and second into the two TextViews found by
 * id. The tuple's id is not shown.
 */
package com.lorverio.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows Tuples in a layout, first and second in two of its TextViews.
 */
public class TupleAdapter<A, B, C> extends ArrayAdapter<Tuple<A, B, C>> {

	private LayoutInflater layoutInflater;
	private int viewResourceId;
	private int firstId;
	private int secondId;

	public TupleAdapter(Context context, int viewResourceId, int firstId, int secondId) {
		super(context, viewResourceId);
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.viewResourceId = viewResourceId;
		this.firstId = firstId;
		this.secondId = secondId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Passing false for attachToRoot lets the row take the parent's layout params while
			// the list adds the row itself.
			v = layoutInflater.inflate(viewResourceId, parent, false);
		}
		Tuple<A, B, C> tuple = getItem(position);
		setText(v, firstId, tuple.first);
		setText(v, secondId, tuple.second);
		return v;
	}

	private static void setText(View row, int id, Object value) {
		TextView textView = (TextView) row.findViewById(id);
		if (textView != null) {
			// Every call overwrites the text, which recycled rows need; a null value shows as
			// empty.
			textView.setText(value == null ? "" : String.valueOf(value));
		}
	}
}
