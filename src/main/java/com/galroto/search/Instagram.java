/*
 * Reads Instagram's public API, identifying requests by the client id carried as a query
 * parameter. Media listings go through execute and come back as InstagramResponse; they cover a
 * tag, a media name, a user's media, or a pagination URL. User lookups go through the private get
 * helper, which is generic over the reply type and also checks for HTTP 200. Both paths build a
 * new HTTP client per request and shut it down afterwards. Both log any failure and return null,
 * and both parse with the one Jackson mapper, which is set to ignore unknown JSON fields.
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

public class Instagram {
    public static final String SERVER = "https://api.instagram.com/v1/";


    private String consumerkey;
    private CommonsHttpOAuthConsumer consumer;
    private ObjectMapper mapper;

    public Instagram(String consumerkey, String comsumerSecret) {
        this.consumerkey = consumerkey;
        consumer = new CommonsHttpOAuthConsumer(consumerkey, comsumerSecret);
        mapper = new ObjectMapper();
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
	public static final Instagram instance = new Instagram("YOUR_INSTAGRAM_CLIENT_ID", "YOUR_INSTAGRAM_CLIENT_SECRET");

    /**
     * Only the tag is URL-encoded and the client id is appended as stored; the tag sun set becomes
     * /tags/sun%20set/media/recent?client_id= followed by the key.
     */
    public String build(String tag) throws UnsupportedEncodingException {
        return SERVER + "/tags/" + urlEncode(tag) + "/media/recent" + "?client_id=" + consumerkey;
    }


    /**
     * URLEncoder writes a space as +, which becomes %20 here, so a tag such as a b is sent as
     * a%20b.
     */
    public String urlEncode(String in) throws UnsupportedEncodingException {
        return URLEncoder.encode(in, "UTF8").replaceAll("\\+","%20");
    }



    public InstagramResponse listTag(String tag, boolean fileCache)  throws UnsupportedEncodingException {
        String url = build(tag);
        return execute(url, fileCache); 
    }
    
    public InstagramResponse list(String name, boolean fileCache)  throws UnsupportedEncodingException {
        return execute(SERVER + "/media/" + urlEncode(name) + "?client_id=" + consumerkey, fileCache);
    }


    /**
     * The context overloads delegate without using the context.
     */
    public InstagramResponse list(Context context, String name, boolean fileCache)  throws UnsupportedEncodingException {
        return list(name, fileCache);
    }

    public InstagramResponse listTag(Context context, String tag, boolean fileCache)  throws UnsupportedEncodingException {
        return listTag(tag, fileCache);
    }

    /**
     * Follows a pagination next_url as it is.
     */
    public InstagramResponse execute(Context context, String url, boolean fileCache) {
        return execute(url, fileCache);
    }

    /**
     * A user's recent media; a null minId starts from the newest.
     */
    public InstagramResponse listUser(Context context, String userId, String minId, boolean fileCache)  throws UnsupportedEncodingException {
        // min_id is added, encoded, only for a non-null minId, so a null yields the bare listing
        // URL.
        return execute(SERVER + "/users/" + urlEncode(userId) + "/media/recent?client_id=" + consumerkey + (minId == null ? "" : "&min_id=" + urlEncode(minId)), fileCache);
    }

    public InstagramUserResponse listFollows(Context context, String userId, String cursor, boolean fileCache)  throws UnsupportedEncodingException {
        // cursor is appended, encoded, only when non-null, the same pattern as minId in listUser;
        // listFollowedBy below does likewise.
        return get(SERVER + "/users/" + urlEncode(userId) + "/follows?client_id=" + consumerkey + (cursor == null ? "" : "&cursor=" + urlEncode(cursor)), InstagramUserResponse.class);
    }

    public InstagramUserResponse listFollowedBy(Context context, String userId, String cursor, boolean fileCache)  throws UnsupportedEncodingException {
        return get(SERVER + "/users/" + urlEncode(userId) + "/followed-by?client_id=" + consumerkey + (cursor == null ? "" : "&cursor=" + urlEncode(cursor)), InstagramUserResponse.class);
    }

    public InstagramUserDetailsResponse getUser(Context context, String id)  throws UnsupportedEncodingException {
        return get(SERVER + "/users/" + urlEncode(id) + "?client_id=" + consumerkey, InstagramUserDetailsResponse.class);
    }

    /**
     * Searches users by name and returns the one whose username is the name, or null.
     */
    public InstagramUser getUserByName(Context context, String name)  throws UnsupportedEncodingException {
        // The search can return several users; the loop keeps the first whose username equals the
        // name ignoring case, so searching Bob returns bob but not bobby.
        InstagramUserResponse found = get(SERVER + "/users/search?q=" + urlEncode(name) + "&client_id=" + consumerkey, InstagramUserResponse.class);
        if (found != null && found.getData() != null) {
            for (InstagramUser user : found.getData()) {
                if (name.equalsIgnoreCase(user.getUsername())) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * An unsigned GET read as the given type; any failure, or an answer other than 200, is
     * logged and gives null.
     */
    private <T> T get(String url, Class<T> type) {
        T result = null;
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpResponse response = httpclient.execute(new HttpGet(url));
            // A non-200 answer is logged with its status line and its body is not parsed, so
            // result stays null.
            if (response.getStatusLine().getStatusCode() == 200) {
                result = mapper.readValue(response.getEntity().getContent(), type);
            } else {
                Log.e(this.getClass().getName(), "get " + response.getStatusLine());
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "get", e);
        } finally {
            // Shutdown runs after readValue has consumed the stream, on success and failure alike.
            httpclient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Any failure, including a reply that does not map onto InstagramResponse, is logged and
     * returns null.
     */
    public InstagramResponse execute(String url, boolean fileCache) {
        InstagramResponse result = null;
        // the request goes out unsigned; the client id is already in the url
        String signedURL = url;
        HttpClient httpclient = new DefaultHttpClient();
        try {
            consumer.sign(url);
            HttpGet get = new HttpGet(signedURL);

            HttpResponse response = httpclient.execute(get);
            result = mapper.readValue(response.getEntity().getContent(), InstagramResponse.class);

        } catch (Exception e) {
            Log.e(this.getClass().getName(), "execute", e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return  result;
    }
}
