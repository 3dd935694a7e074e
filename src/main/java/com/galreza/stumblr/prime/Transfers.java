/*
 * Lists the files under Session.externalDir in a grid, newest first, and opens a tapped file in
 * whatever app handles its MIME type. RefreshTask clears the adapter first. On a background thread
 * it collects files from the top directory and one level of subdirectories, then sorts them by
 * modification time. Back on the UI thread it adds the non-empty ones. The activity is passed to
 * FilesGridAdapter and receives LoadImageJob callbacks. It posts a SetImage only when the view's
 * tag still matches the job URL. run shows the background indicator while
 * DownloadService.ACTIVE_DOWNLOADS is not empty.
 */
package com.galreza.stumblr.prime;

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
import android.widget.GridView;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.DownloadService;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.SetImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Transfers extends BasicActivity implements com.galreza.stumblr.tasks.Callback<LoadImageJob>, Runnable, AdapterView.OnItemClickListener
{

	/**
	 * Created with the activity, so work posted through it runs on the UI thread.
	 */
	private Handler handler = new Handler();

	private GridView filesGrid;

	private FilesGridAdapter filesAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfers);

		// Starts empty with a 256 by 256 image size; RefreshTask fills it.
		filesAdapter = new FilesGridAdapter(this, this,
				R.layout.dashboardthumbnail, 256,
				256, new ArrayList<File>());

		filesGrid = (GridView) findViewById(R.id.gridview);
		filesGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		filesGrid.setVerticalScrollBarEnabled(false);
		filesGrid.setAdapter(filesAdapter);
		filesGrid.setOnItemClickListener(this);
		
		TextView text = (TextView) findViewById(R.id.dir);
		text.setText(Session.externalDir.getPath());
		
		// A new RefreshTask is created for each refresh, because an AsyncTask instance runs only
		// once.
		Session.execute(new RefreshTask());
	}

	@Override
	public void started(LoadImageJob item)
	{
	}

	@Override
	public void finished(LoadImageJob item)
	{

		// Grid views are recycled, so a finished image is applied only while the ImageView's tag
		// still equals the job URL. Otherwise another file now owns that view.
		if (item.getUrl().equals(item.getImageView().getTag()))
		{
			handler.post(new SetImage(null, null, item.getImageView(), item.getBitmap()));
		}

	}

	@Override
	public void failed(LoadImageJob item)
	{
	}

	@Override
	public void run()
	{
		if (DownloadService.ACTIVE_DOWNLOADS.isEmpty())
		{
			setBackgroundActivity(false);
		}
		else
		{
			setBackgroundActivity(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		File postClicked = filesAdapter.getItem(position);
		Intent i = new Intent();
		i.setAction(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(postClicked);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// The extension is taken from the lowercased URI. For example, a file named clip.MP4
		// yields "mp4". An unknown extension leaves the type null.
		String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString().toLowerCase());
		String type = mime.getMimeTypeFromExtension(ext);
		i.setDataAndType(uri, type);
		try
		{
			startActivity(i);
		}
		catch (Exception ignore)
		{
			// Any failure to start a viewer, such as no app for the type, shows an error. Fixed
			// text is used when the exception has no message.
			showErrorMessage(this, Strings.ifNull(ignore.getMessage(), "Can't open item."));
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.transfers_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		switch (item.getItemId())
		{
			case R.id.refresh:
				// onPreExecute clears the adapter, so the grid empties and then refills.
				Session.execute(new RefreshTask());
				break;

			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	class RefreshTask extends AsyncTask<Void, Void, ArrayList<File>> implements Comparator<File>
	{

		@Override
		public int compare(File lhs, File rhs)
		{
			// The arguments are reversed so that newer files sort first. Example: compare(lhs
			// modified at 1000, rhs at 2000) = Double.compare(2000, 1000) = 1, so lhs is placed
			// after rhs.
			return Double.compare(rhs.lastModified(), lhs.lastModified());
		}

		@Override
		protected ArrayList<File> doInBackground(Void... arg0)
		{
			ArrayList<File> files = new ArrayList<File>();
			// Scans one level deep only. Files inside sub-subdirectories are not listed.
			if (Session.externalDir.exists())
			{
				// listFiles returns null on an I/O error or when the path is not a directory,
				// hence the null checks here and below.
				File[] dirs = Session.externalDir.listFiles();
				if (dirs != null)
				{
					for (File file : dirs)
					{
						if (file.isDirectory())
						{
							File[] subfiles = file.listFiles();
							if (subfiles != null)
							{
								for (File subfile : subfiles)
								{
									if (subfile.isFile())
									{
										files.add(subfile);
									}
								}
							}
						}
						else
						{
							files.add(file);
						}
					}
				}
			}
			Collections.sort(files, this);
			return files;
		}

		@Override
		protected void onPostExecute(ArrayList<File> result)
		{
			for (File file : result)
			{
				// Zero-length files are skipped, so they never appear in the grid.
				if (file.length() > 0)
					filesAdapter.add(file);
			}
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground, emptying the grid before the new list
			// arrives.
			filesAdapter.clear();
		}

	}

}
