/*
 * Holds one media item as Jackson binds it, with the image set, caption and author bound into
 * nested types, and unknown keys skipped at each level.
 */
package com.galroto.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One Instagram media item ("image" or "video").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstagramData {
	/**
	 * Binds only the text key of a caption object; its annotation skips every other key.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Caption {
		private String text;

		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
	}

	private String type;
	private InstagramImage images;
	private String link;
	/**
	 * Bound from a JSON array of strings; null when the key is absent.
	 */
	private String[] tags;
	/**
	 * An item without a caption leaves this null, so check getCaption() before calling getText().
	 */
	private Caption caption;
	private InstagramUser user;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public InstagramImage getImages() {
		return images;
	}
	public void setImages(InstagramImage images) {
		this.images = images;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String[] getTags() {
		return tags;
	}
	public void setTags(String[] tags) {
		this.tags = tags;
	}
	public Caption getCaption() {
		return caption;
	}
	public void setCaption(Caption caption) {
		this.caption = caption;
	}
	public InstagramUser getUser() {
		return user;
	}
	public void setUser(InstagramUser user) {
		this.user = user;
	}
}
