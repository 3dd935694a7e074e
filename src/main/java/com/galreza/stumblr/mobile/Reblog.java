/*
 * Reblogs a post with a caption the user types, taking the post id and reblog key from the
 * launching Intent's "id" and "reblogkey" extras. Both buttons build the same ReblogTask and run
 * it in the background; they differ only in the final flag.
 */
package com.galreza.stumblr.mobile;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import com.galreza.stumblr.tasks.ReblogTask;

public class Reblog extends BasicActivity implements OnClickListener {
	protected EditText caption;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reblog);
        
        caption = (EditText) findViewById(R.id.caption);
        
        findViewById(R.id.post).setOnClickListener(this);
        findViewById(R.id.queue).setOnClickListener(this);
    }

	public void onClick(View v) {
		// The post button passes false as the last argument; the queue button, and any other view
		// routed here, passes true.
		if (v.getId() == R.id.post) {
			String id = getIntent().getStringExtra("reblogkey");
			String postid = getIntent().getStringExtra("id");
			String caption = this.caption.getText().toString();
			ReblogTask task = new ReblogTask(this, postid, id, caption, false);
			task.execute(new Void[] { null });
		} else {
			String id = getIntent().getStringExtra("reblogkey");
			String postid = getIntent().getStringExtra("id");
			String caption = this.caption.getText().toString();
			ReblogTask task = new ReblogTask(this, postid, id, caption, true);
			task.execute(new Void[] { null });
		}
	}
}
