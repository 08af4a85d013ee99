/*
 * Base report row for one vehicle: a label, rank, percent, typed value and a no-data flag, each
 * stored exactly as set. Subclasses only fix TValue, to Integer or a three-Integer Tuple3.
 */
package com.ralvovex.android.spritezero.model;

public abstract class CReportItem<TValue> implements IReportItem<TValue> {

	private String _vehicleLabel;
	private int _rank;
	private float _percent;
	private TValue _itemValue;
	/**
	 * Starts false, so an item is treated as having data unless setDataNotAvailable(true) is
	 * called.
	 */
	private boolean _dataNotAvailable;

	@Override
	public String getVehicleLabel() {
		return this._vehicleLabel;
	}

	@Override
	public void setVehicleLabel(String vehicleLabel) {
		this._vehicleLabel = vehicleLabel;
	}

	@Override
	public int getRank() {
		return this._rank;
	}

	@Override
	public void setRank(int rank) {
		this._rank = rank;
	}

	@Override
	public float getPercent() {
		return this._percent;
	}

	@Override
	public void setPercent(float percent) {
		this._percent = percent;
	}

	@Override
	public boolean getDataNotAvailable() {
		return this._dataNotAvailable;
	}

	@Override
	public void setDataNotAvailable(boolean dataNotAvailable) {
		this._dataNotAvailable = dataNotAvailable;
	}

	@Override
	public TValue getItemValue() {
		return this._itemValue;
	}

	@Override
	public void setItemValue(TValue value) {
		this._itemValue = value;
	}
}
