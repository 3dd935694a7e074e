/*
 * An activity that shows the image from the intent's data URI with its color depth reduced, and
 * lets the user share a rendered copy or return it to the caller. onCreate resolves the output
 * file, parses the "post" extra into a Post and queues a LoadFileJob on
 * Session.photoThumbnailFetcher with this activity as the callback. finished hands the bitmap to
 * the UI thread through handler. onClick first renders the content view into outputFile with
 * saveFile, then either starts a ShareTask or returns the file URI and the post as the result.
 * Both buttons stop there when saving failed.
 */
package com.galreza.stumblr.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorverio.android.util.ImageUtils;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.view.util.SetImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public class Remix extends BasicActivity 
    implements View.OnClickListener, Callback<LoadImageJob>
{
    private static final String TAG = "Remix";
    private Uri uri;
    private File outputFile;
    private Post post;
    /**
     * Set only by saveFile, which reports failure just through this flag and a toast; onClick
     * checks it right after each save.
     */
    private boolean saved;
    
    /**
     * Created while the activity is constructed on the UI thread, so runnables posted to it from
     * the fetcher's callbacks run on that thread.
     */
    private Handler handler = new Handler();
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remix);
        
        uri = getIntent().getData();
        Uri out = (Uri) getIntent().getParcelableExtra("output");
        try
        {
            // A missing "output" extra, which makes out null, or a URI that File cannot accept,
            // falls back to a file named after the current time in milliseconds.
            outputFile = new File(new URI(out.toString()));
        } catch(Throwable t)
        {
            outputFile = new File(Session.externalDir,System.currentTimeMillis()+".jpg");
        }
        
        String s = getIntent().getStringExtra("post");

        try
        {
            // If parsing fails, post stays null and the error message is shown, but the screen
            // still opens.
            post = JTumblr.instance.parseString(s,Post.class);
        }
        catch(Exception x)
        {
            Log.e(getClass().getName(),"remixn",x);
            showMessage(x.getMessage());
        }
        
        ImageView imageView = (ImageView)findViewById(R.id.pic);
        // The tag records which URI this view should show; finished compares the job's URL against
        // it and ignores results for any other image.
        imageView.setTag(uri.toString());
        LoadFileJob job = new LoadFileJob(uri.toString(), this, imageView, uri.toString(), this, 0, 0, true);
        Session.photoThumbnailFetcher.execute(job);
        
        // The post button is shown only to logged-in users, while sendto is always active.
        if(Session.loggedIn(this))
        {
            findViewById(R.id.post).setVisibility(View.VISIBLE);
            findViewById(R.id.post).setOnClickListener(this);
        }
        findViewById(R.id.sendto).setOnClickListener(this);
    }
    
    public void init()
    {
    }

    @Override
    public void started(LoadImageJob item)
    {
        
    }

    @Override
    public void finished(LoadImageJob job)
    {
        if(job.getUrl().equals(job.getImageView().getTag()))
        {
            Bitmap b = job.getBitmap();
            // The bitmap goes through ImageUtils.decreaseColorDepth(b, 8) before display, and
            // SetImage is posted through handler so the view is updated on the UI thread.
            b = ImageUtils.decreaseColorDepth(b, 8);
            SetImage u = 
                new SetImage(null,null,job.getImageView(),b);
            handler.post(u);
        }
    }

    @Override
    public void failed(LoadImageJob item)
    {
        
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)  {
    }
    
    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.sendto)
        {
            try
            {
                saveFile();
                if(!saved)
                    return;
                ShareTask task = new ShareTask(this,outputFile);
                task.setFinish(true);
                task.execute();
            }
            catch(Exception x)
            {
                Log.e(getClass().getName(),x.getMessage(),x);
            }
        }
        else if(view.getId() == R.id.post)
        {
            saveFile();
            if(!saved)
                return;
            Intent intent = new Intent();
            // The caller gets the file URI as data and the post serialized again under "post"; if
            // serialization fails the extra is left out, but RESULT_OK is still returned.
            Uri output = Uri.fromFile(outputFile);
            intent.setData(output);
            try
            {
                intent.putExtra("post",JTumblr.instance.toString(post));
            } catch(Throwable x)
            {
                Log.e(getClass().getName(),x.getMessage(),x);
            }
            setResult(RESULT_OK,intent);
            finish();
        }
    }
    
    // renders the content view into the output file
    protected void saveFile()
    {
        FileOutputStream os = null;
        saved = false;
        try 
        {
            ViewGroup view = (ViewGroup)findViewById(R.id.content);
            // The bitmap matches the content view's laid-out size; before layout the width or
            // height is 0, createBitmap throws, and the catch below reports it.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            os = new FileOutputStream(outputFile);
            // PNG is lossless, so the quality argument of 90 has no effect on the output.
            if(!bitmap.compress(Bitmap.CompressFormat.PNG,  90, os))
                throw new IOException("Couldn't write image");
            // saved becomes true only after this close succeeds; the second close in finally is
            // harmless, because closing a FileOutputStream again does nothing.
            os.close();
            saved = true;
            bitmap.recycle();
        } 
        catch (Exception x) 
        {
            Log.e(TAG, "Couldn't open output file:" + outputFile, x);
            Toast.makeText(this,
                       "Couldn't open output file:" + outputFile + ". " + x.getMessage(),
                               Toast.LENGTH_LONG)
                               .show();
        } 
        finally 
        {
            if (os != null) 
            {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception closing output file stream.", e);
                }
            }
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
