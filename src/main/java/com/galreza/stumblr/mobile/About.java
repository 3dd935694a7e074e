/*
 * Shows a list of label/value rows with app facts (version name, version code, package name, a
 * homepage entry) and runtime figures (free, max and total heap, and thread counts), and opens the
 * homepage in a browser when that row is tapped. onCreate fills a TupleAdapter with one tuple per
 * row. Each tuple is keyed by the string resource id that also supplies its label, and onItemClick
 * reads that key back to recognise the homepage row. The memory and thread figures are taken once,
 * when the activity is created, and are not refreshed while it stays open.
 */
package com.galreza.stumblr.mobile;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.lorverio.android.util.TupleAdapter;
import com.galreza.stumblr.net.Session;

public class About extends ListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Each row's first element is its label's resource id, which onItemClick uses to tell rows
	 * apart.
	 */
	private TupleAdapter<Integer, String, String> adapter;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        getListView().setOnItemClickListener(this);
        try{
        	// getPackageInfo can throw for an unknown package. The catch below then only logs, and
        	// the list is left with no adapter, so no rows appear.
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	adapter = new TupleAdapter<Integer,String,String>(this, R.layout.tupleslist, R.id.first, R.id.second);
        	adapter.add(new Tuple(R.string.versionname, getString(R.string.versionname), packageInfo.versionName));
        	adapter.add(new Tuple(R.string.versioncode, getString(R.string.versioncode), String.valueOf(packageInfo.versionCode)));
        	adapter.add(new Tuple(R.string.packagename, getString(R.string.packagename), packageInfo.packageName));
        	adapter.add(new Tuple(R.string.homepage, getString(R.string.homepage), "http://www.homepage.example/"));
        	adapter.add(new Tuple(R.string.freememory, getString(R.string.freememory),Strings.getSizeString(Runtime.getRuntime().freeMemory())));
        	adapter.add(new Tuple(R.string.maxmemory, getString(R.string.maxmemory),Strings.getSizeString(Runtime.getRuntime().maxMemory())));
        	adapter.add(new Tuple(R.string.totalmemory, getString(R.string.totalmemory),Strings.getSizeString(Runtime.getRuntime().totalMemory())));
        	// Thread.activeCount is an estimate that counts only threads in the current thread's
        	// group.
        	adapter.add(new Tuple(R.string.activethreads, getString(R.string.activethreads),Session.numberFormat.format(Thread.activeCount())));
        	// These are the active-job counts reported by Session's two shared fetchers at this
        	// moment.
        	adapter.add(new Tuple(R.string.thumbnailthreads, getString(R.string.thumbnailthreads),Session.numberFormat.format(Session.thumbnailFetcher.getActiveCount())));
        	adapter.add(new Tuple(R.string.photothreads, getString(R.string.photothreads),Session.numberFormat.format(Session.photoThumbnailFetcher.getActiveCount())));
        	getListView().setAdapter(adapter);
        }catch(Exception e){
        	Log.e("about", "init", e);
        }
    }

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Positions follow the order the tuples were added in onCreate. Only the homepage row has
		// an action; taps on any other row do nothing.
		Tuple<Integer,String,String> tuple = adapter.getItem(position);
		if (tuple.getId() == R.string.homepage){
	        Uri uri = Uri.parse("http://www.homepage.example/");
	        Intent it = new Intent(Intent.ACTION_VIEW, uri);
	        startActivity(it);
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
	
}
