/*
 * Serializable alert rule holding a rule id, description text and a linked POI id.
 */
package com.ralvovex.android.spritezero.model;

import java.io.Serializable;

public class CAlertRule implements Serializable{
	private static final long serialVersionUID = -3710771852919725063L;
	public int RuleId;
	public String Desciption;
	public int POIId;
}
