/*
 * Runs a batch over a list of MobileBlog entries on a background thread behind a progress dialog,
 * using each entry's avatar URL as the image. In download mode each URL is wrapped as a one-size
 * Photo and saved through Session; otherwise each is posted to the user's blog with the entry's
 * title, to the queue when queue is set. onPreExecute creates the dialog, each post first shows
 * its URL there, and onPostExecute dismisses it, then closes the activity on success or shows the
 * exception's message.
 */
package com.galreza.stumblr.tasks;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Photo;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.util.ArrayList;

/**
 * Posts every image in the list to the user's blog (to its queue when queue is set), or downloads
 * them all. Returns the first exception or null. A failure stops the rest of the list.
 */
public class QueueAllTask extends AsyncTask<Void, String, Exception>
{
  private ArrayList<MobileBlog> blogs;

  private boolean queue;
  private boolean download;
  private BasicActivity context;
  private ProgressDialog dialog;

  public QueueAllTask(BasicActivity context, ArrayList<MobileBlog> blogs, boolean queue, boolean download)
  {
    super();

    this.blogs = blogs;
    this.queue = queue;
    this.context = context;
    this.download = download;
  }

  @Override
  protected Exception doInBackground(Void... params)
  {
    Exception e = null;

    // The try wraps each loop whole, so the first exception ends the batch: items before it are
    // already posted or saved and the rest are skipped.
    try
    {
      if (download)
      {
        for (MobileBlog b : blogs)
        {
          // The same AltSize is both the only alternate size and the original size, so the photo
          // points at this URL whichever size is asked for.
          Photo.AltSize original = new Photo.AltSize();
          original.setUrl(b.getAvatarUrl());
          Photo photo = new Photo();
          photo.setAlt_sizes(new Photo.AltSize[] { original });
          photo.setOriginal_size(original);
          Session.downloadSilent(context, null, new MobilePhoto(photo));
        }
      }
      else
      {
        SharedPreferences prefs = Session.getSettings(context);
        // Read once before the loop, so every post in the batch uses the same setting.
        boolean twitterOverride = prefs.getBoolean("post.twitteroverride", false);
        User user = Session.getUser(context);
        for (MobileBlog b : blogs)
        {
          // The image URL shows in the dialog before its post is sent.
          publishProgress(context.getString(R.string.posting, b.getAvatarUrl()));
          JTumblr.instance.postPic(user, b.getAvatarUrl(), b.getTitle(), twitterOverride, queue);
        }
      }
    }
    catch (Exception eere)
    {
      e = eere;
      Log.e(getClass().getName(), "background", e);
    }

    return e;
  }

  @Override
  protected void onProgressUpdate(String... values)
  {
    if (dialog != null)
    {
      dialog.setMessage(String.valueOf(values[0]));
    }
  }

  @Override
  protected void onPreExecute()
  {
    dialog = BasicActivity.showProgressDialog(context, "", context.getString(R.string.pleasewait));
  }

  @Override
  protected void onPostExecute(Exception exception)
  {
    try
    {
      // Any failure while dismissing is ignored so the result below is still reported.
      if (dialog.isShowing())
      {
        dialog.dismiss();
      }
    }
    catch (Exception eere)
    {

    }

    if (exception == null)
    {
      // Download mode reports finished and post mode reports queued; the activity is closed only
      // on success, and on failure it stays open with the error shown.
      BasicActivity.showMessage(context, download ? R.string.finished : R.string.filequeued, new Object[0]);
      context.finish();
    }
    else
    {
      BasicActivity.showErrorMessage(context, exception.getMessage());
    }
  }
}
