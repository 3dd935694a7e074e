/*
 * Fetches one page of check-in records from a remote service, attaches each user's blog, and
 * reports through a Callback; the caller reads the list with getRecords after finished. Results
 * are cached in CacheHelper.NETWORK under a key built from page size and number, so a repeated
 * page makes no HTTP call. On a miss it POSTs ps and pn and reads the JSON array into UserCheckin
 * objects. It then loads each blog through JTumblr with a per-user file cache in cacheDir. Non-200
 * responses and other exceptions go to callback.failed.
 */
package com.galreza.stumblr.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.jtumblr.Blog;
import com.lorverio.jtumblr.JTumblr;
import com.lorverio.jtumblr.UserCheckin;

import java.io.File;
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
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;

public class CheckinsTask extends AsyncTask<Void, Void, Exception> {
    private int                    pageSize;
    private int                    pageNumber;
    private Callback<CheckinsTask> callback;
    private List<UserCheckin>      records;
    private File                   cacheDir;

    public CheckinsTask(File cacheDir, Callback<CheckinsTask> callback, int pageNumber,
                        int pageSize) {
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.callback = callback;
        this.cacheDir = cacheDir;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        Exception e = null;

        try {
            // Example: pageSize 10 and pageNumber 2 give the key "stumblrs.10.2".
            String key = "stumblrs" + "." + pageSize + "." + pageNumber;
            this.records = (List<UserCheckin>) CacheHelper.NETWORK.get(key);
            if (this.records == null) {
                final String APIKEY = "YOUR_API_KEY";

                StringBuffer s = new StringBuffer();
                s.append("http://api.example");
                s.append("/r/");
                s.append(APIKEY);
                s.append("/stumblrs");

                String url = s.toString();
                List<NameValuePair> pairs = new ArrayList<NameValuePair>(
                        3);
                pairs.add(new BasicNameValuePair("ps", String.valueOf(this.pageSize)));
                pairs.add(new BasicNameValuePair("pn", String.valueOf(this.pageNumber)));

                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs);

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(url);

                httppost.setEntity(formEntity);

                try {
                    HttpResponse response = httpclient.execute(httppost);
                    StatusLine statusLine = response.getStatusLine();

                    if (statusLine.getStatusCode() == 200) {
                        InputStream inputStream = response.getEntity()
                            .getContent();
                        ObjectMapper m = new ObjectMapper();
                        // With FAIL_ON_UNKNOWN_PROPERTIES off, JSON fields that UserCheckin does
                        // not map are ignored instead of failing the whole page.
                        m.configure(
                                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                                false);

                        TypeFactory tf = m.getTypeFactory();
                        this.records = m.readValue(inputStream, 
                            tf.constructCollectionType(
                                ArrayList.class, UserCheckin.class));
                    
                        // 1000 × 60 × 60 × 24 = 86,400,000 ms, passed to getBlog as the maximum
                        // age of the cached blog file.
                        long MAX_AGE = 1000 * 60 * 60 * 24;  // 24 hours
                        for (UserCheckin r : this.records) {
                            // The file name is the username's hashCode plus ".blog.json", giving
                            // one cache file per username in cacheDir.
                            File blogCacheFile = new File(cacheDir, r.getUsername().hashCode() + ".blog.json");
                            try {
                                Blog b = JTumblr.instance.getBlog(r.getUsername(), blogCacheFile, MAX_AGE);
                                r.setBlog(b);
                            } catch (Exception swallow) {
                                Log.e("CheckinsTask", "getblog", swallow);
                            }
                        }
                    
                    }
                
                    // A non-200 status skips the parsing block above and is raised here; the put
                    // below is then skipped, so nothing is cached.
                    if (statusLine.getStatusCode() != 200) {
                        throw new Exception("HTTP status " + statusLine.getStatusCode());
                    }
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
                // Reached only after a 200 response, and the records are stored even if some blogs
                // failed to load.
                CacheHelper.NETWORK.put(key, this.records);
            }
        } catch (Exception e1) {
            e = e1;
        }

        return e;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @Override
    protected void onPreExecute() {
        this.callback.started(this);
    }

    @Override
    protected void onPostExecute(Exception exception) {
        if (exception == null) {
            this.callback.finished(this);
        } else {
            Log.e(this.getClass().getName(), exception.getMessage(),
                    exception);
            this.callback.failed(this);
        }
    }

    /**
     * Null until doInBackground has filled it from the cache or the parsed response.
     */
    public List<UserCheckin> getRecords() {
        return records;
    }

}
