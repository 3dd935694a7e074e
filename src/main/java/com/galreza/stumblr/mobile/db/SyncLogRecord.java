/*
 * Logs the outcome of each sync run: a status, a description, and six counters of rows added,
 * updated and deleted, split into incoming and outgoing. The table, the COLUMNS projection, _load
 * and setContentValues all name the same eight content columns. These columns are read and written
 * by name, so their order may differ between the lists. Only setStatus raises the inherited dirty
 * flag; the counter and description setters assign the field alone.
 */
package com.galreza.stumblr.mobile.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SyncLogRecord extends Record {
	public static final String TABLE_NAME = "synclog";
	
	public static final int STATUS_OK = 0;
	public static final int STATUS_FAILED = 1;
	
	public static final String COL_DESCRIPTION = "description";
	public static final String COL_IN_DELETES = "in_deletes";
	public static final String COL_IN_ADDS = "in_adds";
	public static final String COL_IN_UPDATES = "in_updates";
	public static final String COL_OUT_DELETES = "out_deletes";
	public static final String COL_OUT_ADDS = "out_adds";
	public static final String COL_OUT_UPDATES = "out_updates";
	public static final String COL_STATUS = "status";
	
    
    /**
     * The content column names are written here as literals rather than through the COL_
     * constants. Renaming a constant therefore also means editing this string, or _load will look
     * up a column that does not exist.
     */
    public static final String CREATE_STATEMENT = 
    	"CREATE TABLE IF NOT EXISTS " + 
    	TABLE_NAME + 
    	" (_id INTEGER primary key autoincrement, "
    	+ "guid TEXT UNIQUE NULL, " +  
    	"sync_state INTEGER, modified INTEGER, created INTEGER," + 
    	"  " + COL_DESCRIPTION + " TEXT, status integer, " +
    	"in_deletes integer, in_adds integer, in_updates integer, " +
    	"out_deletes integer, out_adds integer, out_updates integer)";
    
    /**
     * _load fetches columns by name, so this order need not match the order in CREATE_STATEMENT.
     */
    public static final String[] COLUMNS = 
    { 
		 "_id",
		 "guid",
		 COL_DESCRIPTION,
		 COL_IN_DELETES,
		 COL_IN_ADDS,
		 COL_IN_UPDATES,
		 COL_OUT_DELETES,
		 COL_OUT_ADDS,
		 COL_OUT_UPDATES,
	   	 COL_STATUS,
         "sync_state",
         "modified", 
         "created"
    }; 
            
    
    public SyncLogRecord() {
    	super();
    }
        
    public static SimpleDAO<SyncLogRecord> getDao(Context context) {
    	return new SimpleDAO<SyncLogRecord>(context, TABLE_NAME, COLUMNS, SyncLogRecord.class);
    }
    
    public static String getTableName() {
    	return TABLE_NAME;
    }
    
    
    private int status;
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
    	dirty = true;
	}

    /**
     * The counters are public fields as well as bean properties; assigning the field directly and
     * calling the setter store the same value.
     */
    public int inAdds;

	public int getInAdds() {
		return inAdds;
	}

	public void setInAdds(int inAdds) {
		this.inAdds = inAdds;
	}
	 
    public  int inUpdates;

	public int getInUpdates() {
		return inUpdates;
	}

	public void setInUpdates(int inUpdates) {
		this.inUpdates = inUpdates;
	}

	public int inDeletes;

	public int getInDeletes() {
		return inDeletes;
	}

	public void setInDeletes(int inDeletes) {
		this.inDeletes = inDeletes;
	}

	public int outAdds;

	public int getOutAdds() {
		return outAdds;
	}

	public void setOutAdds(int outAdds) {
		this.outAdds = outAdds;
	}

    public int outUpdates;

	public int getOutUpdates() {
		return outUpdates;
	}

	public void setOutUpdates(int outUpdates) {
		this.outUpdates = outUpdates;
	}

	public int outDeletes;

	public int getOutDeletes() {
		return outDeletes;
	}

	public void setOutDeletes(int outDeletes) {
		this.outDeletes = outDeletes;
	}

    /**
     * The description column accepts null; it is read back in _load and written by
     * setContentValues like the counters.
     */
    private String description;

	public void setDescription(String description) {
		this.description = description;
	}


	@Override
	protected void _load(Cursor c) {
		inAdds = c.getInt(c.getColumnIndex(COL_IN_ADDS));
		inUpdates = c.getInt(c.getColumnIndex(COL_IN_UPDATES));
		inDeletes = c.getInt(c.getColumnIndex(COL_IN_DELETES));
		outAdds = c.getInt(c.getColumnIndex(COL_OUT_ADDS));
		outUpdates = c.getInt(c.getColumnIndex(COL_OUT_UPDATES));
		outDeletes = c.getInt(c.getColumnIndex(COL_OUT_DELETES));
		status = c.getInt(c.getColumnIndex(COL_STATUS));
		description = c.getString(c.getColumnIndex(COL_DESCRIPTION));
	}

	@Override
	protected void setContentValues(ContentValues values) {
		values.put(COL_IN_ADDS, inAdds);
		values.put(COL_IN_DELETES, inDeletes);
		values.put(COL_IN_UPDATES, inUpdates);
		values.put(COL_OUT_ADDS, outAdds);
		values.put(COL_OUT_DELETES, outDeletes);
		values.put(COL_OUT_UPDATES, outUpdates);
		values.put(COL_STATUS, status);
		values.put(COL_DESCRIPTION, description);
	}

	/**
	 * Leaves values untouched: unlike the other record types, it contributes no column, not even
	 * sync_state.
	 */
	@Override
	public void getDupeFields(ContentValues values) {

	}
}
