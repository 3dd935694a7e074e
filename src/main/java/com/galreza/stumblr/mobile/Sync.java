/*
 * Shows the device's username and id together with up to 100 sync log entries, newest first, read
 * from SyncLogRecord through SimpleDAO. The sync now button runs a SyncTask, the clear button
 * empties the log and swaps in a fresh cursor, and the unlink menu item detaches the device and
 * wipes local sync state. Cursors go through the activity's managed-cursor calls. setViewValue
 * formats the timestamp and status columns and leaves the other columns to the default binding.
 */
package com.galreza.stumblr.mobile;

import android.app.ListActivity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Dates;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.mobile.db.SyncLogRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.Callback;
import com.galreza.stumblr.tasks.SyncTask;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.util.Date;

public class Sync extends ListActivity implements OnClickListener, ViewBinder, Callback<Bitmap> {
	protected SimpleDAO<SyncLogRecord> dao;
	protected String[] statusArray;
	private Cursor mCursor;
	/**
	 * setViewValue reuses this one Date for every timestamp it formats, so no Date is allocated
	 * per row.
	 */
	private Date tempDate = new Date();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.sync_main);
        statusArray = getResources().getStringArray(R.array.syncstatus_array);
        
        DeviceRecord deviceRecord = Session.getDevice(this);
		TextView usernameLabel = (TextView) findViewById(R.id.username);
		usernameLabel.setText(deviceRecord.getUsername() + " (" + deviceRecord.getId() + ")");
		
        dao = SyncLogRecord.getDao(this);
        refresh();
        
        findViewById(R.id.syncnow).setOnClickListener(this);
        findViewById(R.id.clear).setOnClickListener(this);
        AnalyticsUtils.getInstance(this).trackPageView(getClass().getSimpleName());
    }
    
    /**
     * Stops managing and closes any previous cursor before querying, so repeated calls leave no
     * cursor open. The new adapter maps nine log columns, in order, onto nine row views.
     */
    public void refresh() {
    	if (mCursor != null) {
    		stopManagingCursor(mCursor);
    		mCursor.close();
    	}
    	
        mCursor = dao.find("created desc limit 100");
        startManagingCursor(mCursor);

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
           this,
           R.layout.synclog_row, mCursor,
           new String[] { "created", "status", "description", "in_deletes", "in_adds", "in_updates", "out_deletes", "out_adds", "out_updates" },
           new int[] { R.id.timestamp, R.id.status, R.id.description, R.id.indeletes, R.id.inadds, R.id.inupdates, R.id.outdeletes, R.id.outadds, R.id.outupdates });
        adapter.setViewBinder(this);
        setListAdapter(adapter);
    }
    
    @Override
    protected void onDestroy() {
    	if (mCursor != null) {
    		stopManagingCursor(mCursor);
    		mCursor.close();
    	}
    	super.onDestroy();
    }
    
	/**
	 * Returning false lets SimpleCursorAdapter apply its default text binding. The created column
	 * holds epoch milliseconds, formatted with the pattern MMMM d h:mm:ss a. The status value
	 * indexes syncstatus_array, so a stored 2 shows the array's third string.
	 */
	public boolean setViewValue(View view, Cursor cursor, int row) {
		boolean handled = true;
		if (view.getId() == R.id.timestamp) {
			TextView text = (TextView) view;
			tempDate.setTime(cursor.getLong(row));
			text.setText(Dates.format(tempDate, "MMMM d h:mm:ss a"));
		} else if (view.getId() == R.id.status) {
			TextView text = (TextView) view;
			text.setText(statusArray[cursor.getInt(row)]);
		} else {
			handled = false;
		}
		return handled;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.syncnow) {
			SyncTask syncTask = new SyncTask(this);
			syncTask.execute(new Void[] { null });
		} else if (v.getId() == R.id.clear) {
			// After all rows are deleted the adapter gets a new query, and the old cursor is
			// closed only after changeCursor has switched away from it.
			dao.deleteAll(true);
			SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
			Cursor oldCursor = adapter.getCursor();
			Cursor cursor = dao.find("created desc");
	        startManagingCursor(cursor);
			adapter.changeCursor(cursor);
			stopManagingCursor(oldCursor);
			oldCursor.close();
		}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sync_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.unlink:
				// The log rows and the guids in history and bookmarks are cleared only when
				// Session.unlink returns true. The activity finishes either way.
				if (Session.unlink(this)) {
					dao.deleteAll(true);
					HistoryRecord.getDao(this).clearGuids();
					BookmarkRecord.getDao(this).clearGuids();
					BasicActivity.showHome(this);
					Toast.makeText(this, R.string.unlinked, Toast.LENGTH_LONG).show();
				}
				finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	public void started(Bitmap item) {
		
	}

	/**
	 * Sets the avatar image when a non-null bitmap arrives; started and failed do nothing.
	 */
	public void finished(Bitmap item) {
		if (item != null) {
			((ImageView) findViewById(R.id.avatar)).setImageDrawable(new AstrientBitmapDrawable(item));
		}
	}

	public void failed(Bitmap item) {
		
	}
}
