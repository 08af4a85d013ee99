/*
 * Mutable bean for a point-of-interest type: an int id, a name and an avatar string, each at its
 * Java default until set.
 */
package com.ralvovex.android.spritezero.model;

public class CPoiType {

	private int _id;
	private String _name;
	private String _avatar;

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getAvatar() {
		return _avatar;
	}

	public void setAvatar(String avatar) {
		_avatar = avatar;
	}
}
