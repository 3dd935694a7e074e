/*
 * Holds one blog's info as Jackson fills it from the API's JSON, and as JTumblr.getBlog writes it
 * to and reads it back from its cache file. JTumblr.getImagePosts(Blog, ...) also writes the
 * posts, likes and share_likes fields directly.
 */
package com.lorverio.jtumblr;

/**
 * A blog as the API describes it. The fields are read directly by the response wrappers and
 * subclasses.
 */
public class Blog {
    protected String  name;
    protected String  url;
    protected String  title;
    protected int     posts;
    protected long    updated;
    protected String  description;
    protected boolean ask;
    /**
     * The underscored accessors (isAsk_anon, setShare_likes) give the JSON names ask_anon and
     * share_likes, so renaming them changes what is read from the API and from the cache file.
     */
    protected boolean ask_anon;
    protected boolean share_likes;
    protected int     likes;

    /**
     * The mapper needs this no-argument constructor to build instances from JSON.
     */
    public Blog() {
    }

    /**
     * For a blog known by name alone: its counts stay 0 and false until a posts answer fills them
     * in.
     */
    public Blog(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosts() {
        return posts;
    }

    public void setPosts(int posts) {
        this.posts = posts;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isAsk() {
        return ask;
    }

    public void setAsk(boolean ask) {
        this.ask = ask;
    }

    public boolean isAsk_anon() {
        return ask_anon;
    }

    public void setAsk_anon(boolean ask_anon) {
        this.ask_anon = ask_anon;
    }

    public boolean isShare_likes() {
        return share_likes;
    }

    public void setShare_likes(boolean share_likes) {
        this.share_likes = share_likes;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }
}
