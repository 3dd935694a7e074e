package com.lorverio.jtumblr;

/**
 * One note on a post: a like or a reblog by a blog.
 */
public class Note {
    private String blog_name;
    private String blog_url;
    private String type;
    private long   timestamp;

    public String getBlog_name() {
        return blog_name;
    }

    public void setBlog_name(String blog_name) {
        this.blog_name = blog_name;
    }

    public String getBlog_url() {
        return blog_url;
    }

    public void setBlog_url(String blog_url) {
        this.blog_url = blog_url;
    }

    /** "like", "reblog" or "posted". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
