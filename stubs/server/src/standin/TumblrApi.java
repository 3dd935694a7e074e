/*
 * Stand-in server (not part of the app): the Tumblr part. It serves the API v2 (api.tumblr.com),
 * the OAuth 1.0a and xAuth endpoints (www.tumblr.com/oauth), photo and avatar bytes
 * (media.tumblr.com) and the blogs' own HTML pages (<name>.tumblr.com), on the state loaded from
 * data/tumblr.json (accounts, blogs with their follows and likes, posts) and changed by requests
 * (likes, follows, posts, reblogs). OAuth calls must carry a signature and a token it issued; the
 * signature itself is not checked.
 */
package standin;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves Tumblr-shaped API v2, OAuth, media and blog-page answers from in-memory accounts, blogs,
 * posts and tokens, with every request handled under this object's lock. It differs from Tumblr in
 * several ways. Any api_key value passes. Reblog keys are computed from post ids. Media bytes are
 * drawn for any key and size of the right form. Only text and photo posts can be created. There is
 * no post state "private".
 */
public class TumblrApi implements StandInServer.Handler {

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final int[] WIDTHS = { 1280, 500, 400, 250, 100 };
    private static final Pattern PHOTO = Pattern.compile("^/(tumblr_[a-z0-9]+_\\d+)_(\\d+)x(\\d+)\\.(jpg|png|gif)$");
    private static final Pattern AVATAR = Pattern.compile("^/avatar_([a-z0-9-]+)_(\\d+)\\.png$");

    static class Account {
        String email, password, blog;
    }

    static class Blog {
        String name, title, description;
        boolean ask, askAnon, shareLikes;
        List<String> following = new ArrayList<String>();
        /** Liked post ids with the time of the like, newest first. */
        List<long[]> likes = new ArrayList<long[]>();
    }

    static class Pic {
        String key, format = "jpg";
        int width, height;
    }

    static class Post {
        long id, timestamp;
        String blog, type, caption, title, body, sourceUrl, sourceTitle, state = "published";
        List<String> tags = new ArrayList<String>();
        List<Pic> photos = new ArrayList<Pic>();
        Long rebloggedFrom;
    }

    static class Token {
        String secret, callback, verifier, blog;
        boolean access;
    }

    private final List<Account> accounts = new ArrayList<Account>();
    private final Map<String, Blog> blogs = new LinkedHashMap<String, Blog>();
    private final TreeMap<Long, Post> posts = new TreeMap<Long, Post>();
    private final Map<String, Token> tokens = new HashMap<String, Token>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private long serial;
    /** The picture fetched for the request being handled, from its source parameter. */
    private byte[] fetched;

    public TumblrApi(Data data) {
        JsonNode root = data.read("tumblr.json");
        for (JsonNode a : root.path("accounts")) {
            Account acc = new Account();
            acc.email = a.path("email").getTextValue();
            acc.password = a.path("password").getTextValue();
            acc.blog = a.path("blog").getTextValue();
            accounts.add(acc);
        }
        for (JsonNode b : root.path("blogs")) {
            Blog blog = new Blog();
            blog.name = b.path("name").getTextValue();
            blog.title = b.path("title").getTextValue();
            blog.description = b.path("description").getTextValue();
            blog.ask = b.path("ask").asBoolean();
            blog.askAnon = b.path("ask_anon").asBoolean();
            blog.shareLikes = b.path("share_likes").asBoolean();
            for (JsonNode f : b.path("following")) {
                blog.following.add(f.getTextValue());
            }
            for (JsonNode l : b.path("likes")) {
                blog.likes.add(new long[] { l.get(0).asLong(), l.get(1).asLong() });
            }
            blogs.put(blog.name, blog);
        }
        for (JsonNode p : root.path("posts")) {
            Post post = new Post();
            post.id = p.path("id").asLong();
            post.blog = p.path("blog").getTextValue();
            post.timestamp = p.path("timestamp").asLong();
            post.type = p.path("type").getTextValue();
            post.caption = p.path("caption").getTextValue();
            post.title = p.path("title").getTextValue();
            post.body = p.path("body").getTextValue();
            post.sourceUrl = p.path("source_url").getTextValue();
            post.sourceTitle = p.path("source_title").getTextValue();
            for (JsonNode t : p.path("tags")) {
                post.tags.add(t.getTextValue());
            }
            int n = 1;
            for (JsonNode size : p.path("photos")) {
                Pic pic = new Pic();
                pic.key = "tumblr_p" + post.id + "_" + n++;
                pic.width = size.get(0).asInt();
                pic.height = size.get(1).asInt();
                if (size.size() > 2) {
                    pic.format = size.get(2).getTextValue();
                }
                post.photos.add(pic);
            }
            if (p.has("reblogged_from")) {
                copyForReblog(posts.get(p.path("reblogged_from").asLong()), post, p.path("comment").getTextValue());
            }
            posts.put(post.id, post);
        }
        serial = posts.isEmpty() ? 1000 : posts.lastKey();
    }

    private static void copyForReblog(Post from, Post to, String comment) {
        to.rebloggedFrom = from.id;
        to.type = from.type;
        to.title = from.title;
        to.body = from.body;
        to.photos.addAll(from.photos);
        to.tags.addAll(from.tags);
        to.caption = (from.caption == null ? "" : from.caption) + (comment == null ? "" : comment);
        to.sourceUrl = from.sourceUrl;
        to.sourceTitle = from.sourceTitle;
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        // a photo posted by URL is fetched first, outside the lock, as the URL may be served here
        byte[] source = null;
        if ("POST".equals(ex.method()) && ex.path().endsWith("/post") && ex.param("source") != null) {
            source = fetch(ex.param("source"));
        }
        synchronized (this) {
            fetched = source;
            handle(ex, ex.host());
        }
    }

    private void handle(Exchange ex, String host) throws IOException {
        if (host.equals("api.tumblr.com")) {
            api(ex);
        } else if (host.equals("www.tumblr.com")) {
            oauth(ex);
        } else if (host.endsWith("media.tumblr.com")) {
            media(ex);
        } else if (host.endsWith(".tumblr.com")) {
            page(ex, host.substring(0, host.length() - ".tumblr.com".length()));
        }
    }

    // ------------------------------------------------------------------------------ API

    private void api(Exchange ex) throws IOException {
        String[] p = ex.path().replaceAll("/+$", "").split("/");
        if (p.length < 3 || !"v2".equals(p[1])) {
            return;
        }
        if ("blog".equals(p[2]) && p.length >= 5) {
            Blog blog = blogs.get(name(p[3]));
            if (p[4].equals("avatar")) {
                // Like the real service, every blog name has an avatar (a default one when unknown).
                String who = blog == null ? name(p[3]).replaceAll("[^a-z0-9-]", "-") : blog.name;
                // Any number in the size segment is passed into the redirect unchanged, while
                // Tumblr accepts only avatar sizes 16, 24, 30, 40, 48, 64, 96, 128 and 512.
                ex.redirect("http://media.tumblr.com/avatar_" + who + "_" + (p.length > 5 ? p[5] : "64") + ".png");
                return;
            }
            if (!publicCall(ex)) {
                return;
            }
            if (blog == null) {
                error(ex, 404, "Not Found");
            } else if (p[4].equals("info") && p.length == 5) {
                ObjectNode r = NODES.objectNode();
                r.put("blog", blogJson(blog));
                ok(ex, r);
            } else if (p[4].equals("posts")) {
                blogPosts(ex, blog, p.length > 5 ? p[5] : null);
            } else if (p[4].equals("likes") && p.length == 5) {
                if (!blog.shareLikes) {
                    error(ex, 403, "Forbidden");
                } else {
                    likes(ex, blog);
                }
            } else if (p[4].equals("followers") && p.length == 5) {
                Account acc = account(ex);
                if (acc == null) {
                    error(ex, 401, "Not Authorized");
                } else if (!acc.blog.equals(blog.name)) {
                    error(ex, 403, "Forbidden");
                } else {
                    followers(ex, blog);
                }
            } else if (p[4].equals("post") && "POST".equals(ex.method())) {
                Account acc = account(ex);
                if (acc == null) {
                    error(ex, 401, "Not Authorized");
                } else if (!acc.blog.equals(blog.name)) {
                    error(ex, 403, "Forbidden");
                } else if (p.length == 6 && p[5].equals("reblog")) {
                    reblog(ex, blog);
                } else if (p.length == 5) {
                    newPost(ex, blog);
                }
            }
        } else if ("tagged".equals(p[2])) {
            if (publicCall(ex)) {
                tagged(ex);
            }
        } else if ("user".equals(p[2]) && p.length == 4) {
            Account acc = account(ex);
            if (acc == null) {
                error(ex, 401, "Not Authorized");
                return;
            }
            Blog own = blogs.get(acc.blog);
            String what = p[3];
            boolean post = "POST".equals(ex.method());
            if (what.equals("info")) {
                ObjectNode user = NODES.objectNode();
                user.put("name", own.name);
                user.put("likes", own.likes.size());
                user.put("following", own.following.size());
                user.put("default_post_format", "html");
                user.putArray("blogs").add(blogJson(own));
                ObjectNode r = NODES.objectNode();
                r.put("user", user);
                ok(ex, r);
            } else if (what.equals("dashboard")) {
                dashboard(ex, own);
            } else if (what.equals("likes")) {
                likes(ex, own);
            } else if (what.equals("following")) {
                following(ex, own);
            } else if (post && (what.equals("like") || what.equals("unlike"))) {
                like(ex, own, what.equals("like"));
            } else if (post && (what.equals("follow") || what.equals("unfollow"))) {
                follow(ex, own, what.equals("follow"));
            }
        }
    }

    private void blogPosts(Exchange ex, Blog blog, String type) throws IOException {
        boolean notes = "true".equals(ex.param("notes_info"));
        List<Post> list = new ArrayList<Post>();
        String id = ex.param("id");
        for (Post post : newestFirst()) {
            if (post.blog.equals(blog.name) && published(post) && (type == null || type.equals(post.type))
                    && (id == null || id.equals(String.valueOf(post.id)))) {
                list.add(post);
            }
        }
        if (id != null && list.isEmpty()) {
            error(ex, 404, "Not Found");
            return;
        }
        ObjectNode r = NODES.objectNode();
        r.put("blog", blogJson(blog));
        r.put("posts", page(ex, list, notes));
        r.put("total_posts", list.size());
        ok(ex, r);
    }

    private void dashboard(Exchange ex, Blog own) throws IOException {
        long since = Long.parseLong(ex.param("since_id", "0"));
        String type = ex.param("type");
        List<Post> list = new ArrayList<Post>();
        // posts that appeared after the since post: before it in time order (the data's ids do not follow time)
        List<Post> newest = newestFirst();
        int stop = posts.containsKey(since) ? newest.indexOf(posts.get(since)) : newest.size();
        for (Post post : newest.subList(0, stop)) {
            if ((own.following.contains(post.blog) || own.name.equals(post.blog)) && published(post)
                    && (stop < newest.size() || post.id > since) && (type == null || type.equals(post.type))) {
                list.add(post);
            }
        }
        ObjectNode r = NODES.objectNode();
        r.put("posts", page(ex, list, false));
        ok(ex, r);
    }

    private void likes(Exchange ex, Blog blog) throws IOException {
        List<Post> list = new ArrayList<Post>();
        for (long[] like : blog.likes) {
            Post post = posts.get(like[0]);
            if (post != null && published(post)) {
                list.add(post);
            }
        }
        ObjectNode r = NODES.objectNode();
        r.put("liked_posts", page(ex, list, false));
        r.put("liked_count", list.size());
        ok(ex, r);
    }

    private void tagged(Exchange ex) throws IOException {
        String tag = ex.param("tag");
        if (tag == null || tag.trim().isEmpty()) {
            error(ex, 400, "Bad Request");
            return;
        }
        long before = Long.parseLong(ex.param("before", String.valueOf(now() + 1)));
        int limit = Math.max(1, Math.min(20, ex.intParam("limit", 20)));
        ArrayNode r = NODES.arrayNode();
        for (Post post : newestFirst()) {
            if (r.size() < limit && published(post) && post.timestamp < before && hasTag(post, tag.trim())) {
                r.add(postJson(post, false));
            }
        }
        ok(ex, r);
    }

    private static boolean hasTag(Post post, String tag) {
        for (String t : post.tags) {
            if (t.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    private void following(Exchange ex, Blog own) throws IOException {
        ArrayNode all = NODES.arrayNode();
        for (String name : own.following) {
            Blog b = blogs.get(name);
            ObjectNode o = all.addObject();
            o.put("name", b.name);
            o.put("url", url(b));
            o.put("updated", updated(b));
            o.put("title", b.title);
            o.put("description", b.description);
        }
        ObjectNode r = NODES.objectNode();
        r.put("blogs", slice(ex, all));
        r.put("total_blogs", all.size());
        ok(ex, r);
    }

    private void followers(Exchange ex, Blog blog) throws IOException {
        ArrayNode all = NODES.arrayNode();
        for (Blog b : blogs.values()) {
            if (b.following.contains(blog.name)) {
                ObjectNode o = all.addObject();
                o.put("name", b.name);
                o.put("following", blog.following.contains(b.name));
                o.put("url", url(b));
                o.put("updated", updated(b));
            }
        }
        ObjectNode r = NODES.objectNode();
        r.put("users", slice(ex, all));
        r.put("total_users", all.size());
        ok(ex, r);
    }

    private void like(Exchange ex, Blog own, boolean like) throws IOException {
        Post post = postFor(ex);
        if (post == null) {
            error(ex, 404, "Not Found");
            return;
        }
        for (Iterator<long[]> it = own.likes.iterator(); it.hasNext();) {
            if (it.next()[0] == post.id) {
                it.remove();
            }
        }
        if (like) {
            own.likes.add(0, new long[] { post.id, now() });
        }
        ok(ex, NODES.arrayNode());
    }

    private void follow(Exchange ex, Blog own, boolean follow) throws IOException {
        Blog other = ex.param("url") == null ? null : blogs.get(name(ex.param("url")));
        if (other == null) {
            error(ex, 404, "Not Found");
            return;
        }
        own.following.remove(other.name);
        if (follow) {
            own.following.add(0, other.name);
        }
        ok(ex, NODES.arrayNode());
    }

    private void reblog(Exchange ex, Blog own) throws IOException {
        Post from = postFor(ex);
        if (from == null) {
            error(ex, 404, "Not Found");
            return;
        }
        Post post = new Post();
        post.id = ++serial;
        post.blog = own.name;
        post.timestamp = now();
        copyForReblog(from, post, ex.param("comment"));
        post.state = state(ex);
        posts.put(post.id, post);
        created(ex, post);
    }

    private void newPost(Exchange ex, Blog own) throws IOException {
        // Only text and photo posts can be created here, and every other type gets 400. Tumblr's
        // post call also creates quote, link, chat, audio and video posts.
        if (!"photo".equals(ex.param("type", "text")) && !"text".equals(ex.param("type", "text"))) {
            error(ex, 400, "Bad Request");
            return;
        }
        Post post = new Post();
        post.id = serial + 1;
        post.blog = own.name;
        post.timestamp = now();
        post.type = ex.param("type", "text");
        post.state = state(ex);
        post.caption = ex.param("caption", "");
        post.title = ex.param("title");
        post.body = ex.param("body");
        post.sourceUrl = ex.param("link");
        if (ex.param("tags") != null) {
            for (String t : ex.param("tags").split(",")) {
                if (!t.trim().isEmpty()) {
                    post.tags.add(t.trim());
                }
            }
        }
        if ("photo".equals(post.type)) {
            byte[] bytes = ex.file("data") != null ? ex.file("data") : ex.file("data[0]");
            if (bytes == null) {
                bytes = fetched;
            }
            BufferedImage img = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) {
                error(ex, 400, "Error uploading photo.");
                return;
            }
            Pic pic = new Pic();
            pic.key = "tumblr_u" + post.id + "_1";
            pic.width = img.getWidth();
            pic.height = img.getHeight();
            uploads.put(pic.key, bytes);
            post.photos.add(pic);
        }
        serial = post.id;
        posts.put(post.id, post);
        created(ex, post);
    }

    private static byte[] fetch(String source) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (c.getResponseCode() != 200) {
                return null;
            }
            InputStream in = c.getInputStream();
            try {
                return Exchange.readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static String state(Exchange ex) {
        String state = ex.param("state", "published");
        // Tumblr also takes the state "private". Here "private" and any other unknown value become
        // "published", so such a post shows on the blog and the dashboard.
        return state.equals("queue") || state.equals("queued") ? "queued" : state.equals("draft") ? "draft" : "published";
    }

    private void created(Exchange ex, Post post) throws IOException {
        ObjectNode body = NODES.objectNode();
        ObjectNode meta = body.putObject("meta");
        meta.put("status", 201);
        meta.put("msg", "Created");
        body.putObject("response").put("id", post.id);
        ex.json(201, body);
    }

    /** The post named by the id and reblog_key parameters, or null. */
    private Post postFor(Exchange ex) {
        try {
            Post post = posts.get(Long.parseLong(ex.param("id")));
            return post != null && reblogKey(post).equals(ex.param("reblog_key")) ? post : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------ OAuth

    private void oauth(Exchange ex) throws IOException {
        String path = ex.path();
        if (path.equals("/oauth/request_token") && "POST".equals(ex.method())) {
            Map<String, String> o = oauthParams(ex);
            if (o.get("oauth_signature") == null || o.get("oauth_consumer_key") == null) {
                ex.send(401, "text/plain", "oauth_problem=signature_missing");
                return;
            }
            Token t = new Token();
            t.secret = random();
            t.callback = o.get("oauth_callback");
            String token = random();
            tokens.put(token, t);
            ex.send(200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret="
                    + t.secret + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize")) {
            String token = ex.param("oauth_token");
            Token t = token == null ? null : tokens.get(token);
            if (t == null || t.access) {
                ex.send(404, "text/html", "<html><body><p>Unknown request token.</p></body></html>");
            } else if ("POST".equals(ex.method())) {
                Account acc = check(ex.param("email"), ex.param("password"));
                if (acc == null) {
                    ex.send(401, "text/html", authorizePage(token, "Wrong email or password."));
                } else {
                    t.blog = acc.blog;
                    t.verifier = random();
                    String cb = t.callback == null || "oob".equals(t.callback) ? "tumblr://authorize" : t.callback;
                    ex.redirect(cb + (cb.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + t.verifier);
                }
            } else {
                ex.send(200, "text/html", authorizePage(token, null));
            }
        } else if (path.equals("/oauth/access_token") && "POST".equals(ex.method())) {
            Map<String, String> o = oauthParams(ex);
            if (o.get("oauth_signature") == null || o.get("oauth_consumer_key") == null) {
                ex.send(401, "text/plain", "oauth_problem=signature_missing");
                return;
            }
            String blog;
            // xAuth is granted here for any consumer key that comes with a signature. Tumblr
            // allows xAuth only for consumer keys it has approved for it.
            if ("client_auth".equals(ex.param("x_auth_mode"))) {
                Account acc = check(ex.param("x_auth_username"), ex.param("x_auth_password"));
                if (acc == null) {
                    ex.send(401, "text/plain", "Invalid xAuth credentials.");
                    return;
                }
                blog = acc.blog;
            } else {
                Token t = o.get("oauth_token") == null ? null : tokens.get(o.get("oauth_token"));
                if (t == null || t.access || t.verifier == null || !t.verifier.equals(o.get("oauth_verifier"))) {
                    ex.send(401, "text/plain", "oauth_problem=token_rejected");
                    return;
                }
                tokens.remove(o.get("oauth_token"));
                blog = t.blog;
            }
            Token access = new Token();
            access.access = true;
            access.blog = blog;
            access.secret = random();
            String token = random();
            tokens.put(token, access);
            ex.send(200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + access.secret);
        }
    }

    private static String authorizePage(String token, String error) {
        return "<html><head><title>Authorize application</title></head><body>"
                + (error == null ? "" : "<p class=\"error\">" + error + "</p>")
                + "<form method=\"post\" action=\"/oauth/authorize\">"
                + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\"/>"
                + "<input type=\"text\" name=\"email\"/><input type=\"password\" name=\"password\"/>"
                + "<input type=\"submit\" value=\"Allow\"/></form></body></html>";
    }

    private Account check(String user, String password) {
        for (Account acc : accounts) {
            if ((acc.email.equalsIgnoreCase(String.valueOf(user)) || acc.blog.equals(user)) && acc.password.equals(password)) {
                return acc;
            }
        }
        return null;
    }

    /** The oauth_* parameters, from the Authorization header or the query and form. */
    private static Map<String, String> oauthParams(Exchange ex) throws IOException {
        Map<String, String> o = new HashMap<String, String>();
        for (Map.Entry<String, String> e : ex.params().entrySet()) {
            if (e.getKey().startsWith("oauth_")) {
                o.put(e.getKey(), e.getValue());
            }
        }
        String auth = ex.header("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (m.find()) {
                o.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        return o;
    }

    /** The account of a signed call with an access token this server issued, or null. */
    private Account account(Exchange ex) throws IOException {
        Map<String, String> o = oauthParams(ex);
        Token t = o.get("oauth_token") == null ? null : tokens.get(o.get("oauth_token"));
        // Only the presence of oauth_signature and an issued access token is tested. Tumblr
        // rejects a call whose HMAC-SHA1 signature does not match the consumer and token secrets.
        if (o.get("oauth_signature") == null || t == null || !t.access) {
            return null;
        }
        for (Account acc : accounts) {
            if (acc.blog.equals(t.blog)) {
                return acc;
            }
        }
        return null;
    }

    /** A public call needs api_key or an OAuth signature; answers 401 otherwise. */
    private boolean publicCall(Exchange ex) throws IOException {
        // Any non-null api_key is accepted, whatever its value. Tumblr answers 401 to an api_key
        // that is not a registered consumer key.
        if (ex.param("api_key") != null || oauthParams(ex).get("oauth_signature") != null) {
            return true;
        }
        error(ex, 401, "Not Authorized");
        return false;
    }

    private static String random() {
        return Long.toString(Double.doubleToLongBits(Math.random()) ^ System.nanoTime(), 36).replace("-", "");
    }

    // ------------------------------------------------------------------------------ media and pages

    private void media(Exchange ex) throws IOException {
        Matcher m = PHOTO.matcher(ex.path());
        if (m.matches()) {
            byte[] bytes = uploads.get(m.group(1));
            if (bytes != null) {
                // Uploaded bytes are always sent as image/jpeg, even when the upload was a PNG or
                // GIF. Tumblr serves each file with its own content type.
                ex.send(200, "image/jpeg", bytes);
            } else {
                // Any key of the right form, at any width and height, gets a generated picture of
                // that size, even when no post has that key. Tumblr's media host serves only the
                // files and sizes it actually stores.
                Media.send(ex, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            }
            return;
        }
        m = AVATAR.matcher(ex.path());
        if (m.matches()) {
            int size = Integer.parseInt(m.group(2));
            ex.send(200, "image/png", Media.image("avatar " + m.group(1), size, size, "png"));
        }
    }

    /** A blog's own pages: /, /page/N (ten posts each), /post/ID[/slug] with notes, /following. */
    private void page(Exchange ex, String name) throws IOException {
        Blog blog = blogs.get(name);
        if (blog == null) {
            ex.send(404, "text/html", "<html><body><p>There's nothing here.</p></body></html>");
            return;
        }
        String[] p = ex.path().replaceAll("/+$", "").split("/");
        StringBuilder html = new StringBuilder("<html><head><title>").append(esc(blog.title))
                .append("</title></head><body><h1><a href=\"").append(url(blog)).append("\">")
                .append(esc(blog.title)).append("</a></h1>");
        if (p.length <= 1 || (p.length == 3 && p[1].equals("page"))) {
            int page = p.length == 3 ? Integer.parseInt(p[2]) : 1;
            List<Post> own = new ArrayList<Post>();
            for (Post post : newestFirst()) {
                if (post.blog.equals(name) && published(post)) {
                    own.add(post);
                }
            }
            for (int i = (page - 1) * 10; i >= 0 && i < Math.min(own.size(), page * 10); i++) {
                postHtml(html, own.get(i), false);
            }
        } else if (p.length >= 3 && p[1].equals("post")) {
            Post post = posts.get(Long.parseLong(p[2]));
            if (post == null || !post.blog.equals(name) || !published(post)) {
                ex.send(404, "text/html", "<html><body><p>There's nothing here.</p></body></html>");
                return;
            }
            postHtml(html, post, true);
        } else if (p.length == 2 && p[1].equals("following")) {
            html.append("<ul class=\"following\">");
            for (String f : blog.following) {
                Blog b = blogs.get(f);
                html.append("<li><a href=\"").append(url(b)).append("\">").append(esc(b.title)).append("</a></li>");
            }
            html.append("</ul>");
        } else {
            return;
        }
        html.append("<p><a href=\"http://www.tumblr.com/\">Powered by Tumblr</a></p></body></html>");
        ex.send(200, "text/html", html.toString());
    }

    private void postHtml(StringBuilder html, Post post, boolean notes) {
        html.append("<div class=\"post\"><a class=\"permalink\" href=\"").append(postUrl(post)).append("\">")
                .append(date(post.timestamp)).append("</a>");
        if (post.rebloggedFrom != null) {
            Post from = posts.get(post.rebloggedFrom);
            html.append("<p class=\"reblog\">reblogged from <a href=\"").append(url(blogs.get(from.blog))).append("\">")
                    .append(from.blog).append("</a></p>");
        }
        for (Pic pic : post.photos) {
            html.append("<img src=\"").append(picUrl(pic, pic.width, pic.height)).append("\"/>");
        }
        if (post.title != null) {
            html.append("<h2>").append(esc(post.title)).append("</h2>");
        }
        html.append(post.caption != null ? post.caption : post.body != null ? post.body : "");
        html.append(notes ? "<ol class=\"notes\">" : "<ul class=\"note-authors\">");
        for (ObjectNode note : notes(post)) {
            String blog = note.get("blog_name").getTextValue();
            html.append("<li class=\"note ").append(note.get("type").getTextValue()).append("\"><a href=\"")
                    .append(url(blogs.get(blog))).append("\">").append(blog).append("</a>")
                    .append("like".equals(note.get("type").getTextValue()) ? " likes this" : " reblogged this")
                    .append("</li>");
        }
        html.append(notes ? "</ol>" : "</ul>").append("</div>");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------------------ JSON of the state

    private ObjectNode blogJson(Blog b) {
        ObjectNode o = NODES.objectNode();
        int count = 0;
        for (Post post : posts.values()) {
            if (post.blog.equals(b.name) && published(post)) {
                count++;
            }
        }
        o.put("name", b.name);
        o.put("title", b.title);
        o.put("url", url(b));
        o.put("posts", count);
        o.put("updated", updated(b));
        o.put("description", b.description);
        o.put("ask", b.ask);
        o.put("ask_anon", b.askAnon);
        o.put("share_likes", b.shareLikes);
        o.put("likes", b.likes.size());
        return o;
    }

    private ObjectNode postJson(Post post, boolean withNotes) {
        ObjectNode o = NODES.objectNode();
        o.put("blog_name", post.blog);
        o.put("id", post.id);
        o.put("post_url", postUrl(post));
        o.put("type", post.type);
        o.put("timestamp", post.timestamp);
        o.put("date", date(post.timestamp));
        o.put("format", "html");
        o.put("reblog_key", reblogKey(post));
        ArrayNode tags = o.putArray("tags");
        for (String t : post.tags) {
            tags.add(t);
        }
        List<ObjectNode> notes = notes(post);
        o.put("note_count", notes.size());
        if (post.sourceUrl != null) {
            o.put("source_url", post.sourceUrl);
            o.put("source_title", post.sourceTitle);
        }
        if (post.rebloggedFrom != null) {
            Post from = posts.get(post.rebloggedFrom);
            o.put("reblogged_from_id", from.id);
            o.put("reblogged_from_name", from.blog);
        }
        if ("photo".equals(post.type)) {
            o.put("caption", post.caption == null ? "" : post.caption);
            ArrayNode photos = o.putArray("photos");
            for (Pic pic : post.photos) {
                ObjectNode ph = photos.addObject();
                ph.put("caption", "");
                ArrayNode alts = ph.putArray("alt_sizes");
                alts.add(size(pic, pic.width));
                // Tumblr's alt_sizes also end with a 75x75 square crop, which is not listed here.
                // Here a picture gets only its original width plus the listed widths below it.
                for (int w : WIDTHS) {
                    if (w < pic.width) {
                        alts.add(size(pic, w));
                    }
                }
                ph.put("original_size", size(pic, pic.width));
            }
        } else {
            o.put("title", post.title);
            o.put("body", post.body == null ? "" : post.body);
        }
        if (withNotes) {
            ArrayNode array = o.putArray("notes");
            for (ObjectNode note : notes) {
                array.add(note);
            }
        }
        return o;
    }

    private static ObjectNode size(Pic pic, int width) {
        int height = Math.max(1, Math.round(pic.height * (float) width / pic.width));
        ObjectNode o = NODES.objectNode();
        o.put("width", width);
        o.put("height", height);
        o.put("url", picUrl(pic, width, height));
        return o;
    }

    private static String picUrl(Pic pic, int width, int height) {
        return "http://media.tumblr.com/" + pic.key + "_" + width + "x" + height + "." + pic.format;
    }

    /** The likes and reblogs of a post, newest first. */
    private List<ObjectNode> notes(Post post) {
        List<ObjectNode> notes = new ArrayList<ObjectNode>();
        for (Blog b : blogs.values()) {
            for (long[] like : b.likes) {
                if (like[0] == post.id) {
                    notes.add(note(b, "like", like[1], null));
                }
            }
        }
        for (Post other : posts.values()) {
            if (other.rebloggedFrom != null && other.rebloggedFrom == post.id && published(other)) {
                notes.add(note(blogs.get(other.blog), "reblog", other.timestamp, other));
            }
        }
        Collections.sort(notes, new Comparator<ObjectNode>() {
            public int compare(ObjectNode a, ObjectNode b) {
                return Long.signum(b.get("timestamp").asLong() - a.get("timestamp").asLong());
            }
        });
        return notes;
    }

    private ObjectNode note(Blog b, String type, long timestamp, Post reblog) {
        ObjectNode o = NODES.objectNode();
        o.put("timestamp", timestamp);
        o.put("blog_name", b.name);
        o.put("blog_url", url(b));
        o.put("type", type);
        if (reblog != null) {
            o.put("post_id", reblog.id);
        }
        return o;
    }

    private ArrayNode page(Exchange ex, List<Post> list, boolean notes) {
        ArrayNode all = NODES.arrayNode();
        int offset = Math.max(0, ex.intParam("offset", 0));
        int limit = Math.max(1, Math.min(20, ex.intParam("limit", 20)));
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) {
            all.add(postJson(list.get(i), notes));
        }
        return all;
    }

    private static ArrayNode slice(Exchange ex, ArrayNode all) {
        ArrayNode page = NODES.arrayNode();
        int offset = Math.max(0, ex.intParam("offset", 0));
        int limit = Math.max(1, Math.min(20, ex.intParam("limit", 20)));
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    private List<Post> newestFirst() {
        List<Post> list = new ArrayList<Post>(posts.values());
        Collections.sort(list, new Comparator<Post>() {
            public int compare(Post a, Post b) {
                return a.timestamp != b.timestamp ? Long.signum(b.timestamp - a.timestamp) : Long.signum(b.id - a.id);
            }
        });
        return list;
    }

    private static boolean published(Post post) {
        return "published".equals(post.state);
    }

    private long updated(Blog b) {
        long updated = 0;
        for (Post post : posts.values()) {
            if (post.blog.equals(b.name) && published(post)) {
                updated = Math.max(updated, post.timestamp);
            }
        }
        return updated;
    }

    private static String url(Blog b) {
        return "http://" + b.name + ".tumblr.com/";
    }

    private static String postUrl(Post post) {
        return "http://" + post.blog + ".tumblr.com/post/" + post.id;
    }

    private static String reblogKey(Post post) {
        // The reblog key is derived from the id here, so it can be computed for any post. On
        // Tumblr it is an opaque per-post value that clients must read from the post JSON.
        return Long.toString(post.id * 7919L + 104729L, 36);
    }

    private static String date(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(seconds * 1000L));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** A blog's name from "name", "name.tumblr.com" or "http://name.tumblr.com/". */
    private static String name(String blog) {
        String h = blog.replaceFirst("^https?://", "").replaceAll("/.*$", "").toLowerCase();
        return h.endsWith(".tumblr.com") ? h.substring(0, h.length() - ".tumblr.com".length()) : h;
    }

    private static void ok(Exchange ex, JsonNode response) throws IOException {
        answer(ex, 200, "OK", response);
    }

    private static void error(Exchange ex, int status, String msg) throws IOException {
        answer(ex, status, msg, NODES.arrayNode());
    }

    private static void answer(Exchange ex, int status, String msg, JsonNode response) throws IOException {
        ObjectNode body = NODES.objectNode();
        ObjectNode meta = body.putObject("meta");
        meta.put("status", status);
        meta.put("msg", msg);
        body.put("response", response);
        ex.json(status, body);
    }
}
