/*
 * Runs a crash screen for a host FragmentActivity that hands it its lifecycle calls. onCreate
 * turns the intent's serialized payload into a Guardian.Result, then either saves the report and
 * dump to external storage and shows a notice, or asks the user whether to send the report.
 * sendToGuardian uploads the stored result on a background thread and finishes the host activity
 * afterwards. Static helpers write the crash files for the current day and find the newest file
 * for a prefix.
 */
package com.mivilin.ignition.android.guardian;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.nativeif.NativeInterface;
import com.mivilin.ignition.android.ui.dialog.BaseDialog;
import com.mivilin.ignition.android.ui.dialog.IGNADialogOnDismissListener;
import com.mivilin.ignition.android.ui.dialog.NotificationConfirmData;
import com.mivilin.ignition.android.ui.dialog.NotificationData;
import com.mivilin.ignition.android.ui.dialog.NotificationErrorData;
import com.mivilin.ignition.messages.Messages;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GuardianActivity
{   
    public static final String CRASH_FILE_NAME_PREFIX = "GuardianCrash_";
    public static final String CRASH_FILE_NAME_EXTENSION = ".xml";
    public static final String DUMP_FILE_NAME_PREFIX = "GuardianDump_";
    public static final String DUMP_FILE_NAME_EXTENSION = ".txt";
    
    private FragmentActivity proxy = null;
    private Guardian.Result result = null;
    
    private BaseDialog sendConfirm = null;
    
    /**
     * This Handler is passed to the confirm dialog's factory; it overrides nothing.
     */
    private Handler guardianHandler = new Handler()
    {
    };

    public void onCreate(FragmentActivity guardianProxy)
    {
        proxy = guardianProxy;
        
        // Registers the proxy with the Controller singleton before preferences and messages are
        // read through it below.
        Controller.getInstance().setConnectedActivity(proxy, null);

        Intent i = proxy.getIntent();
        // The extra key is the package name followed by RESULT_EXTRA.
        Serializable s = i.getSerializableExtra(proxy.getPackageName() + GuardianInterface.RESULT_EXTRA);

        // Three payloads are accepted: a ready Result, an Exception to report, or a bare stack
        // trace, which is wrapped in a NativeException; anything else leaves result null.
        if (s instanceof Guardian.Result)
        {
            result = (Guardian.Result) s;
        }
        else if (s instanceof Exception)
        {
            result = Guardian.getResult(new GuardianInfoIGNA(), (Exception) s);
        }
        else if (s instanceof StackTraceElement[])
        {
            NativeInterface.NativeException exception = new NativeInterface.NativeException();
            exception.setStackTrace((StackTraceElement[]) s);
            result = Guardian.getResult(new GuardianInfoIGNA(), exception);
        }

        if (result == null)
        {
            // With nothing to report, the screen closes at once.
            proxy.finish();
            return;
        }
        
        boolean writeLogFile = false;
        try
        {
            // A missing preference unboxes null and throws, and the catch leaves writeLogFile
            // false, as it does for a failed lookup.
            writeLogFile = (Boolean) Controller.getInstance().getPreference("SaveCrashdumpsToSDCard");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        
        if (writeLogFile)
        {
            // The files are written before the notice is shown; dismissing the notice finishes the
            // activity, and nothing is uploaded in this branch.
            writeGuardianLogFile(result.report, result.dump);
            
            sendConfirm = new NotificationErrorData(Controller.getInstance().getRawMessage( Messages.LMSG_GUARDIAN_MESSAGE ))
                    .dialogFactory(proxy, null);
            
            IGNADialogOnDismissListener dismissListener = new IGNADialogOnDismissListener()
            {
                @Override
                public void onDismiss(NotificationData notification)
                {
                    proxy.finish();
                }
            };
            sendConfirm.setOnDismissListener(dismissListener);
        }
        else
        {
            // The dialog gets guardianHandler together with the task codes for the send and close
            // choices.
            sendConfirm = new NotificationConfirmData(Messages.LMSG_GUARDIAN_MESSAGE, 
                                                      Constants.TASK_GUARDIAN_SEND,
                                                      Constants.TASK_GUARDIAN_CLOSE,
                                                      Messages.LMSG_GUARDIAN_SEND_REPORTS,
                                                      Messages.LMSG_GUARDIAN_DONT_SEND_REPORT)
                                .dialogFactory(proxy, guardianHandler);
        }
        
        sendConfirm.show(proxy.getSupportFragmentManager(), "dlgGuardian");
    }

    public void onDestroy()
    {
        // The Controller is cleared only when the activity is really finishing, not when it is
        // destroyed for a configuration change.
        if (proxy.isFinishing())
        {
            Controller.clearInstance();
        }
    }
    
    public void sendToGuardian()
    {
        // Sending the crash results is a network operation, so it cannot be done on the application's main thread
        Thread sendThread = new Thread()
        {
            public void run()
            {
                // The host activity is finished whether or not the upload worked, since
                // handleException catches its own errors.
                Guardian.handleException(result); // may fail
                proxy.finish();
            }
        };
        
        sendThread.start();
    }
    
    public void onConfigurationChanged() 
    {
    }
    
    private static String getNativeDump()
    {
        try {
          // Runs logcat once: -d dumps the buffer and exits, raw output drops the prefixes, and
          // only the DEBUG tag at Info level or above is kept while all other tags are silenced.
          Process p = Runtime.getRuntime().exec(new String[]{
                "logcat", "-d", "-v", "raw", "DEBUG:I", "*:S"
            });
          InputStream i = p.getInputStream();
          
          StringBuilder ret = new StringBuilder();
          byte[] buf = new byte[16384];
          // Reads until the end of the stream; each chunk is decoded on its own with the default
          // charset.
          for (;;)
          {
              int cnt = i.read(buf);
              if (-1 == cnt)
              {
                  return ret.toString();
              }
              
              ret.append(new String(buf, 0, cnt));
          }
      } catch (IOException e) {
          // never mind
      }
      
      // Reached only after an IOException.
      return null;
    }
    
    private static void writeGuardianLogFile(String report, String dump)
    {
        // are we allowed to write the external storage
        File sdcardDir = Environment.getExternalStorageDirectory();
        // Without write access nothing is written and only an error is logged.
        if (sdcardDir.canWrite())
        {
            // prepare crash report
            // create destination file, in append mode if it already exists
            String crashReportFileName = sdcardDir.getPath() + "/" + 
                                         CRASH_FILE_NAME_PREFIX                                +
                                         new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())) +
                                         CRASH_FILE_NAME_EXTENSION
            ;

            // One file per day: the name is the prefix, the day as yyyy-MM-dd and the extension,
            // so every crash on that day is appended to the same file.
            try
            {
                File f = new File(crashReportFileName);
                boolean exists = f.exists();
                
                // Appends when the file exists, otherwise creates it.
                FileWriter destinationFileAppend = new FileWriter(crashReportFileName, exists);
                PrintWriter printWriter = new PrintWriter(destinationFileAppend);

                printWriter.println(report);
                printWriter.flush();
                printWriter.close();
            }
            catch (IOException e)
            {
                Log.e("GuardianLogFile", "" + e.getMessage(), e);
                // A failed report write skips the dump file as well.
                return;
            }
            
            // prepare crash dump
            // create destination file
            String crashDumpFileName = sdcardDir.getPath() + "/" + 
                                       DUMP_FILE_NAME_PREFIX                                 +
                                       new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())) +
                                       DUMP_FILE_NAME_EXTENSION
            ;
            try
            {
                File f = new File(crashDumpFileName);
                boolean exists = f.exists();

                FileWriter destinationFileAppend = new FileWriter(crashDumpFileName, exists);
                PrintWriter printWriter = new PrintWriter(destinationFileAppend);
                
                printWriter.println(dump);
                printWriter.flush();
                printWriter.close();
            }
            catch (IOException e)
            {
                Log.e("GuardianLogFile", "" + e.getMessage(), e);
            }
        }
        else
        {
            Log.e("GuardianLogFile", "External storage can't be written!");
        }  
    }
    
    public static String mostRecentCrashlog()
    {
        return mostRecent(CRASH_FILE_NAME_PREFIX);
    }
    
    public static String mostRecentDumpfile()
    {
        return mostRecent(DUMP_FILE_NAME_PREFIX);
    }
    
    private static String mostRecent(final String prefix)
    {
        final File outputDir = Environment.getExternalStorageDirectory();
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.startsWith(prefix);
            }
        };
        File mostRecent = null;
        // Starting from 0 means a file with a modification time of 0, which File also returns on
        // error, is never picked; on equal times the first listed file wins.
        long maxTime = 0;

        File[] files = outputDir.listFiles(filter);
        // listFiles returns null when the directory cannot be listed.
        if (files == null)
        {
            return null;
        }

        for (File file : files)
        {
            if (file.lastModified() > maxTime)
            {
                mostRecent = file;
                maxTime = file.lastModified();
            }
        }

        // The full path of the newest match, or null when no file matches.
        return (mostRecent == null) ? null : outputDir + "/" + mostRecent.getName();
    }
}
