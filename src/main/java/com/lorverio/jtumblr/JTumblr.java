package com.lorverio.jtumblr;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.JavaType;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.http.HttpParameters;

/**
 * The client of the Tumblr API v2. Public reads pass the consumer key as api_key; the user's calls
 * are signed with OAuth 1.0a and the user's access token. It also holds the JSON mapper through
 * which the app writes and reads these objects (extras and files).
 */
public class JTumblr {

    public static final JTumblr instance = new JTumblr();

    private static final String CONSUMER_KEY    = "jtumblr-consumer-key";
    private static final String CONSUMER_SECRET = "jtumblr-consumer-secret";
    private static final String API             = "http://api.tumblr.com/v2";
    private static final String OAUTH           = "http://www.tumblr.com/oauth";
    private static final String CALLBACK        = "tumblr://authorize";

    /** Avatar sizes, in pixels. */
    public enum AvatarSize {
        SMALL(30), MEDIUM(48), DEFAULT(64), LARGE(96), HUGE(128), XTRA_LARGE(512);

        private final int px;

        AvatarSize(int px) {
            this.px = px;
        }
    }

    /** Post types, as the API names them in /posts/{type}. */
    public enum PostType {
        text, quote, link, answer, video, audio, photo, chat
    }

    /** Host labels under tumblr.com that are no blog. */
    private static final HashSet<String> NOT_BLOGS = new HashSet<String>(Arrays.asList(
            "www", "api", "media", "assets", "static", "secure"));

    private final ObjectMapper mapper;
    private final HttpClient client;
    private final CommonsHttpOAuthProvider provider;
    /** The consumer of the login in progress (request token, then access token). */
    private CommonsHttpOAuthConsumer consumer;

    private JTumblr() {
        mapper = new ObjectMapper();
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        client = new DefaultHttpClient(new PoolingClientConnectionManager());
        provider = new CommonsHttpOAuthProvider(OAUTH + "/request_token", OAUTH + "/access_token",
                OAUTH + "/authorize", client);
    }

    // ---------------------------------------------------------------- JSON

    public ObjectMapper getObjectMapper() {
        return mapper;
    }

    public String toString(Object o) throws IOException {
        return mapper.writeValueAsString(o);
    }

    public String toPrettyString(Object o) throws IOException {
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(o);
    }

    public <T> T parseString(String json, Class<T> c) throws IOException {
        return mapper.readValue(json, c);
    }

    public <T> T parseFile(File f, Class<T> c) throws IOException {
        return mapper.readValue(f, c);
    }

    public <T> T parseFile(File f, JavaType t) throws IOException {
        return mapper.readValue(f, t);
    }

    public void toFile(File f, Object o) throws IOException {
        mapper.writeValue(f, o);
    }

    // ---------------------------------------------------------------- login

    /**
     * Starts an OAuth login: gets a request token and returns the page where the user allows the
     * app, which then calls back to tumblr://authorize with oauth_verifier.
     */
    public synchronized String getAuthURL() throws OAuthException {
        consumer = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        return provider.retrieveRequestToken(consumer, CALLBACK);
    }

    /** Exchanges the login's request token and the callback's verifier for the access token. */
    public synchronized void parseToken(String verifier) throws OAuthException {
        provider.retrieveAccessToken(consumer, verifier);
    }

    /** The user of the login just made through getAuthURL and parseToken. */
    public User getUser() throws IOException {
        CommonsHttpOAuthConsumer c;
        synchronized (this) {
            c = consumer;
        }
        return userInfo(c.getToken(), c.getTokenSecret());
    }

    /** The stored user's info again, with its token and secret. */
    public User getUser(User stored) throws IOException {
        User user = userInfo(stored.getToken(), stored.getSecret());
        user.setCheckedin(stored.isCheckedin());
        return user;
    }

    /**
     * Logs in with xAuth. Throws IllegalArgumentException when the name or password is wrong.
     */
    public User login(String username, String password) throws IOException {
        HttpPost post = new HttpPost(OAUTH + "/access_token");
        post.setEntity(form("x_auth_username", username, "x_auth_password", password,
                "x_auth_mode", "client_auth"));
        sign(post, null, null);
        HttpResponse rsp = client.execute(post);
        String body = EntityUtils.toString(rsp.getEntity(), "UTF-8");
        int status = rsp.getStatusLine().getStatusCode();
        if (status == 401 || status == 403) {
            throw new IllegalArgumentException(body);
        } else if (status != 200) {
            throw new IOException(status + " " + body);
        }
        HttpParameters token = OAuth.decodeForm(body);
        return userInfo(token.getFirst(OAuth.OAUTH_TOKEN), token.getFirst(OAuth.OAUTH_TOKEN_SECRET));
    }

    private User userInfo(String token, String secret) throws IOException {
        User user = mapper.readValue(read(API + "/user/info", token, secret).path("user"), User.class);
        user.setToken(token);
        user.setSecret(secret);
        return user;
    }

    // ---------------------------------------------------------------- reads

    /** The URL of a blog's avatar; the API answers it with a redirect to the picture. */
    public String getBlogAvatarURL(String blog, AvatarSize size) {
        return API + "/blog/" + host(blog) + "/avatar/" + size.px;
    }

    public Blog getBlog(String name) throws IOException {
        return mapper.readValue(read(API + "/blog/" + host(name) + "/info" + query(), null),
                BlogResponse.Response.class).getBlog();
    }

    /** The blog, from the cache file while it is younger than maxAge (ms), else fetched again. */
    public Blog getBlog(String name, File cacheFile, long maxAge) throws IOException {
        if (cacheFile.exists() && cacheFile.lastModified() > System.currentTimeMillis() - maxAge) {
            return parseFile(cacheFile, Blog.class);
        }
        Blog blog = getBlog(name);
        toFile(cacheFile, blog);
        return blog;
    }

    public Post[] getImagePosts(String blog, int offset, int limit) throws IOException {
        Post[] posts = posts(blog, PostType.photo, offset, limit).getPosts();
        return posts == null ? new Post[0] : posts;
    }

    /** Also takes the blog's counts from the answer, as a blog known by its name alone has none. */
    public Post[] getImagePosts(Blog blog, int offset, int limit) throws IOException {
        PostsResponse response = posts(blog.getName(), PostType.photo, offset, limit);
        Blog info = response.getResponse().getBlog();
        if (info != null) {
            blog.posts = info.posts;
            blog.likes = info.likes;
            blog.share_likes = info.share_likes;
        }
        return response.getPosts() == null ? new Post[0] : response.getPosts();
    }

    /**
     * A page of a blog's posts of one type. With useCache, an answer saved in the cache folder
     * is used while it is younger than maxAge (ms).
     */
    public PostsResponse getPosts(Context ctx, String blog, PostType type, int offset, int limit,
            long maxAge, boolean useCache) throws IOException {
        File file = new File(ctx.getCacheDir(),
                ("posts." + host(blog) + "." + type + "." + offset + "." + limit).hashCode() + ".posts.json");
        if (useCache && file.exists() && file.lastModified() > System.currentTimeMillis() - maxAge) {
            return parseFile(file, PostsResponse.class);
        }
        PostsResponse response = posts(blog, type, offset, limit);
        toFile(file, response);
        return response;
    }

    private PostsResponse posts(String blog, PostType type, int offset, int limit) throws IOException {
        PostsResponse response = new PostsResponse();
        response.setResponse(mapper.readValue(read(API + "/blog/" + host(blog) + "/posts/" + type
                + query("offset", offset, "limit", limit), null), PostsResponse.Response.class));
        fill(response.getPosts());
        return response;
    }

    /** A post with its notes, or null. */
    public Post getPost(String blog, long id) throws IOException {
        Post[] posts = posts(read(API + "/blog/" + host(blog) + "/posts"
                + query("id", id, "notes_info", "true"), null).path("posts"));
        return posts.length == 0 ? null : posts[0];
    }

    /** A page of the user's dashboard, newest first. */
    public Post[] getDashboard(User u, int offset, int limit) throws IOException {
        return posts(read(API + "/user/dashboard" + query("offset", offset, "limit", limit), u).path("posts"));
    }

    /** The dashboard's posts newer than sinceId (all of its first page when sinceId is 0). */
    public Post[] getDashboard(User u, long sinceId) throws IOException {
        String q = sinceId == 0 ? query() : query("since_id", sinceId);
        return posts(read(API + "/user/dashboard" + q, u).path("posts"));
    }

    public Post[] getLikes(User u, int offset, int limit) throws IOException {
        return posts(read(API + "/user/likes" + query("offset", offset, "limit", limit), u).path("liked_posts"));
    }

    /** A blog's likes, where the blog shares them. */
    public Post[] getLikes(Blog b, int offset, int limit) throws IOException {
        return posts(read(API + "/blog/" + host(b.getName()) + "/likes"
                + query("offset", offset, "limit", limit), null).path("liked_posts"));
    }

    public Post[] getTaggedPosts(Context ctx, User u, String tag, long before, int limit, String filter)
            throws IOException {
        return getTaggedPosts(u, tag, before, limit, filter);
    }

    /**
     * Posts tagged with tag, newest first, posted before the timestamp (seconds). Signed when a
     * user is logged in, else public.
     */
    public Post[] getTaggedPosts(User u, String tag, long before, int limit, String filter) throws IOException {
        User signer = u == null || u.getToken() == null ? null : u;
        return posts(read(API + "/tagged" + query("tag", tag, "before", before, "limit", limit,
                "filter", filter), signer));
    }

    /** The blogs the user follows. */
    public Blog[] getFollowing(User u, int offset, int limit) throws IOException {
        return mapper.readValue(read(API + "/user/following" + query("offset", offset, "limit", limit), u)
                .path("blogs"), Blog[].class);
    }

    /** The followers of the user's blog. */
    public Follower[] getBlogFollowers(User u, String blog, int offset, int limit) throws IOException {
        return mapper.readValue(read(API + "/blog/" + host(blog) + "/followers"
                + query("offset", offset, "limit", limit), u).path("users"), Follower[].class);
    }

    /** The blogs (host names) that a blog lists on its following page. */
    public HashSet<String> getFollowing(String blogUrl, String userAgent) throws IOException {
        String own = new URL(blogUrl).getHost().toLowerCase();
        Document doc = Jsoup.connect(blogUrl.replaceAll("/+$", "") + "/following").userAgent(userAgent).get();
        HashSet<String> hosts = new HashSet<String>();
        for (Element a : doc.select("a[href]")) {
            String host = blogHost(a.absUrl("href"));
            if (host != null && !host.equals(own)) {
                hosts.add(host);
            }
        }
        return hosts;
    }

    /**
     * Blogs related to a blog (host names): those its posts link to (the blogs it reblogged and
     * those in their notes), read from its pages one after the other until offset + limit are
     * found or the pages end.
     */
    public List<String> getFollowersSlow(Blog b, int offset, int limit) throws IOException {
        String url = b.getUrl() == null ? "http://" + host(b.getName()) : b.getUrl().replaceAll("/+$", "");
        String own = new URL(url).getHost().toLowerCase();
        LinkedHashSet<String> hosts = new LinkedHashSet<String>();
        for (int page = 1; page <= 10 && hosts.size() < offset + limit; page++) {
            Document doc = Jsoup.connect(url + "/page/" + page).userAgent("Mozilla/5.0").get();
            if (doc.select(".post").isEmpty()) {
                break;
            }
            for (Element a : doc.select(".post a[href]")) {
                String host = blogHost(a.absUrl("href"));
                if (host != null && !host.equals(own)) {
                    hosts.add(host);
                }
            }
        }
        List<String> all = new ArrayList<String>(hosts);
        return new ArrayList<String>(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())));
    }

    // ---------------------------------------------------------------- writes

    public MetaResponse like(User u, long id, String reblogKey) throws IOException {
        return write(API + "/user/like", u, form("id", String.valueOf(id), "reblog_key", reblogKey));
    }

    public MetaResponse unlike(User u, long id, String reblogKey) throws IOException {
        return write(API + "/user/unlike", u, form("id", String.valueOf(id), "reblog_key", reblogKey));
    }

    /** Follows the blog at url (e.g. "name.tumblr.com"). */
    public MetaResponse follow(User u, String url) throws IOException {
        return write(API + "/user/follow", u, form("url", url));
    }

    public MetaResponse unfollow(User u, String url) throws IOException {
        return write(API + "/user/unfollow", u, form("url", url));
    }

    /**
     * Reblogs a post to the user's blog, or to its queue. Done when the meta status is "201".
     */
    public MetaResponse reblog(User u, String id, String reblogKey, String caption, boolean twitterOverride,
            boolean queue) throws IOException {
        return write(API + "/blog/" + host(u.getName()) + "/post/reblog", u, form("id", id,
                "reblog_key", reblogKey, "comment", caption, "state", queue ? "queue" : "published",
                "tweet", twitterOverride ? "off" : null));
    }

    /**
     * Posts the picture at sourceUrl to the user's blog, or to its queue. Done when the meta
     * status is "201".
     */
    public MetaResponse postPic(User u, String sourceUrl, String caption, boolean twitterOverride,
            boolean queue) throws IOException {
        return write(API + "/blog/" + host(u.getName()) + "/post", u, form("type", "photo",
                "source", sourceUrl, "caption", caption, "state", queue ? "queue" : "published",
                "tweet", twitterOverride ? "off" : null));
    }

    /** Posts a picture file to the user's blog, or to its queue, as a multipart upload. */
    public MetaResponse postPic(User u, File file, String caption, boolean twitterOverride, boolean queue)
            throws IOException {
        String boundary = "----jtumblr" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        part(body, boundary, "type", null, "photo".getBytes("UTF-8"));
        part(body, boundary, "state", null, (queue ? "queue" : "published").getBytes("UTF-8"));
        if (caption != null) {
            part(body, boundary, "caption", null, caption.getBytes("UTF-8"));
        }
        if (twitterOverride) {
            part(body, boundary, "tweet", null, "off".getBytes("UTF-8"));
        }
        part(body, boundary, "data", file.getName(), readFile(file));
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        HttpPost post = new HttpPost(API + "/blog/" + host(u.getName()) + "/post");
        ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
        entity.setContentType("multipart/form-data; boundary=" + boundary);
        post.setEntity(entity);
        return meta(post, u);
    }

    private static void part(ByteArrayOutputStream out, String boundary, String name, String fileName,
            byte[] content) throws IOException {
        StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            head.append("; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream");
        }
        out.write(head.append("\r\n\r\n").toString().getBytes("UTF-8"));
        out.write(content);
        out.write("\r\n".getBytes("UTF-8"));
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** A signed form POST; its meta block tells how it went. */
    private MetaResponse write(String url, User u, UrlEncodedFormEntity form) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(form);
        return meta(post, u);
    }

    /** A signed POST; an error status throws IOException with the meta message, as reads do. */
    private MetaResponse meta(HttpPost post, User u) throws IOException {
        sign(post, u.getToken(), u.getSecret());
        HttpResponse rsp = client.execute(post);
        byte[] body = EntityUtils.toByteArray(rsp.getEntity());
        if (rsp.getStatusLine().getStatusCode() >= 400) {
            throw failure(rsp, body, post.getURI().toString());
        }
        return mapper.readValue(body, MetaResponse.class);
    }

    /** A signed GET as the user. */
    private JsonNode read(String url, User u) throws IOException {
        return u == null ? read(url, null, null) : read(url, u.getToken(), u.getSecret());
    }

    /**
     * GETs an API URL, signed with the token when there is one, else with api_key, and returns
     * the "response" of the answer. A failed call throws IOException with the meta message.
     */
    private JsonNode read(String url, String token, String secret) throws IOException {
        HttpGet get;
        if (token == null) {
            get = new HttpGet(url + (url.contains("?") ? "&" : "?") + "api_key=" + CONSUMER_KEY);
        } else {
            get = new HttpGet(url);
            sign(get, token, secret);
        }
        HttpResponse rsp = client.execute(get);
        byte[] body = EntityUtils.toByteArray(rsp.getEntity());
        if (rsp.getStatusLine().getStatusCode() != 200) {
            throw failure(rsp, body, url);
        }
        return mapper.readTree(body).path("response");
    }

    /** The IOException of a failed call: its status and meta message. */
    private IOException failure(HttpResponse rsp, byte[] body, String url) {
        int status = rsp.getStatusLine().getStatusCode();
        String msg = rsp.getStatusLine().getReasonPhrase();
        try {
            msg = mapper.readTree(body).path("meta").path("msg").getTextValue();
        } catch (Exception e) {
            // not JSON: the status line tells
        }
        return new IOException(status + " " + msg + ": " + url);
    }

    private void sign(HttpRequestBase request, String token, String secret) throws IOException {
        CommonsHttpOAuthConsumer c = new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        c.setTokenWithSecret(token, secret);
        try {
            c.sign(request);
        } catch (OAuthException e) {
            throw new IOException(e);
        }
    }

    /** Posts from a JSON array, with each photo pointing at its post's page. */
    private Post[] posts(JsonNode array) throws IOException {
        Post[] posts = array.isArray() ? mapper.readValue(array, Post[].class) : new Post[0];
        fill(posts);
        return posts;
    }

    private static void fill(Post[] posts) {
        if (posts == null) {
            return;
        }
        for (Post post : posts) {
            if (post.getPhotos() != null) {
                for (Photo photo : post.getPhotos()) {
                    if (photo.getPostUrl() == null) {
                        photo.setPostUrl(post.getPost_url());
                    }
                }
            }
        }
    }

    /** Name/value pairs as a UTF-8 form; pairs with a null value are left out. */
    private static UrlEncodedFormEntity form(String... nameValues) throws IOException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (int i = 0; i < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                pairs.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
            }
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
        entity.setContentType("application/x-www-form-urlencoded");
        return entity;
    }

    /** A query string from name/value pairs; pairs with a null value are left out. */
    private static String query(Object... nameValues) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                sb.append(sb.length() == 0 ? '?' : '&').append(nameValues[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(nameValues[i + 1]), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /** A blog's host: "name" becomes "name.tumblr.com"; a name with a dot is a host already. */
    static String host(String blog) {
        String h = blog.replaceFirst("^https?://", "").replaceAll("/.*$", "");
        return h.contains(".") ? h : h + ".tumblr.com";
    }

    /** The host of a link when it is a blog under tumblr.com (not the site's own hosts), else null. */
    static String blogHost(String link) {
        try {
            String host = new URL(link).getHost().toLowerCase();
            if (!host.endsWith(".tumblr.com")) {
                return null;
            }
            String label = host.substring(0, host.length() - ".tumblr.com".length());
            return label.isEmpty() || label.contains(".") || NOT_BLOGS.contains(label) ? null : host;
        } catch (Exception e) {
            return null;
        }
    }
}
