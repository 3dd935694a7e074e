package com.galroto.search;

/**
 * A list of Instagram users (follows, followed-by, search).
 */
public class InstagramUserResponse {
	private InstagramUser[] data;

	public InstagramUser[] getData() {
		return data;
	}
	public void setData(InstagramUser[] data) {
		this.data = data;
	}
}
