/*
 * Shows a paged list of FileRecord items from SeedsTask. Each page is appended to an ArrayAdapter
 * as the user scrolls down. onCreate requests page 0. onScroll requests the next page only when
 * three things hold: the last row is visible, the list holds at least pageSize items, and the
 * previous task has finished. addResults takes results only from the task held in currentTask, and
 * it empties the list when page 0 arrives. Tapping a row opens ViewSeed with that item's name,
 * guid and optional description.
 */
package com.galreza.stumblr.prime;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.FileRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.SeedsTask;

import java.util.ArrayList;
import java.util.List;

public class Seeds extends ListActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener
{
  /**
   * The latest page request. addResults ignores any other task, and onScroll waits until this one
   * is FINISHED before starting another.
   */
  private SeedsTask currentTask;
  /**
   * Zero-based index of the page last requested.
   */
  private int pageNumber = 0;
  /**
   * Items per page, passed to SeedsTask. It is also the minimum list size before onScroll pages
   * further, so a first page of fewer than 100 items never leads to a second request.
   */
  private int pageSize = 100;
  private SeedsListAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.seeds);

    ArrayList<FileRecord> items = new ArrayList<FileRecord>();
    adapter = new SeedsListAdapter(this, items);
    setListAdapter(adapter);
    getListView().setOnItemClickListener(this);
    getListView().setOnScrollListener(this);

    // Reset to 0 so the first request is the page-0 one whose results replace the list contents.
    pageNumber = 0;
    currentTask = new SeedsTask(this, pageNumber, pageSize);
    Session.execute(currentTask);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
  {
    // Load the next page once the end of the list is reached and no page is still loading
    if ((firstVisibleItem + visibleItemCount >= totalItemCount) && (totalItemCount >= pageSize) && ((currentTask == null) || (currentTask.getStatus() == AsyncTask.Status.FINISHED)))
    {
      // Example: with 100 rows loaded, firstVisibleItem 90 and 10 rows visible, 90 + 10 >= 100, so
      // page 1 is requested. The FINISHED check keeps the repeated scroll callbacks from starting
      // a second request while it loads.
      pageNumber++;
      currentTask = new SeedsTask(this, pageNumber, pageSize);
      Session.execute(currentTask);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState)
  {}

  @Override
  public void onItemClick(AdapterView<?> list, View view, int location, long id)

  {
    // location indexes the same adapter that addResults fills.
    FileRecord item = ((SeedsListAdapter) getListAdapter()).getItem(location);
    Intent i = new Intent(this, ViewSeed.class);
    i.putExtra("name", item.getName());
    // The description extra is left out when Strings.isNull holds for it, so ViewSeed must cope
    // with its absence.
    if (!Strings.isNull(item.getDescription()))
    {
      i.putExtra("description", item.getDescription());
    }
    i.putExtra("guid", item.getGuid());
    // Request code 0. onActivityResult only passes the result on to the superclass.
    startActivityForResult(i, 0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  public void setBackgroundActivity(boolean active)
  {
    // The view is looked up on each call, and nothing happens if the layout has no
    // activityIndicator.
    View activityIndicator = findViewById(R.id.activityIndicator);
    if (activityIndicator != null)
    {
      if (active)
      {
        activityIndicator.setVisibility(View.VISIBLE);
      }
      else
      {
        activityIndicator.setVisibility(View.GONE);
      }
    }
  }

  public void addResults(SeedsTask task, List<FileRecord> result)
  {
    // A null result, or one from a task replaced by a newer request, is dropped so a stale page is
    // never appended.
    if ((task != currentTask) || (result == null))
    {
      return;
    }
    // Page 0 replaces the list instead of adding to it.
    if (task.getPageNumber() == 0)
    {
      adapter.clear();
      getListView().invalidate();
    }
    for (FileRecord blogPost : result)
    {
      adapter.add(blogPost);
    }
  }

  /**
   * Resource id -1 is passed because getView inflates seedrow itself, so the superclass never
   * inflates from that id.
   */
  class SeedsListAdapter extends ArrayAdapter<FileRecord>
  {
    private LayoutInflater layoutInflator;

    public SeedsListAdapter(Context context, ArrayList<FileRecord> items)
    {
      super(context, -1, items);
      layoutInflator = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = convertView;
      if (view == null)
      {
        // A row is inflated only when the list offers no recycled view to reuse.
        view = layoutInflator.inflate(R.layout.seedrow, null);
      }
      FileRecord post = getItem(position);
      if (post != null)
      {
        TextView text = (TextView) view.findViewById(R.id.title);
        text.setText(post.getName());
        text = (TextView) view.findViewById(R.id.description);
        // Views are recycled, so visibility is set in both branches. Otherwise a row reused from
        // an item with no description would stay hidden.
        if (!Strings.isNull(post.getDescription()))
        {
          text.setText(post.getDescription());
          text.setVisibility(View.VISIBLE);
        }
        else
        {
          text.setVisibility(View.GONE);
        }

        text = (TextView) view.findViewById(R.id.username);
        text.setText(post.getUsername());
        text = (TextView) view.findViewById(R.id.sizeviews);
        // Fills the sizeviews string resource with the size from Strings.getSizeString and the
        // accessed count formatted by Session.numberFormat.
        text.setText(getString(R.string.sizeviews, Strings.getSizeString(post.getSize()), Session.numberFormat.format(post.getAccessed())));
      }
      return view;
    }
  }
}
