/*
 * Holds one posts result as a meta part and a response part, which carries the total post count,
 * the blog and the posts array; the outer object offers a shortcut to that array.
 */
package com.lorverio.jtumblr;

public class PostsResponse extends TumblrObject {
	private Response response;
	private Meta meta;

	public Response getResponse() {
		return response;
	}
	public void setResponse(Response response) {
		this.response = response;
	}
	public Meta getMeta() {
		return meta;
	}
	public void setMeta(Meta meta) {
		this.meta = meta;
	}
	
	/**
	 * Reads the nested array straight from response, so it throws NullPointerException if response
	 * was never set.
	 */
	public Post[] getPosts(){
		return response.Posts;
	}

	public static class Response {
		private int total_posts;
		private Blog blog;
		private Post[] Posts;
		public int getTotal_posts() {
			return total_posts;
		}
		public void setTotal_posts(int total_posts) {
			this.total_posts = total_posts;
		}
		public Blog getBlog() {
			return blog;
		}
		public void setBlog(Blog blog) {
			this.blog = blog;
		}
		public Post[] getPosts() {
			return Posts;
		}
		public void setPosts(Post[] posts) {
			Posts = posts;
		}
	}
}
