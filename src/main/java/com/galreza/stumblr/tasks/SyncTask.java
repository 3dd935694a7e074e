/*
 * Runs a sync for a Sync screen in the background behind a progress dialog. onPreExecute shows the
 * dialog, doInBackground syncs using the "settings" preferences, and onPostExecute dismisses the
 * dialog and calls refresh.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.Sync;

public class SyncTask extends AsyncTask<Void, Void, Void> {

	private Sync context;
	private Dialog dialog;

	public SyncTask(Sync context) {
		super();
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		try
		{
			SharedPreferences settings = context.getSharedPreferences("settings", 0);
			SyncService s = new SyncService();
			s.sync(context, settings);
		}
		catch(Exception ex)
		{
			// Failures are only logged, so onPostExecute still runs and refreshes the screen.
			Log.e(getClass().getName(), "register", ex);
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		dialog = BasicActivity.showProgressDialog(context, "", context.getString(R.string.syncing));
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		try
		{
			// Any exception while dismissing or refreshing is swallowed, so this step never
			// throws.
			if(dialog.isShowing())
			{
				dialog.dismiss();
			}
			context.refresh();
		}
		catch(Exception ex)
		{
			
		}
	}	

}
