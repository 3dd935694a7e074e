/*
 * Lists the files directly in the app's cache directory, largest first, each with its size, and
 * shows their combined size in the total view. The listing runs in an AsyncTask behind a progress
 * dialog; onPostExecute builds the adapter, sums stored and attaches the item handlers.
 * Long-pressing a row removes that file and long-pressing the total removes all files; in both
 * cases the list and total change at once while the deletes run on Session.thumbnailFetcher.
 */
package com.galreza.stumblr.prime;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.lorverio.android.util.TupleAdapter;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class ViewCache extends ListActivity implements View.OnLongClickListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener, Comparator<File> {
	/**
	 * Sum of the listed files' lengths in bytes; lowered by each single delete and reset to 0 by a
	 * full clear.
	 */
	private long stored;
	private TextView total;
	private TupleAdapter<File, String, String> adapter;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.viewcache);
		this.total = (TextView) findViewById(R.id.total);
		this.total.setOnLongClickListener(this);
		final File root = this.getCacheDir();
		Session.execute(new AsyncTask<Void, Void, File[]>() {
			// Shown in onPreExecute and dismissed once the listing returns.
			Dialog d;

			@Override
			protected File[] doInBackground(Void... params) {
				return root.listFiles();
			}

			@Override
			protected void onPostExecute(File[] f) {
				if (d != null) {
					d.dismiss();
				}
				adapter = new TupleAdapter<File, String, String>(ViewCache.this, R.layout.tupleslist, R.id.first,
						R.id.second);
				// listFiles returns null when the directory can't be read; the list then stays
				// empty and the total is left unset.
				if (f != null) {
					Arrays.sort(f, ViewCache.this);
					for (File file : f) {
						if (!file.isDirectory()) {
							adapter.add(new Tuple<File, String, String>(file, file.getName(), Strings
									.getSizeString(file.length())));
							stored += file.length();
						}
					}
					total.setText(Strings.getSizeString(stored));
				}
				getListView().setAdapter(adapter);
				getListView().setOnItemClickListener(ViewCache.this);
				getListView().setOnItemLongClickListener(ViewCache.this);
			}

			@Override
			protected void onPreExecute() {
				d = BasicActivity.showProgressDialog(ViewCache.this, "", getString(R.string.pleasewait));
			}
		});
	}

	// largest files first
	@Override
	public int compare(File object1, File object2) {
		// Arguments are swapped for descending order; lengths 10 and 200 compare positive, so the
		// 200-byte file comes first.
		return Double.compare(object2.length(), object1.length());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
		final Tuple<File, String, String> tuple = adapter.getItem(position);
		adapter.remove(tuple);
		// Read before the background delete so the total drops by this file's size.
		long length = tuple.id.length();
		Session.thumbnailFetcher.execute(new Runnable() {
			@Override
			public void run() {
				tuple.id.delete();
			}
		});
		stored -= length;
		total.setText(Strings.getSizeString(stored));
		return true;
	}

	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.total) {
			adapter.clear();
			Session.thumbnailFetcher.execute(new Runnable() {
				@Override
				public void run() {
					File[] f = getCacheDir().listFiles();
					if (f != null) {
						for (File file : f) {
							// Subdirectories are kept; only plain files are deleted.
							if (!file.isDirectory()) {
								file.delete();
							}
						}
					}
				}
			});
			this.stored = 0;
			this.total.setText(Strings.getSizeString(stored));
		}
		return true;
	}
}
