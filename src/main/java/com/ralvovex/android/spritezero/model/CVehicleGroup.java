/*
 * A vehicle group, stored as a group id, a name, a colour name and the ids of its member vehicles.
 * A static table maps each colour name to one of the numeric colour constants.
 */
package com.ralvovex.android.spritezero.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

public class CVehicleGroup implements Serializable {

    private static final long serialVersionUID = 8017007221778637288L;


    public static final int BLACK = 1;
    public static final int BLUE = 2;
    public static final int BROWN = 3;
    public static final int GREEN = 4;
    public static final int GREY = 5;
    public static final int NAVY = 6;
    public static final int ORANGE = 7;
    public static final int RED = 8;
    public static final int WHITE = 9;
    public static final int WINE = 10;
    public static final int YELLOW = 11;
    public static final int NOT_CHOSEN = -1;

    /**
     * Keys are lowercase and looked up exactly, so "Blue" is not found.
     */
    private static TreeMap<String, Integer> ColorMap = new TreeMap<String, Integer>();

    static {

        ColorMap.put("black", BLACK);
        ColorMap.put("blue", BLUE);
        ColorMap.put("brown", BROWN);
        ColorMap.put("green", GREEN);
        ColorMap.put("grey", GREY);
        ColorMap.put("navy", NAVY);
        ColorMap.put("orange", ORANGE);
        ColorMap.put("red", RED);
        ColorMap.put("white", WHITE);
        ColorMap.put("wine", WINE);
        ColorMap.put("yellow", YELLOW);
        ColorMap.put("not chosen", NOT_CHOSEN);
    }

    private int groupId;
    private String groupName;
    private String groupColour;
    /**
     * The field is public, so assigning it directly skips the duplicate removal done in
     * setVehicleIds.
     */
    public List<Integer> vehicleIds;

    public Integer getColorId() {

        // Returns null both when no colour is set and when the name is not in the table, such as
        // "purple"; "not chosen" maps to -1.
        if (groupColour == null ) {
            return null;
        }
        return ColorMap.get(groupColour);
    }
    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupColour() {
        return groupColour;
    }

    public List<Integer> getVehicleIds() {
        return vehicleIds;
    }

    public void setVehicleIds(List<Integer> vehicleIds) {
        // vehicleIds must not be null. Duplicates are dropped by passing through a HashSet, so the
        // result follows the set's iteration order, not the input order: [5, 3, 5] becomes 3 and 5
        // in some order.
        List<Integer> list = new ArrayList<Integer>(new HashSet<Integer>(vehicleIds));
        this.vehicleIds = list;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupColour(String groupColour) {
        this.groupColour = groupColour;
    }
}
