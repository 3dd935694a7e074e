/*
 * Loads one page of the blogs the session user follows, in the background, and reuses a cached
 * page when there is one. A cache miss fetches the page from JTumblr, wraps each returned Blog in
 * a MobileBlog and caches the list. Any error is returned rather than thrown, and onPostExecute
 * hands the list to the activity's addResults or logs the error.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.Tumblr;

import java.util.LinkedList;
import java.util.List;

public class UserFollowingTask extends AsyncTask<Void, Void, Throwable> {
	
	private Tumblr						activity;
	private List<MobileBlog>	blogs;
	private int								pageSize;
	private int								pageNumber;

  public UserFollowingTask(Tumblr activity, int pageNumber, int pageSize) {
	  this.activity=activity;
	  this.pageSize=pageSize;
	  this.pageNumber=pageNumber;
  }
	@Override
  protected Throwable doInBackground(Void... args) {
    try {
      User user=Session.getUser(activity);
      // The following. prefix keeps these pages apart from follower pages cached for the same user
      // and page number.
      String key="following."+user.getName()+"."+pageNumber;
      blogs=(List<MobileBlog>)CacheHelper.NETWORK.get(key);

      if (blogs==null) {
      	blogs=new LinkedList<MobileBlog>();
  	    // The offset is pageNumber*pageSize, so page 0 starts at the first blog.
  	    for (Blog result: JTumblr.instance.getFollowing(user, pageNumber*pageSize, pageSize)) blogs.add(new MobileBlog(result));
  	    CacheHelper.NETWORK.put(key, blogs);
      }
    }
    catch (OutOfMemoryError e) {
    	return e;
    }
    catch (Throwable e) {
    	return e;
    }
    return null;
  }
	public int getPageSize() {return pageSize;}
	public void setPageSize(int pageSize) {this.pageSize=pageSize;}
	public int getPageNumber() {return pageNumber;}
	public void setPageNumber(int pageNumber) {this.pageNumber=pageNumber;}
	@Override
  protected void onPreExecute() {}
	@Override
  protected void onPostExecute(Throwable exception) {
		if (exception==null) activity.addResults(this, blogs);
		else Log.e("userfollowing", "post", exception);
  }
}
