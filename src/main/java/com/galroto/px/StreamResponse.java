package com.galroto.px;

/**
 * One page of a 500px photo stream (GET /photos).
 */
public class StreamResponse {
	private Photo500[] photos;

	public Photo500[] getPhotos() {
		return photos;
	}
	public void setPhotos(Photo500[] photos) {
		this.photos = photos;
	}
}
