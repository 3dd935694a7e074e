/*
 * Keeps a table of bookmarked blogs, each row a name and a display title, on top of the id, guid,
 * sync state and timestamp columns shared by the other record tables. CREATE_STATEMENT defines the
 * table, COLUMNS is the projection handed to the DAO that getDao builds, and _load and
 * setContentValues move the two text fields between cursor, object and ContentValues. The title
 * and name setters raise the inherited dirty flag, and track adds a row when blog tracking is
 * enabled.
 */
package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.net.Session;

public class BookmarkRecord extends Record {
	
	public static final String TABLE_NAME = "bookmarks";
	
	public static final String COL_TITLE = "title";
	public static final String COL_NAME = "name";
    
    /**
     * Title and name are not null, so saving a record whose title or name is still null fails at
     * the database; guid alone may be null, and must be unique when set.
     */
    public static final String CREATE_STATEMENT = 
    	"CREATE TABLE IF NOT EXISTS " + 
    	TABLE_NAME + 
    	" (_id INTEGER primary key autoincrement, "
    	+ "guid TEXT UNIQUE NULL, " +  
    	"sync_state INTEGER, modified INTEGER, created INTEGER," + 
    	"  " + COL_TITLE + " text not null, " +     	
    	COL_NAME + " text not null)";
    
    /**
     * Every column _load reads must be listed here, since getColumnIndex returns -1 for a column
     * the cursor does not carry.
     */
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
            
    
    public BookmarkRecord() {
    	super();
    }
        
    public static SimpleDAO<BookmarkRecord> getDao(Context context) {
    	return new SimpleDAO<BookmarkRecord>(context, TABLE_NAME, COLUMNS, BookmarkRecord.class);
    }
    
    public static String getTableName() {
    	return TABLE_NAME;
    }
    
    /**
     * avatarUrl and userId live only on the object: neither _load nor setContentValues touches
     * them, and there is no column for either.
     */
    private String avatarUrl;
	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

    private int userId;
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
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
	 * Does nothing for a null name or when the today.trackblogs setting is false; true is passed
	 * as the default for that key, so tracking is on when the setting is absent. Each call builds
	 * a new record with created and modified both set to now, and saves it without first looking
	 * up an existing row for the name.
	 */
	public static void track(Context context, String name, String title) {
		if (!Strings.isNull(name) && Session.getSettings(context.getApplicationContext()).getBoolean("today.trackblogs", true)) {
			SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(context.getApplicationContext());
			BookmarkRecord rec = new BookmarkRecord();;
			
			rec.setName(name);
			// The title column is not null; the name, already checked by Strings.isNull, is passed
			// to Strings.ifNull alongside the title.
			rec.setTitle(Strings.ifNull(title, name));

			rec.setCreated(System.currentTimeMillis());
			rec.setModified(System.currentTimeMillis());
			dao.save(rec);
			
		}
	}

	/**
	 * Puts only the name and a sync_state of 0 into values; title, guid and timestamps are left
	 * out, so two bookmarks with the same name yield identical values here.
	 */
	@Override
	public void getDupeFields(ContentValues values) {
		values.put(COL_NAME, name);
		values.put("sync_state", 0);				
	}
}
