/*
 * Fetches a full preview image for a photo and reports progress to a callback. In the background
 * it takes the bitmap from the preview cache, or else downloads the image to cacheFile, either
 * directly or through an image proxy when the photo has tags and the proxy setting is on. It then
 * reads the image bounds, decodes the image and loads the post's notes. The callback's started
 * runs first, update runs at each progress step (during the download and once the bounds are
 * known), and finished runs last with the result wrapped as an AstrientBitmapDrawable. Between
 * updates the callback reads byte counts, size and MIME type through the getters.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FragmentPreviewTask extends AsyncTask<Void, Void, Bitmap>
{
  private AstrientBitmapDrawable image;
  private int imageWidth;
  private int imageHeight;
  private String imageType;
  /**
   * Content length from the response; HttpEntity gives a negative value when the server sends
   * none, and the field stays zero if no download runs.
   */
  private long length;
  /**
   * Running count of bytes written; with length it lets update show how far the download is.
   */
  private long totalRead;
  private File cacheFile;
  private MobilePhoto mobilePhoto;
  private FragmentPreviewCallback callback;
  
  public FragmentPreviewTask(FragmentPreviewCallback callback, MobilePhoto mobilePhoto, File cacheFile)
  {
    this.callback = callback;
    this.mobilePhoto = mobilePhoto;
    this.cacheFile = cacheFile;
  }
  
  @Override
  protected Bitmap doInBackground(Void... params)
  {    
    Bitmap bitmap = null;
    String url = mobilePhoto.getPreviewUrl();
    int maxW = 1000;
    int maxH = 1000;
    
    bitmap = (Bitmap) CacheHelper.PREVIEWS.get(url);
    
    // When this is null, nothing is loaded and only the cached bitmap, if any, is returned.
    Activity activity = callback.getActivity(this);
    
    if (activity != null)
    {
      try 
      {
        boolean proxyBooru = Session.getSettings(activity).getBoolean("browse.proxybooruimages", false);          
        // An immutable cached bitmap is used as it is; a missing or mutable one is reloaded from
        // the file.
        if (bitmap == null || bitmap.isMutable())
        {
          if (activity != null)
          {
            // An empty file counts as missing, so a zero-byte leftover is fetched again, while a
            // non-empty file is decoded without network.
            if (!cacheFile.exists() || cacheFile.length() == 0)
            {
              if (mobilePhoto.getTags() != null && proxyBooru)
              {             
                String encodedUrl = URLEncoder.encode(url);
                int desiredWidth = maxW;
                int desiredHeight = maxH;
                
                // proxy the url to our proxy server
                StringBuilder downloadUrl = new StringBuilder("http://images.example/imageproxy?key=YOUR_PROXY_KEY&f=JPEG&u=");
                // Asks the proxy for a JPEG bounded by 1000x1000, with the original URL
                // percent-encoded in the u parameter.
                downloadUrl.append(encodedUrl).append("&w=").append(desiredWidth).append("&h=").append(desiredHeight);
                
                download(cacheFile, downloadUrl.toString());
              }
              else
              {
                download(cacheFile, url);
              }
            }
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
            
            // types we might expect...
            // "image/gif";
            // "image/png";
            // "image/jpeg";
            
            imageHeight = options.outHeight;
            imageWidth = options.outWidth;
            imageType = options.outMimeType;
            
            // Published after the bounds pass so update can show width, height and type before the
            // slower full decode.
            publishProgress();
            
            // Used only by the retries below; the first attempt decodes without options.
            options.inSampleSize = GetPhotoJob.calculateInSampleSize(options, maxW, maxH);
            options.inJustDecodeBounds = false;
            
            // Decodes at full size first. On OutOfMemoryError it retries with the computed sample
            // size, then with twice that (e.g. 2 becomes 4). If all three fail, bitmap stays null.
            try
            {
              bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            }
            catch (OutOfMemoryError omode)
            {
              try
              {
                bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
              }
              catch (OutOfMemoryError omod)
              {
                try
                {
                  options.inSampleSize *= 2;
                  bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                }
                catch (OutOfMemoryError omod2)
                {
                  Log.e(getClass().getName(), omod2.getMessage(), omod2);
                }
              }
            }
          }
        }
      } 
      catch (Throwable e)
      {
        Log.e(getClass().getName(), e.getMessage(), e);
      }
      
      // Read again because the activity may have gone away during the download and decode.
      activity = callback.getActivity(this);
      
      if (bitmap != null && activity != null)
      {
        try 
        {
          Post post = mobilePhoto.getPost();
          // Notes are fetched only when an image was obtained, and they are kept on the post for
          // later readers.
          if (post != null && post.getNotes() == null && post.getNote_count() > 0)
          {
            // the setting is read, but rebloggers are always shown
            Session.getSettings(callback.getActivity(this)).getBoolean("preview.showrebloggers", true);
            boolean showRebloggers = true;
            
            if (showRebloggers)
            {
              Post nPost = JTumblr.instance.getPost(post.getBlog_name(), post.getId());
              post.setNotes(nPost.getNotes());
            }
          }
        } 
        catch (Throwable e)
        {
          Log.e(getClass().getName(), e.getMessage(), e);
        }
      }
    }
      
    return bitmap;
  }
  
  @Override
  protected void onPreExecute()
  {
    callback.started(this);
  }
  
  /**
   * Prefers a bitmap already attached to the photo, then the thumbnail cache keyed by thumbnail
   * URL. It returns null when neither has one or when wrapping fails.
   */
  public AstrientBitmapDrawable getThumbnail()
  {
    AstrientBitmapDrawable thumb = null;
    
    try
    {
      if (mobilePhoto.getThumbnail() != null)
      {
        thumb = new AstrientBitmapDrawable(mobilePhoto.getThumbnail());
      }
      else
      {
        Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(mobilePhoto.getThumbnailUrl());
        if (b != null)
        {
          thumb = new AstrientBitmapDrawable(b);
        }
      }
    } 
    catch (Exception e)
    {
      Log.e(getClass().getName(), e.getMessage(), e);
    }
    
    return thumb;
  }
  
  @Override
  protected void onPostExecute(Bitmap bitmap)
  {
    // A null result leaves image null; finished still runs so the callback can react to the
    // failure.
    if (bitmap != null)
    {
      image = new AstrientBitmapDrawable(bitmap);
    }
    
    callback.finished(this);
  }
  
  public AstrientBitmapDrawable getImage()
  {
    return image;
  }
  
  @Override
  protected void onProgressUpdate(Void... values)
  {
    callback.update(this);
  }
  
  /**
   * Streams the response body to the file in 4 KB reads, adding to totalRead as it goes. Any
   * status outside 200-299 throws before the file is created. A stream failure deletes the partial
   * file, and the client is shut down in every case.
   */
  private void download(File file, String url) throws ClientProtocolException, IOException
  {
    InputStream is = null;
    
    HttpGet get = new HttpGet(url);
    HttpClient httpclient  = new DefaultHttpClient();
    
    try
    {
      HttpResponse response = httpclient.execute(get);
      int status = response.getStatusLine().getStatusCode();
      if (status < 200 || status >= 300)
      {
        throw new IOException("Unexpected HTTP status " + status);
      }
      FileOutputStream fos = new FileOutputStream(file);
      boolean complete = false;
      HttpEntity entity = response.getEntity();
      length = entity.getContentLength();
    
      try
      {
        is = entity.getContent();
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        byte[] buffer = new byte[4096];
        int read = 0;
        int readCount = 0;
      
        while ((read = is.read(buffer)) != -1)
        {
          fos.write(buffer, 0, read);
          totalRead = totalRead + read;
        
          // Fires on the 1st, 11th, 21st and later reads, so there is one update per ten buffers.
          if ((readCount++%10) == 0)
          {
            publishProgress();
          }
        }
      
        bos.flush();
        complete = true;
      }
      finally
      {
        if (is != null)
        {
          is.close();
        }
      
        if (fos != null)
        {
          fos.close();
        }
      
        if (!complete)
        {
          file.delete();
        }
      }
    }
    finally
    {
      httpclient.getConnectionManager().shutdown();
    }
  }

  public long getTotalRead()
  {
    return totalRead;
  }
  
  public long getLength()
  {
    return length;
  }

  public int getImageHeight()
  {
    return imageHeight;
  }

  public int getImageWidth()
  {
    return imageWidth;
  }

  public String getImageType()
  {
    return imageType;
  }

  /**
   * getActivity is called from the worker thread inside doInBackground; started, update and
   * finished run on the UI thread through the AsyncTask callbacks.
   */
  public interface FragmentPreviewCallback
  {
    public Activity getActivity(FragmentPreviewTask task);
    public void finished(FragmentPreviewTask task);
    public void update(FragmentPreviewTask task);
    public void started(FragmentPreviewTask task);
  }
}
