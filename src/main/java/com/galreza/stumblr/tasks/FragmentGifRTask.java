/*
 * Loads the notes of the photo's post in the background when the post reports notes but has none
 * loaded. It then turns those notes into at most 12 randomly picked blogs for the GIF preview
 * fragment. The fragment is marked busy from onPreExecute until onPostExecute. Errors in either
 * step are only logged, so the fragment may receive no results.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Note;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.GIFPreviewFragment;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FragmentGifRTask extends AsyncTask<Void, Void, Void>
{
  private MobilePhoto mobilePhoto;
  private GIFPreviewFragment fragment;
  
  public FragmentGifRTask(GIFPreviewFragment fragment, MobilePhoto mobilePhoto)
  {
    this.mobilePhoto = mobilePhoto;
    this.fragment = fragment;
  }
  
  @Override
  protected Void doInBackground(Void... params)
  {    
    try 
    {
      Post post = mobilePhoto.getPost();
      // Fetches only when notes are missing and the count is positive; a list that is already
      // loaded is reused.
      if (post != null && post.getNotes() == null && post.getNote_count() > 0)
      {
        // the setting is read, but rebloggers are always shown
        Session.getSettings(fragment.getActivity()).getBoolean("preview.showrebloggers", true);
        boolean showRebloggers = true;
        
        if (showRebloggers)
        {
          Post nPost = JTumblr.instance.getPost(post.getBlog_name(), post.getId());
          // Stored on the shared post object, so later readers of the same photo get the notes
          // without another request.
          post.setNotes(nPost.getNotes());
        }
      }
    } 
    catch (Throwable e)
    {
      Log.e(getClass().getName(), e.getMessage(), e);
    }
    
    return null;
  }
  
  @Override
  protected void onPreExecute()
  {
    fragment.setBackgroundActivity(true);
  }
  
  @Override
  protected void onPostExecute(Void v)
  {
    fragment.setBackgroundActivity(false);
    
    try
    {
      Post post = mobilePhoto.getPost();
      if (post != null && post.getNotes() != null)
      { 
        List<MobileBlog> blogs = new LinkedList<MobileBlog>();
        
        // Each note becomes a blog holding only its name, so a blog with several notes appears
        // several times.
        for (Note note : post.getNotes())
        {
          Blog blog = new Blog();
          blog.setName(note.getBlog_name());
          blogs.add(new MobileBlog(blog));
        }
        
        Collections.shuffle(blogs);
        
        // Shuffling before the cut gives a random selection, e.g. 30 notes yield 12 random
        // entries; 12 or fewer are all kept.
        if (blogs.size() > 12)
        {
          blogs = blogs.subList(0, 12);
        }
        
        fragment.addResults(FragmentGifRTask.this, blogs);
      }
    }
    catch (Throwable t)
    {
      Log.e(getClass().getName(), t.getMessage(), t);
    }
  }
}
