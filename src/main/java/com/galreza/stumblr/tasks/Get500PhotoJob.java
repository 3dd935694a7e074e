/*
 * Loads a bitmap for an ImageView that shows a Photo500. run goes on only while the view's tag
 * still equals the photo's image URL and the activity is alive. It then tries, in order, the
 * THUMBNAILS memory cache, the thumbnail already on the photo, a JPEG in the app cache directory,
 * and finally a download to a temporary file that is decoded, subsampled if larger than the
 * requested size, and saved as that JPEG. A loaded bitmap is attached to the photo and reported
 * through callback.finished.
 */
package com.galreza.stumblr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.stumblr.net.AstrientBitmapDrawable;
import com.galroto.px.Photo500;
import com.galreza.stumblr.mobile.sync.CleanCacheService;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Get500PhotoJob implements Runnable
{
  private int width, height;
  private Bitmap bitmap;
  private String tag;
  private Photo500 photo;
  private String cacheKey;
  private ImageView imageView;
  private BasicActivity context;
  private Callback<Get500PhotoJob> callback;
  
  public Get500PhotoJob(BasicActivity context, ImageView imageView, Photo500 photo, Handler handler, Callback<Get500PhotoJob> callback, int width, int height)
  {
    this.imageView = imageView;
    this.photo = photo;
    this.context = context;
    this.callback = callback;
    this.height = height;
    this.width = width;
    
    this.tag = photo.getImage_url();
    // Memory cache and disk file share this key, so each requested size is stored apart, e.g.
    // height 200, width 300 gives "200.300.<hash>.jpg".
    this.cacheKey = String.valueOf(height) + "." + String.valueOf(width) + "." + String.valueOf(tag.hashCode()) + ".jpg";
  }
  
  /**
   * A view given to another photo carries another tag, which makes this false and stops the job.
   */
  public boolean tagsMatch()
  {
    return this.tag.equals(imageView.getTag());
  }
  
  public ImageView getImageView()
  {
    return this.imageView;
  }
  
  public Bitmap getBitmap()
  {
    return bitmap;
  }
  
  /**
   * A recycled cached bitmap cannot be drawn, so it counts as a miss.
   */
  public Bitmap getFromCache()
  {
    Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(this.cacheKey);
    
    if (b != null)
    {
      if (b.isRecycled())
      {
        b = null;
      }
    }
    
    return b;
  }
  
  /**
   * Installs the cached bitmap and the tag first, then recycles the bitmap of the replaced
   * drawable, so the view never holds the recycled one. Returns true when no usable cached bitmap
   * was found and a full load is still needed.
   */
  public boolean setFromCacheRecycle()
  {
    Drawable d = this.imageView.getDrawable();
    Bitmap b = getFromCache();
    this.imageView.setImageDrawable(new AstrientBitmapDrawable(b));
    this.imageView.setTag(this.tag);
    
    try 
    {
      if (d instanceof BitmapDrawable)
      {
        BitmapDrawable bd = (BitmapDrawable) d;
        
        Bitmap bm = bd.getBitmap();
        if (bm != null)
        {
          bm.recycle();
        }
      }
    }     
    catch (Exception e)
    {
      Log.e("TGA", "recycle", e);
    }
    
    return b == null || b.isRecycled();
  }
  
  @Override
  public void run()
  {
    if (tagsMatch() && !context.dead && !context.isFinishing())
    {
      String url = photo.getImage_url();
      
      this.bitmap = getFromCache();
      if (this.bitmap == null)
      {
        bitmap = photo.getThumbnail();
      }
      
      try
      {
        if (this.bitmap == null || this.bitmap.isRecycled())
        {
          // first try to load from cache
          File cacheDir = this.imageView.getContext().getCacheDir();
          File cacheFile = new File(cacheDir, this.cacheKey);  
          // The timestamp keeps temp files apart when jobs for the same key overlap, and the
          // finally block below deletes the file whether or not decoding works.
          File tempFile = new File(cacheDir, cacheKey+"."+System.currentTimeMillis()+".tmp");
          
          if (cacheFile.exists())
          {
            BitmapFactory.Options options = new BitmapFactory.Options();
            
            // Decodes the cached JPEG as purgeable, so its pixel memory can be dropped under
            // memory pressure.
            options.inPurgeable = true;
            options.inInputShareable = true;

            bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
          }
          
          if (bitmap == null)
          {
            try
            {
            // first download to a file
          
            download(tempFile, url);
            
            // then decode it to a bitmap so we can resize if needed
            
            if (height > 0 && width > 0)
            {
              BitmapFactory.Options options = new BitmapFactory.Options();
              options.inJustDecodeBounds = true;
              BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
              
              int imageHeight = options.outHeight;
              int imageWidth = options.outWidth;
              
              float dH = (float)height/(float)imageHeight;
              float dW = (float)width/(float)imageWidth;
              // Example: requested width 300 and height 200 against an 800x600 image gives dH 0.33
              // and dW 0.375, so max is 0.375. Below 1 means both sides exceed the request, so the
              // image is subsampled.
              float max = Math.max(dH,dW);
              
              // subsample only when the image is larger than the requested size
              if (max < 1.0f)
              {
                options.inSampleSize = calculateInSampleSize(options, width, height);
                options.inJustDecodeBounds = false;
                
                bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
              }
              else
              {
                bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
              }
            }
            else
            {
              bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
            }
            
            if (bitmap != null)
            {
              boolean saveCache = Session.getSettings(context).getBoolean("cacahe.enabled", true);
              // Saves a re-encoded JPEG at the configured quality (80 by default), not the
              // downloaded bytes.
              if (saveCache)
              {
                // and finally keep a copy in the cache
                FileOutputStream fos = null;
                
                try
                {
                  int cacheQuality = Session.getSettings(context).getInt("lcache.quality", 80);
                                
                  fos = new FileOutputStream(cacheFile);
                  bitmap.compress(Bitmap.CompressFormat.JPEG, cacheQuality, fos);
                }
                finally
                {
                  if (fos != null)
                  {
                    fos.close();
                  }
                }
              }
            }
            
            }
            finally
            {
              CleanCacheService.deleteFile(context, tempFile);
            }
          }
        }
      }
      catch (OutOfMemoryError oomer)
      {
        // After an out-of-memory error, bitmap may be null and the callback is skipped.
        Log.e(getClass().getName(), url, oomer);
        Runtime.getRuntime().gc();
      }
      catch (Throwable t)
      {
        Log.e(getClass().getName(), t.getMessage(), t);
      }
      
      if (bitmap != null && !this.bitmap.isRecycled())
      {
        photo.setThumbnail(this.bitmap);
        this.callback.finished(this);
      }
    }
  }
  
  /**
   * Unlike run, this does not check whether the activity is finishing.
   */
  public boolean isValid()
  {
    return tagsMatch() && !context.dead;
  }
  
  /**
   * Writes the response body to the file, then shuts down the client's connection manager even on
   * failure.
   */
  private void download(File file, String url) throws ClientProtocolException, IOException
  {
    HttpGet get = new HttpGet(url);
    HttpClient httpclient  = new DefaultHttpClient();
    
    try
    {
      HttpResponse response = httpclient.execute(get);
      HttpEntity entity = response.getEntity();
      FileOutputStream fos = new FileOutputStream(file);
    
      try
      {
        entity.writeTo(fos);
      }
      finally
      {
        if (fos != null)
        {
          fos.close();
        }
      }
    }
    finally
    {
      httpclient.getConnectionManager().shutdown();
    }
  }
  
  /**
   * Returns 1 when the image fits both requested sides; otherwise it divides the shorter image
   * side by the matching request and rounds. Example: 800 wide by 600 high against 300x200 gives
   * round(600/200) = 3. An image 1000 wide by 1400 high against 1000x1000 gives round(1000/1000) =
   * 1.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
  {
    // Raw height and width of image
    final int height = options.outHeight;
    final int width = options.outWidth;
    int inSampleSize = 1;
  
    if (height > reqHeight || width > reqWidth)
    {
      if (width > height)
      {
        inSampleSize = Math.round((float)height / (float)reqHeight);
      }
      else
      {
        inSampleSize = Math.round((float)width / (float)reqWidth);
      }
    }
    return inSampleSize;
  }
}
