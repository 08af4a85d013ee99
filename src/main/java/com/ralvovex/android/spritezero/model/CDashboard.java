/*
 * Generic holder for one dashboard: a list of TReport items, a vehicle count, and a total of the
 * same TValue type the items carry. Getters return the stored references unchanged, and all three
 * fields are null until set.
 */
package com.ralvovex.android.spritezero.model;

import java.util.List;

public abstract class CDashboard<TValue, TReport extends CReportItem<TValue>> implements IDashboard<TReport, TValue> {
	private List<TReport> _items;
	private Integer _vehicleCount;
	private TValue _total;

	@Override
	public List<TReport> getItems() {
		return this._items;
	}

	@Override
	public void setItems(List<TReport> items) {
		this._items = items;
	}

	@Override
	public Integer getVehicleCount() {
		return this._vehicleCount;
	}

	@Override
	public void setVehicleCount(Integer vehicleCount) {
		this._vehicleCount = vehicleCount;
	}

	@Override
	public TValue getTotal() {
		return this._total;
	}

	@Override
	public void setTotal(TValue total) {
		this._total = total;
	}
}
