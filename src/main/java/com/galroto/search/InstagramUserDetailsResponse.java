package com.galroto.search;

/**
 * One Instagram user's details; data is null when the user is unknown.
 */
public class InstagramUserDetailsResponse {
	private InstagramUser data;

	public InstagramUser getData() {
		return data;
	}
	public void setData(InstagramUser data) {
		this.data = data;
	}
}
