package com.lorverio.jtumblr;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The logged in user: the name of the primary blog, counts, and the OAuth access token that signs
 * the user's calls.
 */
public class User {
    private String  name;
    private int     likes;
    private int     following;
    private String  token;
    private String  secret;
    private boolean checkedin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getFollowing() {
        return following;
    }

    public void setFollowing(int following) {
        this.following = following;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public boolean isCheckedin() {
        return checkedin;
    }

    public void setCheckedin(boolean checkedin) {
        this.checkedin = checkedin;
    }

    @JsonIgnore
    public String getAvatarUrl() {
        return JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.HUGE);
    }

    @JsonIgnore
    public String getSmallAvatarUrl() {
        return JTumblr.instance.getBlogAvatarURL(name, JTumblr.AvatarSize.DEFAULT);
    }
}
