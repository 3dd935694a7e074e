/*
 * Shows a list of label/value rows describing the app package, runtime memory, thread counts,
 * storage directories and every JVM system property, all built once in onCreate into a
 * TupleAdapter. Each row carries an integer id: a string resource id for rows with localized
 * labels, or a negative id for rows with fixed labels. Tapping a row looks its tuple up by
 * position and acts on that id. The options menu queues an export task through Session in one of
 * three formats.
 */
package com.galreza.stumblr.prime;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.lorverio.android.util.TupleAdapter;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.ExportTask;

public class About extends ListActivity implements OnItemClickListener
{
	/**
	 * Rows as (id, label, value); onItemClick reads this field because its own parameter of the
	 * same name shadows it.
	 */
	private TupleAdapter<Integer,String,String> adapter;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);

		getListView().setOnItemClickListener(this);

		// Any exception while building the rows is only logged, and since setAdapter is the last
		// step, the list then shows no rows.
		try
		{
			PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(),0);
			adapter = new TupleAdapter<Integer, String, String>(this, R.layout.tupleslist, R.id.first, R.id.second);
			adapter.add(new Tuple<Integer, String, String>(R.string.versionname, getString(R.string.versionname), pi.versionName));
			adapter.add(new Tuple<Integer, String, String>(R.string.versioncode, getString(R.string.versioncode), String.valueOf(pi.versionCode)));
			adapter.add(new Tuple<Integer, String, String>(R.string.packagename, getString(R.string.packagename), pi.packageName));
			adapter.add(new Tuple<Integer, String, String>(R.string.homepage, getString(R.string.homepage), "http://appsite.example"));
			// Memory and thread figures are snapshots taken when the activity is created and are
			// not refreshed while it stays open.
			adapter.add(new Tuple<Integer, String, String>(R.string.freememory, getString(R.string.freememory), Strings.getSizeString(Runtime.getRuntime().freeMemory())));
			adapter.add(new Tuple<Integer, String, String>(R.string.maxmemory, getString(R.string.maxmemory), Strings.getSizeString(Runtime.getRuntime().maxMemory())));
			adapter.add(new Tuple<Integer, String, String>(R.string.totalmemory, getString(R.string.totalmemory), Strings.getSizeString(Runtime.getRuntime().totalMemory())));
			adapter.add(new Tuple<Integer, String, String>(R.string.activethreads, getString(R.string.activethreads), Session.numberFormat.format(Thread.activeCount())));
			adapter.add(new Tuple<Integer, String, String>(R.string.thumbnailthreads, getString(R.string.thumbnailthreads), Session.numberFormat.format(Session.thumbnailFetcher.getActiveCount())));
			adapter.add(new Tuple<Integer, String, String>(R.string.photothreads, getString(R.string.photothreads), Session.numberFormat.format(Session.photoThumbnailFetcher.getActiveCount())));
			// Negative ids mark rows without a string resource; only -4 is acted on, opening
			// ViewCache when tapped.
			adapter.add(new Tuple<Integer, String, String>(-2, "External Dir", Session.externalDir.getPath()));
			adapter.add(new Tuple<Integer, String, String>(-3, "Uploads Dir", Session.uploadsDir.getPath()));
			adapter.add(new Tuple<Integer, String, String>(-4, "Cache Dir", this.getCacheDir().getPath()));

			// Each property becomes a row with id -1, which onItemClick ignores, so these rows are
			// display only; their order follows the key set's iteration order.
			for (Object key :System.getProperties().keySet())
				adapter.add(new Tuple<Integer, String, String>(-1, key.toString(), System.getProperties().get(key).toString()));

			getListView().setAdapter(adapter);
		}
		catch(Exception e)
		{
			Log.e("about", "init", e);
		}
	}

	public void onItemClick(AdapterView<?> adapter, View view, int position, long row)
	{
		Tuple<Integer, String, String> tuple = this.adapter.getItem(position);
		
		// The tuple's id is compared as an int, so only the homepage and cache rows react to a tap
		// and all others do nothing.
		if (tuple.getId() == R.string.homepage)
		{
			Uri uri = Uri.parse( "http://appsite.example" );
			Intent it = new Intent( Intent.ACTION_VIEW, uri );
			startActivity( it );
		}
		else if (tuple.getId() == -4)
		{
			Intent it = new Intent(this, com.galreza.stumblr.prime.ViewCache.class);
			startActivity( it );
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.about_menu, menu);
	    // Returning true makes the inflated menu visible.
	    return true;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Each export choice queues a task and reports the item as handled, while unknown items
	    // fall through to the default handling.
	    switch (item.getItemId())
	    {
	    	case R.id.exporthtml:
	    		Session.execute(new ExportTask(this, ExportTask.TYPE_HTML));
	    		break;

	    	case R.id.exportjson:
	    		Session.execute(new ExportTask(this, ExportTask.TYPE_JSON));
	    		break;

	    	case R.id.exportcsv:
	    		Session.execute(new ExportTask(this, ExportTask.TYPE_CSV));
	    		break;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
}
