/*
 * Bridges the Java app to a native connection library through static JNI methods, holding the only
 * Java-side state in a few static fields. createNativeConnectionController builds the native
 * controller from the app version and locale language, then registers a default server connection
 * for it. Server connections are cached by account name plus URL, so a request with index -1
 * reuses an earlier connection number instead of asking native code again. Server URLs resolve in
 * layers: the URL field, then a debug preference for the CLS web service, then another debug
 * preference for the API server. Most operations come as a Java overload that fixes connection
 * index 0 and calls the native overload with the same name.
 */
package com.mivilin.ignition.android.net;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.asynctask.HostLoginTask;
import com.mivilin.ignition.android.preference.ComputerList;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.preference.ProfileList;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.HashMap;

public class IgnitionLib {

	/**
	 * Account name used by the overloads that take no account; it becomes the first half of every
	 * cache key they build.
	 */
	private static final String TEMPORARY_ACCOUNT_NAME = "account1";

	public static String URL_LIVE = "webservice.example";
	public static String URL_MSCROFT = "devhost1.example";
	public static String URL_LMINEXT1 = "devhost2.example";
	public static String URL_LMINEXT2 = "devhost3.example";
	public static String URL_LMICLSDEV = "devhost4.example";

	/**
	 * Read afresh on each getCLSWSServerURL call, so reassigning it changes later lookups only;
	 * cache entries keyed by the old URL stay in the map.
	 */
	public static String URL = URL_LIVE;


	public static void setNativeLog(boolean _value) {
	    setNativeLogging(_value);
	}
	/**
	 * Initializes the native code (DLL)
	 */
	public static native void initialize();

	/**
	 * Sets the NativeLogging on Native part
	 * @param enabled
	 */
	private static native void setNativeLogging(boolean enabled);

	/**
	 * Used unconditionally by the Wake-on-LAN wrappers below, while createNewServerConnection logs
	 * only when FileLogger.FULL_LOG_ENABLED is set.
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger(IgnitionLib.class.getSimpleName());

	public static int getLoginSource() {
        return nGetLoginSource();
    }

    private static native int nGetLoginSource();

    /**
     * Maps accountName + url to the connection number returned by native code, e.g. key
     * "account1webservice.example"; entries are only added or overwritten here, never removed.
     */
    private static HashMap<String, Integer> mServerConnections = new HashMap<String, Integer>();

	/**
	 * Creates a new native ConnectionController object and stores its reference as a long value Returns the created long value's reference
	 * @return	connectionController reference
	 */
	public static long createNativeConnectionController(ConnectionController cc) {
		// Applies the logging flag before the native controller exists, so logging during native
		// creation already follows it.
		FileLogger.setFullLogEnabled(FileLogger.FULL_LOG_ENABLED);

		// The version name must have at least three dot-separated integer parts: "2.5.13" gives 2,
		// 5, 13, while "2.5" throws ArrayIndexOutOfBoundsException and "2.5.13-beta" throws
		// NumberFormatException on the third part.
		String[] versionParts = Controller.getInstance().getVersionName().split("\\.");
		long ptrNativeController = nCreateNativeConnectionController(cc, Integer.parseInt(versionParts[0]), Integer.parseInt(versionParts[1]), Integer.parseInt(versionParts[2]),
		        Controller.getInstance().getCurrentLocale().getLanguage());
		// Index -1 goes through the cache, so a second controller with the same account and URL
		// gets the stored number, not a new native connection; the returned number is discarded
		// here.
		createNewServerConnection(ptrNativeController, -1);
		return ptrNativeController;
	}

	private static native long nCreateNativeConnectionController(ConnectionController cc, int major, int minor, int build, String language);

	// save the java side ConnectionController for callback
	/**
	 * Sets the java side ConnectionController for callback
	 * @param ptrNativeConnectionController
	 * @param cc
	 */
	public static native void setConnectionControllerJava(long ptrNativeConnectionController, ConnectionController cc);

	// //////////////////////////
	// Server connection setup
	// //////////////////////////
	// the non-native connection setup method
	public static int createNewServerConnection(long ptrNativeController, int index) {
		return createNewServerConnection(ptrNativeController, TEMPORARY_ACCOUNT_NAME, index);
	}

	public static int createNewServerConnection(long ptrNativeConnectionController, String _accountName, int index) {
		// The no-argument form is used, so a non-blank debug preference also shows a toast when a
		// context is available.
		String url = getCLSWSServerURL();
		if (FileLogger.FULL_LOG_ENABLED) {
		    IgnitionLib.logger.d("Site URL will be used for connection: " + url);
		}
		return createNewServerConnection(ptrNativeConnectionController, _accountName, url, index);
	}

    public static int createNewServerConnection(long ptrNativeController, int index, String url) {
        return createNewServerConnection(ptrNativeController, TEMPORARY_ACCOUNT_NAME, url, index);
    }

    /**
     * Builds the key by plain concatenation, so different account/URL pairs with the same combined
     * string, such as "a" + "bc" and "ab" + "c", share one entry.
     */
    public static int createNewServerConnection(long ptrNativeConnectionController, String _accountName, String _url, int index) {
        int ret;
        String connectionKey = _accountName + _url;
        Integer retObj = null;
        // Only the -1 sentinel consults the cache; any other index always calls native code and
        // replaces the entry for this key.
        if (index == -1) {
            retObj = mServerConnections.get(connectionKey);
        }
        if (retObj == null) {
            ret = nativeCreateNewServerConnection(ptrNativeConnectionController, _url, index);
            // Whatever value native code returns is stored, so later -1 requests for the same key
            // return it without calling native code.
            mServerConnections.put(connectionKey, ret);
        }
        else {
            ret = retObj.intValue();
        }
        return ret;
    }

    private static native int nativeCreateNewServerConnection(long ptrNativeConnectionController, String _url, int index);


    /**
     * @return defined CLS server url which can be overrided with and edit pref
     */
    public static String getCLSWSServerURL() {
		return getCLSWSServerURL(true);
	}

	/**
	 * A non-blank debug preference wins and is trimmed: "  host.example " becomes "host.example";
	 * null, empty or whitespace-only values leave the URL field in effect.
	 */
	public static String getCLSWSServerURL(boolean toast) {
		String url = URL;
		// The preference is cast to String, so a stored value of another type throws
		// ClassCastException.
		String debugUrl = (String) Controller.getInstance().getPreference("DebugCLSConnectionURL");
		if (debugUrl != null && debugUrl.trim().length() > 0) {
			url = debugUrl.trim();
			Context context = Controller.getInstance().getContext();
			// The toast needs both the flag and a non-null context; the returned URL is the same
			// either way.
			if (toast && context != null) {
				Toast.makeText(context, "Custom CLS server:\n" + url, Toast.LENGTH_SHORT).show();
			}
		}
		return url;
	}	
	
	public static String getCLSAPIServerURL() {
	    return getCLSAPIServerURL(true);
	}
	
	public static String getCLSAPIServerURL(boolean toast) {
		// Starts from the web service URL without its toast, giving the order: API preference,
		// then CLS preference, then the URL field. With only DebugCLSConnectionURL set to
		// "a.example", the result is "a.example".
		String url = getCLSWSServerURL(false);
		String debugConnString = (String) Controller.getInstance().getPreference("DebugConnectionURL");
		if (debugConnString != null && debugConnString.trim().length() > 0) {
			url = debugConnString.trim();
			Context context = Controller.getInstance().getContext();
			if (toast && context != null) {
				Toast.makeText(context, "Custom API server:\n" + url, Toast.LENGTH_SHORT).show();
			}
		}
		return url;
	}

	////////////////////////////////
	// Server connection setup END
	////////////////////////////////
	
	// hands the currently running task to the native side
	public static native void setRunningAsyncTask(long ptrNativeConnectionController, AsyncTask<?,?,?> task);

	///////////////////////////
	// Password change methods
	///////////////////////////
	public static int createPasswordTicket(long ptrNativeConnectionController, String[] _resultTicket) {
		// Like the other one-connection overloads below, this fixes index 0 rather than the -1
		// cache sentinel used at connection setup; the result array is handed to native code
		// unchanged.
		return createPasswordTicket(ptrNativeConnectionController, 0, _resultTicket);
	}

	public static native int createPasswordTicket(long ptrNativeConnectionController, int index, String[] _resultTicket);

	////////////////////////////////
	// Site Eventing methods
	////////////////////////////////
	public static long getActualProfileID(long ptrNativeConnectionController) {
		return getActualProfileID(ptrNativeConnectionController, 0);
	}

	public static native long getActualProfileID(long ptrNativeConnectionController, int index);

	public static int doSiteLogin(long ptrNativeConnectionController) {
		return doSiteLogin(ptrNativeConnectionController, 0);
	}

	public static native int doSiteLogin(long ptrNativeConnectionController, int index);

	/**
	 * These native calls have no index-0 overload, so callers always pass the connection index
	 * themselves.
	 */
	public static native boolean isServerURLInited(long ptrNativeConnectionController, int index);

	public static native Object[] parseCLSLoginParameters(long ptrNativeConnectionController, int index, String parameterString);

	public static native String getCLSLoginURL(long ptrNativeConnectionController, int index, String email, boolean registration, String language, int autologinType, boolean forceCaptcha);

	public static native String getCLSRedirectURL(long ptrNativeConnectionController, int index);

	public static native String getMainSiteHost(long ptrNativeConnectionController, int index);

	public static int getProfileList(long ptrNativeConnectionController, ProfileList _profileList) {
		return getProfileList(ptrNativeConnectionController, 0, _profileList);
	}

	public static native int getProfileList(long ptrNativeConnectionController, int index, ProfileList _profileList);

	public static int getComputerList(long ptrNativeConnectionController, ComputerList _computerList) {
		return getComputerList(ptrNativeConnectionController, 0, _computerList);
	}

	public static native int getComputerList(long ptrNativeConnectionController, int index, ComputerList _computerList);

	public static int getCurrentComputerList(long ptrNativeConnectionController, ComputerList _computerList) {
		return getCurrentComputerList(ptrNativeConnectionController, 0, _computerList);
	}

	public static native int getCurrentComputerList(long ptrNativeConnectionController, int index, ComputerList _computerList);

    public static int logout(long ptrNativeConnectionController) {
        return logout(ptrNativeConnectionController, 0);
    }

    public static native int logout(long ptrNativeConnectionController, int index);

    public static int hostLogout(long ptrNativeConnectionController, long hostID) {
        return hostLogout(ptrNativeConnectionController, 0, hostID);
    }

    public static native int hostLogout(long ptrNativeConnectionController, int index, long hostID);

    public static int ping(long ptrNativeConnectionController) {
        return ping(ptrNativeConnectionController, 0);
    }

    public static native int ping(long ptrNativeConnectionController, int index);

	public static int setActualProfile(long ptrNativeConnectionController, long _profileID) {
		return setActualProfile(ptrNativeConnectionController, 0, _profileID);
	}

	public static native int setActualProfile(long ptrNativeConnectionController, int index, long _profileID);

	/**
	 * Still delegates to its native counterpart at index 0, the same as the non-deprecated
	 * wrappers.
	 */
	@Deprecated
	public static int forgotPassword(long ptrNativeConnectionController, String _email) {
		return forgotPassword(ptrNativeConnectionController, 0, _email);
	}

	@Deprecated
	public static native int forgotPassword(long ptrNativeConnectionController, int index, String _email);

	public static String getErrorDetails(long ptrNativeConnectionController) {
		return getErrorDetails(ptrNativeConnectionController, 0);
	}

	public static native String getErrorDetails(long ptrNativeConnectionController, int index);

	public static String getErrorTicket(long ptrNativeConnectionController) {
		return getErrorTicket(ptrNativeConnectionController, 0);
	}

	public static native String getErrorTicket(long ptrNativeConnectionController, int index);

	////////////////////////////////////
	// Site Eventing methods END
	////////////////////////////////////

	/**
	 * Sets device properties
	 */
	public static native void setDeviceProperties(long ptrNativeConnectionController, String _systemName, int _apiLevel, String _deviceName,
			String _deviceModel, String _deviceSerial, String _totalMemory, String _totalStorage, String _totalInternalStorage, String _totalExternalStorage, String _cpuFrequency, String _wifiMac, String _imei, String _imsi, String _operatorName, String _mccMnc, String _loginDeviceId, String _loginDevicePassword, byte[] _deviceKeyLocale);

   
    /**
     * Returns a byte array of the same type as the last parameter of setDeviceProperties.
     */
    public static native byte[] createDeviceKeyLocale();

	///////////////////////////////
	// CLS methods
	///////////////////////////////
	public static int getHostDetails(long ptrNativeConnectionController, Host hostForDetails) {
		// The Host object goes to native code unchanged; the int result comes straight from the
		// native call.
		return getHostDetails(ptrNativeConnectionController, 0, hostForDetails);
	}

	public static native int getHostDetails(long ptrNativeConnectionController, int index, Host hostForDetails);

	public static long[] wolAreHostOnline(long ptrNativeConnectionController, long[] hostIDList) {
	    // Logs the result length, or -1 when native code returns null, so an empty array (0) and a
	    // null result can be told apart in the log.
	    logger.d("wolAreHostOnline started");
	    long[] result = wolAreHostOnline(ptrNativeConnectionController, 0, hostIDList);
	    logger.d("wolAreHostOnline finished: " + (result != null ? result.length : -1));
	    return result;
	}

	public static native long[] wolAreHostOnline(long ptrNativeConnectionController, int index, long[] hostIDList);

	public static int updateWoLReadyHosts(long ptrNativeConnectionController, long[] wolableHostIDList, ComputerList hostListForUpdate) {
	    logger.d("updateWoLReadyHosts started");
	    // Passes both the host IDs and the list to update to native code at index 0, with log
	    // lines before and after the call.
	    int result = updateWoLReadyHosts(ptrNativeConnectionController, 0, wolableHostIDList, hostListForUpdate);
	    logger.d("updateWoLReadyHosts finished");
	    return result;
	}

	public static native int updateWoLReadyHosts(long ptrNativeConnectionController, int index, long[] wolableHostIDList, ComputerList hostListForUpdate);

	public static int wolWakeUpHost(long ptrNativeConnectionController, long hostId) {
		return wolWakeUpHost(ptrNativeConnectionController, 0, hostId);
	}

	public static native int wolWakeUpHost(long ptrNativeConnectionController, int index, long hostId);

	public static int doHostLogin(long ptrNativeConnectionController, Host host, HostLoginTask loginTask, int trackingType, boolean autoLogin) {
		// The HostLoginTask is passed through to native code along with the tracking type and
		// autologin flag.
		return doHostLogin(ptrNativeConnectionController, 0, host, loginTask, trackingType, autoLogin);
	}

	public static native int doHostLogin(long ptrNativeConnectionController, int index, Host host, HostLoginTask loginTask, int trackingType, boolean autoLogin);

	public static int generateCryptedHostCredentialsForAutologin(long ptrNativeConnectionController, long hostid, String userName, String userPassword, String domainName, String deviceID, byte[] localKey, String[] resultCryptedCredentials) {
		// Credentials, device ID and local key are forwarded unchanged with index 0; the result
		// array is passed to native code as is.
		return generateCryptedHostCredentialsForAutologin(ptrNativeConnectionController, 0, hostid, userName, userPassword, domainName, deviceID, localKey, resultCryptedCredentials);
	}

	public static native int generateCryptedHostCredentialsForAutologin(long ptrNativeConnectionController, int index, long hostid, String userName, String userPassword, String domainName, String deviceID, byte[] localKey, String[] resultCryptedCredentials);

	public static int requestProfileAccess(long ptrNativeConnectionController, long _profileID) {
		// Forwards the profile ID at index 0 and returns the native int result.
		return requestProfileAccess(ptrNativeConnectionController, 0, _profileID);
	}

	public static native int requestProfileAccess(long ptrNativeConnectionController, int index, long _profileID);

	public static native int updateDeviceData(long ptrNativeConnectionController, int index);

	/**
	 * Index-0 convenience form of the native method declared just above; declaration order has no
	 * effect in Java.
	 */
	public static int updateDeviceData(long ptrNativeConnectionController) {
	    return updateDeviceData(ptrNativeConnectionController, 0);
	}
 
////////////////////////
// CLS methods END
////////////////////////	
}
