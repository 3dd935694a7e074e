/*
 * Writes the history and bookmarks data sets to files in a Stumblr/export folder under the public
 * Downloads directory, as HTML, JSON or CSV per the type constant. Each data set gets its own
 * timestamped file, and a failure in one is logged and flagged without stopping the other. A
 * progress dialog opened in onPreExecute is dismissed in onPostExecute, which then shows the
 * message built in the background.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lorverio.android.util.Dates;
import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.sync.BookmarksDataClass;
import com.galreza.stumblr.mobile.sync.DataClass;
import com.galreza.stumblr.mobile.sync.HistoryDataClass;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class ExportTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Besides choosing the extension, type is passed unchanged to each DataClass.writeTo.
	 */
	public static final int TYPE_HTML = 0;
	public static final int TYPE_JSON = 1;
	public static final int TYPE_CSV = 2;
	private Context context;
	private Dialog dialog;
	private String message = null;
	private int type;

	public ExportTask(Context context, int type) {
		this.context = context;
		this.type = type;
	}

	@Override
	protected Void doInBackground(Void... params) {	
		try {
			SharedPreferences settings = context.getSharedPreferences("settings", 0);
			File externalDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Stumblr");
			File dir = new File(externalDir, "export");
			// The mkdirs result is ignored; if the folder is missing, FileOutputStream throws and
			// that data set is flagged as failed.
			dir.mkdirs();
			ArrayList<DataClass<?>> dataClasses = new ArrayList<DataClass<?>>(3);
			dataClasses.add(new HistoryDataClass(context, settings));
			dataClasses.add(new BookmarksDataClass(context, settings));
			// Any type other than JSON or CSV falls back to the HTML extension.
			String ext = ".html";
			
			if(type == TYPE_JSON) {
				ext = ".json";
			}
			else if(type == TYPE_CSV) {
				ext = ".csv";
			}
			boolean failed = false;
			for (DataClass<?> dataClass: dataClasses) {
				FileOutputStream fos = null;
				try {
					// Name is the safe data set name, a dot, a MMddyyyyHHmmss timestamp, then the
					// extension, so files from runs in different seconds do not overwrite each
					// other.
					File file = new File(dir, Strings.safeName(dataClass.getName()) + "." + Dates.format(new Date(), "MMddyyyyHHmmss") + ext);
					fos = new FileOutputStream(file);
					dataClass.writeTo(fos, type);
				} catch (Exception e) {
					Log.e(getClass().getName(), "export", e);
					failed = true;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {
							//ignore
						}

					}
				}
			}
			// A single failed data set turns the whole message into "Export failed", even if the
			// other file was written.
			message = failed ? "Export failed" : "Exported to " + dir.getPath();
		} catch (Exception e) {
			// A failure out here leaves message null, so onPostExecute only dismisses the dialog.
			Log.e(getClass().getName(), "export", e);
		}		
		return null;
	}

	@Override
	protected void onPreExecute() {
		dialog = BasicActivity.showProgressDialog(context, "", context.getString(R.string.pleasewait));
	}

	@Override
	protected void onPostExecute(Void result) {
		// Any exception while dismissing the dialog or showing the message is swallowed.
		try {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if(message != null) {
				BasicActivity.showMessage(context, message);
			}
		} catch (Exception e) {
			
		}
	}
}
