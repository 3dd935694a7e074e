package com.galroto.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The bossresponse block: a status code and the results of the one service asked, which the
 * server sends under that service's name (web, images, blogs).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BOSSResponse {
	private int responsecode;
	private SearchResults searchResults;

	public int getResponsecode() {
		return responsecode;
	}
	public void setResponsecode(int responsecode) {
		this.responsecode = responsecode;
	}
	public SearchResults getSearchResults() {
		return searchResults;
	}
	public void setSearchResults(SearchResults searchResults) {
		this.searchResults = searchResults;
	}
	public void setWeb(SearchResults results) {
		this.searchResults = results;
	}
	public void setImages(SearchResults results) {
		this.searchResults = results;
	}
	public void setBlogs(SearchResults results) {
		this.searchResults = results;
	}
}
