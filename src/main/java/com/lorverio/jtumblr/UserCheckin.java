package com.lorverio.jtumblr;

/**
 * A user checked in to the lounge, with the blog that is looked up for the name.
 */
public class UserCheckin {
    private String username;
    private Blog   blog;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Blog getBlog() {
        return blog;
    }

    public void setBlog(Blog blog) {
        this.blog = blog;
    }
}
