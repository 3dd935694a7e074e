package com.galroto.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One Imgur gallery item, an image or an album (shown by its cover image).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImgurImage {
	/** Imgur's size suffixes: s 90 square, b 160 square, t 160, m 320, l 640, h 1024. */
	public static enum ThumbnailSize {
		s, b, t, m, l, h
	}

	private String id;
	private String title;
	private String link;
	private int width;
	private int height;
	private boolean is_album;
	private String cover;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public boolean isIs_album() {
		return is_album;
	}
	public void setIs_album(boolean is_album) {
		this.is_album = is_album;
	}
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}

	/**
	 * The image at a size; null gives the original (an image's own link, an album's cover).
	 */
	public String getUrl(ThumbnailSize size) {
		if (size == null && !is_album && link != null) {
			return link;
		}
		return "http://i.imgur.com/" + (is_album ? cover : id) + (size == null ? "" : size.name()) + ".jpg";
	}

	public String getPageUrl() {
		return "http://imgur.com/gallery/" + id;
	}
}
