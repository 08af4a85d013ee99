/*
 * One vehicle's row in a summary report. It holds the label, the driver name and driver id, and
 * figures for engine-on, driving, idling and standing time, distance, maximum speed and number of
 * stops. Every value is a string stored exactly as given, with no parsing, unit handling or
 * validation, and stays null until its setter is called. Each field has a plain getter and setter.
 */
package com.ralvovex.android.spritezero.model;

public class CSummaryReportVehicle {


    /**
     * Numeric figures are kept as text, so any arithmetic or sorting on them is left to the
     * caller.
     */
    private String label;
    private String engineOn;
    private String driving;
    private String idling;
    private String standing;
    private String distance;
    private String maxSpeed;
    private String stops;
    private String driver;
    private String driverId;


    public String getLabel()
    {
        return label;
    }

    public String getEngineOn()
    {
        return engineOn;
    }

    public String getDriving()
    {
        return driving;
    }

    public String getIdling()
    {
        return idling;
    }

    public String getStanding()
    {
        return standing;
    }

    public String getDistance()
    {
        return distance;
    }

    public String getMaxSpeed()
    {
        return maxSpeed;
    }

    public String getStops()
    {
        return stops;
    }

    public String getDriver()
    {
        return driver;
    }

    public String getDriverId()
    {
        return driverId;
    }



    public void setLabel(String label)
    {
        this.label = label;
    }
    public void setEngineOn(String engineOn)
    {
        this.engineOn = engineOn;
    }

    public void setDriving(String driving)
    {
        this.driving = driving;
    }

    public void setIdling(String idling)
    {
        this.idling = idling;
    }

    public void setStanding(String standing)
    {
        this.standing = standing;
    }

    public void setDistance(String distance)
    {
        this.distance = distance;
    }

    public void setMaxSpeed(String maxSpeed)
    {
        this.maxSpeed = maxSpeed;
    }

    public void setStops(String stops)
    {
        this.stops = stops;
    }

    public void setDriver(String driver)
    {
        this.driver = driver;
    }


    public void setDriverId(String driverId)
    {
        this.driverId = driverId;
    }
}
