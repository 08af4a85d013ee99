/*
 * Contract for a dashboard that holds a list of per-vehicle items of one type, a total of a second
 * type, and a vehicle count.
 */
package com.ralvovex.android.spritezero.model;

import java.util.List;

public interface IDashboard<TVehicleReport, TOtherValues extends Object>
{
    public List<TVehicleReport> getItems();

    public TOtherValues getTotal();

    public void setItems(List<TVehicleReport> items);

    public void setTotal(TOtherValues total);

    public Integer getVehicleCount();

    public void setVehicleCount(Integer vehicleCount);

}
