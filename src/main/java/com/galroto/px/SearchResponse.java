package com.galroto.px;

/**
 * One page of 500px search results (GET /photos/search).
 */
public class SearchResponse {
	private Photo500[] photos;

	public Photo500[] getPhotos() {
		return photos;
	}
	public void setPhotos(Photo500[] photos) {
		this.photos = photos;
	}
}
