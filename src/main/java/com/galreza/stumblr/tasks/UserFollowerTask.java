/*
 * Loads one page of blogs that follow the session user, in the background, and reuses a cached
 * page when there is one. On a cache miss it asks JTumblr for the followers of the user's own
 * blog. It copies each follower's name, URL and update time into a new Blog wrapped in a
 * MobileBlog, then caches the list. Errors are returned from doInBackground instead of thrown, so
 * onPostExecute either passes the list to the activity's addResults or logs the error.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.Follower;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.Tumblr;

import java.util.LinkedList;
import java.util.List;

public class UserFollowerTask extends AsyncTask<Void, Void, Throwable> {
	
	private Tumblr						activity;
	private List<MobileBlog>	blogs;
	private int								pageSize;
	private int								pageNumber;

  public UserFollowerTask(Tumblr activity, int pageNumber, int pageSize) {
	  this.activity=activity;
	  this.pageSize=pageSize;
	  this.pageNumber=pageNumber;
  }
	@Override
  protected Throwable doInBackground(Void... args) {
    try {
      User user=Session.getUser(activity);
      // The key holds only the user name and page number, so a cached page is returned whatever
      // pageSize is now.
      String key="follower."+user.getName()+"."+pageNumber;
      blogs=(List<MobileBlog>)CacheHelper.NETWORK.get(key);

      if (blogs==null) {
      	blogs=new LinkedList<MobileBlog>();
  	    // Page numbers start at zero: page 2 with pageSize 20 asks for followers from offset 40.
  	    Follower[] followers=JTumblr.instance.getBlogFollowers(user, user.getName(), pageNumber*pageSize, pageSize);
  	    for (Follower follower: followers) {
  	    	Blog blog=new Blog();
  	    	blog.setName(follower.getName());
  	    	blog.setUrl(follower.getUrl());
  	    	blog.setUpdated(follower.getUpdated());
  	    	blogs.add(new MobileBlog(blog));
  	    }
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
