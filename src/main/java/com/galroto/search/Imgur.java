/*
 * Queries the Imgur image API. build and the list methods turn a search term, a subreddit or a
 * gallery section into a request URL, and execute sends that URL as a GET and maps the JSON reply
 * onto ImgurResponse. The shared instance holds one OAuth consumer and one Jackson mapper that
 * every call reuses. execute never throws; on failure callers get null instead.
 */
package com.galroto.search;

import android.content.Context;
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

public class Imgur {
    public static final String SERVER = "https://api.imgur.com/3";


    private String consumerkey;
    private CommonsHttpOAuthConsumer consumer;
    private ObjectMapper mapper;

    public Imgur(String consumerkey, String comsumerSecret) {
        this.consumerkey = consumerkey;
        consumer = new CommonsHttpOAuthConsumer(consumerkey, comsumerSecret);
        mapper = new ObjectMapper();
        // Fields in the reply that ImgurResponse does not declare are skipped instead of failing
        // the parse.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static final String TAG = "Imgur";
    private boolean fileCache;
	public boolean isFileCache() {
		return fileCache;
	}
	public void setFileCache(boolean fileCache) {
		this.fileCache = fileCache;
	}
	public static final Imgur instance = new Imgur("YOUR_IMGUR_CLIENT_ID", "YOUR_IMGUR_CLIENT_SECRET");

    /**
     * A term of red cats with start 2 and count 20 gives SERVER followed by
     * /gallery/search?q=red%20cats&page=2&count=20&_format=json.
     */
    public String build(Query query) throws UnsupportedEncodingException {
        return SERVER + "/gallery/search?q=" + urlEncode(query.getTerm()) + "&page=" + query.getStart() + "&count=" + query.getCount() + "&_format=json";
    }

    /**
     * Uses the fileCache value set on this object; the two-argument overload takes it from the
     * caller instead.
     */
    public ImgurResponse search(Query query)  throws UnsupportedEncodingException{
        return search(query, fileCache);
    }

    public String urlEncode(String in) throws UnsupportedEncodingException {
        // URLEncoder writes a space as +, which is swapped for %20, so a b becomes a%20b; a
        // literal + in the input is already encoded as %2B and is unaffected.
        return URLEncoder.encode(in, "UTF8").replaceAll("\\+","%20");
    }

    public ImgurResponse search(Query query, boolean fileCache)  throws UnsupportedEncodingException{
        String url = build(query);

        return execute(url, fileCache);
    }

    /**
     * Only the name is encoded; sort and page go into the path as given. listGallery follows the
     * same rule with section.
     */
    public ImgurResponse listReddit(String name, String sort, int page, boolean fileCache)  throws UnsupportedEncodingException {
        return execute("https://api.imgur.com/3/gallery/r/" + urlEncode(name) + "/" +  sort  + "/" + page + ".json?_format=json", fileCache);
    }

    public ImgurResponse listGallery(String section, String sort, int page, boolean fileCache)  throws UnsupportedEncodingException {
        return execute("https://api.imgur.com/3/gallery/" + urlEncode(section) + "/" +  sort  + "/" + page + ".json?_format=json", fileCache);
    }

    /**
     * These overloads pass everything but the context on to the context-free versions.
     */
    public ImgurResponse listReddit(Context context, String name, String sort, int page, boolean fileCache)  throws UnsupportedEncodingException {
        return listReddit(name, sort, page, fileCache);
    }

    public ImgurResponse listGallery(Context context, String section, String sort, int page, boolean fileCache)  throws UnsupportedEncodingException {
        return listGallery(section, sort, page, fileCache);
    }

    /**
     * The URL is signed with the OAuth consumer and also carries a Client-ID header with the key.
     * A fresh client is made per call. Its connection manager is shut down in the finally only
     * after the body has been parsed, because the content stream is read over that connection.
     */
    public ImgurResponse execute(String url, boolean fileCache) {
        ImgurResponse result = null;
        try {
            String signedURL = consumer.sign(url);
            HttpGet get = new HttpGet(signedURL);
            get.setHeader("Authorization", "Client-ID " + consumerkey);

            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpResponse response = httpclient.execute(get);
                result = mapper.readValue(response.getEntity().getContent(), ImgurResponse.class);
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

        } catch (Exception e) {
            // Any exception, whether from signing, the network or the parse, is logged here and
            // leaves result null.
            Log.e(this.getClass().getName(), "execute", e);
        }
        return  result;
    }
}
