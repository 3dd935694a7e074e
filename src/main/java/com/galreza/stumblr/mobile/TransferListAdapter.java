/*
 * Lists file download tasks and draws each row's thumbnail, name, byte count and status. download
 * adds a SaveFileTask to the list and starts it. While the task runs, updateView finds the row
 * tagged with that task and refreshes it through syncView, the same routine getView uses. Live
 * updates reach the screen only after setListView has attached a ListView. Until then, rows change
 * only when getView redraws them.
 */
package com.galreza.stumblr.mobile;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.tasks.SaveFileTask;

import java.util.ArrayList;

public final class TransferListAdapter extends ArrayAdapter<SaveFileTask> {

	private ListView listView = null;
	private LayoutInflater layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	public TransferListAdapter(Context context, int textViewResourceId, ArrayList<SaveFileTask> items) {
		super(context, textViewResourceId, items);
	}
	
	public ListView getListView() {
		return this.listView;
	}
	
	public void setListView(ListView listView) {
		this.listView = listView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// A row is inflated only when no recycled view is offered. syncView then overwrites
			// the tag, icon, bar and texts, so a recycled row does not keep an earlier task's
			// data.
			v = layoutInflator.inflate(R.layout.downloadrow, null);
		}
		SaveFileTask task = getItem(position);
		
		if (task != null) {
			syncView(task, v);
		}
		return v;
	}

	public void updateView(SaveFileTask task) {
		// A -1 position means the task is not in this adapter. findViewWithTag only finds a row
		// that syncView has tagged and that is attached to the list.
		if (this.listView != null && this.getPosition(task) != -1) {
		    View v = listView.findViewWithTag(task);
			if (v != null) {
				syncView(task, v);
				v.invalidate();
			}
		}
	}
	
	public void syncView(SaveFileTask task, View v) {
		
		// The tag ties the row to its task so that updateView can find it later.
		v.setTag(task);
		
		MobilePhoto mobilePhoto = task.getMobilePhoto();
		// bytesRead starts at -1, so it is clamped to 0. Example: 512 of 2048 bytes gives 512 /
		// 2048 * 100 = 25 percent. A zero or unknown total leaves progress at 0.
		long contentLength = (new Double(Math.max(task.getBytesRead(), 0))).longValue();
		long total = task.getContentLength();
		int progress = 0;
		if (total > 0) {
			progress = (new Long(Math.round((new Double(contentLength).doubleValue() / total) * 100))).intValue();
		}

		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		if (task.getThumbnail() != null) {
			icon.setImageDrawable(new AstrientBitmapDrawable(task.getThumbnail()));
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setImageBitmap(null);
			icon.setVisibility(View.GONE);
		}
		
		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.downloadProgress);
		progressBar.setProgress(progress);
		
		// The checks run top-down and the first match wins. A full bar always reads finished and a
		// cancelled task reads canceled. A task that is not running and has no file on disk reads
		// failed, and waiting is kept only when no branch matches.
		int status = R.string.waiting;
		if (progress >= 100) {
			status = R.string.finished;
		} else if (task.getStatus() == AsyncTask.Status.FINISHED && !task.isCancelled() && task.getFile() != null && task.getFile().exists()) {
			status = R.string.finished;
		} else if (task.getStatus() == AsyncTask.Status.FINISHED && task.isCancelled()) {
			status = R.string.canceled;
		} else if (task.getStatus() == AsyncTask.Status.RUNNING && !task.isCancelled()) {
			status = R.string.downloading;
		} else if (task.getStatus() == AsyncTask.Status.RUNNING && task.isCancelled()) {
			status = R.string.canceled;
		} else if (task.isCancelled()) {
			status = R.string.canceled;
		} else if (task.getStatus() != AsyncTask.Status.RUNNING && (task.getFile() == null || !task.getFile().exists())) {
			status = R.string.failed;
		}
		
		TextView titleLine = (TextView) v.findViewById(R.id.titleLine);
		titleLine.setText(mobilePhoto.getSafeName());
		
		TextView progressDescription = (TextView) v.findViewById(R.id.progressDescription);
		progressDescription.setText(
				this.getContext().getString(
						R.string.progressDescriptionFormat,
						Strings.getSizeString(contentLength),
						this.getContext().getString(status)));
	}

	public void download(Context context, MobilePhoto mobilePhoto) {
		// The task is added before it starts, so it is already in the adapter when its progress
		// updates arrive.
		SaveFileTask task = new SaveFileTask(context, mobilePhoto);
		this.add(task);
		task.execute((Void) null);
	}

	public void cancel(SaveFileTask task) {
		// Passing true lets the worker thread be interrupted. The download loop also checks
		// isCancelled after every read.
		task.cancel(true);
	}

}
