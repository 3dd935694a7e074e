/*
 * Makes a Query whose service() answers "images"; both constructors only defer to Query's.
 */
package com.galroto.search;

/**
 * An image search.
 */
public class ImageQuery extends Query {
	public ImageQuery() {
	}

	public ImageQuery(String term) {
		super(term);
	}

	@Override
	protected String service() {
		return "images";
	}
}
