/*
 * Shared base for the app's fragments. It offers an error dialog, toast helpers, view lookup
 * inside the fragment's own view, and toggling of a busy indicator. Its dead flag is cleared in
 * onCreate and set in onDestroy so callers can tell whether the fragment has been destroyed.
 */
package com.galreza.stumblr.mobile;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public abstract class BasicFragment extends Fragment {

	public boolean dead = false;
	
    protected File tempFile;
	
	public Dialog showErrorDialog(Context context, String title, String message){
		Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.error_dialog);
		dialog.setTitle(title);
		TextView text = (TextView) dialog.findViewById(R.id.errortext);
		text.setText(message);
		dialog.show();
		return dialog;
	}
	
	public void showMessage(int message, Object ... params) {
		// The resource is formatted with params before it is shown. The toast uses getActivity(),
		// so the fragment must be attached to an activity.
		showMessage(getString(message, params));
	}

	public void showMessage(String message) {
		Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
    	toast.show();
	}
	
	/**
	 * Returns null when the fragment has no view yet or no longer has one, so
	 * setBackgroundActivity then does nothing.
	 */
	public View findViewById(int id){
		View view = getView();
		return view == null? null: getView().findViewById(id);
	}
	

	public void setBackgroundActivity(boolean on){
		View view = findViewById(R.id.activityIndicator);
		if (view != null){
			if (on){
				view.setVisibility(View.VISIBLE);
			}else{
				view.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		dead = false;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		dead = true;
	}
}
