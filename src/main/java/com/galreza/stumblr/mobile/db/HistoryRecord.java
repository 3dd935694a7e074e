/*
 * Records the blogs a user has visited, one row per blog name with a display title, in the history
 * table alongside the shared id, guid, sync state and timestamp columns. COLUMNS, _load and
 * setContentValues all cover the same two text columns. track is the entry point: it either
 * refreshes the existing row for a name or creates a new one.
 */
package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.net.Session;

public class HistoryRecord extends Record {
	public static final String TABLE_NAME = "history";
	
	public static final String COL_TITLE = "title";
	public static final String COL_NAME = "name";
    
    /**
     * Same layout as the bookmarks table: title and name not null, guid nullable and unique.
     */
    public static final String CREATE_STATEMENT = 
    	"CREATE TABLE IF NOT EXISTS " + 
    	TABLE_NAME + 
    	" (_id INTEGER primary key autoincrement, "
    	+ "guid TEXT UNIQUE NULL, " +  
    	"sync_state INTEGER, modified INTEGER, created INTEGER," + 
    	"  " + COL_TITLE + " text not null, " +     	
    	COL_NAME + " text not null)";
    
    public static final String[] COLUMNS = 
    { 
   		 "_id",
   		 "guid",	  		 
   		 COL_TITLE, 
         COL_NAME,
         "sync_state",
         "modified", 
         "created"
    }; 
            
    
    public HistoryRecord() {
    	super();
    }
        
    public static SimpleDAO<HistoryRecord> getDao(Context context) {
    	return new SimpleDAO<HistoryRecord>(context, TABLE_NAME, COLUMNS, HistoryRecord.class);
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

    private String name;
    
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
    	dirty = true;
	}

    

	@Override
	protected void _load(Cursor c) {
		title = c.getString(c.getColumnIndex(COL_TITLE));
		name = c.getString(c.getColumnIndex(COL_NAME));
	}

	@Override
	protected void setContentValues(ContentValues values) {
		values.put(COL_TITLE, title);
		values.put(COL_NAME, name);	    	
	}

	/**
	 * Acts only for a non-null name while today.trackblogs is not set to false. created is stamped
	 * only for a new record, so a revisited blog keeps its first-visit time while modified moves
	 * to now on every call.
	 */
	public static void track(Context context, String name, String title) {
		if (!Strings.isNull(name) && Session.getSettings(context.getApplicationContext()).getBoolean("today.trackblogs", true)) {
			SimpleDAO<HistoryRecord> dao = HistoryRecord.getDao(context.getApplicationContext());
			// existing entry for this blog is updated instead of adding a new one
			HistoryRecord rec = dao.get(COL_NAME, DatabaseUtils.sqlEscapeString(name));
			if (rec == null) {
				rec = new HistoryRecord();
				rec.setCreated(System.currentTimeMillis());
			}
			
			rec.setName(name);
			rec.setTitle(Strings.ifNull(title, name));
			
			rec.setModified(System.currentTimeMillis());
			dao.save(rec);
			
		}
	}

	/**
	 * Matches duplicates by name with a sync_state of 0, so a changed title does not make a row
	 * distinct.
	 */
	@Override
	public void getDupeFields(ContentValues values) {
		values.put(COL_NAME, name);
		values.put("sync_state", 0);				
	}
}
