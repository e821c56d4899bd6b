/*
 * Fetches the account's profile list through IgnitionLib on a background thread and reports 50
 * percent progress. It then passes the filled list, or the error code, to the listener registered
 * under parentFragmentTag.
 */
package com.mivilin.ignition.android.net.asynctask;

import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.preference.ProfileList;
import com.mivilin.ignition.android.util.FileLogger;

public class LoadProfileList extends BaseAsyncTask {
    
    private static FileLogger.Logger logger = FileLogger.getLogger(LoadProfileList.class.getSimpleName());
    
    long ptrCCN;
    /**
     * Filled on the background thread and handed to the listener on the UI thread in
     * onPostExecute.
     */
    ProfileList tempProfileList;
    
    public LoadProfileList(long ptrCCN, String parentFragmentTag) {
        super(parentFragmentTag);
        this.ptrCCN = ptrCCN;
        tempProfileList = new ProfileList();
    }
    
    /**
     * Loads the profile list.
     */
    @Override
    protected Long doInBackground(final Long...params) {
        if(FileLogger.FULL_LOG_ENABLED)
            logger.i("LoadProfileList. Start. ");
        publishProgress(50L);
        // The native call's code is the task result, and zero means success.
        return (long) IgnitionLib.getProfileList(ptrCCN, tempProfileList);
    }
   
    @Override
    protected void onPostExecute(Long error) {
        if(FileLogger.FULL_LOG_ENABLED)
            logger.i("LoadProfileList. onPostExecute(" + Long.toHexString(error) + ")");
        if(parentFragmentTag != null) {
            ITaskListener listener = getITaskListener(parentFragmentTag);
            if(listener != null) {
                // A cancelled task reports neither success nor failure.
                if(error == 0L && !isCancelled()) {
                    // All was fine.
                    listener.onTaskSuccess(getTaskID(), tempProfileList);
                } else {
                    if(!isCancelled()) {
                        listener.onTaskFailed(getTaskID(), error);
                    }
                }
            } 
        }
    }
    
    @Override
    protected void onProgressUpdate(final Long... values) {
        if(parentFragmentTag != null) {
            ITaskListener listener = getITaskListener(parentFragmentTag);
            if(listener != null) {
                listener.onTaskUpdate(getTaskID(), values[0].intValue());
            }
        }
    };
}
