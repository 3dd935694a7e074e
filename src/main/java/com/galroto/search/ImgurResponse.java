/*
 * Holds the data array bound from a gallery answer; null when the key is absent.
 */
package com.galroto.search;

/**
 * An Imgur gallery page.
 */
public class ImgurResponse {
	private ImgurImage[] data;

	public ImgurImage[] getData() {
		return data;
	}
	public void setData(ImgurImage[] data) {
		this.data = data;
	}
}
