package com.galreza.stumblr.prime;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.StartupTask;

public class Splash extends Activity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Both the enter and the exit transitions fade.
    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    try
    {
      setContentView(R.layout.splash);
      ImageView i = (ImageView) findViewById(R.id.splash);
      // Decoded here, not taken from the shared drawable cache, so onDestroy recycles this
      // activity's own bitmap and a later splash does not get the recycled one.
      i.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.splash));
      Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
      i.startAnimation(fadeIn);
    }
    catch (Throwable t)
    {
      Log.e("Splash", "create", t);
      setContentView(R.layout.splashlow);
    }

    // The startup task runs whichever layout was loaded.
    StartupTask task = new StartupTask(this);
    Session.execute(task);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Release the splash bitmap so its memory is freed.
    ImageView view = (ImageView) findViewById(R.id.splash);
    if (view != null)
    {
      Drawable d = view.getDrawable();
      if (d instanceof BitmapDrawable)
      {
        BitmapDrawable b = (BitmapDrawable) d;
        Bitmap bitma = b.getBitmap();
        if (bitma != null)
        {
          // The drawable is detached before recycle() so the view never draws a recycled bitmap.
          view.setImageDrawable(null);
          bitma.recycle();
        }
      }
    }
  }
}
