package com.galreza.stumblr.prime;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

import oauth.signpost.exception.OAuthException;

public class TumblrLogin extends BasicActivity implements View.OnClickListener {

    private WebView webView;
    private WebTask task;
    private Dialog dialog;
    /**
     * Read from the "today" intent extra; when true, a successful login finishes without calling
     * showTumblr.
     */
    private boolean today;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure reading the extra is swallowed, leaving the default of false.
        try {
            today=getIntent().getBooleanExtra("today", false);
        }catch(Exception e){}
    }

    @Override
    public void onResume() {
        super.onResume();
        // The task is null only on the first resume, so the authorization URL is fetched once per
        // activity instance; later resumes reshow the dialog that onPause dismissed.
        if (task == null) {
            task = new WebTask();
            Session.execute(task);
        } else if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    protected void onPause() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPause();
    }

    /**
     * Toggles the background-activity indicator while each page loads and intercepts the OAuth
     * callback redirect.
     */
    private class SimpleViewClient extends WebViewClient {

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
            // The callback carries oauth_verifier as a query parameter; the token exchange and
            // user fetch are network calls, so they run in a background task.
            if (url.startsWith("tumblr://")) {
                Session.execute(new AsyncTask<Void, Void, Exception>() {

                    @Override
                    protected Exception doInBackground(Void... params) {
                        try {
                            String verifier = Uri.parse(url)
                                    .getQueryParameter("oauth_verifier");
                            JTumblr.instance.parseToken(verifier);
                            User user = JTumblr.instance.getUser();
                            Session.save(TumblrLogin.this, user);
                            AnalyticsUtils.getInstance(TumblrLogin.this)
                                    .trackEvent("Tumblr", "Login",
                                            user.getName(), 1);
                        } catch (Exception e) {
                            Log.e(getClass().getSimpleName(), "login", e);
                            // A returned exception tells onPostExecute to show the erroauth
                            // message instead of finishing.
                            return e;
                        }
                        return null;
                    }

                    protected void onPostExecute(Exception result) {
                        if (result == null) {
                            if (!today){
                                showTumblr();
                            }
                            finish();
                        } else {
                            showErrorMessage(TumblrLogin.this,
                                    R.string.erroauth);
                        }
                    };

                });
            } else {
                // Every other URL is loaded in this same WebView; returning true marks the
                // navigation as handled here, so it is not passed to another app.
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * onPreExecute builds the WebView on the main thread, doInBackground fills authURL, and
     * onPostExecute either loads it or reports the failure.
     */
    class WebTask extends AsyncTask<Void, Void, Exception> {

        String authURL;

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                authURL = JTumblr.instance.getAuthURL();
            } catch (Exception e) {
                Log.e(getClass().getName(), "background", e);
                return e;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            setContentView(R.layout.tumblrlogin);
            webView = (WebView) findViewById(R.id.webview);
            webView.setWebViewClient(new SimpleViewClient());
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setJavaScriptEnabled(true);
            CookieSyncManager.createInstance(TumblrLogin.this);
            CookieManager cookieManager = CookieManager.getInstance();
            // Removing all cookies makes the sign-in page start without any earlier Tumblr
            // session.
            cookieManager.removeAllCookie();
        }

        @Override
        protected void onPostExecute(Exception result) {
            // A null authURL without an exception also reaches the else branch; since a null
            // result is not an OAuthException, it gets the generic erroauth message.
            if (result == null && authURL != null) {
                webView.loadUrl(authURL);
            }else{
                if(result instanceof OAuthException){
                    dialog = new Dialog(TumblrLogin.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.intro_dialog);
                    TextView title=(TextView)dialog.findViewById(R.id.maintitle);
                    title.setText("Communication Issue");
                    TextView text =
                        (TextView) dialog.findViewById(R.id.text);
                    // The body is the oauthtime string, a blank line, "Details:" and the exception
                    // message.
                    text.setText(getString(R.string.oauthtime)+"\n\n"+"Details:\n"+result.getMessage());
                    Button close = (Button) dialog
                            .findViewById(R.id.close);
                    close.setOnClickListener(TumblrLogin.this);
                    // If the dialog cannot be shown, the same text goes through showErrorMessage,
                    // and a failure there is ignored.
                    try {
                        dialog.show();
                    } catch (Throwable t) {
                        try {
                            showErrorMessage(TumblrLogin.this,
                                    String.valueOf(text.getText()));
                        } catch (Throwable t2) {
                        }
                    }
                }else{
                    showErrorMessage(TumblrLogin.this, R.string.erroauth);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        // The dialog's close button is the only view this listener is attached to here.
        if (v.getId() == R.id.close) {
            finish();
        }
    }

}
