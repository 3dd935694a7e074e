/*
 * Shows a reverse image search for the image URL passed in the "url" extra, and lets the user
 * queue every image found on the current page. onCreate builds a WebView, adds it to the frame and
 * loads the search page. After each page finishes, SimpleViewClient runs JavaScript that logs the
 * page body with a "MAGIC" prefix. SimpleChromeClient catches that log line and fills urls with
 * the img sources. The queue button, hidden while a page loads, wraps those URLs in Blog objects
 * and runs one MassTask over them.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorverio.jtumblr.Blog;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.tasks.MassTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewPage extends BasicActivity implements View.OnClickListener{

	private WebView webView;
	private TodayGridAdapter2 adapter = null;
	private TextView queue;
	/**
	 * Keeps insertion order and drops duplicate URLs; the whole set is replaced on each page dump
	 * and read when queue is clicked.
	 */
	private LinkedHashSet<String> urls = new LinkedHashSet<String>();
	
	private String initUrl;
	private int navCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.viewpage);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
    	SimpleViewClient client = new SimpleViewClient();
    	webView = new WebView(this);
    	webView.setVisibility(View.VISIBLE);
    	webView.setWebViewClient(client);
    	webView.setWebChromeClient(new SimpleChromeClient());
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.setBackgroundColor(0xFFFFFFFF);
    	webView.setId(R.id.webview);
    	ViewGroup parent = ((ViewGroup)findViewById(R.id.frame));
    	// Index 1 needs the frame to already hold at least one child; the web view draws above
    	// that child and below any added later.
    	parent.addView(webView, 1);
    	
		TextView queue = (TextView)findViewById(R.id.queue);
		queue.setOnClickListener(this);
		this.queue = queue;
		((TextView)findViewById(R.id.title)).setText(url);
		// Only the label changes for a logged-out user; a click still runs the same
		// MassTask.QUEUE_ALL path.
		if(!Session.loggedIn(this)){
			queue.setText(R.string.download);
		}
    	// The image URL is percent-encoded so it stays a single query value, e.g. "a b&c" becomes
    	// "a+b%26c".
    	initUrl = "http://images.google.com/searchbyimage?image_url="+URLEncoder.encode(url);
    	webView.loadUrl(initUrl);
		findViewById(R.id.forward).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
    	
    	
	}
	
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.queue){
        	// Every collected URL gets the current page title; an empty set still submits a task
        	// with an empty array.
        	ArrayList<Blog> images = new ArrayList<Blog>();
        	for(String url : urls){
        		Blog mb = new Blog();
        		mb.setUrl(url);
        		mb.setTitle(webView.getTitle());
        		images.add(mb);
        	}
        	MassTask mt = new MassTask(this, MassTask.QUEUE_ALL, images.toArray(new Blog[0]));
        	Session.execute(mt, new Void[0]);
        }else if(id == R.id.back){
        	webView.goBack();
        }else if(id == R.id.forward){
        	webView.goForward();
        }
    }
    
	/**
	 * Only stops loading and frees memory here; the web view itself is detached and destroyed in
	 * onDestroy.
	 */
	protected void onStop() {
		cleanUp();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adapter != null) adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		if(webView != null){
			ViewGroup parent = (ViewGroup)webView.getParent();
			// Detaching from its parent comes before destroy().
			if(parent != null) parent.removeView(webView);
			webView.destroy();
		}
		super.onDestroy();
	}

	protected void cleanUp(){
		try{
			if(webView != null){
				webView.stopLoading();
				webView.freeMemory();
			}
		}catch(Exception e){
			Log.e("viewblog", "destroy", e);
		}
	}
	

	
	private class SimpleChromeClient extends WebChromeClient{
		@Override
		public boolean onConsoleMessage(ConsoleMessage cmsg) {
			// Only the prefixed dump injected by onPageFinished is parsed; 5 is the length of
			// "MAGIC", and returning true consumes the message.
			if(cmsg.message().startsWith("MAGIC")){
				String html = cmsg.message().substring(5);
				urls.clear();
				Pattern p = Pattern.compile("img[^<>]+src=\"(http[^\"]+)\"");
				Matcher m = p.matcher(html);
	            while(m.find()){
	            	String i = m.group(1);
	            	i = i.replace("pinimg.com/192x/", "pinimg.com/236x/");
	            	urls.add(i);
	            }
	            return true;
			}
			return false; 
		} 
	}

	private class SimpleViewClient extends WebViewClient{
		/**
		 * Last URL whose body was dumped, so repeated finishes for the same URL do not rerun the
		 * dump.
		 */
		String lastUrl;
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets this WebView load every link itself instead of handing it to
            // another app.
            return false;
        }
        
        public void onPageFinished(WebView view, String url) {
        	setBackgroundActivity(false);
        	if(!url.equals(lastUrl)){
        		lastUrl = url;
        		((TextView)findViewById(R.id.title)).setText(webView.getTitle());
        		// dump the page body to the console so SimpleChromeClient can collect the image urls
        		webView.loadUrl("javascript:console.log('MAGIC'+document.getElementsByTagName('body')[0].innerHTML);");
        	}
        	// Re-shown after every finish and hidden again in onPageStarted, so the button is only
        	// usable between loads.
        	queue.setVisibility(View.VISIBLE);
        	navCount++;
        }
        
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        	setBackgroundActivity(true);
        	queue.setVisibility(View.INVISIBLE);
        }
    }

}
