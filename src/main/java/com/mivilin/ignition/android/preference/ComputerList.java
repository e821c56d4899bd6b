/*
 * Keeps the known hosts in a map keyed by numeric host id. Hosts are added either as an existing
 * Host object or by building one from individual fields. Adding an id that is already present
 * replaces the previous entry. Other methods look hosts up, list them, flag one as ready for
 * wake-on-LAN, or collect the ids of wake-capable hosts.
 */
package com.mivilin.ignition.android.preference;

import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ComputerList {

	private static FileLogger.Logger logger = FileLogger
			.getLogger(ComputerList.class.getSimpleName());
	
	/**
	 * Host keeps its id as text, and the key here is that text parsed to a Long.
	 */
	HashMap<Long, Host> computerList = new HashMap<Long, Host>();
	
	public ComputerList() {
		
	}
	
	public void addComputer(Host host){
		// An id that does not parse as a long throws NumberFormatException, which is caught, so
		// the host is left out of the list.
		try {
			computerList.put(Long.valueOf(host.hostId), host);
		} catch (NumberFormatException e) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("Host not added. Invalid host ID !");
			}
		}
	}
	
	public Host getHostByID(long hostID){
		// Returns null when no host has this id.
		return computerList.get(hostID);
	}
	
	/**
	 * Add new computer to the host list.
	 * @param _hostID Host id.
	 * @param hostName Host name.
	 * @param email Owner email address.
	 * @param groupName Group name where the host belongs.
	 */
	public void addComputer(int hostStatus, long _hostID,
			String hostName, String hostDescription, String email, String groupName, long groupID, long buildnumber, long offlineSeconds, boolean isWoLAble) {
		
		Host newHost = new Host();
		newHost.setHostStatus(hostStatus);
		// The id is stored on the Host as text but keyed here by its long value, so both forms
		// match.
		newHost.setHostId(String.valueOf(_hostID));
		newHost.setHostName(hostName);
		newHost.setHostDescriptionAndName(hostDescription);
		newHost.setEmail(email);
		// The group id is narrowed to int, so values outside the int range wrap.
		newHost.setGroupId(Long.valueOf(groupID).intValue());
		newHost.setBuildNumber(buildnumber);
		newHost.setOfflineSeconds(offlineSeconds);
		newHost.groupName = groupName;
		newHost.setWolable(isWoLAble);
		
		computerList.put(_hostID, newHost);
	}
	
	public List<Host> getComputers() {
		// Returns a new list, so callers can change it without touching the map. The order is
		// HashMap order, which is unspecified.
		return new ArrayList<Host>(computerList.values());
	}
	
	/**
	 * An id that is not in the list only logs an error, and no host is created.
	 */
	public void setHostToWOLReady(long _hostId, long _secondsSinceLast) {
		Host h = computerList.get(_hostId);
		if (h != null) {
			h.setWOLReady(true);
			h.setWOLCommandTimeDiff(_secondsSinceLast);
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.d("Set host to WOL ready. HostID: " + _hostId + " SecondsSinceLast: " + _secondsSinceLast);
			}
		} else {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("Can't update host to WOL ready, because it's not in the list. HostID: " + _hostId);
			}
		}
		
		
	}
	
	public long[] getWOLableHostIDs() {
		ArrayList<Long> wolableHosts = new ArrayList<Long>();
		for (Host h : computerList.values()) {
			if (h.isWolable()) {
				// Parses each stored text id back to a long for the returned array.
				wolableHosts.add(Long.valueOf(h.getHostId()));
			}
		}
		
		long[] result = new long[wolableHosts.size()];
		
		for (int i=0; i<wolableHosts.size();i++) {
			result[i] = wolableHosts.get(i);
		}
		
		return result;
	}
	

	/**
	 * Prints each host's fields to standard output, one line per host.
	 */
	public void dump() {
		Set<Long> keys = computerList.keySet();
		for(Long k : keys) {
			Host h = computerList.get(k);
			System.out.println("HostID:{" + h.hostId + "} Name:{" + h.hostName + "} Desc:{" + h.hostDescription + "} " +
					"email:{" + h.email + "} Group{" + h.groupId + "}{" + h.groupName + "} WoLAble:{" + h.isWolable() + "}" );
		}
	}

	public int size() {
		Set<Long> keys = computerList.keySet();
		return keys.size();
	}
	
}
