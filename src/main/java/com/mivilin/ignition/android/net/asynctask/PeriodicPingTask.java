/*
 * Keeps a session alive by calling IgnitionLib.ping in a loop, sleeping 300000 ms (five minutes)
 * between calls. It stops at the first nonzero code, at cancellation, or at an interrupt, and the
 * result is only logged.
 */
package com.mivilin.ignition.android.net.asynctask;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.util.FileLogger;

public class PeriodicPingTask extends BaseAsyncTask {
    private static FileLogger.Logger logger = FileLogger.getLogger(PeriodicPingTask.class.getSimpleName());
    
    private long ptrCCN;
    private static final int PING_PERIOD_TIME = 300000;
    
    public PeriodicPingTask(long ptrCCN) {
        this.ptrCCN = ptrCCN;
    }

    /**
     * Pings every PING_PERIOD_TIME milliseconds until an error occurs or the task is cancelled.
     */
    @Override
    protected Long doInBackground(Long... params) {
        if(FileLogger.FULL_LOG_ENABLED)
            logger.i("PeriodicPingTask. Start. ");
        while(true) {
            if(FileLogger.FULL_LOG_ENABLED) {
                logger.d("Ping.");
            }            
            long errorCode = IgnitionLib.ping(ptrCCN);
            // Cancellation is checked only after a ping. cancel(true) interrupts the sleep and
            // returns ABORTED. cancel(false) ends the loop only after the next ping, up to five
            // minutes later.
            if(errorCode == 0L && !isCancelled()) {
                try {
                    Thread.sleep(PING_PERIOD_TIME);
                } catch (InterruptedException e) {
                    return (long) Constants.LMIIGNERROR_ABORTED;
                }
            } else {
                return errorCode;
            }
        }
    }
   
    @Override
    protected void onPostExecute(Long ignError) {
        // Only nonzero codes are logged.
        if(ignError != 0L && FileLogger.FULL_LOG_ENABLED)
            logger.e("Ping error ! Code: " + Long.toHexString(ignError));
    }

}
