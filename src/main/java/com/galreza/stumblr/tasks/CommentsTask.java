/*
 * Loads one page of tag records for a blog from the remote tags-list endpoint and hands them to
 * ViewBlog. doInBackground first looks in CacheHelper.NETWORK under the blog name and page number.
 * On a miss it POSTs the blog name, the fixed type "tag", and the page number and size, then reads
 * the JSON array into ObjectCommentRecord objects with Session's ObjectMapper. Non-200 responses
 * become an IOException, so onPostExecute shows the network error, and other exceptions get the
 * generic one. On success addResults receives this task and the list.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Blog;
import com.galreza.stumblr.mobile.R;
import com.galreza.stumblr.net.ObjectCommentRecord;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.prime.ViewBlog;

import java.io.IOException;
import java.io.InputStream;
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
import org.codehaus.jackson.map.type.TypeFactory;

public class CommentsTask extends AsyncTask<Void, Void, Exception> {
    private Blog                        blog;
    private ArrayList<ObjectCommentRecord>  comments;
    private int                         pageSize;
    private int                         pageNumber;
    private ViewBlog                    activity;

    public CommentsTask(ViewBlog activity, Blog blog, int page, int pageSize) {
        this.blog = blog;
        this.activity = activity;
        this.pageNumber = page;
        this.pageSize = pageSize;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        Exception ex = null;

        try {
            // Example: blog "x" at page 0 gives "comments.x.0"; pageSize is not part of the key.
            String key = "comments" + "." + this.blog.getName() + "."
                    + this.pageNumber;

            this.comments = (ArrayList<ObjectCommentRecord>) CacheHelper.NETWORK.get(key);
            // A cache hit skips the whole request and leaves comments as the cached list.
            if (this.comments == null) {
                /* load comments here please */
                ObjectMapper mapper = Session.getObjectMapper();

                final String                   APIKEY  = "YOUR_API_KEY";

                StringBuffer s = new StringBuffer();
                s.append("http://api.example");
                s.append("/r/");
                s.append(APIKEY);
                s.append("/");
                s.append("tags-list");

                String url = s.toString();
                List<NameValuePair> pairs = new ArrayList<NameValuePair>(
                        3);
                pairs.add(new BasicNameValuePair("oid", this.blog.getName()));
                // "oyc" is always sent as "tag"; only the blog name and paging values vary between
                // requests.
                pairs.add(new BasicNameValuePair("oyc", "tag"));
                pairs.add(new BasicNameValuePair("pn", String.valueOf(this.pageNumber)));
                pairs.add(new BasicNameValuePair("ps", String.valueOf(this.pageSize)));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs);

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);

                httppost.setEntity(formEntity);

                try {
                    HttpResponse response = httpclient.execute(httppost);
                    StatusLine   statusLine = response.getStatusLine();
                
                    if (statusLine.getStatusCode() == 200) {
                        InputStream is = null;

                        // The content stream is closed in its own finally, before the outer
                        // finally shuts down the connection manager.
                        try {
                            is = response.getEntity().getContent();

                            TypeFactory tf = mapper.getTypeFactory();
                            this.comments = mapper.readValue(is,
                                tf.constructCollectionType(
                                    ArrayList.class, ObjectCommentRecord.class));
                        } finally {
                            if (is != null)
                                is.close();
                        }
                    } else {
                        // Example message: "Unexpected HTTP status 500 Internal Server Error";
                        // because this is an IOException, the user sees error_network.
                        throw new IOException("Unexpected HTTP status "
                                + statusLine.getStatusCode() + " "
                                + statusLine.getReasonPhrase());
                    }
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        } catch (Exception e) {
            ex = e;
        }

        return ex;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    protected void onPreExecute() {
        this.activity.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Exception result) {
        this.activity.setBackgroundActivity(false);

        if (result == null) {
            // The activity receives this task along with the list and can read which page it holds
            // through getPageNumber.
            this.activity.addResults(this, this.comments);
        } else {
            Log.e(this.getClass().getName(), result.getMessage(), result);
            if (result instanceof IOException)
                this.activity.showMessage(R.string.error_network);
            else
                this.activity.showMessage(R.string.error_unknown);
        }
    }
}
