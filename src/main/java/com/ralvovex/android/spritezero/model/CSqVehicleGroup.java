/*
 * Represents a named group of vehicles that can hold nested groups, and gives it its own
 * serialized form. writeObject flattens the tree into one record per group in depth-first order,
 * each tagged with its parent's id. readObject reads records until end of stream and rebuilds the
 * tree with a stack holding the current path, then copies the root into this instance. Equality
 * and hashing use the id, while sorting uses the name.
 */
package com.ralvovex.android.spritezero.model;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CSqVehicleGroup implements Serializable, Comparable<CSqVehicleGroup>
{
    private static final long serialVersionUID = 1955705222653731455L;

    private int id;
    private String name;
    private List<CSqVehicle> vehicles;
    private List<CSqVehicleGroup> subGroups;

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<CSqVehicle> getVehicles()
    {
        return vehicles;
    }

    /**
     * Expects vehicles to be set; scans the list and returns on the first vehicle with a matching
     * id.
     */
    public boolean ContainsVehicleId(int vehicleId) {

        for (CSqVehicle veh : getVehicles()) {

            if (veh.getId() == vehicleId) {
                return true;
            }
        }
        return false;
    }

    public void setVehicles(List<CSqVehicle> vehicles)
    {
        this.vehicles = vehicles;
    }

    public List<CSqVehicleGroup> getSubGroups()
    {
        return subGroups;
    }

    public void setSubGroups(List<CSqVehicleGroup>  subGroups)
    {
        this.subGroups = subGroups;
    }

    /**
     * Hashing by id alone keeps hashCode consistent with equals, which also compares only ids.
     */
    @Override
    public int hashCode()
    {
        return this.id;
    }

    @Override
    public boolean equals(Object o)
    {
        return ((CSqVehicleGroup)o).id == this.id;

    }

    /**
     * Orders by name with case-sensitive String comparison, so sorted order is unrelated to the
     * id-based equality.
     */
    @Override
    public int compareTo(CSqVehicleGroup another)
    {
        String l1 = this.getName();
        String l2 = another.getName();

        return l1.compareTo(l2);
    }


    public int getColorId() {
        return 0;
    }

    public void setColorId(int colorId) {
    }

    /**
     * private method used for serializable
     * @param out
     * @throws IOException
     */
    private void serialize(Integer parentGroupId, CSqVehicleGroup group, ObjectOutputStream out) throws IOException
    {
        // Record layout is parent id, id, colour id, name, then the vehicle list; readObject reads
        // the fields back in this same order. Example: root 1 with children 2 and 3, where 2 has
        // child 4, is written as (-1,1), (1,2), (2,4), (1,3).
        out.writeInt(parentGroupId);
        out.writeInt(group.getId());
        out.writeInt(group.getColorId());
        out.writeObject(group.getName());
        out.writeObject(group.getVehicles());

        // subGroups must be non-null; a group with no children needs an empty list.
        List<CSqVehicleGroup> subGroups = group.getSubGroups();
        for (CSqVehicleGroup g : subGroups) {
            this.serialize(group.getId(), g, out);
        }
    }

    /**
     * The default field mechanism is not used, so the stream holds only the flat record sequence
     * that readObject parses.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {

        // For the most parent group, the parent group id is -1
        serialize(-1, this, out);
    }

    /**
     * private method used for serializable
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        // Holds the chain from the root down to the most recently read group.
        Stack<CSqVehicleGroup> runningStack = new Stack<CSqVehicleGroup>();

        // Ends only when reading the next record hits end of stream.
        while(true) {

            try {

                Integer fromId = in.readInt();

                CSqVehicleGroup localGroup = new CSqVehicleGroup();

                localGroup.setId(in.readInt());
                localGroup.setColorId(in.readInt());
                localGroup.setName((String)in.readObject());
                // Each rebuilt group starts with an empty child list so later records can be
                // appended to it.
                localGroup.setSubGroups(new ArrayList<CSqVehicleGroup>());

                Object objVehicles = in.readObject();
                // Vehicles stay null when the record holds null or something other than a List.
                if (objVehicles != null && objVehicles instanceof List<?>) {
                    localGroup.setVehicles((List<CSqVehicle>) objVehicles);
                }

                CSqVehicleGroup tempGroup = null;
                if (runningStack.size() > 0) {
                    tempGroup = runningStack.peek();
                }

                // Walk back up the stack until the parent of this group is on top
                while (tempGroup != null && tempGroup.getId() != fromId) {

                    // The bottom element is never popped, so the search for a parent stops at the
                    // root. For records (1,2), (2,4), (1,3): when 3 arrives the stack is 1,2,4, so
                    // 4 and 2 are popped until 1 is on top.
                    if (runningStack.size() > 1) {
                        runningStack.pop();
                        tempGroup = runningStack.peek();
                    } else {
                        break;
                    }
                }
                // When no group on the stack has the parent id, the new group is attached to
                // nothing but is still pushed.
                if (tempGroup != null && tempGroup.getId() == fromId) {
                    tempGroup.getSubGroups().add(localGroup);
                }
                runningStack.push(localGroup);

            } catch (EOFException eof) {
                break;
            }
        }

        if (runningStack.size() > 0) {

            // The first element pushed is the root record written with parent -1; its fields are
            // copied into this instance, because readObject fills in the object being
            // deserialized.
            CSqVehicleGroup firstGroup =  runningStack.firstElement();

            this.setColorId(firstGroup.getColorId());
            this.setId(firstGroup.getId());
            this.setName(firstGroup.getName());
            this.setSubGroups(firstGroup.getSubGroups());
            this.setVehicles(firstGroup.getVehicles());
        }

        return ;
    }
}
