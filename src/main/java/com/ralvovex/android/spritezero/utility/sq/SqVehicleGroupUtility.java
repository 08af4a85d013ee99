/*
 * Walks a vehicle group tree depth-first, either collecting groups whose names contain a search
 * text or gathering every vehicle beneath a group. Both walks recurse through sub-group lists,
 * skip null lists, and add into a set the caller supplies.
 */
package com.ralvovex.android.spritezero.utility.sq;

import com.ralvovex.android.spritezero.model.CSqVehicle;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;

import java.util.List;
import java.util.Set;

public class SqVehicleGroupUtility {
	
	/**
	 * Returns true when the set is non-empty afterwards, which also counts entries the caller put
	 * in it before the call.
	 */
	public static boolean searchGroupTree(CSqVehicleGroup vGroup, Set<CSqVehicleGroup> result, String searchText) {
		// Both sides are upper-cased, so "truck" matches "Trucks"; a matching group with neither
		// vehicles nor sub-groups is left out.
		if(vGroup.getName().toUpperCase().contains(searchText.toUpperCase())) {
			if((vGroup.getVehicles() != null && vGroup.getVehicles().size()>0) || (vGroup.getSubGroups() != null && vGroup.getSubGroups().size()>0)) {
				result.add(vGroup);
			}
		}
		
		searchChildren(vGroup.getSubGroups(), result, searchText);
		
		return (result.size()>0);
	}
	
	
	private static void searchChildren(List<CSqVehicleGroup> vGroups, Set<CSqVehicleGroup> result, String searchText) {
		if(vGroups != null) {
			for(CSqVehicleGroup grp : vGroups) {
				if(grp.getName().toUpperCase().contains(searchText.toUpperCase())) {
					if((grp.getVehicles() != null && grp.getVehicles().size()>0) || (grp.getSubGroups() != null && grp.getSubGroups().size()>0)) {
						result.add(grp);
					}
				}
				
				// Recursion runs whether or not the parent matched, so a matching group below an
				// unmatched one is still found.
				searchChildren(grp.getSubGroups(), result, searchText);
			}
		}
	}
	
	
	/**
	 * Adds the group's own vehicles, then those of every descendant; the set is not cleared first.
	 */
	public static void getAllSubVehiclesForGroup(CSqVehicleGroup vGroup, Set<CSqVehicle> result) {
		if(vGroup.getVehicles() != null) {
			result.addAll(vGroup.getVehicles());
		}
		if(vGroup.getSubGroups() != null) {
			for(CSqVehicleGroup grp : vGroup.getSubGroups()) {
				getAllSubVehiclesForGroup(grp, result);
			}
		}
	}
	

}
