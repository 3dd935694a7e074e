/*
 * Loads a list of blogs for the guid passed in the intent, shows it page by page, and imports the
 * blogs as bookmarks. onCreate starts a ViewSeedTask, and addResults gives its PageList to this
 * activity, which posts the first page to the UI thread through the shared handler. The "more"
 * button adds further pages to the adapter, and a long press removes a blog from both the adapter
 * and the PageList. The save button runs run() on a background executor, which stores a bookmark
 * for each blog still in the list and posts the dialog, message and finish calls back through the
 * handler. Image jobs report through finished, which applies a bitmap only while the target view
 * still carries that job's URL as its tag.
 */
package com.galreza.stumblr.prime;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.tasks.ViewSeedTask;
import com.galreza.stumblr.view.util.PageList;
import com.galreza.stumblr.view.util.SetImage;

public class ViewSeed extends BasicActivity implements com.galreza.stumblr.tasks.Callback<LoadImageJob>, Runnable, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private ListView listView;

    private BookmarkListAdapter adapter;

    private Handler handler = new Handler();

    private ViewSeedTask currentTask;

    /**
     * Holds the whole result set, while the adapter holds only the pages shown so far; addResults
     * replaces this object rather than merging into it.
     */
    private PageList<MobileBlog> data = new PageList<MobileBlog>();

    /**
     * Page size used for paging checks, and also pushed into each incoming PageList by addResults.
     */
    private int pageSize = 20;

    private String name;

    private TextView nameView;

    private ProgressDialog importDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewseed);
        String guid = getIntent().getStringExtra("guid");
        name = getIntent().getStringExtra("name");
        String description = getIntent().getStringExtra("description");
        nameView = (TextView)findViewById(R.id.name);
        nameView.setText(name);
        ((TextView)findViewById(R.id.description)).setText(description);
        listView = (ListView)findViewById(R.id.list);
        adapter = new BookmarkListAdapter(this, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // currentTask is assigned before execute so that the identity check in addResults accepts
        // this task's results.
        currentTask = new ViewSeedTask(this, guid);
        currentTask.execute(new Void[] { null });
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.more).setOnClickListener(this);
    }

    public void started(LoadImageJob item) {

    }

    public void finished(LoadImageJob job) {
        // If the view was re-tagged for another URL after the job started, the late bitmap is
        // dropped rather than overwriting the newer image.
        if (job.getUrl().equals(job.getImageView().getTag())) {
            if (job.getKey() == adapter) {
                // Posting through the handler moves the view update onto the thread that created
                // the handler, which is the activity's thread.
                handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
            } else {
                handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
            }
        }
    }

    public void failed(LoadImageJob item) {
    }

    public void onClick(View v) {
        if (v.getId() == R.id.more) {
            if (data != null) {
                // hasMorePages is checked before taking the next page and again afterwards, so the
                // button hides as soon as the last page is added; the header then reads
                // shown/total, e.g. "name (40/45)".
                if (data.hasMorePages(pageSize)) {
                    for (MobileBlog blog : data.next()) {
                        adapter.add(blog);
                    }
                }
                if (!data.hasMorePages(pageSize)) {
                    v.setVisibility(View.GONE);
                }
                nameView.setText(name + " (" + adapter.getCount() + "/" + data.size() + ")");
            }
        } else {
            // Any other click is the save button. The progress dialog is shown here and run()
            // executes on the app's background executor, posting its results back through the
            // handler.
            importDialog = showProgressDialog(this, "", getString(R.string.pleasewait));
            Session.photoThumbnailFetcher.execute(this);
        }
    }

    public void run() {
        // The dialog is copied to a final local so the posted runnable dismisses the dialog from
        // this click, even if importDialog is later reassigned.
        final ProgressDialog dialog = importDialog;
        try {
            try {
                SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this);
                for (MobileBlog blog : data) {
                    // The lookup matches on the name wrapped in double quotes. Blogs that already
                    // have a record are left unchanged, so importing twice creates no duplicates.
                    BookmarkRecord record = dao.get("name", "\"" + blog.getName() + "\"");
                    if (record == null) {
                        record = new BookmarkRecord();
                        record.setName(blog.getName());
                        // Uses the blog's name as the title when it has no title.
                        record.setTitle(Strings.ifNull(blog.getTitle(), blog.getName()));
                        record.setModified(System.currentTimeMillis());
                        record.setCreated(System.currentTimeMillis());
                        dao.save(record);
                    }
                }
            } finally {
                handler.post(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
            // This runs only when every blog was processed without an exception.
            handler.post(new Runnable() {
                public void run() {
                    showMessage(ViewSeed.this, R.string.bookmarksimported);
                    finish();
                }
            });
        } catch (Exception e) {
            Log.e("viewseed", "import", e);
            handler.post(new Runnable() {
                public void run() {
                    showErrorMessage(ViewSeed.this, R.string.error_unknown);
                }
            });
        }

    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MobileBlog blog = adapter.getItem(position);
        if (blog != null) {
            showBlog(this, null, blog, true, false);
        }
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean consumed = false;
        MobileBlog blog = adapter.getItem(position);
        if (blog != null) {
            // The blog is removed from both lists so a later import skips it. Returning true
            // consumes the long press.
            adapter.remove(blog);
            data.remove(blog);
            consumed = true;
        }
        return consumed;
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
        // The indicator is optional; layouts without it are left alone.
        View view = findViewById(R.id.activityIndicator);
        if (view != null) {
            if (active) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Runs on the UI thread through the handler. Page 0 clears the adapter so a new result set
     * replaces any earlier rows.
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
            // Reveals the "more" button and the shown/total header only when further pages remain.
            if (data.hasMorePages(pageSize)) {
                findViewById(R.id.more).setVisibility(View.VISIBLE);
                nameView.setText(name + " (" + adapter.getCount() + "/" + data.size() + ")");
            }
        }
    }

    public void addResults(ViewSeedTask task, PageList<MobileBlog> data) {
        // Results from any task other than currentTask are ignored.
        if (task == currentTask) {
            this.data = data;
            this.data.setPageSize(pageSize);
            handler.post(new AddBlogs(0));
        }
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

}
