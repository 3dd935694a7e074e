package com.galreza.stumblr.net;

/**
 * A comment left on an object (a blog, objectType "tag"), as the comments service lists and takes
 * it. guid is the service's id for the comment, sent back when it is deleted. emailAddress holds
 * the commenter's country code. status is this device's own: 1 once the service took the add or
 * delete, 2 when it refused it.
 */
public class ObjectCommentRecord {

	private String guid;
	private String name;
	private String comment;
	private String emailAddress;
	private String imageURL;
	private String objectId;
	private String objectType;
	private long created = System.currentTimeMillis();
	private int status;

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
