/*
 * Common base for the app's activities. It provides option-menu navigation to the other screens,
 * dialog and toast helpers, a delete confirmation that subclasses complete by overriding delete,
 * and handling of results from the pick, capture and view-item requests. onActivityResult routes
 * by request code: a captured or picked image is resolved to a file URI and then either goes to
 * PrepareRemixTask or to PicConfirm. PicConfirm's result returns as ACTION_REQUEST_PIC_PICKED and
 * starts an UploadFileTask. tempFile is kept across recreation so a capture result can fall back
 * to it, and several navigation helpers also clear shared Session state.
 */
package com.galreza.stumblr.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.Post;
import com.galreza.stumblr.mobile.db.HistoryRecord;
import com.galreza.stumblr.mobile.sync.SyncService;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.MobilePhoto;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.PrepareRemixTask;
import com.galreza.stumblr.tasks.UploadFileTask;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

public abstract class BasicActivity extends FragmentActivity {

	public static final int ACTION_REQUEST_EDIT_PHOTO = 4;
	public static final int ACTION_REQUEST_VIEW_ITEM = 5;
	public static final int ACTION_REQUEST_FEATHER = 1;
	/**
	 * These are result codes, not request codes: 2817 and 2818. A viewer started with
	 * ACTION_REQUEST_VIEW_ITEM returns them, and onActivityResult maps them to nextItem and
	 * previousItem.
	 */
	public static final int ACTION_NEXT_ITEM = 256 * 11 + 1;
	public static final int ACTION_PREVIOUS_ITEM = 256 * 11 + 2;
	/**
	 * Request codes 2561, 2562 and 2563 each select one branch of onActivityResult.
	 */
	public static final int ACTION_REQUEST_PICK_FILE = 256 * 10 + 1;
	public static final int ACTION_REQUEST_CAPTURE_PHOTO = 256 * 10 + 2;
	public static final int ACTION_REQUEST_PIC_PICKED = 256 * 10 + 3;
	/**
	 * Mode values. showPreview forwards whichever value it is given as the "mode" extra.
	 */
	public static final int MODE_SEARCH_STREAM = 0;
	public static final int MODE_USER_STREAM = 1;
	public static final int MODE_FAVORITES_STREAM = 2;
	public static final int MODE_USER_DASHBOARD = 3;
	public static final int MODE_BROSWE = 4;
	public static final int MODE_TAG = 5;
	
	/**
	 * Cleared in onCreate and onResume and set in onDestroy, so callers can check whether the
	 * activity has been destroyed.
	 */
	public boolean dead = false;
	
	@Override
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
		// Landscape is requested on every configuration change, whatever kind of change it is.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

    /**
     * Saved by onSaveInstanceState and restored in onCreate. The capture branch uses it as the
     * image when the result carries no URI.
     */
    protected File tempFile;
    protected Dialog deleteDialog;
	
	public void askDelete(int textId,final Object object){
		try{
			// Dismissing the previous dialog first means at most one delete dialog is shown, and
			// the field always refers to the newest one.
			if (deleteDialog != null) deleteDialog.dismiss();
			deleteDialog = new Dialog(this);
			deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			deleteDialog.setContentView(R.layout.delete_dialog);
			TextView textField = (TextView)deleteDialog.findViewById(R.id.text);
			textField.setText(textId);
			View b = deleteDialog.findViewById(R.id.no);
			b.setOnClickListener(new View.OnClickListener(){
				public void onClick(View src){
					deleteDialog.dismiss();
				}
			});
			b = deleteDialog.findViewById(R.id.yes);
			b.setOnClickListener(new View.OnClickListener(){
				public void onClick(View src){
					deleteDialog.dismiss();
					if (src.getId() == R.id.yes){
						// The dialog is dismissed before delete runs. The base delete does
						// nothing, so the confirmation has an effect only in subclasses that
						// override it.
						delete(object);
					}
				}
			});
			deleteDialog.show();
		}catch(Exception e){
			Log.e(getClass().getName(),"delete",e);
		}
	}
	
	public void delete(final Object obj) {
		//for subclass override
		
	}

	public static Dialog showErrorDialog(Context context, String title, String message){
		Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.error_dialog);
		dialog.setTitle(title);
		TextView text = (TextView) dialog.findViewById(R.id.errortext);
		text.setText(message);
		dialog.show();
		return dialog;
	}
	
	public static void showMessage(Context context, int message, Object ... params) {
		// The message resource is formatted with params through getString's format arguments.
		Toast toast = Toast.makeText(context, context.getString(message, params), Toast.LENGTH_LONG);
    	toast.show();
	}

	public static void showMessage(Context context, String message) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    	toast.show();
	}

	public void showMessage(int message, Object ... params) {
		showMessage(getString(message, params));
	}

	public void showMessage(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    	toast.show();
	}

	public static ProgressDialog showProgressDialog(Context context,
			String title, String message) {
		// This overload builds an indeterminate dialog that cannot be cancelled, so the caller
		// must dismiss the returned dialog.
		ProgressDialog dialog = ProgressDialog.show(context, title, message, true);
		return dialog;
	}

	public static ProgressDialog showProgressDialog(Context context,
			int t, int m) {
		ProgressDialog dialog = ProgressDialog.show(context, context.getString(t), context.getString(m), true);
		return dialog;
	}
	
	public void notifyDataSetChanged(){
	    // Does nothing when the current layout has no gridview. The grid's adapter is cast to
	    // ArrayAdapter.
	    GridView g = (GridView)findViewById(R.id.gridview);
	    if (g != null)
	    	((ArrayAdapter)g.getAdapter()).notifyDataSetChanged();
	}

	public void setBackgroundActivity(boolean on){
		// A missing indicator view makes this a no-op. Any throwable from the visibility change is
		// swallowed.
		View view = findViewById(R.id.activityIndicator);
		try{
			if (view != null){
				if (on){
					view.setVisibility(View.VISIBLE);
				}else{
					view.setVisibility(View.GONE);
				}
			}
		}catch(Throwable t){}
	}

	public static void showErrorMessage(Context context, int message, Object ... params) {
		showErrorMessage(context,context.getString(message, params));
	}

	public static void showErrorMessage(Context context, String message) {
		Toast toast;
		LayoutInflater layoutInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context is cast to Activity, so callers must pass one. The toast root is looked up
		// in that activity's current layout and passed as the parent for inflation.
		View layout = layoutInflator .inflate(R.layout.errortoast, (ViewGroup) ((Activity)context).findViewById(R.id.toast_layout_root));
	
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);
		
		toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu){
    	MenuInflater mi = getMenuInflater();
    	mi.inflate(R.menu.basic_menu,menu);
    	return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	// Returning true marks the item as handled. Unknown ids fall through to the default
    	// handling.
    	boolean b = true;
    	switch(item.getItemId()){
        	case R.id.home:
        		showHome();
        		break;
        	case R.id.settings:
        		showOptions();
        		break;
        	case R.id.history:
        		showHistory();
        		break;
        	case R.id.bookmarks:
        		showBookmarks();
        		break;
        	case R.id.tumblr:
        		showTumblr();
        		break;
        	case R.id.browse:
        		showGallery();
        		break;
        	case R.id.transfers:
        		showTransfers();
        		break;
        	case R.id.cloud:
        		showSync();
        		break;

        	default:
        		b = super.onOptionsItemSelected(item);
    	}
    	return b;
    }
	
    public void showGallery(){
    	Intent intent = new Intent(this, Gallery.class);
		startActivity(intent);
    }
    public void showTumblr() {
		// A logged-in user goes straight to the Tumblr screen. Otherwise the "tumblr.xauth"
		// setting, which defaults to true, picks the login screen. NO_HISTORY keeps that screen
		// off the back stack once the user leaves it.
		if (Session.loggedIn(this)){
			Intent intent = new Intent(this, Tumblr.class);
			startActivityForResult(intent,0);
		}else{
			boolean xauth = Session.getSettings(this).getBoolean("tumblr.xauth", true);
			if (xauth){
				Intent intent = new Intent(this, XauthLogin.class);
				intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, TumblrLogin.class);
				intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			}
		}
	}

    public void showSync(){
    	// With no registered device the user sees the sync intro first; otherwise the sync screen
    	// opens directly.
    	if (Session.getDevice(this) == null){
			Intent intent = new Intent(this,SyncIntro.class);
			intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(intent,0);
    	}else{
			Intent intent = new Intent(this,Sync.class);
			startActivityForResult(intent,0);
    	}
    }
    public void showHome(){
        Intent intent = new Intent(this,MainActivity.class);
        // CLEAR_TOP finishes any activities above an existing MainActivity. The blog back stack is
        // then emptied, and jobs still waiting in both thumbnail fetchers' queues are dropped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		Session.backStack.clear();
        Session.thumbnailFetcher.getQueue().clear();
        Session.photoThumbnailFetcher.getQueue().clear();
    }
    /**
     * Static form of showHome for callers that are not a BasicActivity. It follows the same steps
     * in the same order.
     */
    public static void showHome(Context context){
        Intent intent = new Intent(context,MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
		Session.backStack.clear();
        Session.thumbnailFetcher.getQueue().clear();
        Session.photoThumbnailFetcher.getQueue().clear();
    }
    public void searchClicked(){
    	//for overriding by children
    }
    public void showOptions() {
    	Intent intent = new Intent(this,Settings.class);
		startActivityForResult(intent,0);
	}

    public void showHistory() {
	}    
	
	public void showTransfers(){
    	Intent intent = new Intent(this,Transfers.class);
		startActivityForResult(intent,0);
	}

	public void showBookmarks() {
	}
    
	public static void showBlog(Activity context, MobileBlog old, MobileBlog mobileBlog, boolean addStack, boolean flush) {
        try{
        	// The previous blog is pushed only when it is not already on the stack, so a blog
        	// never appears there twice.
        	if (addStack && old != null && !Session.backStack.contains(old)) Session.backStack.push(old);
    		HistoryRecord.track(context, mobileBlog.getLongName(), mobileBlog.getTitle());
    		Bitmap b = mobileBlog.getThumbnail();
    		// The blog's current thumbnail, if any, is cached under its small-avatar URL, so later
    		// lookups by that URL find it.
    		if (b != null)
    			CacheHelper.THUMBNAILS.put(mobileBlog.getSmallAvatarUrl(), b);
	        Intent intent = new Intent(context,ViewBlog.class);
	        // The blog is passed as a string serialized by JTumblr.
	        intent.putExtra("blog", JTumblr.instance.toString(mobileBlog.getBlog()));
	        context.startActivityForResult(intent,0);
        }catch(Exception e){
        	Log.e(context.getClass().getName(),"showblog",e);
        }
	}
	
	
	public void dataChanged(Object object) {
	}
	@Override
	protected void onResume() {
		Session.kindleCheck(this);
		
		dead = false;
		super.onResume();

		// Each resume records a page view named after the concrete subclass.
		AnalyticsUtils.getInstance(this).trackPageView(getClass().getSimpleName());
	}
	public static void registerSync(Context context) {
	    // FLAG_UPDATE_CURRENT reuses the same PendingIntent, so calling this again replaces the
	    // alarm instead of adding another. RTC starts it now and repeats roughly every twelve
	    // hours, but it does not wake a sleeping device.
	    PendingIntent mAlarmSender = PendingIntent.getService(context, 0, new Intent(context, SyncService.class), PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_DAY, mAlarmSender);	
	}
	
	protected void nextItem(Intent intent){	}
	protected void previousItem(Intent intent){	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The fade transition is applied for every returning result, whatever the request code.
	    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		if (requestCode == ACTION_REQUEST_VIEW_ITEM){
			if (resultCode == ACTION_NEXT_ITEM){
				nextItem(data);
			}else if (resultCode == ACTION_PREVIOUS_ITEM){
				previousItem(data);
			}
		}else if (requestCode == ACTION_REQUEST_PIC_PICKED){
			if (resultCode == RESULT_OK){
				// On RESULT_OK the picked URI, the "caption" extra and the "queue" flag (default
				// false) are handed to an UploadFileTask.
				Uri fileUri = data.getData();
				String caption = data.getStringExtra("caption");
				boolean queue = data.getBooleanExtra("queue", false);
				UploadFileTask task = new UploadFileTask(this,fileUri,caption,queue);
				task.execute();
			}
		}else if(requestCode == ACTION_REQUEST_CAPTURE_PHOTO){
			if (resultCode == RESULT_OK) {  
		    	try{
		    		Uri fileUri = null;
		    		// The returned intent may be null here, so the URI starts as null before
		    		// falling back to tempFile.
		    		if (data != null){
		    			fileUri = data.getData();
		    		}
		    		//Some devices return null for data.. sometimes
	    			if (fileUri == null && tempFile != null){
		    			fileUri = Uri.fromFile(tempFile);
		    		}
		    		if (!fileUri.toString().startsWith("file:")){
		    			Cursor cursor = this.getContentResolver().query(fileUri, null, null, null, null);
		    			if (cursor != null && cursor.getCount() > 0){
		    				try{
		    					cursor.moveToFirst();
		    					int index = cursor.getColumnIndex("_data");
		    					if (index != -1){
		    						String filePath = cursor.getString(index);
		    						File f = new File(filePath);
		    						fileUri = Uri.fromFile(f);
		    					}
		    				}finally{
		    				    // The cursor is closed even if reading the column throws.
		    				    cursor.close();
		    				}
		    			}
		    		}
		    		// When "remixphotos" is on (the default), the URI must be a file URI: new
		    		// File(URI) throws for any other scheme, and the catch below then reports the
		    		// error.
		    		if (Session.getSettings(this).getBoolean("remixphotos", true)){
		    			File file = new File(new URI(fileUri.toString()));
		    			PrepareRemixTask task = new PrepareRemixTask(this,file);
		    			task.execute();
		    		}else{
			    		// PicConfirm's result comes back with ACTION_REQUEST_PIC_PICKED, which
			    		// leads to the upload branch above.
			    		Intent picIntent = new Intent(this,PicConfirm.class);
			    		picIntent.setData(fileUri);
						startActivityForResult(picIntent,ACTION_REQUEST_PIC_PICKED);
		    		}
		    	}catch(Exception e){
		    		Log.e(getClass().getSimpleName(),"cap",e);
		    		// Any failure in this branch is logged and shown to the user as an error
		    		// toast.
		    		showErrorMessage(BasicActivity.this, e.getMessage());
		    	}
		    }
		}else if (requestCode == ACTION_REQUEST_PICK_FILE){
			if (resultCode == RESULT_OK) {  
		    	try{
		    		Uri fileUri = data.getData();
		    		if (!fileUri.toString().startsWith("file:")){
		    			Cursor cursor = this.getContentResolver().query(fileUri, null, null, null, null);
		    			if (cursor != null && cursor.getCount() > 0){
		    				try{
		    					cursor.moveToFirst();
		    					int index = cursor.getColumnIndex("_data");
		    					if (index != -1){
		    						String filePath = cursor.getString(index);
		    						File f = new File(filePath);
		    						fileUri = Uri.fromFile(f);
		    					}
		    				}finally{
		    				    cursor.close();
		    				}
		    			}
		    		}
		    		Intent picIntent = new Intent(this,PicConfirm.class);
		    		try{
			    		// The optional "post" extra is parsed and re-serialized before it is
			    		// forwarded. If it cannot be parsed, the failure is only logged, and the
			    		// confirm screen still opens without it.
			    		String postData = data.getStringExtra("post");
			    		if (postData != null){
			    			Post post = JTumblr.instance.parseString(postData, Post.class);
				    		picIntent.putExtra("post", JTumblr.instance.toString(post));
			    		}
		    		}catch(Exception e){
		    			Log.e(getClass().getName(),"remixn",e);
		    			
		    		}
		    		try{
			    		String captionExtra = data.getStringExtra("captionextra");
			    		if (captionExtra != null){
			    			picIntent.putExtra("captionextra", captionExtra);
			    		}
		    		}catch(Exception e){
		    			Log.e(getClass().getName(),"remixn",e);
		    			
		    		}
		    		
		    		picIntent.setData(fileUri);
					startActivityForResult(picIntent,ACTION_REQUEST_PIC_PICKED);
		    	}catch(Exception e){
		    		Log.e(getClass().getSimpleName(),"cap",e);
		    		showErrorMessage(BasicActivity.this, e.getMessage());
		    	}
		}
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		dead = false;
		super.onCreate(savedInstanceState);
		// Restores the capture target path that onSaveInstanceState stored.
		if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null){
			tempFile = new File(savedInstanceState.getString("tempFile"));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (tempFile != null) outState.putString("tempFile", tempFile.getAbsolutePath());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dead = true;
	}
	public void showPreview(PhotosGridAdapter model, int selectedPosition, int pagenumber, int pagesize, int mode, Bundle args){
		try{
			// The selected photo and every photo in the grid get a new MobilePhoto wrapping the
			// same photo, with its post set.
			MobilePhoto photo = model.getItem(selectedPosition);
			MobilePhoto clone = new MobilePhoto(photo.getPhoto());
			clone.setPost(photo.getPost());
	        Intent intent = new Intent(model.getContext(),ViewPhoto.class);
	        intent.putExtra("photo", JTumblr.instance.toString(clone));
			ArrayList<MobilePhoto> photos = new ArrayList<MobilePhoto>();
			for (int i = 0, j = model.getCount(); i < j; i++){
				MobilePhoto mobilePhoto = model.getItem(i);
				MobilePhoto mobilePhotoClone = new MobilePhoto(mobilePhoto.getPhoto());
				mobilePhotoClone.setPost(mobilePhoto.getPost());
				photos.add(mobilePhotoClone);
			}
			// The guid is the intent's hash code in hex; for example, a hash of 6699 gives "1a2b".
			String guid = Integer.toHexString(intent.hashCode());
			// The full list goes to the viewer through the static Session.lastModel rather than
			// the intent. Only the selected photo and its position travel as extras.
			Session.lastModel = photos;
			intent.putExtra("guid", guid);
			intent.putExtra("position", selectedPosition);
			intent.putExtra("pagenumber", pagenumber);
			intent.putExtra("pagesize", pagesize);
			intent.putExtra("mode", mode);
			intent.putExtra("args",args);
			startActivity(intent);
		}catch(Exception e){
			// Any failure is only logged, and no viewer opens.
			Log.e(getClass().getName(),e.getMessage(),e);
		}
		
	}

}
