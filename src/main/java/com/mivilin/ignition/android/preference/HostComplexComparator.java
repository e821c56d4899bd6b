package com.mivilin.ignition.android.preference;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Comparator for hosts. Orders them by group, then by status (online first), then by description.
 */
public class HostComplexComparator implements Comparator<Host>, Serializable {
	
	private static final long serialVersionUID = 5565692724983992132L;

	/**
	 * Sort order: hosts with negative group ids go after hosts with positive ids; then a null
	 * group name comes first, then group names compared ignoring case; then online hosts first;
	 * then descriptions compared ignoring case.
	 */
	public int compare(Host host1, Host host2) {
		
		// This -1 is what is returned when only host1 lacks a group name.
		int returnValue = -1;
		
		// A group id of 0 never triggers these checks, so it is ordered by group name like any
		// other id.
		if (host1.groupId < 0 && host2.groupId > 0) {
			// Hosts in groups with negative ids are always at the end
			return 1;
		} else if (host1.groupId > 0 && host2.groupId < 0) {
			// Hosts in groups with negative ids are always at the end
			return -1;
		} else {
			// First compare the group names; hosts without a group name come first
			if (host1.groupName == null && host2.groupName == null) {
				returnValue = 0;
			} else if (host1.groupName == null && host2.groupName != null) {
				return returnValue;
			} else if (host1.groupName != null && host2.groupName == null) {
				return 1;
			} else {
				returnValue = host1.groupName.compareToIgnoreCase(host2.groupName);
			} 

			// Second compare the host status
			if (returnValue == 0) {
				if (host1.hostStatus != Host.STATE_ONLINE && host2.hostStatus == Host.STATE_ONLINE) {
					returnValue = 1;
				} else if (host1.hostStatus == Host.STATE_ONLINE && host2.hostStatus != Host.STATE_ONLINE) {
					returnValue = -1;
				} else {
					// Third compare the descriptions
					if (host1.hostDescription != null && host2.hostDescription != null) {
						returnValue = host1.hostDescription.compareToIgnoreCase(host2.hostDescription);
					} else {
						// A null description comes first; two null descriptions are equal.
						returnValue = (host1.hostDescription == null) ? (host2.hostDescription == null ? 0 : -1) : 1;
					}
				}
			}
		}
		return returnValue;
	}

}
