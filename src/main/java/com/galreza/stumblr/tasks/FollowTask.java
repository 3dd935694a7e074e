/*
 * Follows or unfollows one Tumblr blog for the session user in the background, and marks the
 * activity busy while the request runs. The result is an exception or null, which onPostExecute
 * turns into a failure message or a success message naming the blog.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.TumblrObject;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

public class FollowTask extends AsyncTask<Void, Void, Exception>
{
  private String url;
  private boolean follow;
  private BasicActivity context;
  
  public FollowTask(BasicActivity context, String url, boolean follow)
  {
    super();
    
    this.url = url;
    this.follow = follow;
    this.context = context;
  }

  @Override
  protected Exception doInBackground(Void... params)
  {
    Exception e = null;
    
    try 
    {
      User user = Session.getUser(context);
      // Bare names get the host suffix, e.g. "staff" becomes "staff.tumblr.com". The field itself
      // changes, so the success message shows the full host.
      if (!url.endsWith(".tumblr.com"))
      {
        url+=".tumblr.com";
      }
      TumblrObject.Meta meta = null;
      
      if (follow)
      {
        meta = JTumblr.instance.follow(user, url).getMeta();
      }
      else
      {
        meta = JTumblr.instance.unfollow(user, url).getMeta();
      }
      
      // A null meta throws here and is reported as a failure, like any request error.
      Log.d("follow " + follow, meta.getMsg());
    } 
    catch (Exception eere)
    {
      e = eere;
      Log.e(getClass().getName(), "background", e);
    }
    
    return e;
  }
  
  @Override
  protected void onPreExecute()
  {
    context.setBackgroundActivity(true);
  }
  
  @Override
  protected void onPostExecute(Exception exception)
  {
    context.setBackgroundActivity(false);
    
    if (exception == null)
    {
      if (follow)
      {
        BasicActivity.showMessage(context, R.string.followed, new Object[] {url});
      }
      else
      {
        BasicActivity.showMessage(context, R.string.unfollowed, new Object[] {url});
      }
    }
    else
    {
      BasicActivity.showMessage(context, R.string.followfailed, new Object[0]);
    }
  }
}
