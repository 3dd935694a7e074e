package com.galroto.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One photo of a Flickr search; its image and page urls are made from its id, secret, server and
 * farm.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlickrImage {
	/** Flickr's size suffixes: s 75 square, q 150 square, t 100, m 240, n 320, z 640, c 800, b 1024. */
	public static enum ThumbnailSize {
		s, q, t, m, n, z, c, b
	}

	private String id;
	private String owner;
	private String secret;
	private String server;
	private int farm;
	private String title;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getSecret() {
		return secret;
	}
	public void setSecret(String secret) {
		this.secret = secret;
	}
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public int getFarm() {
		return farm;
	}
	public void setFarm(int farm) {
		this.farm = farm;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	/** The image at a size; null gives the default size (500 on the long edge). */
	public String getUrl(ThumbnailSize size) {
		return "http://farm" + farm + ".staticflickr.com/" + server + "/" + id + "_" + secret
				+ (size == null ? "" : "_" + size.name()) + ".jpg";
	}

	public String getPageUrl() {
		return "http://www.flickr.com/photos/" + owner + "/" + id;
	}
}
