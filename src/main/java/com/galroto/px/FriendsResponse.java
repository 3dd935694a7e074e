package com.galroto.px;

/**
 * One page of a 500px user's friends (GET /users/:id/friends).
 */
public class FriendsResponse {
	private User[] friends;

	public User[] getFriends() {
		return friends;
	}
	public void setFriends(User[] friends) {
		this.friends = friends;
	}
}
