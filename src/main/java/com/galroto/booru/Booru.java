/*
 * Queries an image-board server over HTTP and maps its JSON replies onto post, tag and artist
 * arrays with a Jackson ObjectMapper that ignores unknown properties. findPosts sends page, limit
 * and space-joined tags either as a form POST or as a query-string GET, then rewrites relative
 * file and preview paths by prefixing the server string. listTags and listArtists build a
 * query-string URL on the same server and let the mapper fetch and parse it directly. The static
 * search posts to a fixed search endpoint and unwraps the posts from a BSResponse envelope.
 */
package com.galroto.booru;

import android.content.Context;

import com.lorverio.android.util.Strings;
import com.lorverio.cloudsearch.net.Session;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class Booru
{
    private String server;

    private String title;

    /**
     * Shared by the instance methods and configured once in the constructor; the static search
     * cannot reach it and builds its own.
     */
    private ObjectMapper mapper;

    /**
     * Status code names.
     */
    public static final int OK = 200;
    
    public static final int ERROR = 500;
    
    public static final int INVALID_RECORD = 420;

    public static final int TROTTLED = 421;
    
    public static final int LOCKED = 422;
    
    public static final int FORBIDDEN = 403;

    public static final int NOT_FOUND = 404;
    
    public static final int ALREADY_EXISTS = 423;
    
    public static final int INVALID_PARAMETERS = 424;
    
    public static final int UNAVAILABLE = 503;

    public Booru(String server, String title)
    {
        this.server = server;
        this.title = title;

        mapper = new ObjectMapper();
        // Turning off FAIL_ON_UNKNOWN_PROPERTIES lets replies carry fields that BooruPost, Tag or
        // Artist lack without readValue throwing JsonMappingException.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getServer()
    {
        return server;
    }

    public void setServer(String server)
    {
        this.server = server;
    }

    /**
     * Static, so it ignores server and always posts to one fixed host. All parameters go in a
     * URL-encoded form body, with page and count sent as decimal strings; if the envelope has no
     * response field the result is null.
     */
    public static BooruPost[] search(String query, int page, int count) throws JsonParseException,
            JsonMappingException, MalformedURLException, IOException
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("action", "search"));
        params.add(new BasicNameValuePair("search[phrase]", query));
        params.add(new BasicNameValuePair("format", "json"));
        params.add(new BasicNameValuePair("search[page]", "" + page));
        params.add(new BasicNameValuePair("search[count]", "" + count));
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
        HttpClient httpclient = new DefaultHttpClient();
        // The query string stays empty because every parameter travels in the POST body.
        StringBuilder url = new StringBuilder("http://ibsearch.i-forge.net/?");

        HttpPost httppost = new HttpPost(url.toString());
        httppost.setEntity(entity);
        try
        {
            HttpResponse response = httpclient.execute(httppost);
            // A fresh mapper with the same unknown-property setting, since a static method has no
            // access to the instance mapper.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The reply is an object whose response property holds the post array, hence reading
            // BSResponse rather than BooruPost[] directly.
            BSResponse bsr = mapper.readValue(response.getEntity().getContent(), BSResponse.class);
            BooruPost[] posts = bsr.response;
            return posts;
        }
        finally
        {
            // Shutting down in finally releases the connection even when execute or parsing
            // throws; the client is created per call, so nothing carries over between calls.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Sends a form POST with a fixed browser User-Agent, or a GET when the URL matches the one
     * host checked below; a non-200 reply is retried once as the GET. Tags are joined with single
     * spaces, e.g. {"a","b"} becomes "a b".
     */
    public BooruPost[] findPosts(Context context,int page, int limit, String... tags) throws JsonParseException,
            JsonMappingException, MalformedURLException, IOException
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("page", "" + page));
        params.add(new BasicNameValuePair("limit", "" + limit));
        // The tags form field is added only when at least one tag is given.
        if (tags != null && tags.length > 0)
        {
            params.add(new BasicNameValuePair("tags", Strings.join(tags, 0, tags.length, " ")));
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
        HttpClient httpclient = new DefaultHttpClient();
        // url first holds the POST target; the query string is appended afterwards to form the GET
        // target, so the POST must be created before that append.
        StringBuilder url = new StringBuilder(server).append("/post/index.json");
        HttpPost httppost = new HttpPost(url.toString());
        httppost.setHeader("User-Agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.101 Safari/537.36 OPR/25.0.1614.50");
        httppost.setEntity(entity);
        // URLEncoder.encode without a charset uses the platform default charset, and a space in
        // the joined tags becomes '+', e.g. "a b" is sent as "a+b".
        url.append("?page=").append(page).append("&limit=").append(limit).append("&tags=").append(URLEncoder.encode(Strings.join(tags, 0, tags.length, " ")));
        HttpGet get = new HttpGet(url.toString());
        BooruPost[] posts;
        try
        {
            HttpResponse response;
        
            // A substring match on the whole GET URL, covering the server and the encoded tags
            // alike.
            if(url.indexOf("yande.re") > -1)
            {
                response = httpclient.execute(get);
            }
            else
            {
                response = httpclient.execute(httppost);
            }
            // fall back to GET when the POST is not answered with 200
            if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != OK)
            {
                // Draining the first body frees the client's connection for the second execute.
                // For the matched host a non-200 GET is simply sent again once.
                response.getEntity().consumeContent();
                response = httpclient.execute(get);
            }

            // Expects a top-level JSON array; the retry's reply is parsed whatever its status, so
            // a body that is not an array makes readValue throw.
            posts = mapper.readValue(response.getEntity().getContent(), BooruPost[].class);
        }
        finally
        {
            httpclient.getConnectionManager().shutdown();
        }
        
        // make relative file and preview urls absolute against the server
        if(posts != null && posts.length > 0 && Strings.isNull(posts[0].getJpeg_url()))
        {
            for(BooruPost p : posts)
            {
                String u = p.getFile_url();
                if(u != null)
                {
                    // An absolute file URL is just copied into jpeg_url; its preview is left to
                    // the check further down.
                    if(u.startsWith("http://") || u.startsWith("https://"))
                    {
                        p.setJpeg_url(u);
                    }
                    else
                    {
                        u = server+u;
                        p.setJpeg_url(u);
                        p.setFile_url(u);
                        if(p.getPreview_url() != null && !(p.getPreview_url().startsWith("http://") || p.getPreview_url().startsWith("https://")))
                        {
                            p.setPreview_url(server+p.getPreview_url());
                        }
                    }
                }
                if(p.getPreview_url() != null && !(p.getPreview_url().startsWith("http://") || p.getPreview_url().startsWith("https://")))
                {
                    p.setPreview_url(server+p.getPreview_url());
                }
            }
        }

        return posts;
    }

    /**
     * Same request shape as the Context variant, but the User-Agent comes from Session and there
     * is no retry: the first reply is parsed whatever its status.
     */
    public BooruPost[] findPosts(int page, int limit, String... tags) throws JsonParseException,
            JsonMappingException, MalformedURLException, IOException
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("page", "" + page));
        params.add(new BasicNameValuePair("limit", "" + limit));
        if (tags != null && tags.length > 0)
        {
            params.add(new BasicNameValuePair("tags", Strings.join(tags, 0, tags.length, " ")));
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
        HttpClient httpclient = new DefaultHttpClient();
        StringBuilder url = new StringBuilder(server).append("/post/index.json");
        HttpPost httppost = new HttpPost(url.toString());
        httppost.setHeader("User-Agent", Session.getUserAgent());
        httppost.setEntity(entity);
        // Appending to url after the POST was built leaves the POST target unchanged, because
        // HttpPost already received its string.
        HttpGet get = new HttpGet(url.append("?page=").append(page).append("&limit=").append(limit).append("&tags=")
                .append(URLEncoder.encode(Strings.join(tags, 0, tags.length, " "))).toString());

        BooruPost[] posts;
        try
        {
            HttpResponse response;
            if(url.indexOf("yande.re") > -1)
            {
                response = httpclient.execute(get);
            }
            else
            {
                response = httpclient.execute(httppost);
            }

            // The status is not checked, so a reply body that is not a JSON array makes readValue
            // throw.
            posts = mapper.readValue(response.getEntity().getContent(), BooruPost[].class);
        }
        finally
        {
            httpclient.getConnectionManager().shutdown();
        }
        
        // make relative file and preview urls absolute against the server
        if(posts != null && posts.length > 0 && Strings.isNull(posts[0].getJpeg_url()))
        {
            for(BooruPost p : posts)
            {
                String u = p.getFile_url();
                if(u != null)
                {
                    if(u.startsWith("http://") || u.startsWith("https://"))
                    {
                        p.setJpeg_url(u);
                    }
                    else
                    {
                        u = server+u;
                        p.setJpeg_url(u);
                        p.setFile_url(u);
                        if(p.getPreview_url() != null && !(p.getPreview_url().startsWith("http://") || p.getPreview_url().startsWith("https://")))
                        {
                            p.setPreview_url(server+p.getPreview_url());
                        }
                    }
                }
                if(p.getPreview_url() != null && !(p.getPreview_url().startsWith("http://") || p.getPreview_url().startsWith("https://")))
                {
                    p.setPreview_url(server+p.getPreview_url());
                }
            }
        }

        return posts;
    }

    /**
     * Passes -1 for id and afterId and null for both name filters, so none of those parameters
     * reaches the URL.
     */
    public Tag[] listTags(int page, int limit, TagOrder order) throws JsonParseException,
            JsonMappingException, MalformedURLException, IOException
    {
        return listTags(page, limit, order, -1, -1, null, null);
    }

    /**
     * Plain GET. name and namePattern are appended url-encoded as UTF-8. order is sent
     * by its constant name, e.g. "&order=count".
     */
    public Tag[] listTags(int page, int limit, TagOrder order, int id, int afterId, String name,
            String namePattern) throws JsonParseException, JsonMappingException, MalformedURLException, IOException
    {
        StringBuilder url = new StringBuilder(server).append("/tag/index.json?page=");
        url.append(page);
        url.append("&limit=").append(limit);
        if (order != null)
        {
            url.append("&order=").append(order);
        }
        // Any negative id leaves the filter out, while 0 is sent as "&id=0"; afterId follows the
        // same rule.
        if (id > -1)
        {
            url.append("&id=").append(id);
        }
        if (afterId > -1)
        {
            url.append("&after_id=").append(afterId);
        }
        if (name != null)
        {
            url.append("&name=").append(URLEncoder.encode(name, "UTF-8"));
        }
        if (namePattern != null)
        {
            url.append("&name_pattern=").append(URLEncoder.encode(namePattern, "UTF-8"));
        }
        // The mapper opens and reads the URL itself and expects a top-level JSON array of tags.
        Tag[] tags = mapper.readValue(new URL(url.toString()), Tag[].class);
        return tags;
    }

    /**
     * Builds a GET on /artist/index.json the same way listTags does: a negative id omits the
     * filter, name is UTF-8 encoded, and order is sent by its constant name, e.g. "&order=name".
     */
    public Artist[] listArtists(int page, int limit, ArtistOrder order, int id, String name)
            throws JsonParseException, JsonMappingException, MalformedURLException, IOException
    {
        StringBuilder url = new StringBuilder(server).append("/artist/index.json?page=");
        url.append(page);
        url.append("&limit=").append(limit);
        if (order != null)
        {
            url.append("&order=").append(order);
        }
        if (id > -1)
        {
            url.append("&id=").append(id);
        }
        if (name != null)
        {
            url.append("&name=").append(URLEncoder.encode(name, "UTF-8"));
        }
        Artist[] artists = mapper.readValue(new URL(url.toString()), Artist[].class);
        return artists;
    }

    /**
     * Constant names are appended verbatim as the order value, so renaming a constant changes what
     * the server receives.
     */
    public static enum TagOrder
    {
        date, count, name
    }
    public static enum ArtistOrder
    {
        name
    }
}
