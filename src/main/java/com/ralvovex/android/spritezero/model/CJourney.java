/*
 * Mutable bean for one journey: start and stop times, duration, distance, idling and the positions
 * along it. Nothing is derived here; duration is stored as given, not computed from the two times.
 */
package com.ralvovex.android.spritezero.model;

import java.util.Date;
import java.util.List;

public class CJourney {

	private Date _startTime;
	private Date _stopTime;
	private int _duration;
	private float _distance;
	private int _idling;
	/**
	 * Null until set. The list is held by reference, so later changes by the caller show through
	 * getPositions.
	 */
	private List<CPosition> _positions;

	public Date getStartTime() {
		return _startTime;
	}

	public void setStartTime(Date startTime) {
		_startTime = startTime;
	}

	public Date getStopTime() {
		return _stopTime;
	}

	public void setStopTime(Date stopTime) {
		_stopTime = stopTime;
	}

	public int getDuration() {
		return _duration;
	}

	public void setDuration(int duration) {
		_duration = duration;
	}

	public float getDistance() {
		return _distance;
	}

	public void setDistance(float distance) {
		_distance = distance;
	}

	public int getIdling() {
		return _idling;
	}

	public void setIdling(int idling) {
		_idling = idling;
	}

	public List<CPosition> getPositions() {
		return _positions;
	}

	public void setPositions(List<CPosition> positions) {
		_positions = positions;
	}
}
