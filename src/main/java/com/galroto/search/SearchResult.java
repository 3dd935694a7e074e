/*
 * Jackson fills one result from the search JSON by matching each key to a getter/setter pair and
 * skipping keys with no pair, so the private fields below are reached only through their
 * accessors. String fields stay null and the four size ints stay 0 when a result lacks those keys.
 */
package com.galroto.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One web or image search result (also one DeviantArt feed item). The property names are the
 * JSON keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchResult {
	private String url;
	private String title;
	/**
	 * Named abstractText because abstract is a Java keyword. The JSON key is still "abstract",
	 * since Jackson takes the property name from getAbstract and setAbstract, so renaming those
	 * accessors would stop this field being filled.
	 */
	private String abstractText;
	private String clickurl;
	private String dispurl;
	private String date;
	private String format;
	private String size;
	private String refererurl;
	private String refererclickurl;
	private String thumbnailurl;
	/**
	 * A 0 in any of these four sizes only means the key was absent, so test for it before
	 * dividing, for example width / height for an aspect ratio.
	 */
	private int height;
	private int width;
	private int thumbnailheight;
	private int thumbnailwidth;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getAbstract() {
		return abstractText;
	}
	public void setAbstract(String abstractText) {
		this.abstractText = abstractText;
	}
	public String getClickurl() {
		return clickurl;
	}
	public void setClickurl(String clickurl) {
		this.clickurl = clickurl;
	}
	public String getDispurl() {
		return dispurl;
	}
	public void setDispurl(String dispurl) {
		this.dispurl = dispurl;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getRefererurl() {
		return refererurl;
	}
	public void setRefererurl(String refererurl) {
		this.refererurl = refererurl;
	}
	public String getRefererclickurl() {
		return refererclickurl;
	}
	public void setRefererclickurl(String refererclickurl) {
		this.refererclickurl = refererclickurl;
	}
	public String getThumbnailurl() {
		return thumbnailurl;
	}
	public void setThumbnailurl(String thumbnailurl) {
		this.thumbnailurl = thumbnailurl;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getThumbnailheight() {
		return thumbnailheight;
	}
	public void setThumbnailheight(int thumbnailheight) {
		this.thumbnailheight = thumbnailheight;
	}
	public int getThumbnailwidth() {
		return thumbnailwidth;
	}
	public void setThumbnailwidth(int thumbnailwidth) {
		this.thumbnailwidth = thumbnailwidth;
	}
}
