/*
 * Shows a screen without a title bar where the user types a caption and reblogs the post named by
 * the launching intent's "id" and "reblogkey" extras. The post is either posted or queued through
 * a background ReblogTask.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.tasks.ReblogTask;

public class Reblog extends BasicActivity implements
    View.OnClickListener
{
    protected EditText caption;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so any use of this flag during the base class's setup already
        // sees false.
        applyTheme = false;
    
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.reblog);

        caption = (EditText) findViewById(R.id.caption);

        findViewById(R.id.post).setOnClickListener(this);
        findViewById(R.id.queue).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Only the post and queue buttons are registered, so the else branch handles queue; the
        // two branches differ only in the last ReblogTask argument, false here and true there.
        if(v.getId() == R.id.post)
        {
            String rebloglink = getIntent().getStringExtra("reblogkey");
            String postid = getIntent().getStringExtra("id");
            String thecaption = caption.getText().toString();

            ReblogTask task = new ReblogTask(this, postid, rebloglink, thecaption, false);
            task.execute(new Void[]{null});
        }
        else
        {
            String rebloglink = getIntent().getStringExtra("reblogkey");
            String postid = getIntent().getStringExtra("id");
            String thecaption = caption.getText().toString();

            ReblogTask task = new ReblogTask(this, postid, rebloglink, thecaption, true);
            task.execute(new Void[]{null});
        }
    }

}
