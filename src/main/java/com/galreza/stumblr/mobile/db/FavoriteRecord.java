package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * A favourite place in the "favorites" table: a blog index, tag, subreddit, search and so on.
 * type says which, url is what identifies it within that type (the tag, the term, a user id),
 * name and title are shown; index favourites also keep their page.
 */
public class FavoriteRecord extends Record {
	public static final String TABLE_NAME = "favorites";

	public static final String COL_TYPE = "type";
	public static final String COL_TITLE = "title";
	public static final String COL_NAME = "name";
	public static final String COL_URL = "url";
	public static final String COL_PAGE_NUMBER = "page_number";
	public static final String COL_PAGE_SIZE = "page_size";

	/**
	 * type and url are NOT NULL; name and title may be null (some services leave them empty).
	 * title and name stand where the bookmarks table has them: the home screen's shortcuts list
	 * binds both tables' rows with one column map.
	 */
	public static final String CREATE_STATEMENT = 
		"CREATE TABLE IF NOT EXISTS " + 
		TABLE_NAME + 
		" (_id INTEGER primary key autoincrement, "
		+ "guid TEXT UNIQUE NULL, " +  
		"sync_state INTEGER, modified INTEGER, created INTEGER," + 
		"  " + COL_TITLE + " text, " + 
		COL_NAME + " text, " + 
		COL_TYPE + " text not null, " + 
		COL_URL + " text not null, " + 
		COL_PAGE_NUMBER + " INTEGER, " + 
		COL_PAGE_SIZE + " INTEGER)";

	public static final String[] COLUMNS = 
	{ 
		"_id",
		"guid",
		COL_TYPE,
		COL_TITLE, 
		COL_NAME,
		COL_URL,
		COL_PAGE_NUMBER,
		COL_PAGE_SIZE,
		"sync_state",
		"modified", 
		"created"
	}; 

	public FavoriteRecord() {
		super();
	}

	public static SimpleDAO<FavoriteRecord> getDao(Context context) {
		return new SimpleDAO<FavoriteRecord>(context, TABLE_NAME, COLUMNS, FavoriteRecord.class);
	}

	public static String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * The live favourite of this type and url, or null.
	 */
	public static FavoriteRecord get(SimpleDAO<FavoriteRecord> dao, String type, String url) {
		FavoriteRecord probe = new FavoriteRecord();
		probe.setType(type);
		probe.setUrl(url);
		return dao.getDupe(probe);
	}

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
		dirty = true;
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

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
		dirty = true;
	}

	private int pageNumber;

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
		dirty = true;
	}

	private int pageSize;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
		dirty = true;
	}

	@Override
	protected void _load(Cursor c) {
		type = c.getString(c.getColumnIndex(COL_TYPE));
		title = c.getString(c.getColumnIndex(COL_TITLE));
		name = c.getString(c.getColumnIndex(COL_NAME));
		url = c.getString(c.getColumnIndex(COL_URL));
		pageNumber = c.getInt(c.getColumnIndex(COL_PAGE_NUMBER));
		pageSize = c.getInt(c.getColumnIndex(COL_PAGE_SIZE));
	}

	@Override
	protected void setContentValues(ContentValues values) {
		values.put(COL_TYPE, type);
		values.put(COL_TITLE, title);
		values.put(COL_NAME, name);
		values.put(COL_URL, url);
		values.put(COL_PAGE_NUMBER, pageNumber);
		values.put(COL_PAGE_SIZE, pageSize);
	}

	@Override
	public void getDupeFields(ContentValues values) {
		values.put(COL_TYPE, type);
		values.put(COL_URL, url);
		values.put("sync_state", 0);
	}
}
