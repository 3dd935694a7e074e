/*
 * Holds one entry of the users array that JTumblr.getBlogFollowers maps from the API's answer.
 */
package com.lorverio.jtumblr;

/**
 * A blog that follows the user's blog.
 */
public class Follower {
    /**
     * Each field is filled through its setter, so a key missing from the JSON leaves null, 0 or
     * false.
     */
    private String  name;
    private String  url;
    private long    updated;
    private boolean following;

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

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /** Whether the user follows this follower back. */
    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }
}
