/*
 * Shows the bookmarked blogs in a list and opens a blog when its row is tapped. onCreate binds a
 * BookmarkListAdapter to the list and starts a BookmarksTask. That task calls clear and then
 * addResult from its background thread. Both calls post Runnables to this activity's Handler, so
 * the adapter is changed on the activity's thread and in the order the calls were made.
 */
package com.galreza.stumblr.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.BookmarkListAdapter;
import com.galreza.stumblr.tasks.BookmarksTask;
import com.galreza.stumblr.tasks.LoadImageCallback;

public class Bookmarks extends BasicActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

	private BookmarkListAdapter adapter = null;
	private BookmarksTask currentTask = null;
	/**
	 * Created while the activity is constructed, so posted Runnables run on that thread's looper,
	 * the only place AddBlog and Clear touch the adapter.
	 */
	private Handler handler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bookmarks);
		this.setTitle(R.string.bookmarks);
		
		adapter = new BookmarkListAdapter(this, new LoadImageCallback(handler));
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		registerForContextMenu(list);

		currentTask = new BookmarksTask(this);
		currentTask.execute((Void) null);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int index, long id) {
		MobileBlog blog = adapter.getItem(index);
		if (blog != null) {
			BasicActivity.showBlog(this, null, blog, true, true);
		}
	}

	@Override
	public void onClick(View v) {}

	public void clear() {
		handler.post(new Clear());
	}

	public void addResult(BookmarksTask task, MobileBlog blog) {
		// Identity check: a blog from any task other than currentTask is dropped rather than added
		// to the list.
		if (task == currentTask) {
			handler.post(new AddBlog(blog));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
	}

	class AddBlog implements Runnable {
		MobileBlog blog;
		public AddBlog(MobileBlog blog) {
			this.blog = blog;
		}
		@Override
		public void run() {
			adapter.add(blog);
		}
	}

	class Clear implements Runnable {
		public Clear() {
		}
		@Override
		public void run() {
			adapter.clear();
		}
	}
}
