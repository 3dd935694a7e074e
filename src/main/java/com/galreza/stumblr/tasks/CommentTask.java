/*
 * Sends one ObjectCommentRecord to the remote tags-add endpoint in the background and marks the
 * record's status from the result. The record is serialised to JSON with Session's ObjectMapper,
 * encrypted with StringEncryptor and posted as the single "object" form field. A 200 sets status
 * 1; any other status sets 2 and is raised as an exception. onPostExecute shows that exception's
 * message, and a success changes nothing on screen.
 */
package com.galreza.stumblr.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.util.StringEncryptor;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;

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
import org.codehaus.jackson.map.ObjectMapper;

public class CommentTask extends AsyncTask<Void, Void, Throwable> {
    private ObjectCommentRecord  record;
    private Activity             activity;
    
    public CommentTask(Activity activity, ObjectCommentRecord record) {
        this.activity = activity;
        this.record = record;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        Throwable e = null;
        
        try {
            StringEncryptor se = new StringEncryptor();
            ObjectMapper     m = Session.getObjectMapper();
            // Same password derivation as CheckinTask: the hex form of a fixed string's hashCode.
            final String PASSWORD = Integer.toHexString("ENCRYPTION_PASSPHRASE".hashCode());
            String objectString = se.encryptToString(PASSWORD, 
                    m.writeValueAsString(this.record).getBytes());         
                    
            final String                   APIKEY  = "YOUR_API_KEY";

            StringBuffer s = new StringBuffer();
            s.append("http://api.example");
            s.append("/r/");
            s.append(APIKEY);
            s.append("/");
            s.append("tags-add");

            String url = s.toString();
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
            pairs.add(new BasicNameValuePair("object", 
                objectString));

            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs,
                    "UTF-8");            

            HttpClient          httpclient = new DefaultHttpClient();
            HttpPost            httppost = new HttpPost(url);

            httppost.setEntity(formEntity);

            HttpResponse response;
            try {
                // The connection manager is shut down as soon as execute returns or throws; the
                // status line is read afterwards from the response object.
                response = httpclient.execute(httppost);
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            StatusLine   statusLine = response.getStatusLine();
            
            if (statusLine.getStatusCode() != 200) {
                // Status 2 marks a failed add and 1 a successful one; the record is the caller's
                // object, so the caller sees the change.
                this.record.setStatus(2);
                Log.d(this.record.getName() + ": " +
                      this.record.getComment() + ": add failed ",
                      response.getStatusLine().toString());
                throw new Exception(response.getStatusLine().getReasonPhrase());
            } else {
                this.record.setStatus(1);
            }
        } catch (Throwable e1) {
            e = e1;
        }
        return e;
    }

    @Override
    protected void onPreExecute() {        
    }

    @Override
    protected void onPostExecute(Throwable result) {
        // Only failures produce output: the exception message goes to BasicActivity.showMessage
        // and the exception is logged.
        if (result != null) {
            BasicActivity.showMessage(activity, result.getMessage());
            Log.e("vote", "post", result);
        }
    }
}
