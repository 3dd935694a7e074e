package com.galroto.search;

/**
 * A Flickr answer: stat is "ok" or "fail"; photos holds one page of results.
 */
public class FlickrResponse {
	public static class Photos {
		private FlickrImage[] photo;

		public FlickrImage[] getPhoto() {
			return photo;
		}
		public void setPhoto(FlickrImage[] photo) {
			this.photo = photo;
		}
	}

	private Photos photos;
	private String stat;

	public Photos getPhotos() {
		return photos;
	}
	public void setPhotos(Photos photos) {
		this.photos = photos;
	}
	public String getStat() {
		return stat;
	}
	public void setStat(String stat) {
		this.stat = stat;
	}
}
