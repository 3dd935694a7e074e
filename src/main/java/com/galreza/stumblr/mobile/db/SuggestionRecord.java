/*
 * Holds saved suggestion strings, one title column per row next to the shared id, guid, sync state
 * and timestamp columns. The DAO, projection and load and save methods follow the same pattern as
 * the other record types.
 */
package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SuggestionRecord extends Record {
	public static final String TABLE_NAME = "suggestion";
	
	public static final String COL_TITLE = "title";
    
    public static final String CREATE_STATEMENT = 
    	"CREATE TABLE IF NOT EXISTS " + 
    	TABLE_NAME + 
    	" (_id INTEGER primary key autoincrement, "
    	+ "guid TEXT UNIQUE NULL, " +  
    	"sync_state INTEGER, modified INTEGER, created INTEGER," + 
    	"  " + COL_TITLE + " text not null)";
    
    public static final String[] COLUMNS = 
    { 
   		 "_id",
   		 "guid",	  		 
   		 COL_TITLE, 
         "sync_state",
         "modified", 
         "created"
    }; 
            
    
    public SuggestionRecord() {
    	super();
    }
        
    public static SimpleDAO<SuggestionRecord> getDao(Context context) {
    	return new SimpleDAO<SuggestionRecord>(context, TABLE_NAME, COLUMNS, SuggestionRecord.class);
    }
    
    public static String getTableName() {
    	return TABLE_NAME;
    }
       
    
    private String title;
    
    public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
    	dirty = true;
	}


	@Override
	protected void _load(Cursor c) {
		title = c.getString(c.getColumnIndex(COL_TITLE));
	}

	@Override
	protected void setContentValues(ContentValues values) {
		values.put(COL_TITLE, title);

	}

	/**
	 * Suggestions are matched as duplicates by title alone with a sync_state of 0, since there is
	 * no other content column.
	 */
	@Override
	public void getDupeFields(ContentValues values) {
		values.put(COL_TITLE, title);
		values.put("sync_state", 0);				
	}
}
