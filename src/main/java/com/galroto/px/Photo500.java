/*
 * Holds one photo bound by Jackson through its setters, which also hand the nested user to User's
 * own binding rules. The thumbnail and queued flag have @JsonIgnore on both accessors, so the
 * mapper never fills them when reading and leaves them out when writing. Every new instance,
 * including each one the mapper creates, therefore starts with a null thumbnail and a false flag,
 * whatever an earlier copy of the same photo held.
 */
package com.galroto.px;

import android.graphics.Bitmap;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One 500px photo as the API sends it, plus the thumbnail and queue flag the grids keep on it.
 * The underscore property names are the JSON keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Photo500 {
	/**
	 * Numeric photo id; 0 when the key is absent.
	 */
	private int id;
	private String name;
	private String description;
	private String image_url;
	/**
	 * Kept as the raw string the JSON sends; no date parsing happens here, and the same holds for
	 * taken_at.
	 */
	private String created_at;
	/**
	 * Bound into a User; any keys the nested object lacks leave that User's fields at null or 0.
	 */
	private User user;
	/**
	 * Camera settings, including numeric-looking ones such as iso and focal_length, are kept as
	 * plain strings, so no number parsing or unit handling happens in this class.
	 */
	private String camera;
	private String lens;
	private String focal_length;
	private String iso;
	private String shutter_speed;
	private String aperture;
	private String location;
	private String taken_at;
	/**
	 * Category code as an int; a missing key gives 0, which is also the code Service500 lists as
	 * Uncategorized.
	 */
	private int category;
	private int status;
	private int times_viewed;
	private int votes_count;
	private int favorites_count;
	private int comments_count;
	/**
	 * A double, so a fractional rating is kept as sent; 0.0 when absent.
	 */
	private double rating;
	/**
	 * Latitude and longitude fall back to 0.0 when absent, which reads the same as a real point at
	 * 0, 0.
	 */
	private double latitude;
	private double longitude;
	private boolean favorited;
	private boolean voted;
	/**
	 * In-memory bitmap only; it is set after binding and is lost when the bean is written out
	 * through Service500.toString and read back through parseString.
	 */
	private Bitmap thumbnail;
	/**
	 * False on every fresh instance, so the flag does not survive a round trip through
	 * Service500.toString and parseString.
	 */
	private boolean alreadyQueued;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getImage_url() {
		return image_url;
	}
	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}
	public String getCreated_at() {
		return created_at;
	}
	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public String getCamera() {
		return camera;
	}
	public void setCamera(String camera) {
		this.camera = camera;
	}
	public String getLens() {
		return lens;
	}
	public void setLens(String lens) {
		this.lens = lens;
	}
	public String getFocal_length() {
		return focal_length;
	}
	public void setFocal_length(String focal_length) {
		this.focal_length = focal_length;
	}
	public String getIso() {
		return iso;
	}
	public void setIso(String iso) {
		this.iso = iso;
	}
	public String getShutter_speed() {
		return shutter_speed;
	}
	public void setShutter_speed(String shutter_speed) {
		this.shutter_speed = shutter_speed;
	}
	public String getAperture() {
		return aperture;
	}
	public void setAperture(String aperture) {
		this.aperture = aperture;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getTaken_at() {
		return taken_at;
	}
	public void setTaken_at(String taken_at) {
		this.taken_at = taken_at;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getTimes_viewed() {
		return times_viewed;
	}
	public void setTimes_viewed(int times_viewed) {
		this.times_viewed = times_viewed;
	}
	public int getVotes_count() {
		return votes_count;
	}
	public void setVotes_count(int votes_count) {
		this.votes_count = votes_count;
	}
	public int getFavorites_count() {
		return favorites_count;
	}
	public void setFavorites_count(int favorites_count) {
		this.favorites_count = favorites_count;
	}
	public int getComments_count() {
		return comments_count;
	}
	public void setComments_count(int comments_count) {
		this.comments_count = comments_count;
	}
	public double getRating() {
		return rating;
	}
	public void setRating(double rating) {
		this.rating = rating;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public boolean isFavorited() {
		return favorited;
	}
	public void setFavorited(boolean favorited) {
		this.favorited = favorited;
	}
	public boolean isVoted() {
		return voted;
	}
	public void setVoted(boolean voted) {
		this.voted = voted;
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
