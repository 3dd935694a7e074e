package com.galroto.search;

/**
 * A web search over Tumblr pages only; the blogs are read from the result urls.
 */
public class TumblrWebQuery extends Query {
	public TumblrWebQuery() {
	}

	public TumblrWebQuery(String term) {
		super(term);
	}

	@Override
	protected String sites() {
		return "tumblr.com";
	}
}
