/*
 * Pairs a list of CPoi with a timestamp; the list is null until setPois is called, and both
 * getters return the stored references.
 */
package com.ralvovex.android.spritezero.model;

import java.util.Date;
import java.util.List;

public class CPoiChanges {

    private List<CPoi> pois = null;
    private Date timestamp;
    
    public List<CPoi> getPois() {
        return pois;
    }
    
    public void setPois(List<CPoi> pois) {
        this.pois = pois;
    }

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
