/*
 * Lists files from Session.externalDir in a grid, newest first, and opens a tapped file in
 * whatever app handles its MIME type. RefreshTask scans the directory off the UI thread, once at
 * creation and again from the refresh menu item. Thumbnail jobs report back through finished,
 * which posts the bitmap to the UI thread. run shows or hides the activity indicator depending on
 * whether DownloadService.ACTIVE_DOWNLOADS is empty.
 */
package com.galreza.stumblr.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;

import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.SetImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Transfers extends BasicActivity implements com.galreza.stumblr.tasks.Callback<LoadImageJob>, Runnable, OnItemClickListener {
	/**
	 * Created with the activity on the UI thread, so runnables posted to it run on that thread.
	 */
	private Handler handler = new Handler();
	private GridView filesGrid;
	private FilesGridAdapter filesAdapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.transfers);
		filesAdapter = new FilesGridAdapter(this, this, R.layout.dashboardthumbnail, 256, 256, new ArrayList<File>());
		filesGrid = (GridView) findViewById(R.id.gridview);
		filesGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		filesGrid.setVerticalScrollBarEnabled(false);
		filesGrid.setAdapter(filesAdapter);
		filesGrid.setOnItemClickListener(this);
		
		TextView dir = (TextView) findViewById(R.id.dir);
		dir.setText(Session.externalDir.getPath());
		
		new RefreshTask().execute(new Void[0]);
	}

	public void started(LoadImageJob item) {
		
	}

	public void finished(LoadImageJob item) {
		// Grid cells are recycled, so the bitmap is applied only if the view's tag still names
		// this job's URL. This keeps a late result from overwriting a cell that now shows another
		// file.
		if (item.getUrl().equals(item.getImageView().getTag())) {
			handler.post(new SetImage(null, null, item.getImageView(), item.getBitmap()));
		}
	}

	public void failed(LoadImageJob item) {
		
	}

	public void run() {
		if (DownloadService.ACTIVE_DOWNLOADS.isEmpty()) {
			setBackgroundActivity(false);
		} else {
			setBackgroundActivity(true);
		}
	}

	class RefreshTask extends AsyncTask<Void, Void, ArrayList<File>> implements Comparator<File> {
		@Override
		protected void onPreExecute() {
			// Clears the grid on the UI thread before the scan, so old entries disappear at once.
			filesAdapter.clear();
		}

		/**
		 * Collects the top-level files and the files directly inside each first-level
		 * subdirectory; deeper levels are not scanned. listFiles can return null, and both loops
		 * skip that case.
		 */
		@Override
		protected ArrayList<File> doInBackground(Void... params) {
			ArrayList<File> files = new ArrayList<File>();
			if (Session.externalDir.exists()) {
				File[] entries = Session.externalDir.listFiles();
				if (entries != null) {
					for (File entry : entries) {
						if (entry.isDirectory()) {
							File[] subEntries = entry.listFiles();
							if (subEntries != null) {
								for (File subEntry : subEntries) {
									if (subEntry.isFile()) {
										files.add(subEntry);
									}
								}
							}
						} else {
							files.add(entry);
						}
					}
				}
			}
			Collections.sort(files, this);
			return files;
		}
		
		protected void onPostExecute(ArrayList<File> files) {
			for (File file : files) {
				// Zero-length files are left out of the grid.
				if (file.length() > 0) {
					filesAdapter.add(file);
				}
			}
		}

		/**
		 * Sorts newest first. For modification times 1000 and 2000, compare(file at 1000, file at
		 * 2000) returns Double.compare(2000, 1000) = 1, which places the file at 2000 ahead.
		 */
		public int compare(File object1, File object2) {
			return Double.compare( object2.lastModified(),  object1.lastModified() );
		}
	}
    
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = (File) filesAdapter.getItem(position);
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
    	MimeTypeMap mime = MimeTypeMap.getSingleton();
    	// The extension is taken from the lowercased file URI. The type stays null when
    	// MimeTypeMap has no entry for that extension.
    	String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString().toLowerCase());
    	String type = mime.getMimeTypeFromExtension(ext);
		intent.setDataAndType(uri, type);
		startActivity(intent);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.transfers_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.refresh:
				// Each refresh starts a fresh RefreshTask, which first clears and then refills the
				// grid.
				new RefreshTask().execute(new Void[0]);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}
}
