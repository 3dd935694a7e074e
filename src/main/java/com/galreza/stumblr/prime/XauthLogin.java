/*
 * Signs a user in from a username and password form. A click on the login button starts a
 * LoginTask off the UI thread, which calls JTumblr's login, saves the returned user through
 * Session and records an analytics event. The activity holds at most one task in loginTask, and
 * onPostExecute clears that field. On success it opens the main view with showTumblr and finishes;
 * on failure it shows one of two error strings, chosen by the exception type.
 */
package com.galreza.stumblr.prime;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

public class XauthLogin  extends BasicActivity
                         implements View.OnClickListener {
    private TextView username;
    private TextView password;
    private LoginTask loginTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.xauth);

        this.username = (TextView) this.findViewById(R.id.username);
        this.password = (TextView) this.findViewById(R.id.password);

        this.findViewById(R.id.login).setOnClickListener(this);
        this.findViewById(R.id.createaccount).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login) {
            // A second click while a task is held is ignored; a new task starts only when none is
            // held or the held one was cancelled.
            if ((this.loginTask == null) || this.loginTask.isCancelled()) {
                this.loginTask = new LoginTask();
                this.loginTask.execute();
            }
        } else if (v.getId() == R.id.createaccount) {
            // The create-account button opens the registration page with ACTION_VIEW, so whatever
            // app handles web links shows it.
            Uri uri= Uri.parse("https://www.tumblr.com/register");
            Intent intent= new Intent(Intent.ACTION_VIEW, uri);
            this.startActivity(intent);

        }
    }

    class LoginTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            // Exceptions are returned instead of thrown so onPostExecute, on the UI thread, can
            // pick the message; null means login and session save both succeeded.
            Exception ex = null;

            try {
                String u = XauthLogin.this.username.getText().toString();
                String p = XauthLogin.this.password.getText().toString();

                User user = JTumblr.instance.login(u, p);
                Session.save(XauthLogin.this, user);

                String name = user.getName();

                AnalyticsUtils.getInstance(XauthLogin.this)
                    .trackEvent("Tumblr", "Login", name, 1L);
            } catch (Exception e) {
                ex = e;
                Log.e(this.getClass().getName(), "background", e);
            }

            return ex;
        }

        @Override
        protected void onPreExecute() {
            XauthLogin.this.setBackgroundActivity(true);
        }

        @Override
        protected void onPostExecute(Exception errors) {
            XauthLogin.this.setBackgroundActivity(false);

            if (errors == null) {
                XauthLogin.this.showTumblr();
                XauthLogin.this.finish();
            } else {
                // An IllegalArgumentException gets the credentials message errxauthcreds; any
                // other failure gets errxauth.
                if (errors instanceof IllegalArgumentException) {
                    showErrorMessage (XauthLogin.this,
                                      R.string.errxauthcreds);
                } else {
                    showErrorMessage (XauthLogin.this,
                                      R.string.errxauth);
                }
            }

            // Cleared on both outcomes so the guard in onClick lets the next attempt run.
            XauthLogin.this.loginTask = null;
        }
    }

}
