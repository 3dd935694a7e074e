package com.galreza.stumblr.net;

/**
 * One queued image shown as a blog: every avatar and the url are the image's own URL, and the
 * name (the title) is the page title it was found under.
 */
public class QMobileBlog extends MobileBlog {

	private String imageUrl;

	public QMobileBlog(String title, String imageUrl) {
		super(title);
		this.imageUrl = imageUrl;
	}

	@Override
	public String getUrl() {
		return imageUrl;
	}

	@Override
	public String getAvatarUrl() {
		return imageUrl;
	}

	@Override
	public String getSmallAvatarUrl() {
		return imageUrl;
	}

	@Override
	public String getTinyAvatarUrl() {
		return imageUrl;
	}
}
