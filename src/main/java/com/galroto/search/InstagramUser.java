/*
 * Holds one user as Jackson binds it through the underscored setters, with unknown keys skipped.
 * Fields the short form lacks, such as bio, website and counts, stay null.
 */
package com.galroto.search;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * An Instagram user: the short form in media and lists, or the details with bio, website and
 * counts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstagramUser {
	/**
	 * Binds straight to its public fields, with no accessors; each count stays 0 when its key is
	 * missing.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Counts {
		public int media;
		public int follows;
		public int followed_by;
	}

	/**
	 * The id stays a string here, unlike the int ids of 500px users.
	 */
	private String id;
	private String username;
	private String full_name;
	private String profile_picture;
	private String bio;
	private String website;
	/**
	 * Null unless the JSON carries a counts object, so check it before reading media, follows or
	 * followed_by.
	 */
	private Counts counts;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getFull_name() {
		return full_name;
	}
	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}
	public String getProfile_picture() {
		return profile_picture;
	}
	public void setProfile_picture(String profile_picture) {
		this.profile_picture = profile_picture;
	}
	public String getBio() {
		return bio;
	}
	public void setBio(String bio) {
		this.bio = bio;
	}
	public String getWebsite() {
		return website;
	}
	public void setWebsite(String website) {
		this.website = website;
	}
	public Counts getCounts() {
		return counts;
	}
	public void setCounts(Counts counts) {
		this.counts = counts;
	}
}
