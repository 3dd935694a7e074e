/*
 * Shows a paged list of FileRecord seeds fetched by SeedsTask and fetches further pages as the
 * list is scrolled to its end. A tapped row opens ViewSeed. onCreate starts page 0 and onScroll
 * starts later pages; each task hands its records to addResults, which accepts only the task held
 * in currentTask. setBackgroundActivity shows or hides the activityIndicator view when the layout
 * has one.
 */
package com.galreza.stumblr.mobile;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.db.FileRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.SeedsTask;

import java.util.ArrayList;
import java.util.List;

public class Seeds extends ListActivity implements OnItemClickListener, OnScrollListener {
	private SeedsListAdapter adapter;
	/**
	 * Number of records per page asked of SeedsTask, and also the list size onScroll requires
	 * before fetching more; set to 100 in onCreate.
	 */
	private   int pageSize;
    /**
     * The most recently started task. addResults drops results from any other task, and onScroll
     * starts a new page only once this one is FINISHED.
     */
    private   SeedsTask currentTask;
    private   int pageNumber = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        pageSize = 100;
        setContentView(R.layout.seeds);

        ArrayList<FileRecord> results = new ArrayList<FileRecord>();
		adapter = new SeedsListAdapter(this, results);

		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
		getListView().setOnScrollListener(this);
		
		pageNumber = 0;
		currentTask = new SeedsTask(this, pageNumber, pageSize);
		currentTask.execute(new Void[] { null });
    }

	/**
	 * Fires when the last visible row reaches the end of the list. With pageSize 100, 80 as the
	 * first visible row and 20 rows visible out of 100, 80+20 >= 100 and 100 >= 100, so page 1 is
	 * requested if no task is running. If page 0 returned fewer than 100 rows, totalItemCount
	 * stays below pageSize and no later page is fetched.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (((firstVisibleItem + visibleItemCount) >= totalItemCount)
			&& (totalItemCount >= pageSize)
			&& ((currentTask == null) || (currentTask.getStatus() == AsyncTask.Status.FINISHED))) {
			// pageNumber is advanced before the task is built, so the first request triggered by
			// scrolling asks for page 1.
			currentTask = new SeedsTask(this, ++pageNumber, pageSize); {
				currentTask.execute(new Void[] { null });
			}
		}
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Passes the name and guid to ViewSeed, and the description only when it is present.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SeedsListAdapter adapter = (SeedsListAdapter) getListAdapter();
		FileRecord record = adapter.getItem(position);
		Intent intent = new Intent(this, ViewSeed.class);
		intent.putExtra("name", record.getName());
		if (!Strings.isNull(record.getDescription())) intent.putExtra("description", record.getDescription());
		intent.putExtra("guid", record.getGuid());
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void setBackgroundActivity(boolean on) {
		View activityIndicator = findViewById(R.id.activityIndicator);
		if (activityIndicator != null) {
			if (on) {
				activityIndicator.setVisibility(View.VISIBLE);
			} else {
				activityIndicator.setVisibility(View.GONE);
			}
		}
    }
	
	class SeedsListAdapter extends ArrayAdapter<FileRecord> {
		private LayoutInflater layoutInflator;
		
		public SeedsListAdapter(Context context, ArrayList<FileRecord> records) {
			super(context, -1, records);
			layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
        /**
         * Reuses convertView when the list supplies one. The description line is hidden when the
         * record has none, and the last line fills the sizeviews string with the formatted size
         * and access count.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = layoutInflator.inflate(R.layout.seedrow, null);
            }

    		FileRecord record = getItem(position);
            if (record != null) {
                TextView titleLine = (TextView) v.findViewById(R.id.title);
                titleLine.setText(record.getName());

                TextView description = (TextView) v.findViewById(R.id.description);
                if (!Strings.isNull(record.getDescription())) {
                    description.setText(record.getDescription());
                    description.setVisibility(View.VISIBLE);
                } else {
                	description.setVisibility(View.GONE);
                }

                TextView username = (TextView) v.findViewById(R.id.username);
                username.setText(record.getUsername());

                TextView sizeviews = (TextView) v.findViewById(R.id.sizeviews);
                sizeviews.setText(getString(R.string.sizeviews, Strings.getSizeString(record.getSize()), Session.numberFormat.format(record.getAccessed())));
            }
            return v;
        }
	}

	public void addResults(SeedsTask task, List<FileRecord> records) {
		// Results from a task other than the current one are ignored, so an older page that
		// arrives after a newer request is never appended.
		if ((task == currentTask) && (records != null)) {
			// A page-0 result replaces the list contents instead of adding to them.
			if (task.getPageNumber() == 0) {
				adapter.clear();
				
				getListView().invalidate();
			}
			for (FileRecord record : records) {
				adapter.add(record);
			}
		}
	}

}
