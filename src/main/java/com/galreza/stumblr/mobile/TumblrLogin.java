package com.galreza.stumblr.mobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

import oauth.signpost.exception.OAuthException;

public class TumblrLogin extends BasicActivity implements View.OnClickListener{

	/**
	 * Fetches the authorization URL in the background; a failure is returned as the task result
	 * rather than thrown, and authURL is left null.
	 */
	class WebTask extends AsyncTask<Void, Void, Exception>{
		String authURL;
		@Override
		protected Exception doInBackground(Void... params) {
			Exception e = null;
			
			try{
				authURL = JTumblr.instance.getAuthURL();
			}catch(Exception ex){
				Log.e(getClass().getName(), "background", ex);
				e = ex;
			}
			
			
			return e;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground, so webView exists by the time
			// onPostExecute loads the URL into it.
			setContentView(R.layout.tumblrlogin);

			webView = (WebView) findViewById(R.id.webview);
			webView.setWebViewClient(new SimpleViewClient());
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptEnabled(true);
		}

		@Override
		protected void onPostExecute(Exception result) {
			// Both checks are needed: a call that returns null without throwing falls through to
			// the generic error in the last branch.
			if (result == null && authURL != null) {
				webView.loadUrl(authURL);
			} else if (result instanceof OAuthException) {
				dialog = new Dialog(TumblrLogin.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.intro_dialog);
				((TextView) dialog.findViewById(R.id.maintitle))
						.setText("Communication Issue");
				TextView text = (TextView) dialog.findViewById(R.id.text);
				text.setText(getString(R.string.oauthtime) + "\n\n" + "Details:\n"
						+ result.getMessage());
				Button close = (Button) dialog.findViewById(R.id.close);
				close.setOnClickListener(TumblrLogin.this);

				// If the dialog cannot be shown, the same text goes to the plain error message;
				// any failure there as well is dropped.
				try {
					dialog.show();
				} catch (Throwable t) {
					try{
						TumblrLogin.showErrorMessage(TumblrLogin.this, String.valueOf(text.getText()));
					}catch(Throwable t1){}
				}
			} else {
				TumblrLogin.showErrorMessage(TumblrLogin.this, R.string.erroauth);
			}
		}
		
	}

	private Dialog dialog;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume(){
		super.onResume();
		// task is set once and never cleared, so coming back to this screen does not request a
		// second authorization URL.
		if(task == null){
			task = new WebTask();

			task.execute(new Void[] { });
		}
	}
	
	
	@Override
	protected void onPause() {
		// The dialog is only created for an OAuthException, so it may still be null here.
		if(dialog!=null)
			dialog.dismiss();
		super.onPause();
	}
	
	private WebTask task;
	@Override
	public void onClick(View v) {
		// Only the error dialog's close button is wired to this listener; closing it abandons the
		// login.
		if(v.getId()==R.id.close){
			finish();
		}
	}

	
	private class SimpleViewClient extends WebViewClient{

		@Override
		public void onPageFinished(WebView view, String url) {
			setBackgroundActivity(false);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setBackgroundActivity(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			if (url.startsWith("tumblr://")) {
				// OAuth callback: finish the login in the background
				AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {

					@Override
					protected Exception doInBackground(Void... params) {
						Exception e = null;
						try{
							Uri uri = Uri.parse(url);
							String verifier = uri.getQueryParameter("oauth_verifier");
							JTumblr.instance.parseToken(verifier);
							User u = JTumblr.instance.getUser();
							Session.save(TumblrLogin.this, u);
							
							AnalyticsUtils utils = AnalyticsUtils.getInstance(TumblrLogin.this);
							
							utils.trackEvent("Tumblr", "Login", u.getName(), 1L);
							
						}catch(Exception ex){
							e = ex;
							Log.e(this.getClass().getSimpleName(), "login", ex);
						}
						
						return e;
					}

					@Override
					protected void onPostExecute(Exception result) {
						// On success the main screen opens and this activity finishes; on failure
						// the activity stays open behind the error message.
						if(result==null){
							showTumblr();
							finish();
						}else{
							TumblrLogin.showErrorMessage(TumblrLogin.this, R.string.erroauth);
						}
					}
					
				};
				task.execute(new Void[]{});
			} else {
				view.loadUrl(url);
			}
			return true;
		}
		
	}
}
