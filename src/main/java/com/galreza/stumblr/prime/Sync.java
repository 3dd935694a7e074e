/*
 * Shows the sync log for the linked device. The header shows the device username and id. The list
 * shows up to 100 SyncLogRecord rows, newest first, bound column-to-view by a SimpleCursorAdapter.
 * setViewValue formats the timestamp and status columns and leaves the other columns to the
 * adapter's default binding. The syncnow button starts a SyncTask. The clear button deletes all
 * log rows and swaps in a fresh cursor. The unlink menu item clears the log and stored guids
 * before going home. As a Callback<Bitmap>, the activity sets the avatar when finished receives a
 * non-null bitmap.
 */
package com.galreza.stumblr.prime;

import android.app.ListActivity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.android.util.Dates;
import com.galreza.stumblr.mobile.R;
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

public class Sync extends ListActivity implements View.OnClickListener, SimpleCursorAdapter.ViewBinder, Callback<Bitmap>
{
  /**
   * Cursor opened and registered with the activity by refresh, and closed again in refresh and
   * onDestroy.
   */
  private Cursor mCursor;
  protected SimpleDAO<SyncLogRecord> dao;
  /**
   * One Date reused for every timestamp row; it is set from the column's millisecond value just
   * before formatting.
   */
  private Date tempDate = new Date();
  /**
   * Status labels, indexed by the integer status column.
   */
  protected String[] statusArray;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.sync_main);
    statusArray = getResources().getStringArray(R.array.syncstatus_array);

    DeviceRecord record = Session.getDevice(this);
    TextView text = (TextView) findViewById(R.id.username);
    text.setText(record.getUsername() + " (" + record.getId() + ")");
    dao = SyncLogRecord.getDao(this);

    refresh();
    findViewById(R.id.syncnow).setOnClickListener(this);
    findViewById(R.id.clear).setOnClickListener(this);
    AnalyticsUtils.getInstance(this).trackPageView(getClass().getSimpleName());
  }

  public void refresh()
  {
    // The previous cursor is unregistered and closed before the new query, so repeated refresh
    // calls leave no open cursors behind.
    if (mCursor != null)
    {
      stopManagingCursor(mCursor);
      mCursor.close();
    }
    // The order-by string also carries the limit, so at most the 100 newest entries are listed.
    mCursor = dao.find("created desc limit 100");
    startManagingCursor(mCursor);

    // The column and view-id arrays pair by position (created to timestamp, status to status, and
    // so on), so both must keep the same length and order.
    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.synclog_row, mCursor, new String[] { "created", "status", "description",
        "in_deletes", "in_adds", "in_updates", "out_deletes", "out_adds",
        "out_updates" }, new int[] { R.id.timestamp, R.id.status, R.id.description, R.id.indeletes, R.id.inadds, R.id.inupdates,
        R.id.outdeletes, R.id.outadds, R.id.outupdates });
    adapter.setViewBinder(this);
    setListAdapter(adapter);
  }

  @Override
  protected void onDestroy()
  {
    // stopManagingCursor comes before close so the activity no longer tries to manage a closed
    // cursor.
    if (mCursor != null)
    {
      stopManagingCursor(mCursor);
      mCursor.close();
    }
    super.onDestroy();
  }

  @Override
  public boolean setViewValue(View view, Cursor cursor, int columnIndex)
  {
    boolean ret = true;
    // Returning true means this method bound the view. Returning false makes SimpleCursorAdapter
    // apply its default text binding to that column.
    if (view.getId() == R.id.timestamp)
    {
      TextView text = (TextView) view;
      tempDate.setTime(cursor.getLong(columnIndex));
      text.setText(Dates.format(tempDate, "MMMM d h:mm:ss a"));
    }
    else if (view.getId() == R.id.status)
    {
      TextView text = (TextView) view;
      // The stored status indexes statusArray directly. A value outside 0 to length-1 throws
      // ArrayIndexOutOfBoundsException.
      text.setText(statusArray[cursor.getInt(columnIndex)]);
    }
    else
    {
      ret = false;
    }
    return ret;
  }

  @Override
  public void onClick(View clicked)
  {
    if (clicked.getId() == R.id.syncnow)
    {
      SyncTask task = new SyncTask(this);
      Session.execute(task);
    }
    else if (clicked.getId() == R.id.clear)
    {
      // The new cursor is registered and attached before the old one is unregistered and closed,
      // so the adapter never holds a closed cursor. This query has no limit, unlike refresh.
      dao.deleteAll(true);
      SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
      Cursor old = adapter.getCursor();
      Cursor c = dao.find("created desc");
      startManagingCursor(c);
      adapter.changeCursor(c);
      stopManagingCursor(old);
      old.close();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.sync_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean ret = true;
    switch (item.getItemId())
    {
      case R.id.unlink:
        // The log and guids are cleared only when Session.unlink returns true. The activity
        // finishes either way.
        if (Session.unlink(this))
        {
          dao.deleteAll(true);
          HistoryRecord.getDao(this).clearGuids();
          BookmarkRecord.getDao(this).clearGuids();
          BasicActivity.showHome(this);
          Toast.makeText(this, R.string.unlinked, Toast.LENGTH_LONG).show();
        }
        finish();
        break;
      default:
        ret = super.onOptionsItemSelected(item);
        break;
    }
    return ret;
  }

  @Override
  public void started(Bitmap item)
  {}

  @Override
  public void finished(Bitmap item)
  {
    // A null bitmap leaves the avatar as it is.
    if (item != null)
    {
      ImageView avatar = (ImageView) findViewById(R.id.avatar);
      AstrientBitmapDrawable d = new AstrientBitmapDrawable(item);
      avatar.setImageDrawable(d);
    }
  }

  @Override
  public void failed(Bitmap item)
  {}
}
