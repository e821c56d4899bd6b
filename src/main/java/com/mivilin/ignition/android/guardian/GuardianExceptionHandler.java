package com.mivilin.ignition.android.guardian;

import com.mivilin.ignition.android.util.FileLogger;

/**
 * Exceptions go to GuardianInterface for reporting. Other Throwables, such as Errors, are logged.
 * Both then go to the previous handler; a report that GuardianInterface starts ends the process
 * before that.
 */
public class GuardianExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static FileLogger.Logger logger = FileLogger.getLogger("GuardianExceptionHandler");
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public GuardianExceptionHandler(Thread.UncaughtExceptionHandler defHandler)
    {
        defaultHandler = defHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        if (ex instanceof Exception)
        {
            GuardianInterface.handleException((Exception) ex);
        }
        else
        {
            if( FileLogger.FULL_LOG_ENABLED )
            {
                // Logging failures are swallowed so that the chained handler still runs.
                try
                {
                    logger.e("uncaught Throwable: ", ex);
                }
                catch (Throwable throwable)
                {
                }
            }
        }
        if (defaultHandler != null)
        {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
