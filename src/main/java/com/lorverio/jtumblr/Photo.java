package com.lorverio.jtumblr;

import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;

/**
 * One photo of a post, in its sizes, or a picture of another site built by hand (with the user
 * fields and type of that site). "photo" and "post" are written first, so that a subclass that
 * wraps a photo has it before the properties it hands on to it.
 */
@JsonPropertyOrder({ "photo", "post" })
public class Photo {

    /** Pictures from other sites than Tumblr; a Tumblr photo has none. */
    public enum Type {
        Instagram
    }

    /** One size of a photo. */
    public static class AltSize {
        private String url;
        private int    width;
        private int    height;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

    private String    caption;
    private AltSize[] alt_sizes;
    private AltSize   original_size;
    private String    postUrl;
    private String    tags;
    private String    username;
    private String    userAvatarUrl;
    private String    userDisplayName;
    private String    userGuid;
    private Type      type;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public AltSize[] getAlt_sizes() {
        return alt_sizes;
    }

    public void setAlt_sizes(AltSize[] alt_sizes) {
        this.alt_sizes = alt_sizes;
    }

    public AltSize getOriginal_size() {
        return original_size;
    }

    public void setOriginal_size(AltSize original_size) {
        this.original_size = original_size;
    }

    /** The page of the post that shows this photo. */
    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public void setUserAvatarUrl(String userAvatarUrl) {
        this.userAvatarUrl = userAvatarUrl;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * The blogs (host names such as "name.tumblr.com") that liked or reblogged this photo, read
     * from the notes of its post page. Empty when the photo has no post page.
     */
    public HashSet<String> getRebloggers(String userAgent) throws IOException {
        HashSet<String> hosts = new HashSet<String>();
        if (postUrl == null) {
            return hosts;
        }
        String own = new URL(postUrl).getHost().toLowerCase();
        Document doc = Jsoup.connect(postUrl).userAgent(userAgent).get();
        for (Element a : doc.select(".notes a[href]")) {
            String host = JTumblr.blogHost(a.absUrl("href"));
            if (host != null && !host.equals(own)) {
                hosts.add(host);
            }
        }
        return hosts;
    }
}
