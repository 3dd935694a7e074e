/*
 * Holds a parsed reply made of a Response wrapping a Blog plus a Meta, and offers getters that
 * reach straight through to the blog's fields. Each of those getters dereferences response.blog,
 * so it throws NullPointerException when either the response or its blog is missing.
 */
package com.lorverio.jtumblr;

public class BlogResponse extends TumblrObject
{

    private Response response;
    private Meta meta;
    
    public Response getResponse()
    {
        return response;
    }

    public void setResponse(Response response)
    {
        this.response = response;
    }

    public Meta getMeta()
    {
        return meta;
    }

    public void setMeta(Meta meta)
    {
        this.meta = meta;
    }

    public String getUrl()
    {
        // Response.blog is private but readable here because Response is nested inside this class.
        return this.response.blog.url;
    }
    
    public String getTitle()
    {
        return this.response.blog.title;
    }
    
    public int getPosts()
    {
        return this.response.blog.posts;
    }
    
    public String getName()
    {
        return this.response.blog.name;
    }
    
    public long getUpdated()
    {
        return this.response.blog.updated;
    }
    
    public String getDescription()
    {
        return this.response.blog.description;
    }
    
    
    public boolean isAsk()
    {
        return this.response.blog.ask;
    }
    public boolean isAsk_anon()
    {
        return this.response.blog.ask_anon;
    }
    public int getLikes()
    {
        return this.response.blog.likes;
    }
    
    public static class Response
    {
        private Blog blog;

        public Blog getBlog()
        {
            return blog;
        }

        public void setBlog(Blog blog)
        {
            this.blog = blog;
        }
    }
}
