/*
 * One page of media as Instagram.execute parses it: the data array of items plus the pagination
 * block used to fetch the next page.
 */
package com.galroto.search;

public class InstagramResponse {
	private InstagramData[] data;
	private InstagramPagination pagination;
	public InstagramPagination getPagination() {
		return pagination;
	}
	public void setPagination(InstagramPagination pagination) {
		this.pagination = pagination;
	}
	public InstagramData[] getData() {
		return data;
	}
	public void setData(InstagramData[] data) {
		this.data = data;
	}
}
