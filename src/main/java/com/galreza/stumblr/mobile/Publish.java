/*
 * Collects a title, description and adult flag from a form and hands them to a PublishTask that
 * runs in the background. onCreate fills the spinner from the isadult_array resource, preselects
 * its first entry and routes the publish button to onClick.
 */
package com.galreza.stumblr.mobile;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.tasks.PublishTask;

public class Publish extends BasicActivity implements OnClickListener {
	protected EditText title;
	protected EditText description;
	protected Spinner isAdult;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.publish);
    	
    	title = (EditText) findViewById(R.id.name);
    	description = (EditText) findViewById(R.id.description);
    	isAdult = (Spinner) findViewById(R.id.isadult);
    	
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.isadult_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    isAdult.setAdapter(adapter);
	    isAdult.setSelection(0);
    	
    	findViewById(R.id.publish).setOnClickListener(this);
    }

	public void onClick(View v) {
		String title = this.title.getText().toString();
		// When Strings.isNull flags the title, the nulltitle error is shown and no task is
		// started.
		if (Strings.isNull(title)) {
			showErrorMessage(this, R.string.nulltitle, new Object[0]);
		} else {
			String description = this.description.getText().toString();
			// Only the second spinner entry (position 1) counts as adult; the preselected position
			// 0 and any later entry give false.
			boolean isAdult = (this.isAdult.getSelectedItemPosition() == 1);
			PublishTask task = new PublishTask(this, title, description, isAdult);
			task.execute(new Void[] { null });
		}
	}
}
