/*
 * Serializable holder of one int id whose natural order sorts ascending by that id.
 */
package com.ralvovex.android.spritezero.model;

import java.io.Serializable;

public class CSqVehicle implements Serializable, Comparable<CSqVehicle> {

	private static final long serialVersionUID = 1L;

	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int compareTo(CSqVehicle another) {
		// Integer.compare cannot overflow the way subtracting ids could. A null argument throws
		// NullPointerException.
		return Integer.compare(id, another.id);
	}
}
