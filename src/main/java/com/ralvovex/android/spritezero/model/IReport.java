package com.ralvovex.android.spritezero.model;

/**
 * Common fields of a ranked per-vehicle report entry: the vehicle label, a percentage, a rank, and
 * a flag for when no data is available. Each field has a getter and a setter.
 */
public interface IReport
{

    public String getVehicleLabel();

    public float getPercent();

    public int getRank();

    public boolean getDataNotAvailable();

    public void setVehicleLabel(String vehicleLabel);

    public void setPercent(float percent);

    public void setRank(int rank);

    public void setDataNotAvailable(boolean notAvailable);
}
