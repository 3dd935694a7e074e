package com.galroto.search;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Client for the Instagram v1 tag and media endpoints. Calls return null on failure instead of
 * throwing.
 */
public class Instagram {
    public static final String SERVER = "https://api.instagram.com/v1/";


    private String consumerkey;
    private CommonsHttpOAuthConsumer consumer;
    private ObjectMapper mapper;

    public Instagram(String consumerkey, String comsumerSecret) {
        this.consumerkey = consumerkey;
        consumer = new CommonsHttpOAuthConsumer(consumerkey, comsumerSecret);
        mapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so extra fields in a response don't make the whole
        // parse fail.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static final String TAG = "Instagram";
    private boolean fileCache;
	public boolean isFileCache() {
		return fileCache;
	}
	public void setFileCache(boolean fileCache) {
		this.fileCache = fileCache;
	}
	/**
	 * Shared instance. fileCache starts false until setFileCache is called.
	 */
	public static final Instagram instance = new Instagram("YOUR_INSTAGRAM_CLIENT_ID", "YOUR_INSTAGRAM_CLIENT_SECRET");

    /**
     * The tag is percent-encoded, and the client id goes in the query string as client_id.
     */
    public String build(String tag) throws UnsupportedEncodingException {
        return SERVER + "/tags/" + urlEncode(tag) + "/media/recent" + "?client_id=" + consumerkey;
    }


    /**
     * URLEncoder turns a space into "+". The replace turns it into "%20", so "two words" becomes
     * "two%20words".
     */
    public String urlEncode(String in) throws UnsupportedEncodingException {
        return URLEncoder.encode(in, "UTF8").replaceAll("\\+","%20");
    }



    public InstagramResponse listTag(String tag, boolean fileCache)  throws UnsupportedEncodingException {
        String url = build(tag);
        return execute(url, fileCache); 
    }
    
    /**
     * Fetches a single media item by id. The id is encoded as one path segment.
     */
    public InstagramResponse list(String name, boolean fileCache)  throws UnsupportedEncodingException {
        return execute(SERVER + "/media/" + urlEncode(name) + "?client_id=" + consumerkey, fileCache);
    }


    /**
     * Any exception is logged and gives a null result, so callers must check for null.
     */
    public InstagramResponse execute(String url, boolean fileCache) {
        InstagramResponse result = null;
        // the request goes out unsigned; the client id is already in the url
        String signedURL = url;
        try {
            consumer.sign(url);
            HttpGet get = new HttpGet(signedURL);

            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(get);
            result = mapper.readValue(response.getEntity().getContent(), InstagramResponse.class);

        } catch (Exception e) {
            Log.e(this.getClass().getName(), "execute", e);
        }
        return  result;
    }
}
