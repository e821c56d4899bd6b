/*
 * Polls a native connection controller to find which watched hosts have come online after a
 * wake-on-LAN command, and reports each host's outcome to a listener. Callers fill a synchronized
 * map from host id to tries used through the addHostToWatchList overloads, then run the task.
 * doInBackground repeatedly asks wolAreHostOnline which of those ids are online, sleeps one
 * period, and counts a try for each host still waiting. Each host that comes online or runs out of
 * tries is published as an (id, result) pair, which onProgressUpdate turns into a listener call,
 * and its id leaves the map. The loop ends once the map is empty or the task is cancelled.
 */
package com.mivilin.ignition.android.net.asynctask;

import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.ui.adapter.IWOLStatusListener;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WOLStatusChecker extends BaseAsyncTask{
	
	private static FileLogger.Logger logger = FileLogger
			.getLogger("Async - WOLStatusChecker");
	
	public static final int WOL_CHECK_PERIOD_TIME = 30; //in seconds
	/**
	 * Evaluates to (5 * 60) / 30 = 10. A host entered with 0 tries is dropped on the eleventh
	 * pass, when its counter reaches 11, so it is watched for about 330 seconds.
	 */
	public static final int WOL_CHECK_TRY_LIMIT = (5 * 60) / WOL_CHECK_PERIOD_TIME; // number of checks
	
	/**
	 * Result codes sent as the second progress value, which onProgressUpdate maps to the
	 * listener's success and failure callbacks.
	 */
	private static final Long WOL_SUCCESS = 1L;
	private static final Long WOL_FAILED = 0L; 
	
	long ptrConnectionControllerNative;
	private IWOLStatusListener wolStateListener;
	/**
	 * Maps a host id to the number of check periods it has already used. The synchronized wrapper
	 * guards single calls, and the iteration in doInBackground also locks on the map itself.
	 */
	private Map<Long, Integer> wolTriesByHost;
	
	
	public WOLStatusChecker(long ptrConnectionController, IWOLStatusListener wolStateListener) {
		this.ptrConnectionControllerNative = ptrConnectionController;
		this.wolStateListener = wolStateListener;
		wolTriesByHost = Collections.synchronizedMap(new HashMap<Long, Integer>());
	}
	
	@Override
	protected Long doInBackground(Long... params) {
		ArrayList<Long> removableHosts = new ArrayList<Long>();
		while (!wolTriesByHost.isEmpty()  && !isCancelled()){
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.i("Getting WOL hots. Count: " + wolTriesByHost.size());
			}
			// Passes a snapshot of the ids present at this moment. A null result is treated as no
			// host being online.
			long[] onlineHosts = wolAreHostOnline(wolTriesByHost.keySet().toArray(new Long[0]));
			removableHosts.clear();  
			if (onlineHosts!=null)
			{
				for(long hostid:onlineHosts)
				{
					if (FileLogger.FULL_LOG_ENABLED) {
						logger.i("Host waked up. Host id: " + hostid);
					}
					publishProgress(hostid, WOL_SUCCESS);
					// Marking the host here makes the try counting below skip it, so a host found
					// online is never also reported as failed.
					removableHosts.add(hostid);
				}
			}
			
			try {
				// Waits 30 seconds between polls. An interrupt cancels the task, and the loop then
				// ends after this pass.
				Thread.sleep(WOL_CHECK_PERIOD_TIME * 1000);
			} catch (InterruptedException e) {
				cancel(true);
			}
			
			// Iterating a synchronized map needs a lock on the map itself. Removals are collected
			// and applied after this loop so the map is not structurally changed while it is
			// iterated.
			synchronized (wolTriesByHost) {
			for (Map.Entry<Long, Integer> entry : wolTriesByHost.entrySet()) {
				Integer tryCounter = entry.getValue();
				Long hostid = entry.getKey();
				if (removableHosts.contains(hostid)) {
					continue;
				}
				if (++tryCounter > WOL_CHECK_TRY_LIMIT) {
					if (FileLogger.FULL_LOG_ENABLED) {
						logger.i("Host removed from WOL watch list. Try counter exceed the limit. Host id: " + hostid);
					}
					removableHosts.add(hostid);
					publishProgress(hostid, WOL_FAILED);
				} else {
					wolTriesByHost.put(hostid, tryCounter);
				}
			}
			}
			
			for (Long id : removableHosts) {
				wolTriesByHost.remove(id);
			}
			
		} 
		return null;
	}
	
	@Override
	protected void onCancelled(){
		super.onCancelled();
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.i("Host WOL status checker canceled.");
		}
	}
	
	@Override
	protected void onProgressUpdate(Long... values) {
		Long hostID = values[0];
		Long result = values[1];
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.i("onProgressUpdate HostID: " + hostID + " Res: " + (result == WOL_SUCCESS ? "TRUE" : "FALSE"));
		}
		if (wolStateListener != null) {
			if (result == WOL_SUCCESS) {
				wolStateListener.OnWOLSuccess(hostID);
			}
			if (result == WOL_FAILED) {
				wolStateListener.OnWOLFalied(hostID);
			}
		}
	}
	
	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
	}
	
	/**
	 * Returns the live map, not a copy, so any change made through it affects the running loop.
	 */
	Map<Long, Integer> getWolTriesByHost(){
		return wolTriesByHost;
	}
	
	/**
	 * Checks if the host is in the WOL waiting list.
	 * @param _host Host parameter.
	 * @return The host is in the WOL waiting list.
	 */
	public boolean isHostInWOLProgress(Host _host) {
		// A host counts as waiting only if it is in the map and its WOL command is not older than
		// the host's offline seconds. For example, a command sent 400 s ago to a host offline for
		// 300 s gives false.
		boolean _inProgress = wolTriesByHost.containsKey(_host.getHostId());
		if (_inProgress) {
			// we need to check if the host's wol status expired
			if (_host.getWOLCommandTimeDiff() > _host.getOfflineSeconds()) {
				_inProgress = false;
			}
		}
		
		return _inProgress;
	}

	/**
	 * Add the hosts only to the watch list.
	 * @param hostID
	 */
	public void addHostToWatchList(Long hostID) {
		// Gives the host a fresh count of 0 tries and replaces any count it already had.
		wolTriesByHost.put(hostID, 0);
	}
	
	public void addHostToWatchList(Host host) {
		if (host != null) {
			// Resumes the count from the time already spent: a command sent 95 s ago gives 95 / 30
			// = 3 tries used. At 300 s or more the result reaches 10, and the host is not added.
			int trycnt = host.getWOLCommandTimeDiff() / WOL_CHECK_PERIOD_TIME;
			if (trycnt < WOL_CHECK_TRY_LIMIT) {
				wolTriesByHost.put(host.getHostId(), trycnt);
			}	
		}
	}
	
	/**
	 * Checks the hosts online state.
	 * @param hostIDList
	 * 		List of host IDs to check.
	 * @return
	 * 		Returns a list of online hosts.
	 */
	public long[] wolAreHostOnline(Long[] hostIDList) {
		// Unboxes the ids into a primitive array for the native call.
		long[] param = new long[hostIDList.length];
		for (int i  = 0; i < param.length; i++) {
			param[i] = hostIDList[i];
		}
		return IgnitionLib.wolAreHostOnline(ptrConnectionControllerNative, param);
	}

	/**
	 * Removes the given host from the WOL waiting list.
	 * @param host
	 * 		The host to remove. 
	 */
	public void removeHostFromWolWatchList(Host host) {
		// A null host is ignored without error.
		if (wolTriesByHost != null && host != null) {
			wolTriesByHost.remove(Long.valueOf(host.getHostId()));
		}
		
	}
}
