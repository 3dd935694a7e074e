package com.galroto.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Where the next page is: next_url is absent on the last page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstagramPagination {
	private String next_url;

	public String getNext_url() {
		return next_url;
	}
	public void setNext_url(String next_url) {
		this.next_url = next_url;
	}
}
