/*
 * Holds one user bound by Jackson through its setters, with unknown keys skipped.
 * Service500.getUser fills it from the user object of users/show, and FriendsResponse and Photo500
 * bind arrays or nested objects of the same type. The thumbnail and queued flag are @JsonIgnore on
 * both accessors, so they never come from or go to JSON and start as null and false.
 * getUserpic_url(int) derives resized avatar urls from the stored one without changing it.
 */
package com.galroto.px;

import android.graphics.Bitmap;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A 500px user: the short form nested in photos and friend lists, or the full profile of
 * users/show (about is null in the short form). Also keeps the avatar the screens loaded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
	/**
	 * Numeric id that builds the users/show and friends urls and the FriendsTask cache key; 0 when
	 * the key is absent.
	 */
	private int id;
	private String username;
	private String fullname;
	private String firstname;
	private String lastname;
	private String about;
	private String userpic_url;
	private int friends_count;
	private int photos_count;
	private int affection;
	/**
	 * Filled from either follower_count or followers_count, and written back out as follower_count
	 * by the getter, so a toString and parseString round trip keeps the value.
	 */
	private int follower_count;
	private int in_favorites_count;
	private String country;
	private String city;
	private String state;
	private String domain;
	private String birthday;
	/**
	 * Avatar bitmap set after binding; like the queued flag it is never part of the JSON.
	 */
	private Bitmap thumbnail;
	private boolean alreadyQueued;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getFullname() {
		return fullname;
	}
	public void setFullname(String fullname) {
		this.fullname = fullname;
	}
	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	public String getLastname() {
		return lastname;
	}
	public void setLastname(String lastname) {
		this.lastname = lastname;
	}
	public String getAbout() {
		return about;
	}
	public void setAbout(String about) {
		this.about = about;
	}
	public String getUserpic_url() {
		return userpic_url;
	}
	public void setUserpic_url(String userpic_url) {
		this.userpic_url = userpic_url;
	}
	/**
	 * The userpic at another size: 500px userpic urls end in "/<size>.jpg" (with an optional
	 * query), so that number is swapped. Other urls come back as they are.
	 */
	public String getUserpic_url(int size) {
		// A user with no userpic url gives null for every size instead of a built url.
		if (userpic_url == null) {
			return null;
		}
		// Only the first match of the pattern is replaced, and size goes in unchecked; for example
		// ".../100.jpg?v=2" with size 300 becomes ".../300.jpg?v=2".
		return userpic_url.replaceFirst("/\\d+\\.jpg", "/" + size + ".jpg");
	}
	public int getFriends_count() {
		return friends_count;
	}
	public void setFriends_count(int friends_count) {
		this.friends_count = friends_count;
	}
	public int getPhotos_count() {
		return photos_count;
	}
	public void setPhotos_count(int photos_count) {
		this.photos_count = photos_count;
	}
	public int getAffection() {
		return affection;
	}
	public void setAffection(int affection) {
		this.affection = affection;
	}
	public int getFollower_count() {
		return follower_count;
	}
	public void setFollower_count(int follower_count) {
		this.follower_count = follower_count;
	}
	/** The API names the count followers_count. */
	@JsonProperty("followers_count")
	public void setFollowers_count(int followers_count) {
		// The annotation binds the followers_count key here, while follower_count reaches
		// setFollower_count; both write one field, so when a JSON has both keys the later one
		// wins.
		this.follower_count = followers_count;
	}
	public int getIn_favorites_count() {
		return in_favorites_count;
	}
	public void setIn_favorites_count(int in_favorites_count) {
		this.in_favorites_count = in_favorites_count;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	@JsonIgnore
	public Bitmap getThumbnail() {
		return thumbnail;
	}
	@JsonIgnore
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
	@JsonIgnore
	public boolean isAlreadyQueued() {
		return alreadyQueued;
	}
	@JsonIgnore
	public void setAlreadyQueued(boolean alreadyQueued) {
		this.alreadyQueued = alreadyQueued;
	}
}
