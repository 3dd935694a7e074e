/*
 * Publishes the user's stored bookmarks to a remote service. onPreExecute shows a wait dialog.
 * doInBackground reads every BookmarkRecord, turns the list into JSON with Jackson and posts it as
 * a form. The form also carries the device id and password, the title, an optional description and
 * the adult flag. onPostExecute dismisses the dialog and then either confirms and closes the
 * Publish activity or shows a network error. Any exception in the background step is returned as
 * the result rather than thrown, so a null result means success.
 */
package com.galreza.stumblr.tasks;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.util.Strings;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.DeviceRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.BasicActivity;
import com.galreza.stumblr.prime.Publish;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class PublishTask extends AsyncTask<Void, Void, Exception>
{
    private Publish activity;
    private Dialog dialog;
    
    private String title;
    private String description;
    private boolean isAdult;
    
    public PublishTask(Publish activity, String title, String description, boolean isAdult)
    {
        this.activity = activity;
        this.title = title;
        this.description = description;
        this.isAdult = isAdult;
    }
    
    @Override
    protected Exception doInBackground(Void... args)
    {
        Exception exception = null;
        try 
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,false);
            SimpleDAO<BookmarkRecord> bookmarkDao = BookmarkRecord.getDao(activity);
            List<BookmarkRecord> bookmarks = bookmarkDao.records();
            // get device
            DeviceRecord device = Session.getDevice(activity);
            
            String url = "https://publish.example/r/YOUR_APP_KEY//publish";
            // The capacity of 3 is only a starting size; the list grows to five or six pairs,
            // depending on whether a description is sent.
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(3);
            // The device's id and password are sent under the names did and dpk; a null device
            // throws here and is reported as a failure.
            pairs.add(new BasicNameValuePair("did", String.valueOf(device.getId())));
            pairs.add(new BasicNameValuePair("dpk", device.getPassword()));
            pairs.add(new BasicNameValuePair("title", title));
            // The description field is added only when Strings.isNull rejects it; otherwise the
            // field is left out of the form entirely.
            if(!Strings.isNull(description))
            {
                pairs.add(new BasicNameValuePair("description", description));
            }
            pairs.add(new BasicNameValuePair("isadult", String.valueOf(isAdult)));
            // The whole bookmark list goes in one field named object as a single JSON string; an
            // empty table sends an empty JSON array.
            pairs.add(new BasicNameValuePair("object", mapper.writeValueAsString(bookmarks)));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs);
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            httppost.setEntity(entity);
            try
            {
                HttpResponse response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // becomes an exception that carries the status line, so onPostExecute shows the
                // error.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK)
                {
                    HttpEntity responseEntity = response.getEntity();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    responseEntity.writeTo(out);
                    // The body is read only so that it can be logged; it is decoded with the
                    // platform's default charset.
                    String responseDeviceId = new String(out.toByteArray()).trim();
                    Log.d("publish",responseDeviceId);
                }
                else
                {
                    Log.d("publish",response.getStatusLine().toString());
                    throw new Exception(response.getStatusLine().toString());
                }
            }
            finally
            {
                // Shutting down in finally releases the connection whether the request succeeded,
                // failed or threw.
                httpclient.getConnectionManager().shutdown();
            }
        } 
        catch(Exception x)
        {
            // Network, serialization and database errors all end up here, and the caught exception
            // becomes the result instead of propagating.
            Log.e(getClass().getName(),"publish",x);
            exception = x;
        }
        return exception;
    }    
    
    @Override
    protected void onPreExecute()
    {
        dialog = BasicActivity.showProgressDialog(activity, "", activity.getString(R.string.pleasewait));
    }

    @Override
    protected void onPostExecute(Exception exception)
    {
        try
        {
            // Errors from checking or dismissing the dialog are ignored, so the outcome below is
            // still reported.
            if(dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
        catch(Exception x)
        {
            // silent ignore
        }
        // On failure the activity stays open and only a generic network error is shown, not the
        // exception's text.
        if(exception == null)
        {
            activity.showMessage(R.string.published);
            activity.finish();
        }
        else
        {
            BasicActivity.showErrorMessage(activity, R.string.error_network);
        }
    }
}
