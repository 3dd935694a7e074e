/*
 * Activity form for a title, a description and a two-choice adult spinner. The publish button
 * checks that the title is filled in, then hands all three inputs to PublishTask in the
 * background. An empty title shows an error and starts no task.
 */
package com.galreza.stumblr.prime;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.tasks.PublishTask;

public class Publish extends BasicActivity 
implements View.OnClickListener
{
	/**
	 * Its entries come from R.array.isadult_array; only position 1 counts as adult.
	 */
	protected Spinner isAdult;
	protected EditText title;
	protected EditText description;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish);
		title = (EditText)findViewById(R.id.name);
		description = (EditText)findViewById(R.id.description);
		isAdult = (Spinner)findViewById(R.id.isadult);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            this, R.array.isadult_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    isAdult.setAdapter(adapter);
	    // Starts on the first entry, which publishes as not adult.
	    isAdult.setSelection(0);
	    findViewById(R.id.publish).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) 
	{
		String inputTitle = title.getText().toString();
		// Shows an error and runs no task when the title is null or empty.
		if(Strings.isNull(inputTitle))
		{
			BasicActivity.showErrorMessage(this, R.string.nulltitle, new Object[0]);
		}
		else
		{
			String inputDescription = description.getText().toString();
			// Any selection other than position 1, including none, sends false.
			boolean inputIsAdult = isAdult.getSelectedItemPosition()==1;
			PublishTask task = new PublishTask(this, inputTitle, inputDescription, inputIsAdult);
			task.execute(new Void[]{null});
		}
	}
}
