/*
 * Stores download entries in the downloads table, each with a title, name, optional blog name, url
 * and status code, next to the shared id, guid, sync state and timestamp columns. getDao hands the
 * table name, the COLUMNS projection and the class to SimpleDAO. _load fills the fields from a
 * cursor row and setContentValues writes them back, so the table, the projection and these two
 * methods must name the same columns. Each setter raises the inherited dirty flag.
 */
package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class DownloadRecord extends Record {
	public static final String TABLE_NAME = "downloads";
	
	public static final String COL_TITLE = "title";
	public static final String COL_NAME = "name";
	public static final String COL_STATUS = "status";
	public static final String COL_BLOG_NAME = "blog_name";
	public static final String COL_URL = "url";

	/**
	 * Status codes are stored as plain integers in the status column; a new record holds 0,
	 * STATUS_QUEUED, until setStatus is called, because the int field starts at zero.
	 */
	public static final int STATUS_QUEUED = 0;
	public static final int STATUS_FAILED = 1;
	public static final int STATUS_DOWNLOADED = 2;
	public static final int STATUS_PARTIAL = 3;
	public static final int STATUS_DOWNLOADING = 4;
    
    
    /**
     * url, title and name are not null, so each must be set before a save; blog_name and status
     * may be null in the table.
     */
    public static final String CREATE_STATEMENT = 
    	"CREATE TABLE IF NOT EXISTS " + 
    	TABLE_NAME + 
    	" (_id INTEGER primary key autoincrement, "
    	+ "guid TEXT UNIQUE NULL, " +  
    	"sync_state INTEGER, modified INTEGER, created INTEGER," + 
    	"  " + COL_TITLE + " text not null, " 
		+ COL_NAME + " text not null, " +
		COL_BLOG_NAME + " text, " +
		COL_URL + " text not null, " +
		COL_STATUS + " INTEGER)"; 	         
    	
    /**
     * status is in this projection, since _load reads COL_STATUS from the cursor.
     */
    public static final String[] COLUMNS = 
    { 
   		 "_id",
   		 "guid",
   		 COL_URL,
   		 COL_BLOG_NAME,
   		COL_TITLE, 
   		COL_NAME,
   		COL_STATUS,
         "sync_state",
         "modified", 
         "created"
    }; 
            
    
    public DownloadRecord() {
    	super();
    }
        
    public static SimpleDAO<DownloadRecord> getDao(Context context) {
    	return new SimpleDAO<DownloadRecord>(context, TABLE_NAME, COLUMNS, DownloadRecord.class);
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

	private int status;
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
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

	private String blogName;
	public String getBlogName() {
		return blogName;
	}

	public void setBlogName(String blogName) {
		this.blogName = blogName;
    	dirty = true;
	}

	private String url;
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
    	dirty = true;
	}

	

	@Override
	protected void _load(Cursor c) {
		title = c.getString(c.getColumnIndex(COL_TITLE));
		name = c.getString(c.getColumnIndex(COL_NAME));
		status = c.getInt(c.getColumnIndex(COL_STATUS));
		blogName = c.getString(c.getColumnIndex(COL_BLOG_NAME));
		url = c.getString(c.getColumnIndex(COL_URL));
	}

	/**
	 * All five fields are written on every save, so a null blogName is stored as SQL NULL rather
	 * than being skipped.
	 */
	@Override
	protected void setContentValues(ContentValues values) {
		values.put(COL_TITLE, title);
		values.put(COL_NAME, name);
		values.put(COL_URL, url);
		values.put(COL_BLOG_NAME, blogName);
		values.put(COL_STATUS, status);
	}

	/**
	 * Duplicates are keyed on url together with a sync_state of 0; two downloads with different
	 * names but the same url give identical values here.
	 */
	@Override
	public void getDupeFields(ContentValues values) {
		values.put(COL_URL, url);
		values.put("sync_state", 0);				
	}
}
