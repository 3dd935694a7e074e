/*
 * Adapts suggestion rows into a list of titles and filters them as the user types: a filter query
 * provider, if set, handles the query, otherwise the suggestion DAO runs a case-insensitive
 * substring match on title, ordered by title.
 */
package com.galreza.stumblr.prime;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SuggestionRecord;

public class SuggestionsAdapter extends SimpleCursorAdapter {
    private Context context;
    
    public SuggestionsAdapter (Context context, Cursor c) {
        super(context, R.layout.suggestionrow, c, 
                new String[] {"title"},
                new int[] {R.id.title});
        // Chosen rows turn into text through the title column's index in the initial cursor.
        this.setStringConversionColumn(c.getColumnIndex("title"));
        this.context = context;
    }
    
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        Cursor cursor = null;
        if (constraint == null) {
            return cursor;
        }
        
        String param = constraint.toString().toLowerCase();
        
        String where = "lower(title) like ?";
        // Wraps the lowercased text in % wildcards, so typing "Ab" matches any title containing
        // "ab" in any case.
        String[] whereArgs = new String[]{ "%" + param + "%"};
        SimpleDAO<SuggestionRecord> dao = SuggestionRecord.getDao(this.context);
        cursor = dao.find(where, whereArgs, "title");
        return cursor;
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }
    
    
    
}
