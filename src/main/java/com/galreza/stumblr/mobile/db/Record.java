package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row of one of the app's tables, also sent to and read from the sync server as JSON. Every
 * table has _id (the local id, luid), guid (the server's id, null until the server has the
 * record), sync_state (0 live, 2 deleted but not yet sent), modified and created (epoch ms).
 */
public abstract class Record {

	/** sync_state of a record deleted locally whose deletion the server has not yet been told */
	public static final int SYNC_STATE_DELETED = 2;

	protected long luid;
	protected String guid;
	protected int syncState;
	protected long modified;
	protected long created;
	protected boolean dirty = true;

	public Record() {
	}

	public long getLuid() {
		return luid;
	}

	public void setLuid(long luid) {
		this.luid = luid;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
		dirty = true;
	}

	public int getSyncState() {
		return syncState;
	}

	public void setSyncState(int syncState) {
		this.syncState = syncState;
		dirty = true;
	}

	public long getModified() {
		return modified;
	}

	public void setModified(long modified) {
		this.modified = modified;
		dirty = true;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
		dirty = true;
	}

	/**
	 * Fills this record from the cursor's current row; columns are found by name.
	 */
	public void load(Cursor c) {
		luid = c.getLong(c.getColumnIndex("_id"));
		guid = c.getString(c.getColumnIndex("guid"));
		syncState = c.getInt(c.getColumnIndex("sync_state"));
		modified = c.getLong(c.getColumnIndex("modified"));
		created = c.getLong(c.getColumnIndex("created"));
		_load(c);
		dirty = false;
	}

	/**
	 * Every column: _id, guid, sync_state, modified, created and the record's own. The caller
	 * parameter keeps this out of the JSON form.
	 */
	public ContentValues getContentValues(Object caller) {
		ContentValues values = new ContentValues();
		values.put("_id", luid);
		values.put("guid", guid);
		values.put("sync_state", syncState);
		values.put("modified", modified);
		values.put("created", created);
		setContentValues(values);
		return values;
	}

	protected abstract void _load(Cursor c);

	protected abstract void setContentValues(ContentValues values);

	/**
	 * The columns and values that make another row the same record (see SimpleDAO.getDupe);
	 * nothing put means records have no duplicates.
	 */
	public abstract void getDupeFields(ContentValues values);
}
