package com.mivilin.ignition.android.preference;

/**
 * The group is the direct subclass of the host entity.
 */

public class Group extends Host {

	private static final long serialVersionUID = 4501633907001067218L;

	public Group(String _name) {
		// The name fills both the group name and the description.
		groupName = _name;
		hostDescription = _name;
	}
	
	public Group() {	}
	
	@TableSetter(fieldName = "Group Name")
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
}
