/*
 * Static helpers for network and feedback tasks. They check whether the device has an active
 * connection and can prompt the user toward wireless settings, build and cache an HTTP user-agent
 * string, compare two URLs regardless of query parameter order, and open an email chooser for
 * feedback. The feedback path gathers the log file and, on request, the latest crash log and dump
 * file, zips them when more than one is present, and attaches the result. When no attachable file
 * exists it falls back to a mailto link whose subject carries device and app details. The cached
 * user agent is the only shared state and is filled on first use.
 */
package com.mivilin.ignition.android.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianActivity;
import com.mivilin.ignition.android.ui.dialog.NotificationConfirmData;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NetUtil {
	private static final FileLogger.Logger logger = FileLogger.getLogger(NetUtil.class.getSimpleName());
	/**
	 * Filled lazily by httpUserAgent on its first call and reused afterwards; nothing in this
	 * class resets it.
	 */
	private static String cachedHttpUserAgent = null;
	
	/**
	 * Returns true only when the active network is CONNECTED or CONNECTING. No active network, or
	 * a null pointer anywhere in the lookup, leaves the state UNKNOWN and yields false.
	 */
	public static boolean checkNetworkConnection(Context context) {
		NetworkInfo.State connectionStatus = NetworkInfo.State.UNKNOWN;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
			if (networkInfo != null) {
				connectionStatus = networkInfo.getState();
			}
		} catch (NullPointerException npe) {
			if(FileLogger.FULL_LOG_ENABLED) logger.w("Network check", npe);
		}
		boolean retVal = (connectionStatus == NetworkInfo.State.CONNECTED ||
						  connectionStatus == NetworkInfo.State.CONNECTING);
		if(FileLogger.FULL_LOG_ENABLED) logger.i("Network connected: " + retVal);
		return retVal;
	}
	
	/**
	 * Builds a one-line subject with the title followed by thirteen semicolon-separated details:
	 * app version, OS release, device and build, screen metrics, keyboard and languages. Any
	 * exception while collecting them falls back to the bare title.
	 */
	private static String getFeedbackSubject() {
		try {
			String lmiIgnitionVersion = Controller.getInstance().getVersionName();
			String androidVersion = Build.VERSION.RELEASE;
			String deviceModel = Build.MODEL;
			String deviceBuild = Build.ID;
			String screenType = Controller.getInstance().getScreenDensity();
			String screenDPI = "" + Controller.getInstance().getDensityDpi();
			String xDPI = "" +  Controller.getInstance().getDensityDpiX();
			String yDPI = "" +  Controller.getInstance().getDensityDpiY();
			int screenWidth = Controller.getInstance().getDisplay().getWidth();
			int screenHeight = Controller.getInstance().getDisplay().getHeight();
			// When the display is rotated, width and height are swapped in place with three XOR
			// steps. For example, width 800 and height 480 become width 480 and height 800.
			if (Controller.getInstance().isRotated()) {
	 			screenWidth ^= screenHeight;
		 		screenHeight ^= screenWidth;		 
	 			screenWidth ^= screenHeight;
			}
			String screenResolution = "" + screenWidth + "x" + screenHeight;
			String hardwareKeyBoards = Controller.getInstance().isHardkeyboardPresent() ? "kbd" : "no kbd";
			String currentKeyboard = Controller.getInstance().getInputMethodName();
			String deviceLanguage = Controller.getInstance().getCurrentLocale().getLanguage();
			// Message 20 is read both in English and in the current localization. Only when both
			// exist and differ is the app's own language reported; otherwise the subject says
			// "en".
			String englishString = Controller.getInstance().getLocalizationHandler().getRawMessage(20, "en");
			String localizedString = Controller.getInstance().getLocalizationHandler().getRawMessage(20);
			String lmiIgnitionLanguage = "en";
			if (englishString != null && localizedString != null &&	!englishString.equals(localizedString)) {
				lmiIgnitionLanguage = Controller.getInstance().getLocalizationHandler().getLanguage();
			}
			
			return String.format(
					"%1$s (%2$s; %3$s; %4$s (%5$s); %6$s; %7$s; %8$s; %9$s; %10$s; %11$s; %12$s; %13$s; %14$s)",
						"Android Ignition Feedback",
						lmiIgnitionVersion,
						androidVersion,
						deviceModel,
						deviceBuild,
						screenType,
						screenDPI,
						xDPI,
						yDPI,
						screenResolution,
						hardwareKeyBoards,
						currentKeyboard,
						deviceLanguage,
						lmiIgnitionLanguage
					);
		} catch (Exception e) {
			if(FileLogger.FULL_LOG_ENABLED) logger.e("Error generating feedback subject", e);
			return "Android Ignition Feedback";
		}
	}
	
	public static void sendFeedbackEmail() {
		sendFeedbackEmail(false);
	}
	
	/**
	 * Writes each input file as one entry of a new zip at filename_out, using the input path as
	 * the entry name and copying in 1024-byte chunks. On any IOException the partial zip is
	 * closed, a delete of the output file is attempted, and the exception is rethrown to the
	 * caller.
	 */
	private static void zipFiles(String[] inFilenames, String filename_out) throws IOException {
        ZipOutputStream zip = null;
        try {
	        zip = new ZipOutputStream(new FileOutputStream(filename_out));
	        byte[] buf = new byte[1024];
	        for (String filename : inFilenames) {
	        	FileInputStream in = null;
	            try {
	            	if(FileLogger.FULL_LOG_ENABLED) logger.e("adding " + filename + " to " + filename_out);
	                in = new FileInputStream(filename);
	                zip.putNextEntry(new ZipEntry(filename));
	                int num;
	                while ((num = in.read(buf)) > 0) {
                        zip.write(buf, 0, num);
	                }
	                zip.closeEntry();
	                if(FileLogger.FULL_LOG_ENABLED) logger.e("adding to zip succeeded");
	            } finally {
	                // Each input stream is closed even when reading it or writing its entry fails.
	                if (in != null) in.close();
	            }
	        }
	        zip.close();
	        if(FileLogger.FULL_LOG_ENABLED) logger.e("zipping succeeded");
        } catch (IOException e) {
        	if (zip != null) try { zip.close(); } catch (IOException e2) {}
        	File f = new File(filename_out);
        	f.delete();
        	throw e;
        }
    }
	
	/**
	 * False for a null name or for a path that does not exist on disk; the result is also logged.
	 */
	private static boolean fileValid(String filename) {
		boolean retVal = filename != null && new File(filename).exists();
		if(FileLogger.FULL_LOG_ENABLED) logger.e(filename + " exists: " + retVal);
		return retVal;
	}
	
	/**
	 * Chooses an attachment and opens an email chooser. Without any logging flag and without
	 * includeCrashlogs, no log file name is picked up. With includeCrashlogs, the app log comes
	 * first, and the crash log and dump file are added only if present. One file is attached
	 * directly, several are zipped, and a zip failure falls back to the app log.
	 */
	public static void sendFeedbackEmail(boolean includeCrashlogs) {
		try {
			String filename = "";
			if (FileLogger.LOG_ENABLED || FileLogger.FULL_LOG_ENABLED || includeCrashlogs) {
				filename = FileLogger.getFileName();
				if (includeCrashlogs) {
					List<String> inFilenames = new ArrayList<String>();
					inFilenames.add(FileLogger.getFileName());
					String cl_filename = GuardianActivity.mostRecentCrashlog();
					if (fileValid(cl_filename)) inFilenames.add(cl_filename);
					String dmp_filename = GuardianActivity.mostRecentDumpfile();
					if (fileValid(dmp_filename)) inFilenames.add(dmp_filename);
					if (inFilenames.isEmpty()) {
						filename = null;
					} else if (inFilenames.size() == 1) {
						filename = inFilenames.get(0);
					} else {
						try {
							// The archive goes to a fixed name in external storage, so each call
							// overwrites the previous one.
							String zipFilename = Environment.getExternalStorageDirectory() + "/LMIlogs.zip";
							zipFiles(inFilenames.toArray(new String[0]), zipFilename);
							filename = zipFilename;
						} catch (IOException ioe) {
							// if anything goes wrong, just use the ignition log
							filename = FileLogger.getFileName();
						}
					}
				}
			}
			String receiverEmail = "feedback@mail.example";
			// One specific package name switches the recipient address.
			if (Controller.getInstance().getPackageName().equals("com.mivilin.ignitionbiglobe.android")) {
				receiverEmail = "support@partner.example";
			}
			// With an existing file, a SEND intent attaches it through a file URI. Otherwise a
			// mailto VIEW intent carries only the URI-encoded subject.
			if (fileValid(filename)) {
				Intent sendMailIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendMailIntent.setType("message/rfc822");
				sendMailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{receiverEmail});
				sendMailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getFeedbackSubject());
				sendMailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"");
				sendMailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
				Controller.getInstance().getContext().startActivity(Intent.createChooser(sendMailIntent, "Email"));
			} else {
				Intent sendMailIntent = new Intent(android.content.Intent.ACTION_VIEW);
				final StringBuilder uri = new StringBuilder("mailto:");
				uri.append(receiverEmail);
				uri.append("?subject=").append(Uri.encode(getFeedbackSubject())); 
				sendMailIntent.setData(Uri.parse(uri.toString()));
				Controller.getInstance().getContext().startActivity(Intent.createChooser(sendMailIntent, "Email"));
			}
		} catch (Exception e2) {
			if(FileLogger.FULL_LOG_ENABLED) logger.e("can't send feedback email", e2);
		}
	}
	
	/**
	 * Returns the connection state. When there is no connection, it also asks the controller to
	 * show a confirmation notification tied to the wireless-settings task.
	 */
	public static boolean checkNetworkConnectionAndShowSettings(Context context) {
		boolean result = checkNetworkConnection(context);
		if (!result) {
			showWirelessSettings();
		}
		return result;
	}
	
	public static void showWirelessSettings() {
		NotificationConfirmData notificationData = new NotificationConfirmData(Messages.LMSG_NO_CONNECTION_OPEN_SETTINGS_CONFIRM_TEXT, Constants.TASK_SHOW_WIRELESS_SETTINGS);
		Controller.getInstance().showNotification(notificationData);	
	}
	/**
	  * Returns http user agent
	  * @return String with the http user agent
	  */
	public static String httpUserAgent() {
		// Built only once, in the form "RAConsole; Ignition Android; version; model(build name);
		// release;". Later changes to any of these values are not reflected.
		if (cachedHttpUserAgent == null) {
			StringBuilder builder = new StringBuilder();
			builder.append("RAConsole; Ignition Android; ");
			builder.append(Controller.getInstance().getVersionName()).append("; ");
			builder.append(Build.MODEL).append("(").append(androidBuild()).append("); ");
			builder.append(Build.VERSION.RELEASE).append(";");
			cachedHttpUserAgent = builder.toString();
		}
		return cachedHttpUserAgent;
	}
	
	/**
	 * Reflects over Build.VERSION_CODES and returns the name of the first public field whose int
	 * value equals the controller's Android version; for example, 11 gives "HONEYCOMB". It returns
	 * "unknown" when no field matches. If loading the class or reading a field throws, it falls
	 * back to the SDK-string check.
	 */
	private static String androidBuild() {
		int targetAndroid = Controller.getInstance().getAndroidVersion();
		try {
			Class<?> klass = Class.forName("android.os.Build$VERSION_CODES", true, ClassLoader.getSystemClassLoader());
			Field arr[] = klass.getFields();
			for (Field f : arr) {
				if (f.getInt(null) == targetAndroid) {
					return f.getName();
				}
			}
		} catch (Exception e) {
			return androidBuildPreDonut();
		}
		return "unknown";
	}
	
	/**
	 * Maps the deprecated SDK strings "1", "2" and "3" to their version names; any other value
	 * yields "unknown".
	 */
	@SuppressWarnings("deprecation")
	private static String androidBuildPreDonut() {
		String build = "unknown";
		if (Build.VERSION.SDK.equals("1")) {
			build = "BASE";
		} else if (Build.VERSION.SDK.equals("2")) {
			build = "BASE_1_1";
		} else if (Build.VERSION.SDK.equals("3")) {
			build = "CUPCAKE";
		}
		return build;
	}

	/**
	 * True when both arguments are null. Two non-null URLs match when protocol, host and path are
	 * equal and either both lack a query or their "&"-separated parameters are equal after
	 * sorting. For example, "a=1&b=2" and "b=2&a=1" sort to the same arrays, while "a=1" against
	 * "a=1&a=1" fails on length. A malformed URL throws inside the try and leaves the result
	 * false.
	 */
	public static boolean areSameURLsWithParametersInDifferentOrder(String url1,String url2){
		boolean sameURL = false;
		if (url1 != null && url2 != null){
			try
			{	         
				URL url_1 = new URL(url1);
				URL url_2 = new URL(url2);
	
				final String URLwithoutQueryStr_1 = url_1.getProtocol()+"://"+url_1.getHost()+url_1.getPath(); //http:||127.0.0.1:51515/
				final String URLwithoutQueryStr_2 = url_2.getProtocol()+"://"+url_2.getHost()+url_2.getPath(); //http:||127.0.0.1:51515/
	
				final String query_str_1 = url_1.getQuery(); //showremote=0&type=1&aff=var
				final String query_str_2 = url_2.getQuery(); //showremote=0&aff=var&type=1
	
				if (URLwithoutQueryStr_1 != null && URLwithoutQueryStr_2 != null && URLwithoutQueryStr_1.equals(URLwithoutQueryStr_2)){
	            
					if (query_str_1 != null && query_str_2 != null){
						final String[] query_s_1 = query_str_1.split("&");//query_s_1[0] == "showremote=0" etc.
						final String[] query_s_2 = query_str_2.split("&");
						if (query_s_1.length == query_s_2.length) {
							sameURL = true;
							Arrays.sort(query_s_1);
							Arrays.sort(query_s_2);
							// The loop stops at the first unequal pair, because sameURL becomes
							// false.
							for (int i = 0; sameURL && i < query_s_1.length; i++){
								sameURL = sameURL && query_s_1[i].equals(query_s_2[i]);
							}
						}
					} else if (query_str_1 == null && query_str_2 == null){
						sameURL = true; 
					} else {
						sameURL = false;
					}
				}
			} catch (Exception e){
	        	
			}
		} else if (url1 == null && url2 == null) {
			sameURL = true;
		} else {
			sameURL = false;
		}
		return sameURL;
	}
	
}
