/*
 * Fetches the details of one host through the native connection controller on a background thread.
 * The native call fills the given Host object in place. The result code then decides, on the UI
 * thread, whether the parent fragment's listener gets that host or the error code. The progress
 * bar goes to 50 while the call runs and is hidden at the end.
 */
package com.mivilin.ignition.android.net.asynctask;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.util.FileLogger;

public class LoadHostDetails extends BaseAsyncTask {
    
    private static FileLogger.Logger logger = FileLogger.getLogger(LoadHostDetails.class.getSimpleName());
    long ptrConnectionControllerNative;
    Host host;
    
    public LoadHostDetails(long ptrCCN, Host host, String parentFragmentTag) {
        super(parentFragmentTag);
        this.ptrConnectionControllerNative = ptrCCN;
        this.host = host;
    }
    
    /**
     * Loads the details of the host through the native connection controller.
     */
    @Override
    protected Long doInBackground(final Long...params) {
        if(FileLogger.FULL_LOG_ENABLED)
            logger.i("LoadHostInfo. Start. Param: " + host);
        publishProgress(50L);
        // Blocks until the native call returns; its int code is widened to long for the task
        // result.
        int resultCode = IgnitionLib.getHostDetails(ptrConnectionControllerNative, host);
        return (long)resultCode;
    }
   
    @Override
    protected void onPostExecute(Long error) {
        if(FileLogger.FULL_LOG_ENABLED)
            logger.i("LoadHostInfo. onPostExecute(" + Long.toHexString(error) + ")");
        if(parentFragmentTag != null) {
            ITaskListener listener = getITaskListener(parentFragmentTag);
            if(listener != null) {
                // Success needs a zero code and a task that was not cancelled. A cancelled task
                // notifies the listener of nothing.
                if(error == 0L && !isCancelled()) {
                    // all was fine
                    listener.onTaskSuccess(getTaskID(), host);
                } else {
                    if(!isCancelled()) {
                        listener.onTaskFailed(getTaskID(), error);
                    }
                }
            } 
        }
        // The progress bar is hidden even when there is no tag or no listener.
        Controller.getInstance().hideLocalProgressBar(parentFragmentTag, taskID);
    }
    
    @Override
    protected void onProgressUpdate(final Long... values) {
        if(parentFragmentTag != null) {
            ITaskListener listener = getITaskListener(parentFragmentTag);
            if(listener != null) {
                // Only the first published value is forwarded, narrowed to int.
                listener.onTaskUpdate(getTaskID(), values[0].intValue());
            }
        }
    };
}
