/*
 * Supplies title suggestions from SuggestionRecord rows for a filtering text view, displaying and
 * converting each row by its title column.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.galreza.stumblr.mobile.db.SuggestionRecord;

public class SuggestionsAdapter extends SimpleCursorAdapter {
	private Context context;
	
    public SuggestionsAdapter(Context context, Cursor cursor) {
        super(context, R.layout.suggestionrow, cursor, new String[] { "title" }, new int[] { R.id.title });
        // Makes a chosen suggestion convert to its title text. The column index is read from the
        // cursor, so a cursor must be supplied.
        setStringConversionColumn(cursor.getColumnIndex("title"));
        this.context = context;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A filter query provider, when set, takes precedence over the built-in search.
        if (getFilterQueryProvider() != null) return getFilterQueryProvider().runQuery(constraint);

        Cursor cursor = null;
        // A null constraint yields a null cursor. Otherwise the match is a case-insensitive
        // substring: "Cat" becomes the pattern "%cat%" against lower(title), ordered by title.
        if (constraint != null) {
        	String s = constraint.toString();
        	s = s.toLowerCase();
            cursor = SuggestionRecord.getDao(context).find("lower(title) like ?", new String[] { "%" + s + "%" }, "title");
        }

        return cursor;
    }

    @Override
    public Object getItem(int position) {
    	return super.getItem(position);
    }
}
