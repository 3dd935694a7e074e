/*
 * Confirms posting a local image. It loads a 256x256 rendering of the intent's data URI, lets the
 * user type a caption, and finishes with RESULT_OK carrying the same URI and the merged caption,
 * plus "queue" set to true when the queue button is used. The caption is the typed text followed
 * by the intent's "captionextra" after two line breaks, or the extra alone when nothing was typed.
 */
package com.galreza.stumblr.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.LoadFileJob;
import com.galreza.stumblr.tasks.LoadImageJob;
import com.galreza.stumblr.view.util.SetImage;

public class PicConfirm extends BasicActivity implements View.OnClickListener, com.galreza.stumblr.tasks.Callback<LoadImageJob>{
    private Uri uri;
    private String captionExtra;
    private Handler handler = new Handler();

    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picconfirm);
        this.uri = this.getIntent().getData();
        
        this.captionExtra = this.getIntent().getStringExtra("captionextra");
        
        ImageView iconView = (ImageView)findViewById(R.id.pic);
        // Tagging the view with the URI lets finished ignore a result that no longer matches what
        // the view expects.
        iconView.setTag(uri.toString());
        LoadFileJob job = new LoadFileJob(uri.toString(), this, iconView, uri.toString(), this, 256, 256, true);
        Session.photoThumbnailFetcher.execute(job);
        findViewById(R.id.publish).setOnClickListener(this);
        findViewById(R.id.queue).setOnClickListener(this);
        
    }
    
    
    @Override
    public void started(LoadImageJob item) {
        
    }
    
    
    @Override
    public void finished(LoadImageJob job) {
        
        // Results are applied only when the job URL still equals the view's tag. The bitmap is set
        // through the activity's handler so the view is updated on the thread that created it.
        if(job.getUrl().equals(job.getImageView().getTag())) {
            handler.post(new SetImage(null, null, job.getImageView(), job.getBitmap()));
        }
    }


    @Override
    public void failed(LoadImageJob item) {
        
    }


    public void onClick(View view) {
        if(view.getId() == R.id.close) {
            this.setResult(RESULT_CANCELED);
            this.finish();
        }else if(view.getId() == R.id.publish) {
            String caption = ((EditText)this.findViewById(R.id.description)).getText().toString();
            
            // Example: typed "nice" with captionExtra "<a…>" gives "nice<br/><br/><a…>". Typed ""
            // gives "<a…>" alone.
            if (Strings.isNull(caption))
                caption = captionExtra;
            else if(!Strings.isNull(captionExtra)) {
                caption = caption + "<br/><br/>" + captionExtra;
            }
            
            Intent result = new Intent();
            result.setData(this.getIntent().getData());
            result.putExtra("caption", caption);
            this.setResult(RESULT_OK, result);
            this.finish();
     
        }else if(view.getId() == R.id.queue) {
            String caption = ((EditText)this.findViewById(R.id.description)).getText().toString();
            
            if (Strings.isNull(caption))
                caption = captionExtra;
            else if(!Strings.isNull(captionExtra)) {
                caption = caption + "<br/><br/>" + captionExtra;
            }
            
            Intent result = new Intent();
            result.setData(this.getIntent().getData());
            result.putExtra("caption", caption);
            // The only difference from publish is this flag, which tells the caller to queue the
            // post.
            result.putExtra("queue", true);
            this.setResult(RESULT_OK, result);
            this.finish();
     
        }
    }
   

}
