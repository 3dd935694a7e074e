package com.galreza.stumblr.mobile.db;

/**
 * This device's sync account, as the server registers it (id and password) with the user's name;
 * kept as JSON in the file device.info.
 */
public class DeviceRecord {

	private long id;
	private String password;
	private String username;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
