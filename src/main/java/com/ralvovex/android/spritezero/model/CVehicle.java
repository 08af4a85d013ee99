/*
 * A tracked vehicle with its id, label, favourite flag, position, device flag, alerts and driver
 * details. Custom serialization keeps alerts out of the stream: writeObject blanks the list while
 * the default mechanism writes the other fields and then puts it back, and readObject leaves
 * alerts null. Vehicles sort by label ignoring case, and isMatch filters on label, driver name or
 * driver id.
 */
package com.ralvovex.android.spritezero.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

public class CVehicle implements Serializable, Comparable<CVehicle> {

    private static final long serialVersionUID = 5364012431664658102L;

    private int id;
    private String label;
    private boolean favourite;
    private CPosition position;
    private boolean hasGarmin;
    private List<CAlert> alerts;

    private String driverName;
    private String driverId;
    private String driverContactNumber;
    private String driverEmail;

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDriverName(String driverName) { this.driverName = driverName; }

    public String getDriverName(){ return driverName; }

    public void setDriverId(String driverId) { this.driverId = driverId; }

    public String getDriverId(){ return driverId; }

    public boolean isFavourite() {
        return favourite;
    }

    public CPosition getPosition() {
        return position;
    }

    public  List<CAlert>  getAlerts() {
        return alerts;
    }


    public void setFavourite(boolean fav) {
        this.favourite = fav;
    }

    public void setPosition(CPosition pos) {
        this.position = pos;
    }

    public void setAlerts(List<CAlert> alerts) {
        this.alerts = alerts;
    }


    public boolean hasGarmin() {
        return hasGarmin;
    }

    public void setHasGarmin(boolean in) {
        this.hasGarmin = in;
    }

    public String getDriverContactNumber() {
        return driverContactNumber;
    }

    public void setDriverContactNumber(String driverContactNumber) {
        this.driverContactNumber = driverContactNumber;
    }

    public String getDriverEmail() {
        return driverEmail;
    }

    public void setDriverEmail(String driverEmail) {
        this.driverEmail = driverEmail;
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException
    {
        ois.defaultReadObject();
        // Alerts are never restored from the stream, so callers must load them again after
        // deserialization.
        this.alerts = null;
    }

    private void writeObject(ObjectOutputStream oos)
            throws IOException
    {
        // The list is swapped out and then restored so that the object in memory still has its
        // alerts after being written.
        List<CAlert> temp = this.alerts;
        this.alerts = null;
        oos.defaultWriteObject();
        this.alerts = temp;
    }

    @Override
    public int compareTo(CVehicle another)
    {
        String l1 = this.getLabel();
        String l2 = another.getLabel();

        // Both labels must be non-null; "van 2" and "Van 2" compare as equal.
        return l1.compareToIgnoreCase(l2);
    }

    /**
     * The caller must pass text that is already lowercase, because only the vehicle's values are
     * lowercased: "van" matches label "Van 1", but "Van" never does. The label must be non-null,
     * while a null driver name or id simply does not match. Empty text matches every vehicle,
     * because contains("") is true.
     */
    public boolean isMatch(final String lowercaseSearchText) {

        final String driverName = getDriverName();
        final String driverId = getDriverId();

        return  ( getLabel().toLowerCase().contains(lowercaseSearchText) ||
                ( driverName != null &&
                        driverName.toLowerCase().contains(lowercaseSearchText)))
                ||
                (driverId != null && driverId.toLowerCase().contains(lowercaseSearchText));

    }
}
