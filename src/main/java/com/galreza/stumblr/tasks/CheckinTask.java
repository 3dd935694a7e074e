/*
 * Posts a check-in or check-out for the given user to a remote service in the background and
 * reports through a Callback. The user's name is encrypted with StringEncryptor and sent as the
 * single "object" form field, and the last URL segment is chosen by the checkin flag. Only an HTTP
 * 200 updates the user's checked-in state. callback.started runs before the request,
 * callback.finished runs on success, and any other status or exception goes to callback.failed.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.util.StringEncryptor;
import com.lorverio.jtumblr.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CheckinTask extends AsyncTask<Void, Void, Throwable> {
    private User  user;
    private Callback<CheckinTask>  callback;
    private boolean checkin;

    public CheckinTask(User user, boolean checkin, Callback<CheckinTask> callback) {
        this.user = user;
        this.callback = callback;
        this.checkin = checkin;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        Throwable e = null;

        try {
            StringEncryptor se = new StringEncryptor();
            // The password is the hex form of a fixed string's hashCode, so it is the same on
            // every run and matches the derivation in CommentTask.
            final String PASSWORD = Integer.toHexString("ENCRYPTION_PASSPHRASE".hashCode());
            String objectString = se.encryptToString(PASSWORD, 
                user.getName().getBytes());         
                    
            final String                   APIKEY  = "YOUR_API_KEY";

            StringBuffer s = new StringBuffer();
            s.append("http://api.example");
            s.append("/r/");
            s.append(APIKEY);
            s.append("/");
            // true selects "stumblrs-checkin" and false selects "stumblrs-checkout".
            s.append(this.checkin? "stumblrs-checkin" : "stumblrs-checkout");

            String url = s.toString();
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
            pairs.add(new BasicNameValuePair("object", objectString));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs,
                    "UTF-8");            

            HttpClient          httpclient = new DefaultHttpClient();
            HttpPost            httppost = new HttpPost(url);

            httppost.setEntity(formEntity);

            try {
                HttpResponse response = httpclient.execute(httppost);
                StatusLine   statusLine = response.getStatusLine();

                // setCheckedin is reached only on status 200; any other status leaves the user's
                // flag unchanged and becomes an exception carrying the reason phrase.
                if (statusLine.getStatusCode() != 200) {
                    throw new Exception(response.getStatusLine().getReasonPhrase());
                } else {
                    user.setCheckedin(checkin);
                }
            } finally {
                // Runs in finally, so the connection manager is shut down whether execute returned
                // or threw.
                httpclient.getConnectionManager().shutdown();
            }
        } catch (Throwable e1) {
            // Catching Throwable rather than Exception means errors as well as exceptions reach
            // the failed branch of onPostExecute.
            e = e1;
        }

        return e;
    }

    @Override
    protected void onPreExecute() {
        this.callback.started(this);
    }
    @Override
    protected void onPostExecute(Throwable exception) {
        if (exception == null) {
            this.callback.finished(this);
        } else {
            Log.e(this.getClass().getName(), exception.getMessage(), exception);
            this.callback.failed(this);
        }
    }
}
