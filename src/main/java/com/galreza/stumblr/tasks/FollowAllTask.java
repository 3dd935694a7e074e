/*
 * Runs one bulk action over a list of blogs on a background thread while a progress dialog is
 * shown. The action either downloads each blog's avatar or follows or unfollows each blog for the
 * session user. onPreExecute opens the dialog, and doInBackground sends each blog title to it
 * through publishProgress. onPostExecute closes the dialog and shows a summary or failure message,
 * and it finishes the host activity only on success. The first exception ends the loop and becomes
 * the task's result.
 */
package com.galreza.stumblr.tasks;

import android.app.ProgressDialog;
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

public class FollowAllTask extends AsyncTask<Void, String, Exception>
{
  private ArrayList<MobileBlog> blogs;
  
  /**
   * Chooses follow when true and unfollow when false, but only when download is false.
   */
  private boolean follow;
  private boolean download;
  private BasicActivity context;
  private ProgressDialog dialog;
  
  public FollowAllTask(BasicActivity context, ArrayList<MobileBlog> blogs, boolean follow, boolean download)
  {
    super();
    
    this.blogs = blogs;
    this.follow = follow;
    this.context = context;
    this.download = download;
  }
  
  @Override
  protected Exception doInBackground(Void... params)
  {
    Exception e = null;
    
    try 
    {
      User user = Session.getUser(context);
      if (download)
      {
        for (MobileBlog b : blogs)
        {
          // Wraps the avatar URL in a photo record with two sizes, a 100x100 thumbnail and a
          // 1000x1000 original, both pointing at the same URL, so the generic photo download can
          // save it.
          Photo.AltSize original = new Photo.AltSize();
          Photo.AltSize thumbnail = new Photo.AltSize();
          original.setUrl(b.getAvatarUrl());
          original.setHeight(1000);
          original.setWidth(1000);
          thumbnail.setUrl(b.getAvatarUrl());
          thumbnail.setHeight(100);
          thumbnail.setWidth(100);
          Photo photo = new Photo();
          photo.setAlt_sizes(new Photo.AltSize[] { thumbnail, original });
          photo.setOriginal_size(original);
          Session.downloadSilent(context, null, new MobilePhoto(photo));
        }
      }
      else
      {
        for (MobileBlog b : blogs)
        {
          // Published before the request so the dialog names the blog in progress; download mode
          // publishes nothing.
          publishProgress(b.getTitle());
          
          if (follow)
          {
            // If a later call throws, the blogs before it stay changed, because the loop simply
            // ends.
            JTumblr.instance.follow(user, b.getLongName());
          }
          else
          {
            JTumblr.instance.unfollow(user, b.getLongName());
          }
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
    // Errors while dismissing, including a null dialog, are swallowed so the result message still
    // appears.
    try
    {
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
      if (download)
      {
        BasicActivity.showMessage(context, R.string.finished, new Object[0]);
      }
      else if (follow)
      {
        // The count is the size of the whole list, e.g. "+5" for five blogs.
        BasicActivity.showMessage(context, R.string.followed, new Object[] {"+" + blogs.size()});
      }
      else
      {
        BasicActivity.showMessage(context, R.string.unfollowed, new Object[] {"+" + blogs.size()});
      }
      context.finish();
    }
    else
    {
      BasicActivity.showMessage(context, R.string.followfailed, new Object[0]);
    }
  }
}
