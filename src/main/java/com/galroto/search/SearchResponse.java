package com.galroto.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A search answer and the query it answers (set by the caller, not sent by the server).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResponse {
	private BOSSResponse bossresponse;
	private Query query;

	public BOSSResponse getBossresponse() {
		return bossresponse;
	}
	public void setBossresponse(BOSSResponse bossresponse) {
		this.bossresponse = bossresponse;
	}
	public Query getQuery() {
		return query;
	}
	public void setQuery(Query query) {
		this.query = query;
	}
}
