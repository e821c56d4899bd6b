/*
 * Performs a background site login, then selects a profile and loads its computer list, publishing
 * progress from 25 up to 100. doInBackground calls the native library with the connection
 * controller's pointer and returns at the first nonzero error. It records in state when login has
 * succeeded. onPostExecute reports to the listener found by tag: success with the profile ID and
 * computer list when the error is 0 or 6 and the task was not cancelled. Otherwise it reports
 * failure with the error ticket, unless the task was cancelled.
 */
package com.mivilin.ignition.android.net.asynctask;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.ConnectionController;
import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.preference.ComputerList;
import com.mivilin.ignition.android.preference.DeviceProperties;
import com.mivilin.ignition.android.preference.ProfileList;
import com.mivilin.ignition.android.util.FileLogger;

public class CLSTask extends BaseAsyncTaskWithExtraSecurity {
	private static FileLogger.Logger logger = FileLogger.getLogger(CLSTask.class.getSimpleName());
	/**
	 * Stays 1 until login succeeds, then becomes 3; the value is passed to onTaskFailed.
	 */
	private int state = 1;
	private Long profileID = Constants.INVALID_PROFILE_ID;
	/**
	 * Filled by the native calls and handed to the listener on success.
	 */
	private ComputerList tempComputerList = new ComputerList();
	
	/**
	 * Constructor.
	 * @param pParentFragmentTag Tag of the fragment that receives the task callbacks
	 */
	public CLSTask(String pParentFragmentTag) {
		super(pParentFragmentTag);
	}

	@Override
	protected Long doInBackground(Long... v) {
		publishProgress(25L);
		Controller controller = Controller.getInstance();
		ConnectionController connectionController = controller.getConnectionController();
		long ptrCCN = connectionController.getNativeCCNptr();
		
		long error = IgnitionLib.doSiteLogin(ptrCCN);		
		publishProgress(40L);
		if (error == 0) {
			state = 3;
		}
		// Cancellation right after a successful login returns 0. onPostExecute then reports
		// neither success nor failure, because it checks isCancelled first.
		if (error != 0 || isCancelled()) {
			return error;
		}
		
		profileID = IgnitionLib.getActualProfileID(ptrCCN);

		// Without a listener tag, the task ends right after login and reading the profile ID.
		if (null == parentFragmentTag){
			return error;
		}
		publishProgress(50L);
		ProfileList profileList = new ProfileList();
		error = IgnitionLib.getProfileList(ptrCCN, profileList);
		if (error != 0 || parentFragmentTag == null) {
			return error;
		}
		
		publishProgress(60L);
		// When remember-login is on and either a password or a session ID is stored, the stored
		// credentials are replaced by a password ticket. A ticket error leaves them unchanged and
		// is not returned.
		if (connectionController.isLoginRemember() &&
			!(connectionController.getSiteUserPassword().equals("") && connectionController.getSiteSessionId().equals(""))) {
			String[] passTicket = {""};
			error = IgnitionLib.createPasswordTicket(ptrCCN, passTicket);
			if (error == 0) {
				connectionController.setSiteLoginCredentials(connectionController.getSiteUserName(), passTicket[0]);
			}
		}
		
		publishProgress(65L);
		// The profile is chosen in order: the one matching the current ID, else the main account
		// holder, else the first in the list.
		if (profileList.getProfiles().size() > 0) {
			ProfileList.Profile profile = null;
			boolean found_it = false;
			for (ProfileList.Profile tempProfile : profileList.getProfiles()) {
				if (profileID.longValue() == tempProfile.getID()) {
					profile = tempProfile;
					found_it = true;
					break;
				}
			}
			if (!found_it) {
				profile = profileList.getMainAccountHolder();
				if (profile == null) {
					profile = profileList.getProfiles().get(0);
				}
			}
			profileID = profile.getID();
			
			// An unattached profile requests access, while an attached one with changed device
			// properties pushes device data. Either call succeeding saves the current device state
			// hash.
			if (profile.getAttachmentStatus() == Constants.LMIIGN_ATTACHSTATUS_NOT_ATTACHED_CR_PROFILE) {
				if (IgnitionLib.requestProfileAccess(ptrCCN, profileID) == 0) {
					DeviceProperties.getInstance().saveCurrentStateHash();
				}
			} else 	if (profile.getAttachmentStatus() > 0 && DeviceProperties.getInstance().hasChanged()) {
				if (IgnitionLib.updateDeviceData(ptrCCN) == 0) {
					DeviceProperties.getInstance().saveCurrentStateHash();
				}
			}
			
			
			error = IgnitionLib.setActualProfile(ptrCCN, profileID);
			if (error != 0 || parentFragmentTag == null) {
				return error;
			}
		}
		
		publishProgress(75L);
		// Skipped when the profile ID is invalid. A computer-list error skips the wake-on-LAN
		// update.
		if (profileID != Constants.INVALID_PROFILE_ID) {
			error = IgnitionLib.getComputerList(ptrCCN, tempComputerList);
			if (error == 0 && !isCancelled()) {
				publishProgress(85L);
				error = IgnitionLib.updateWoLReadyHosts(ptrCCN, tempComputerList.getWOLableHostIDs(), tempComputerList);
			}
			// 100 is published only on error; on success the last published value is 85.
			if (error != 0 || parentFragmentTag == null) {
				publishProgress(100L);
			}
		}
		
		return error;
	}
	
	@Override
	protected void onPostExecute(Long error) {
		if (FileLogger.FULL_LOG_ENABLED)	logger.i("CLSTask.onPostExecute("+ (error != null ? Long.toHexString(error) : "x")+")");

		if(parentFragmentTag != null){
			ITaskListener l = getITaskListener(parentFragmentTag);
			if (l!= null){
				// Error 6 counts as success alongside 0, and a cancelled task reports nothing to
				// the listener.
				if ((error != 0L && error != 6L) || isCancelled()) {				
					if (!isCancelled()) {
						Controller controller = Controller.getInstance();
						ConnectionController connectionController = controller.getConnectionController();
						long ptrCCN = connectionController.getNativeCCNptr();
						String derror = IgnitionLib.getErrorTicket(ptrCCN);
						l.onTaskFailed(getTaskID(), error, state, derror);
					}
					
				} else {
					l.onTaskSuccess(getTaskID(), profileID.longValue(), tempComputerList);
				}
			}
		}
	}


	@Override
	protected void onProgressUpdate(Long... values) {
		if (FileLogger.FULL_LOG_ENABLED) logger.i("CLSTask.onProgressUpdate(" + values[0] + ")");

		// The listener is looked up again by tag on every update rather than kept in a field.
		if(parentFragmentTag != null){
			ITaskListener l = getITaskListener(parentFragmentTag);
			if (l!= null){
				l.onTaskUpdate(getTaskID(), values[0].intValue());
			}
		}
	}
	
}
