package com.galroto.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A web search: the term, the window of results (start, count) and whether adult results are
 * filtered out. Subclasses pick the search service and limit the sites searched.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Query {
	private String term;
	private int start;
	private int count = 10;
	private boolean filter = true;

	public Query() {
	}

	public Query(String term) {
		this.term = term;
	}

	public String getTerm() {
		return term;
	}
	public void setTerm(String term) {
		this.term = term;
	}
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
	public boolean isFilter() {
		return filter;
	}
	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	/** The search service: "web" or "images". */
	protected String service() {
		return "web";
	}

	/** The only site searched, or null for the whole web. */
	protected String sites() {
		return null;
	}
}
