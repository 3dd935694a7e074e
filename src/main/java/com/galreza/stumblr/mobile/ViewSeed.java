/*
 * Shows a named list of blogs loaded by a ViewSeedTask, adding them to a list adapter one page of
 * pageSize at a time, with a more button and a shown/total count beside the name. Tapping a row
 * opens the blog, and long-pressing removes it from both the adapter and the loaded data. The save
 * button imports the loaded blogs as bookmark records and then finishes. Image jobs report back
 * through the Callback methods, and a bitmap is posted to its image view only if the view's tag
 * still matches the job URL.
 */
package com.galreza.stumblr.mobile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.ViewSeedTask;
import com.galreza.stumblr.view.util.PageList;
import com.galreza.stumblr.view.util.SetImage;

public class ViewSeed extends BasicActivity implements com.galreza.stumblr.tasks.Callback<LoadImageJob>, Runnable, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Full result from the task, replaced whole by addResults; the adapter holds only the pages
	 * shown so far.
	 */
	private PageList<MobileBlog> data = new PageList<>();
	private ViewSeedTask currentTask;
	private ListView listView;
	private Handler handler = new Handler();
	private BookmarkListAdapter adapter;
	/**
	 * Page size given to the PageList and used for each chunk added to the adapter.
	 */
	private int pageSize = 20;
	private TextView nameView;
	private String name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewseed);
		String guid = getIntent().getStringExtra("guid");
		name = getIntent().getStringExtra("name");
		String description = getIntent().getStringExtra("description");
		nameView = (TextView) findViewById(R.id.name);
		nameView.setText(name);
		((TextView) findViewById(R.id.description)).setText(description);
		listView = (ListView) findViewById(R.id.list);
		adapter = new BookmarkListAdapter(this, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		currentTask = new ViewSeedTask(this, guid);
		currentTask.execute((Void)null);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.more).setOnClickListener(this);
	}

	@Override
	public void started(LoadImageJob item) {
		
	}

	@Override
	public void finished(LoadImageJob job) {
		// The tag check skips bitmaps for rows that now show another URL; the bitmap is set on the
		// UI thread through the handler.
		if (job.getUrl().equals(job.getImageView().getTag())) {
			if (job.getKey() == adapter) {
				handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
			}
			else {
				handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
			}
		}
	}

	@Override
	public void failed(LoadImageJob item) {
		
	}

	@Override
	public void onClick(View view) {
		// More appends the next page from data, hides itself once no pages remain, and refreshes
		// the shown/total count.
		if (view.getId() == R.id.more) {
			if (data != null) {
				if (data.hasMorePages(pageSize)) {
					for (MobileBlog blog : data.next()) {
						adapter.add(blog);
					}
				}
				if (!data.hasMorePages(pageSize)) {
					view.setVisibility(View.GONE);
				}
				nameView.setText(name + " (" + adapter.getCount() + "/" + data.size() + ")");
			}
		}
		else {
			// Any other registered click, which here is the save button, posts run() to do the
			// import.
			handler.post(this);
		}
	}

	/**
	 * Imports the loaded blogs as bookmarks and skips any blog already stored under its name, so a
	 * repeated import adds no duplicates. The dialog is dismissed even on failure, and only
	 * success shows the message and finishes.
	 */
	public void run() {
		try {
			ProgressDialog dialog = showProgressDialog(this, "", getString(R.string.pleasewait));
			try {
				SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this);
				for (MobileBlog blog : data) {
					BookmarkRecord record = dao.get("name", "\"" + blog.getName() + "\"");
					if (record == null) {
						record = new BookmarkRecord();
						record.setName(blog.getName());
						record.setTitle(Strings.ifNull(blog.getTitle(), blog.getName()));
						record.setModified(System.currentTimeMillis());
						record.setCreated(System.currentTimeMillis());
						dao.save(record);
					}
				}
			}
			finally {
				dialog.dismiss();
			}
			showMessage(this, R.string.bookmarksimported);
			finish();
		}
		catch (Exception e) {
			Log.e("viewseed", "import", e);
			showErrorMessage(this, R.string.error_unknown);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MobileBlog blog = adapter.getItem(position);
		if (blog != null) {
			showBlog(this, null, blog, true, false);
		}
	}

	/**
	 * Returns true, consuming the press, only when a blog was removed; removing it from data also
	 * keeps it out of a later import and the total.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		MobileBlog blog = adapter.getItem(position);
		boolean result = false;
		if (blog != null) {
			adapter.remove(blog);
			data.remove(blog);
			result = true;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void setBackgroundActivity(boolean active) {
		View view = findViewById(R.id.activityIndicator);
		if (view != null) {
			if (active) {
				view.setVisibility(View.VISIBLE);
			}
			else {
				view.setVisibility(View.GONE);				
			}
		}
	}

	/**
	 * Keeps only the current task's result, gives the page size to the list, and posts the first
	 * page to the UI thread.
	 */
	public void addResults(ViewSeedTask task, PageList<MobileBlog> data) {
		if (task == currentTask) { 
			this.data = data;
			this.data.setPageSize(pageSize);
			handler.post(new AddBlogs(0));
		}
	}
	
	/**
	 * Adds one page of data to the adapter on the UI thread, clearing earlier rows first for page
	 * 0. The more button and count are shown only when further pages remain.
	 */
	class AddBlogs implements Runnable {
		
		int page;
		
		public AddBlogs(int page) {
			this.page = page;
		}

		public void run() {
			if (page == 0) {
				adapter.clear();
			}
			for (MobileBlog blog : data.items(page, pageSize)) {
				adapter.add(blog);
			}
			if (data.hasMorePages(pageSize)) {
				findViewById(R.id.more).setVisibility(View.VISIBLE);
				nameView.setText(name + " (" + adapter.getCount() + "/" + data.size() + ")");
			}
		}
	}

	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}
}
