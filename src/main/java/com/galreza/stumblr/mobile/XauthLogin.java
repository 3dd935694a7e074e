/*
 * Signs a user in from a typed username and password, saves the resulting session and closes the
 * screen, or shows an error if sign-in fails. The login button starts LoginTask, which does the
 * network work off the main thread. It then hands its outcome back to onPostExecute, which turns
 * the busy indicator off and picks a message. The create-account button opens the registration
 * page with an ACTION_VIEW intent.
 */
package com.galreza.stumblr.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.User;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

public class XauthLogin extends BasicActivity implements View.OnClickListener {
    private TextView username;
    private TextView password;
    private LoginTask loginTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xauth);
        this.username = (TextView)findViewById(R.id.username);
        this.password = (TextView)findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.createaccount).setOnClickListener(this);
    }

    public void onClick(View view) {
        if(view.getId() == R.id.login) {
            // A new task starts only when none is held or the held one was cancelled, so taps
            // during a running login are ignored.
            if(loginTask == null || loginTask.isCancelled()) {
               loginTask = new LoginTask();
                loginTask.execute();
            }
        } else if(view.getId() == R.id.createaccount) {
            Uri uri = Uri.parse("https://www.tumblr.com/register");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    class LoginTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... voids) {
            // Stays null unless a step throws; the exception is returned rather than rethrown so
            // onPostExecute can handle it on the main thread.
            Exception returnValue = null;

            try {
                String usernameText = username.getText().toString();
                String passwordText = password.getText().toString();
                User user = JTumblr.instance.login(usernameText, passwordText);
                // Reached only when login returned without throwing, so a session is saved only
                // for a successful login.
                Session.save(XauthLogin.this, user);
                AnalyticsUtils.getInstance(XauthLogin.this).
                  trackEvent("Tumblr", "Login", user.getName(), 1);

            } catch (Exception ex) {
                Log.e(getClass().getName(), "background", ex);
                returnValue = ex;
            }
            return returnValue;
        }

        protected void onPreExecute() {
            setBackgroundActivity(true);
        }

        protected void onPostExecute(Exception ex) {
            setBackgroundActivity(false);
            // A null result means every step succeeded; an IllegalArgumentException gets the
            // credentials message, and any other exception gets the general one.
            if(ex == null) {
                showTumblr();
                finish();
            } else if(ex instanceof IllegalArgumentException) {
                XauthLogin.showErrorMessage(XauthLogin.this, R.string.errxauthcreds);
            } else {
                XauthLogin.showErrorMessage(XauthLogin.this, R.string.errxauth);                
            }
            // Cleared after each attempt so the next login tap can start a fresh task.
            loginTask = null;
        }
    }
}
