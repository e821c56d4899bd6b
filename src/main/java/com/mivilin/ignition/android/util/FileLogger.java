package com.mivilin.ignition.android.util;

import android.os.Environment;
import android.util.Log;

import com.mivilin.ignition.android.net.IgnitionLib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 *         This class logs messages to external sdcard (a file under) and
 *         optionally also to built-in logger. The logging level can be set.
 *         Logging can be disabled also.
 * 
 */

public class FileLogger {

	private final static String FILE_LOGGER_LOGTAG = "FileLogger";

	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(
	"yyyy-MM-dd HH:mm:ss:SSS");

	/** When true, the log settings can't be changed. */
	public final static boolean IMMUTABLE_LOG_SETTINGS = false;

	/** This is the static logging enabled flag. */
	public static boolean LOG_ENABLED = false;

	/** This is the static full logging enabled flag. */
	public static boolean FULL_LOG_ENABLED = false;

	/** Error level. */
	public final static int ERROR = 0;

	/** Level of the interest. */
	public final static int INTEREST = 1;

	public final static String MIVILIN_TAG = "MiviLin";

	/** Warning level. */
	public final static int WARN = 2;

	/** Info level. */
	public final static int INFO = 3;

	/** Debug level. */
	public final static int DEBUG = 4;

	/** Verbose level. */
	public final static int VERB = 5;

	/** Flag to indicate if file logging is enabled or disabled. */
	private static boolean fileLogEnabled = true;

	/** Flag to indicate if built-in logging is enabled or disabled. */
	private static boolean builtInLogEnabled = true;

	/** The Constant LOG_ROW_SEPARATOR. */
	private static final String LOG_ROW_SEPARATOR = " - ";

	/** Singleton instance of FileLogger class. */
	private static FileLogger instance = new FileLogger("LMI_Ignition");

	/** Logger file name prefix */
	private final static String LOGGER_FILE_NAME_PREFIX = "LMI_Ignition";
	/** Logger file name extension */
	private final static String LOGGER_FILE_NAME_EXTENSION = ".txt";

	/** Logger levels. */
	private static final String LEVEL_NAMES[] = { "ERROR", "INTEREST", "WARNING", "INFO",
		"DEBUG", "VERBOSE" };

	/** Logging level. */
	private static int logLevel = VERB;

	/* Data members */
	private PrintWriter logFileWriter;
	private StringBuilder logRowStringBuilder = new StringBuilder();
	private String fileName;
	private boolean created = false;

	/** Private constructor. */
	private FileLogger(final String logFileName) {
		super();
		setFileName(logFileName);
	}

	/**
	 * Set static logging enabled state. By default logging is disabled.
	 * 
	 * @param enabled
	 *            the enabled state
	 */
	public static void setLogEnabled(final boolean enabled) {
		if(!IMMUTABLE_LOG_SETTINGS){
			LOG_ENABLED = enabled;
		}
	}

	/**
	 * Set static full verbose logging enabled state.
	 * This method is expensive in performance so we should use it when only needed
	 * 
	 * @param enabled
	 *            the enabled state
	 */
	public static void setFullLogEnabled(final boolean _enabled) {
		if(!IMMUTABLE_LOG_SETTINGS){
			LOG_ENABLED = _enabled;
			FULL_LOG_ENABLED = _enabled;
			IgnitionLib.setNativeLog(_enabled);
		}
	}

	/**
	 * Set the entering log file name.
	 * 
	 * @param alogFileName
	 *            the new file name
	 */
	private void setFileName(final String alogFileName) {
		if (!isSDMounted() || !fileLogEnabled) {
		} else {
			fileName = alogFileName == null ? "log" : alogFileName;
		}
	}

	/**
	 * Gets the file name.
	 * This method can be used to get the currently used logger file name with path
	 * 
	 * @return the file name
	 */
	public static String getFileName() {
		return instance.fileName;
	}

	/**
	 * Creates the log file.
	 */
	private void createLogFile() {

		final File root = Environment.getExternalStorageDirectory();

		if (root.canWrite()) {

			if (fileName == null) {
				fileName = LOGGER_FILE_NAME_PREFIX;
			}
			if (!fileName.startsWith(root.getPath() + "/")) {
				fileName = root.getPath() + "/" + fileName + "_" +
				new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())) + ".txt";
			}

			try {
				final File file = new File(fileName);
				final boolean append = file.exists();
				final FileWriter outFile = new FileWriter(fileName, append);

				logFileWriter = new PrintWriter(outFile);

			} catch (final IOException e) {
				fileLogEnabled = false;
				Log.e("FILE_LOGGER", e.getMessage() + "", e);
				return;
			}
		} else {
			fileLogEnabled = false;
			Log.e("FILE_LOGGER", "External storage can't be written!");
		}
		Log.d(FILE_LOGGER_LOGTAG, "FileLogger setup finished");
	}

	/**
	 * Sets the log level for logging.
	 * 
	 * @param level
	 *            the new log level for logging
	 */
	public static void setLogLevel(final int level) {
		if(!IMMUTABLE_LOG_SETTINGS){
			FileLogger.logLevel = level;
		}
	}

	/**
	 * Enables or disables file logging.
	 * 
	 * @param enabled
	 *            the new file logging enabled state
	 */
	public static void setFileLog(final boolean enabled) {
		if(!IMMUTABLE_LOG_SETTINGS){
			FileLogger.fileLogEnabled = enabled;
		}
	}

	/**
	 * Enables or disables built-in logging.
	 * 
	 * @param enabled
	 *            the new built-in logging enabled state
	 */
	public static void setBuiltInLog(final boolean enabled) {
		if(!IMMUTABLE_LOG_SETTINGS){
			FileLogger.builtInLogEnabled = enabled;
		}
	}

	/**
	 * Gets the logger.
	 * 
	 * @param tag
	 *            the tag of logger (such as class name)
	 * 
	 * @return the logger
	 */
	public static Logger getLogger(final String tag) {
		return new Logger(tag);
	}

	/**
	 * Logs the message.
	 * 
	 * @param level
	 *            the log level
	 * @param tag
	 *            the tag (such as class name)
	 * @param msg
	 *            the message
	 * @param throwable
	 *            the throwable
	 */
	private synchronized void log(final int level, final String tag,
			final String msg, final Throwable throwable) {

		if (level > logLevel || !LOG_ENABLED || (!FULL_LOG_ENABLED && !tag.equals(MIVILIN_TAG)) ) {
			return;
		}

		logRowStringBuilder.delete(0, logRowStringBuilder.length());
		logRowStringBuilder.append(DATE_FORMATTER.format(new Date(System
				.currentTimeMillis())));
		logRowStringBuilder.append(LOG_ROW_SEPARATOR);
		logRowStringBuilder.append(LEVEL_NAMES[level]);
		logRowStringBuilder.append(LOG_ROW_SEPARATOR);
		logRowStringBuilder.append(tag);
		logRowStringBuilder.append(LOG_ROW_SEPARATOR);
		logRowStringBuilder.append(msg);
		logRowStringBuilder.append("\r\n");

		final String logRow = logRowStringBuilder.toString();

		if (fileLogEnabled) {
			//we create the file logger only when it is used first time. 
			if (!created) {
				created = true;
				createLogFile();
			}
			doFileLog(logRow, throwable);
		}

		if (builtInLogEnabled) {
			doBuiltInLog(level, tag, logRow, throwable);
		}
	}

	/**
	 * Performs the built-in logging.
	 * 
	 * @param level
	 *            the log level
	 * @param tag
	 *            the tag (such as class name)
	 * @param logRow
	 *            the complete log message
	 * @param throwable
	 *            the throwable
	 */
	private void doBuiltInLog(final int level, final String tag,
			final String logRow, final Throwable throwable) {
		switch (level) {
		case ERROR:
		case INTEREST:
			if (throwable != null) {
				Log.e(tag, logRow, throwable);
			} else {
				Log.e(tag, logRow);
			}
			break;
		case WARN:
			if (throwable != null) {
				Log.w(tag, logRow, throwable);
			} else {
				Log.w(tag, logRow);
			}
			break;
		case DEBUG:
			if (throwable != null) {
				Log.d(tag, logRow, throwable);
			} else {
				Log.d(tag, logRow);
			}
			break;
		case INFO:
			if (throwable != null) {
				Log.i(tag, logRow, throwable);
			} else {
				Log.i(tag, logRow);
			}
			break;
		case VERB:
			if (throwable != null) {
				Log.v(tag, logRow, throwable);
			} else {
				Log.v(tag, logRow);
			}
			break;
		default:
			Log.e(FILE_LOGGER_LOGTAG, "Unknown log level: " + level);
			break;
		}
	}

	/**
	 * Performs the logging to file.
	 * 
	 * @param logRow
	 *            the log row
	 * @param throwable
	 *            the throwable
	 */
	private void doFileLog(final String logRow, final Throwable throwable) {
		if (logFileWriter != null) {
			logFileWriter.append(logRow);
			if (throwable != null) {
				throwable.printStackTrace(logFileWriter);
			}
			logFileWriter.flush();
		}
	}

	/**
	 * checks if SD card mounted
	 */
	private boolean isSDMounted()
	{ return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns a list of all existing log records file names.<br/>
	 * 
	 * This method returns a list containing file names, without the path. To get the
	 * absolute path, you should set the value of Environment.getExternalStorageDirectory() as
	 * prefix.
	 * 
	 * @return list of file names, without path
	 */
	public static List<String> listFilenames(){
		final List<String> resultList = new ArrayList<String>();
		final File externalRootDir = Environment.getExternalStorageDirectory();
		
		final String[] filelist = externalRootDir.list();
		
		if (filelist != null) 
			for(String fName : filelist){
				if(fName.startsWith(LOGGER_FILE_NAME_PREFIX) && fName.endsWith(LOGGER_FILE_NAME_EXTENSION)
						|| fName.startsWith("GuardianCrash_") && fName.endsWith(".xml")
						|| fName.startsWith("GuardianDump_") && fName.endsWith(".txt")){

					resultList.add(fName);
				}
			}
		return resultList;
	}
	
	/**
	 * Deletes all existing log records file.<br/>
	 * 
	 * This method deletes all log record files from the SD card. If a log file also active, 
	 * meaning that it's under write, that file will be automatically recreated next time.
	 * 
	 * @return true if no errors happened, false otherwise
	 */
	public static boolean deleteAll(){
		boolean result = true;
		final File externalRootDir = Environment.getExternalStorageDirectory();
		final String rootPath = externalRootDir.getPath()+"/";
		
		final List<String> logFiles = FileLogger.listFilenames();

		for(String fileName : logFiles){
			final File f = new File(rootPath+fileName);
			if(!f.delete()){
				result = false;
			}
			else{
				final String activeFileName = FileLogger.getFileName();
				if(activeFileName != null && activeFileName.endsWith("/"+fileName)){/* if we deleted the active log, we will recreate it at the next log message! */
					synchronized (instance) {
						if (instance.logFileWriter != null) {
							instance.logFileWriter.close();
							instance.logFileWriter = null;
						}
						instance.created=false;
					}
				}
			}
		}
		
		return result;

	}

	/**
	 * The Class FileLogger.Logger.<br/>
	 * 
	 * This class logs messages to external sdcard (a file under) and optionally also to built-in
	 * logger.
	 * 
	 * The logging level can be set. File logging and built-in logging can be enabled and disabled also.
	 * 
	 */
	public static class Logger {

		/** The message tag. */
		private final String tag;

		/**
		 * Instantiates a new logger.
		 * 
		 * @param tag
		 *            the tag
		 */
		protected Logger(final String tag) {
			this.tag = tag;
		}

		/**
		 * Logs an error message with empty throwable.
		 * 
		 * @param msg
		 *            the error message
		 */
		public void e(final String msg) {

			e(msg, null);
		}

		/**
		 * Logs an error message and a throwable as well.
		 * 
		 * @param msg
		 *            the error message
		 * @param throwable
		 *            the throwable
		 */
		public void e(final String msg, final Throwable throwable) {
			instance.log(ERROR, tag, msg, throwable);
		}

		/**
		 * Logs a message of interest with empty throwable.
		 * 
		 * @param msg
		 *            the message
		 */
		public void r(final String msg) {

			r(msg, null);
		}

		/**
		 * Logs a message of interest and a throwable as well.
		 * 
		 * @param msg
		 *            the message
		 * @param throwable
		 *            the throwable
		 */
		public void r(final String msg, final Throwable throwable) {
			instance.log(INTEREST, tag, msg, throwable);
		}

		/**
		 * Logs a debug message with empty throwable.
		 * 
		 * @param msg
		 *            the debug message
		 */
		public void d(final String msg) {
			d(msg, null);
		}

		/**
		 * Logs a debug message and a throwable as well.
		 * 
		 * @param msg
		 *            the debug message
		 * @param throwable
		 *            the throwable
		 */
		public void d(final String msg, final Throwable throwable) {
			instance.log(DEBUG, tag, msg, throwable);
		}

		/**
		 * Logs a warning message with empty throwable.
		 * 
		 * @param msg
		 *            the warning message
		 */
		public void w(final String msg) {
			w(msg, null);
		}

		/**
		 * Logs a warning message and a throwable as well.
		 * 
		 * @param msg
		 *            the warning message
		 * @param throwable
		 *            the throwable
		 */
		public void w(final String msg, final Throwable throwable) {
			instance.log(WARN, tag, msg, throwable);
		}

		/**
		 * Logs a information message with empty throwable.
		 * 
		 * @param msg
		 *            the information message message
		 */
		public void i(final String msg) {
			i(msg, null);
		}

		/**
		 * Logs a information message and a throwable as well.
		 * 
		 * @param msg
		 *            the information message
		 * @param throwable
		 *            the throwable
		 */
		public void i(final String msg, final Throwable throwable) {
			instance.log(INFO, tag, msg, throwable);
		}

		/**
		 * Logs a verbose message with empty throwable.
		 * 
		 * @param msg
		 *            the verbose message
		 */
		public void v(final String msg) {
			v(msg, null);
		}

		/**
		 * Logs a verbose message and a throwable as well.
		 * 
		 * @param msg
		 *            the verbose message
		 * @param throwable
		 *            the throwable
		 */
		public void v(final String msg, final Throwable throwable) {
			instance.log(VERB, tag, msg, throwable);
		}
	}

}
