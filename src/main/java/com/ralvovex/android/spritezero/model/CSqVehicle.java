package com.ralvovex.android.spritezero.model;

import java.io.Serializable;

public class CSqVehicle implements Serializable, Comparable<CSqVehicle> {

	private static final long serialVersionUID = 1L;

	private int id;
	private String label;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int compareTo(CSqVehicle another) {
		return id < another.id ? -1 : (id == another.id ? 0 : 1);
	}
}
