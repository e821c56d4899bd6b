package com.mivilin.ignition.android.guardian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.GuardianProxy;

/**
 * Interface class towards the Guardian API. This class provides functionality
 * to generate a crash report and to start a Guardian feedback process based on
 * the crash report.
 */
public class GuardianInterface {

    /**
     * The extra key is the package name plus this suffix, for example "com.example" +
     * ".crashResult".
     */
    public static String RESULT_EXTRA = ".crashResult";
    /**
     * Set once and never cleared, so only the first exception is reported; later calls return
     * without doing anything.
     */
    private static volatile boolean handlingException = false;

    /**
     * Main API for reporting an exception. A crash report will be generated
     * and a feedback activity is started.
     *
     * @param e the exception to be sent to GFB
     */
    public synchronized static void handleException(Exception e) {

        if (FileLogger.FULL_LOG_ENABLED) {
            e.printStackTrace();
        }

        Controller controller = Controller.getInstance();

        Context context = controller.getContext();
        // Without a context nothing is reported and the flag stays false.
        if (context != null) {
            if (!handlingException) {
                handlingException = true;
                GuardianInfo info = new GuardianInfoIGNA();
                Guardian.Result r = Guardian.getResult(info, e);

                // create the intent for the feedback activity
                Intent intent = new Intent(context, GuardianProxy.class);
                intent.putExtra(controller.getPackageName() + RESULT_EXTRA, r);

                // The feedback activity is started before the process is killed, because nothing
                // runs after killProcess.
                context.startActivity(intent);

                RemoteScreenController rcController = RemoteScreenController.getInstance(0);
                if (rcController != null) {
                    rcController.exitIgnition();
                }
                if (context instanceof Activity){
                    Activity activity = (Activity)context;
                    activity.finish();
                }

                // Exit first, then kill the application.
                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);

            }
        }
    }

}
