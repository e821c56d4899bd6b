package com.mivilin.ignition.android.net.asynctask;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.preference.ComputerList;
import com.mivilin.ignition.android.preference.ProfileList;
import com.mivilin.ignition.android.util.FileLogger;

/**
 * Loads the profiles, picks the active profile, then loads that profile's computers and their
 * wake-on-LAN status. Progress moves from 20 to 100 percent.
 */
public class LoadHostList extends BaseAsyncTaskWithExtraSecurity {
    
    long ptrCCN;
    boolean silent;
    ComputerList tempComputerList;
    long profileID;
    
    public LoadHostList(long ptrCCN, String parentFragmentTag, long profileID, boolean silent) {
        super(parentFragmentTag);
        if(FileLogger.FULL_LOG_ENABLED)
            logger.i("onCreate - ptr: " + ptrCCN + ", parentFragmentTag: "+ parentFragmentTag +", profileID: " + profileID);
        this.ptrCCN = ptrCCN;
        this.profileID = profileID;
        this.silent = silent;
        tempComputerList = new ComputerList();
    }
    
    /**
     * Loads the profile list, selects the actual profile and loads the computer list of that profile.
     */
    @Override
    protected Long doInBackground(final Long...params) {
        long error;
        
        if(FileLogger.FULL_LOG_ENABLED)
            logger.i("LoadHostList. Start. ");
        
        // Values passed to publishProgress are percentages.
        publishProgress(20L); // start at a base 20%
        
        ProfileList profileList = new ProfileList();
        // Step 0. 
        error = IgnitionLib.getProfileList(ptrCCN, profileList);
                                
        // Step 1. 
        if(error == 0L && parentFragmentTag != null) {
            // -1 means the caller named no profile, so the library's current profile is used.
            if(profileID == Constants.INVALID_PROFILE_ID) {
                publishProgress(30L); // 30%
                profileID = IgnitionLib.getActualProfileID(ptrCCN);
            }
            
            publishProgress(40L); // reached the 40%.
            
            /* Step 2
             * Determine and set actual profile if already not set. 
             * Check if the ProfileList is not empty. */            
            if (profileList.getProfiles().size() > 0 && !isCancelled()) {
                ProfileList.Profile profile = null;
                
                // 2.1. Try to find the actual profile in the profile list, if there is one.
                boolean found_it = false;
                for(ProfileList.Profile tempProfile : profileList.getProfiles()) {
                    if(profileID == tempProfile.getID()) {
                        profile = tempProfile;
                        found_it = true;
                        break;
                    }
                }
                // 2.2. We could not find the actual profile in our profile list:
                // set the main account holder as active, or the first profile if there is none.
                if (!found_it) {
                    ProfileList.Profile mainProfile = profileList.getMainAccountHolder();
                    // The list is non-empty here, so index 0 exists.
                    profile = mainProfile != null ? mainProfile : profileList.getProfiles().get(0);
                }
                // profileID now holds the chosen profile, which is passed back to the listener on
                // success.
                profileID = profile.getID();
                
                publishProgress(50L); // 50%!

                /* 2.3. Request access if the attachment status of the profile is 6 */
                if (profile.getAttachmentStatus() == Constants.LMIIGN_ATTACHSTATUS_NOT_ATTACHED_CR_PROFILE) {
                    error = IgnitionLib.requestProfileAccess(ptrCCN, profileID);
                }                    
                
                // 2.4. reached the error checkpoint.
                error = IgnitionLib.setActualProfile(ptrCCN, profileID);
                // The computer list is not queried when setting the active profile fails.
                if (error != 0L || parentFragmentTag == null){
                   return error;
                }
            }
                   
            /* Step 3
             * Show the hosts depending on actual profile */
            if(profileID != Constants.INVALID_PROFILE_ID && parentFragmentTag != null && !isCancelled()) {
                publishProgress(66L);
                // 3.1 Query computerList depending on active profile
                error = IgnitionLib.getComputerList(ptrCCN, tempComputerList);
            }

            // Step 4
            if (error == 0L && !isCancelled()) {
                /* Update the wake-on-LAN status of the hosts */
                publishProgress(83L);
                // Also runs when step 3 was skipped, as long as no error has been recorded.
                error = IgnitionLib.updateWoLReadyHosts(ptrCCN, tempComputerList.getWOLableHostIDs(), tempComputerList);
            }
            
            publishProgress(100L);
        }
        return error;
    }
   
    @Override
    protected void onPostExecute(Long error) {
        if(FileLogger.FULL_LOG_ENABLED)
            logger.i("onPostExecute() error: " + error);
        if(parentFragmentTag != null) {
            ITaskListener listener = getITaskListener(parentFragmentTag);
            if(listener != null) {
                if(error == 0L && !isCancelled()) {
                    // All was fine.
                    listener.onTaskSuccess(getTaskID(), tempComputerList, profileID, silent);
                } else {
                    if(!isCancelled()) {
                        // silent is passed along so the listener can decide how loudly to report
                        // the failure.
                        listener.onTaskFailed(getTaskID(), error, silent);
                    }
                }
            } else {
                // Without a listener, the progress bar is hidden only for a non-silent load.
                if(!silent) {
                    Controller.getInstance().hideLocalProgressBar(parentFragmentTag, taskID);
                }
            }
        }
    }
    
    @Override
    protected void onProgressUpdate(final Long... values) {
        if(parentFragmentTag != null) {
            ITaskListener listener = getITaskListener(parentFragmentTag);
            if(listener != null) {
                // Silent loads send no progress to the listener.
                if(!silent) {
                    listener.onTaskUpdate(getTaskID(), values[0].intValue());
                }
            }
        }
    };
}
