/*
 * Jackson binds one window of results from the search JSON and skips unknown keys; results stays
 * null rather than empty when the key is absent, so callers must test it before looping.
 */
package com.galroto.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One window of search results.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResults {
	private int start;
	private int count;
	private int totalresults;
	private SearchResult[] results;

	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public int getTotalresults() {
		return totalresults;
	}
	public void setTotalresults(int totalresults) {
		this.totalresults = totalresults;
	}
	public SearchResult[] getResults() {
		return results;
	}
	public void setResults(SearchResult[] results) {
		this.results = results;
	}
}
