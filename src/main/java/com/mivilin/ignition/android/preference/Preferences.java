/*
 * Sorts every preference key into one of five groups and routes each read, write, removal and
 * existence check to that group's store: an in-memory session map, the application file, the
 * current account's file, that same file under a host prefix, or the debug file. Host settings are
 * stored as the selected host ID, an underscore and the key, so one account file holds settings
 * for many hosts. The type of a key's entry in DEFAULT_VALUES decides how getValue reads it, and
 * keys with no default always read as null. The three secure host keys are decrypted on read,
 * using an RSA key pair that is itself kept AES-encrypted under a SHA-256 digest of the stored
 * login password and loaded on first need.
 */
package com.mivilin.ignition.android.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import biz.source_code.base64Coder.Base64Coder;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.rc.util.WorkaroundManager;
import com.mivilin.ignition.android.util.CryptTool;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reached through getInstance; the Context given on first use is kept and used to open every
 * preference file until clearInstance drops the instance.
 */
public class Preferences {

	private static FileLogger.Logger logger = FileLogger.getLogger("Preferences");

	/** The Constant PREFERENCE_SUFFIX. */
	public final static String PREFERENCE_SUFFIX = "_prefs";

	/** Names of the application and debug preference sets. */
	private static final String IGNITION_PREFERENCES_NAME = "Ignition" + PREFERENCE_SUFFIX;
	/**
	 * File for DEBUG_PREF_KEYS; wipeDebugPrefs clears it completely.
	 */
	private static final String DEBUG_PREFERENCES_NAME = "Debug" + PREFERENCE_SUFFIX;

	/** singleton instance. */
	private static Preferences instance = null;

	/**
	 * Joins host ID and key when storing host settings; getValue splits on its first occurrence to
	 * get back the bare key, e.g. "7_hostdomain" gives "hostdomain".
	 */
	public static final String SEPARATOR = "_";
	/**
	 * Separates the two Base64 parts of an encrypted secure value, and also prefixes the Base64
	 * AES key kept in "loginpassword".
	 */
	public static final String SECRET_SEPARATOR = "!";

	/**
	 * Opened once in the constructor; setValue returns without writing any file when this is null.
	 */
	private SharedPreferences appPrefs;
	/**
	 * Set by createAccountPrefs and reassigned to each file in turn by wipeAccountPrefs; reads and
	 * writes go through getSharedPreferences instead of this field.
	 */
	private SharedPreferences accountPrefs;

	private Context context;

	/**
	 * Debug keys that do not come from WorkaroundManager; merged into DEBUG_PREF_KEYS below.
	 */
	public static final List<String> DEBUG_NONWORKAROUND_KEYS = Arrays.asList("DebugLogEnabled", "AppLanguage", "SaveCrashdumpsToSDCard", "DebugConnectionURL", "DebugCLSConnectionURL");

	/** Session variables not saved into shared preferences. However session variables could have initial DEFAULT_VALUES. */
	private static final List<String> SESSION_PREF_KEYS = Arrays.asList("AccountEmail", "SelectedHost", "IsHostListInvalid");

	/** Application settings that are not account or host related. Stored into Ignition_prefs. */
	private static final List<String> APPLICATION_PREF_KEYS = new ArrayList<String>(Arrays.asList("loginname", "loginpassword", "loginpassticket", "logindeviceid", "logindevicepassword", "loginremember",
			"AnalyticsInstallReported", "AnalyticsAppFirstRunReported", "AnalyticsAppPurchaseReported", "AnalyticsAppPurchaseReportAllowed", "LastDailyCheckDate", "workarounds_determined",
			"FirstRun", "FirstRunDate", "AppState", "FirstTimeFlowShown", "deviceid", "devicekeylocal", "DevicePropertiesStateHash", "CLSForceCaptcha", "versionWhenSslCertsWereWrittenOut", "previous_crash", "previous_rc_outofmem_crash"));
	static {
		// APPLICATION_PREF_KEYS is wrapped in an ArrayList so that the workaround keys can be
		// appended here; a bare Arrays.asList view would reject addAll.
		APPLICATION_PREF_KEYS.addAll(WorkaroundManager.WORKAROUNDS);
	}

	/**
	 * addAll below needs the list returned here to be modifiable.
	 */
	private static final List<String> DEBUG_PREF_KEYS = WorkaroundManager.debugPrefKeys();
	static {
		DEBUG_PREF_KEYS.addAll(DEBUG_NONWORKAROUND_KEYS);
	}

	/** Account related settings: Stored into [escaped account email]_prefs. */
	private static final List<String> ACCOUNT_PREF_KEYS = Arrays.asList("ShowHints", "ScrollMode", "AlwaysUse", "LeaveBehavior", "key0", "key1");

	/** Host related settings: Stored into [escaped account email]_prefs. */
	private static final List<String> HOST_PREF_KEYS = Arrays.asList("ColorQuality", "Resolution", "Monitor", "WTS", "NetworkSpeed", "ScreenBlank", "KeyLock", "ScreenBlankNotification", "KeyLockNotification",
			"hostloginname", "hostdomain", "hostloginpassword", "hostloginremember", "HostVolume", "RemoteSoundQuality", "hostlogincryptedcred");

	/**
	 * Besides the fallback value, each entry's runtime type (String, Boolean, Integer or Long)
	 * picks the SharedPreferences getter in getValue, so a key must be written with the same type
	 * as its default.
	 */
	private static final Map<String, Object> DEFAULT_VALUES = new HashMap<String, Object>();

	/** Prefs stored encrypted. */
	private static final List<String> SECURE_PREF_KEYS = Arrays.asList("hostloginname", "hostloginpassword", "hostdomain");

	static {
		DEFAULT_VALUES.put("versionWhenSslCertsWereWrittenOut", "");
		DEFAULT_VALUES.put("deviceid", "");
		DEFAULT_VALUES.put("devicekeylocal", "");
		DEFAULT_VALUES.put("AccountEmail", "");
		DEFAULT_VALUES.put("SelectedHost", "");
		DEFAULT_VALUES.put("IsHostListInvalid", false);
		DEFAULT_VALUES.put("loginname", "");
		DEFAULT_VALUES.put("loginpassword", "");
		DEFAULT_VALUES.put("loginpassticket", "");
		DEFAULT_VALUES.put("logindeviceid", "");
		DEFAULT_VALUES.put("logindevicepassword", "");
		DEFAULT_VALUES.put("loginremember", false);
		DEFAULT_VALUES.put("AnalyticsInstallReported", false);
		DEFAULT_VALUES.put("AnalyticsAppFirstRunReported", false);
		DEFAULT_VALUES.put("AnalyticsAppPurchaseReported", false);
		DEFAULT_VALUES.put("AnalyticsAppPurchaseReportAllowed", false);
		// Long default, so callers must store this as a Long; getValue reads it with getLong.
		DEFAULT_VALUES.put("LastDailyCheckDate", 0L);
		DEFAULT_VALUES.put("key0", "");
		DEFAULT_VALUES.put("key1", "");
		DEFAULT_VALUES.put("ShowHints", true);
		DEFAULT_VALUES.put("ScreenBlank", false);
		DEFAULT_VALUES.put("KeyLock", false);
		DEFAULT_VALUES.put("ScreenBlankNotification", false);
		DEFAULT_VALUES.put("KeyLockNotification", false);
		DEFAULT_VALUES.put("ScrollMode", Constants.RC_MODE_MOUSE_CENTER);
		DEFAULT_VALUES.put("ColorQuality", Constants.COLOR_QUALITY_JPEG);
		DEFAULT_VALUES.put("Resolution", "");
		DEFAULT_VALUES.put("Monitor", "");
		DEFAULT_VALUES.put("WTS", "");
		DEFAULT_VALUES.put("NetworkSpeed", Constants.NETWORK_SPEED_AUTO);
		DEFAULT_VALUES.put("hostloginname", "");
		DEFAULT_VALUES.put("hostloginpassword", "");
		DEFAULT_VALUES.put("hostlogincryptedcred", "");
		DEFAULT_VALUES.put("hostdomain", "");
		DEFAULT_VALUES.put("hostloginremember", false);
		DEFAULT_VALUES.put("previous_crash", Boolean.FALSE);
		DEFAULT_VALUES.put("AlwaysUse", false);
		DEFAULT_VALUES.put("LeaveBehavior", Constants.LEAVE_ALWAYS_ASK);
		DEFAULT_VALUES.put("HostVolume", Constants.REMOTE_HOST_DEFAULT_VOLUME);
		DEFAULT_VALUES.put("RemoteSoundQuality", Constants.REMOTESOUND_QUALITY_MEDIUM);
		DEFAULT_VALUES.put("workarounds_determined", "");
		DEFAULT_VALUES.put("DebugLogEnabled", false);
		DEFAULT_VALUES.put("DebugConnectionURL", "");
		DEFAULT_VALUES.put("DebugCLSConnectionURL", "");
		DEFAULT_VALUES.put("AppLanguage", "Automatic");
		DEFAULT_VALUES.put("SaveCrashdumpsToSDCard", false);
		DEFAULT_VALUES.put("FirstRun", true); 
		DEFAULT_VALUES.put("FirstRunDate", 0L);
		// Integer default, so this key is read with getInt.
		DEFAULT_VALUES.put("AppState", -1);
		DEFAULT_VALUES.put("FirstTimeFlowShown", false);
		DEFAULT_VALUES.put("DevicePropertiesStateHash", "");
		DEFAULT_VALUES.put("CLSForceCaptcha", false);
		DEFAULT_VALUES.put("previous_rc_outofmem_crash", Boolean.FALSE);
		// Added last, so a workaround default replaces any entry above with the same key.
		DEFAULT_VALUES.putAll(WorkaroundManager.getDefaults());
	}

	/**
	 * Static, so session values outlive clearInstance and are shared by every instance.
	 */
	private static final Map<String, Object> mSessionParameters = new HashMap<String, Object>();



	/**
	 * Creates the singleton lazily on the first call; later calls ignore their Context argument.
	 */
	public static Preferences getInstance(final Context _context) {
		if (null == instance) {
			instance = new Preferences(_context);
		}
		return instance;
	}

	/**
	 * Only drops the cached instance; session values and DEFAULT_VALUES are static and stay as
	 * they are.
	 */
	public static void clearInstance() {
		instance = null;
	}

	/**
	 * Creates the instance and loads the application preferences.
	 * 
	 * @param _context
	 *            The context the preferences belongs to.
	 */
	private Preferences(final Context _context) {
		context = _context;
		appPrefs = context.getSharedPreferences(IGNITION_PREFERENCES_NAME, Activity.MODE_PRIVATE);
		Editor editor = appPrefs.edit();
		// Commits an empty edit right after opening the application file, as createAccountPrefs
		// does for the account file.
		editor.commit();
	}

	/**
	 * Creates account preferences if an account is selected.
	 */
	public void createAccountPrefs() {
		// Reads the session value, so the account email must be set before this is called or the
		// default is used in the file name.
		String email = (String) getPreference("AccountEmail");

		accountPrefs = context.getSharedPreferences(Util.escapeFileName(email) + PREFERENCE_SUFFIX, Activity.MODE_PRIVATE);
		// trigger creation of the file:
		Editor editor = accountPrefs.edit();
		editor.commit();
	}

	/**
	 * Wipes out host related credentials from all preference files.
	 */
	public void wipeAccountPrefs() {
		// get shared preferences directory of the application, list its items
		File preferencesDirectory = new File(context.getFilesDir().getParentFile(), "shared_prefs");
		// Visits every preference file of the app, application and debug files included, not only
		// account files.
		for (String filename : preferencesDirectory.list()) {
			String preferenceName = null;
			try {
				// remove xml extension from the item name
				int extensionIndex = filename.lastIndexOf(".xml");
				// Names without ".xml" are skipped; e.g. "abc_prefs.xml" opens the set
				// "abc_prefs".
				if (extensionIndex >= 0) {
					preferenceName = filename.substring(0, extensionIndex);
					accountPrefs = context.getSharedPreferences(preferenceName, Activity.MODE_PRIVATE);
					Set<String> keys = accountPrefs.getAll().keySet();
					Editor editor = accountPrefs.edit();
					for (String key : keys) {
						// Suffix match removes the credential keys of every host, since host keys
						// are stored as "<hostID>_<key>".
						if (key.endsWith("hostloginname")
								|| key.endsWith("hostloginpassword") || key.endsWith("hostdomain")
								|| key.endsWith("hostloginremember") || key.endsWith("hostlogincryptedcred")) {
							// will remove host login related credentials from shared preferences
							editor.remove(key);
						}
					}
					editor.commit();
				}
			} catch (Exception e) {
				// A failure on one file is logged and the loop moves on to the next file.
				if (FileLogger.FULL_LOG_ENABLED) {
					logger.e("error clearing credentials for account '" + preferenceName + "'", e);
				}
			}
		}
	}

	/**
	 * The name is escaped the same way setValue and getValue escape it, so this clears the same
	 * file they use.
	 */
	private void wipePrefs(final String prefName) {
		Editor editor = context.getSharedPreferences(Util.escapeFileName(prefName), Activity.MODE_PRIVATE).edit();

		editor.clear();
		editor.commit();
	}

	public void wipeDebugPrefs() {
		wipePrefs(DEBUG_PREFERENCES_NAME);
		// The temporary set is opened by its literal name rather than through wipePrefs.
		Editor editor = context.getSharedPreferences("Temp" + PREFERENCE_SUFFIX, Activity.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Generic set method.
	 * 
	 * @param _key
	 *            The string value can hold every generic key.
	 * @param _value
	 *            The object value can hold every generic value.
	 */
	public void setPreference(String _key, Object _value) {
		// The checks run in a fixed order, so a key listed in two groups goes to the first group
		// that matches.
		if (SESSION_PREF_KEYS.contains(_key)) {
			mSessionParameters.put(_key, _value);
		} else if (APPLICATION_PREF_KEYS.contains(_key)) {
			setValue(IGNITION_PREFERENCES_NAME, _key, _value);
		} else if (ACCOUNT_PREF_KEYS.contains(_key)) {
			String email = (String) getPreference("AccountEmail");
			// The unescaped email is passed on; setValue escapes the whole file name.
			setValue(email + PREFERENCE_SUFFIX, _key, _value);
		} else if (HOST_PREF_KEYS.contains(_key) || _key.startsWith("Resolution")) {
			String email = (String) getPreference("AccountEmail");
			String hostID = (String) getPreference("SelectedHost");
			setValue(email + PREFERENCE_SUFFIX, hostID + SEPARATOR + _key, _value);
		} else if (DEBUG_PREF_KEYS.contains(_key)) {
			setValue(DEBUG_PREFERENCES_NAME, _key, _value);
		} else {
			// Unknown keys are dropped; nothing is written.
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("SET - Preference key not found: " + _key);
			}
		}
	}

	/**
	 * Generic get method.
	 * 
	 * @param _key
	 *            The string value can hold every generic key.
	 * @return The generic object value can hold every generic value.
	 */
	public Object getPreference(String _key) {
		Object value = null;
		if (SESSION_PREF_KEYS.contains(_key)) {
			value = mSessionParameters.get(_key);
			// Session keys fall back to their default until setPreference stores a value.
			if (value == null) {
				value = DEFAULT_VALUES.get(_key);
			}
		} else if (APPLICATION_PREF_KEYS.contains(_key)) {
			value = getValue(IGNITION_PREFERENCES_NAME, "", _key);
		} else if (ACCOUNT_PREF_KEYS.contains(_key)) {
			// This nested call hits the session branch, so it never recurses further.
			String email = (String) getPreference("AccountEmail");
			value = getValue(email + PREFERENCE_SUFFIX, "", _key);
		} else if (HOST_PREF_KEYS.contains(_key) || _key.startsWith("Resolution")) {
			String email = (String) getPreference("AccountEmail");
			String hostID = (String) getPreference("SelectedHost");
			// The host ID plus separator is passed as a prefix that getValue puts in front of the
			// key.
			value = getValue(email + PREFERENCE_SUFFIX, hostID + SEPARATOR, _key);
		} else if (DEBUG_PREF_KEYS.contains(_key)) {
			value = getValue(DEBUG_PREFERENCES_NAME, "", _key);
		} else {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("GET - Preference key not found: " + _key);
			}
		}
		// Null for keys in no group.
		return value;
	}

	/**
	 * Removes a value from shared preferences.
	 * 
	 * @param _key
	 *            The key of the value to be removed.
	 */
	public void removePreference(String _key) {
		if (SESSION_PREF_KEYS.contains(_key)) {
			mSessionParameters.remove(_key);
		} else if (APPLICATION_PREF_KEYS.contains(_key)) {
			removePreference(IGNITION_PREFERENCES_NAME, _key);
		} else if (ACCOUNT_PREF_KEYS.contains(_key)) {
			// Follows the same routing as setPreference, so the removed entry is the one that
			// getPreference reads.
			String email = (String) getPreference("AccountEmail");
			removePreference(email + PREFERENCE_SUFFIX, _key);
		} else if (HOST_PREF_KEYS.contains(_key) || _key.startsWith("Resolution")) {
			String email = (String) getPreference("AccountEmail");
			String hostID = (String) getPreference("SelectedHost");
			removePreference(email + PREFERENCE_SUFFIX, hostID + SEPARATOR + _key);
		} else if (DEBUG_PREF_KEYS.contains(_key)) {
			removePreference(DEBUG_PREFERENCES_NAME, _key);
		} else {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("REMOVE - Preference key not found: " + _key);
			}
		}
	}

	/**
	 * Removes a value from shared preferences.
	 * 
	 * @param _prefName
	 * @param _key
	 */
	private void removePreference(String _prefName, String _key) {
		// The name is escaped here, matching setValue, so callers pass the raw "<email>_prefs"
		// name.
		SharedPreferences prefs = context.getSharedPreferences(Util.escapeFileName(_prefName), Activity.MODE_PRIVATE);

		if (prefs != null) {
			Editor editor = prefs.edit();
			editor.remove(_key);
			editor.commit();
		} else {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("REMOVE - " + _prefName + " preference set is null!");
			}
		}
	}

	/**
	 * Starts from the default and replaces it with the stored value only when the full key
	 * "_holderName + _key" is present.
	 */
	private Object getValue(String _prefName, String _holderName, String _key) {
		SharedPreferences prefs = context.getSharedPreferences(Util.escapeFileName(_prefName), Activity.MODE_PRIVATE);

		Object value = null;
		if (null == prefs) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("GET - " + _prefName + " preference set is null!");
			}
			return value;
		}

		// The default is returned unchanged when the key is not stored. Every "Resolution_<n>"
		// shares the default of "Resolution".
		value = DEFAULT_VALUES.get(_key.startsWith("Resolution") ? "Resolution" : _key);

		// E.g. holder "7_" and key "hostdomain" give the stored key "7_hostdomain".
		String prefKey = _holderName + _key;

		// A key with no default keeps value null, so its stored value is never read.
		if (prefs.contains(prefKey)) {
			if (value instanceof String) {
				value = prefs.getString(prefKey, (String) value);

				// Split limit 2 keeps everything after the first separator, e.g. "7_hostloginname"
				// gives ["7", "hostloginname"], and an unprefixed key gives one part, the key
				// itself.
				String[] expKey = prefKey.split(SEPARATOR, 2);
				String clearKey = expKey[expKey.length - 1];

				// secure prefs are stored encrypted
				if (SECURE_PREF_KEYS.contains(clearKey) && value != DEFAULT_VALUES.get(_key)) {
					// A value with a separator gives two parts (RSA-encrypted AES key,
					// AES-encrypted value); one without gives a single part.
					String[] expSecret = ((String) value).split(SECRET_SEPARATOR, 2);
					if (expSecret.length == 2) {
						// The key pair is loaded only on the first two-part value and then cached
						// in the fields.
						if (privateRSAKey == null) {
							loadRSAKeys();
						}
						if( privateRSAKey != null ) {
							// Versions 3.x
							byte[] rsaCryptedAESKey = Base64Coder.decode(expSecret[0]); 
							// Decrypts the AES key with the private RSA key, then fixes its length
							// before use.
							byte[] aesKey = CryptTool.decryptBytes("RSA", rsaCryptedAESKey, privateRSAKey);
							aesKey = CryptTool.fixAesKeyLength(aesKey);
							byte[] valueAESCrypted = Base64Coder.decode(expSecret[1]); 
							// The decrypted bytes are turned into a String with the platform
							// default charset.
							byte[] valueBytes = CryptTool.decryptAES(valueAESCrypted, aesKey);
							value = new String(valueBytes);
							logger.i("IGNA V3 crypted value readed.");
						} else {													
							// the RSA keys could not be loaded
							value = DEFAULT_VALUES.get(_key);
						}
					} else if( expSecret.length == 1 && expSecret[0] != null) {
						// Versions 2.x
						String secretDecryptedWithFallback = CryptTool.decryptAESWithOldPersistKey(expSecret[0]);
						// When the fallback key cannot decrypt it, the stored text is returned as
						// it is.
						if( secretDecryptedWithFallback == null ) {
							value = expSecret[0];
						} else {
							logger.i("IGNA V2 crypted value readed.");
							value = secretDecryptedWithFallback;
						}
					} else {
						// Any other split result falls back to the default.
						value = DEFAULT_VALUES.get(_key);
					}
				}
			} else if (value instanceof Boolean) {
				// Non-string types are read directly, with the default as fallback.
				value = prefs.getBoolean(prefKey, (Boolean) value);
			} else if (value instanceof Integer) {
				value = prefs.getInt(prefKey, (Integer) value);
			} else if (value instanceof Long) {
				value = prefs.getLong(prefKey, (Long) value);
			}
		}

		return value;
	}

	/**
	 * True if a value is stored for the given key.
	 * 
	 * @param _key
	 *            the key to look for
	 */
	public boolean isKeyExists(String _key) {
		boolean returnValue = false;
		if (SESSION_PREF_KEYS.contains(_key)) {
			// Checks only values set in this session; a session default alone does not count.
			returnValue = mSessionParameters.containsKey(_key);
		} else if (APPLICATION_PREF_KEYS.contains(_key)) {
			returnValue = isKeyExists(IGNITION_PREFERENCES_NAME, _key);
		} else if (ACCOUNT_PREF_KEYS.contains(_key)) {
			String email = (String) getPreference("AccountEmail");
			returnValue = isKeyExists(email + PREFERENCE_SUFFIX, _key);
		} else if (HOST_PREF_KEYS.contains(_key) || _key.startsWith("Resolution")) {
			String email = (String) getPreference("AccountEmail");
			String hostID = (String) getPreference("SelectedHost");
			// Checks the prefixed key, so it answers for the currently selected host only.
			returnValue = isKeyExists(email + PREFERENCE_SUFFIX, hostID + SEPARATOR + _key);
		} else if (DEBUG_PREF_KEYS.contains(_key)) {
			returnValue = isKeyExists(DEBUG_PREFERENCES_NAME, _key);
		} else {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("CONTAINS - Preference key not found: " + _key);
			}
		}
		return returnValue;
	}

	/**
	 * Matches bare key names only, not host-prefixed ones; null gives false.
	 */
	public boolean isKeySecure(String _key) {
		return _key != null ? SECURE_PREF_KEYS.contains(_key) : false;
	}

	private boolean isKeyExists(String _prefName, String _key) {
		boolean exists = false;
		SharedPreferences prefs = context.getSharedPreferences(Util.escapeFileName(_prefName), Activity.MODE_PRIVATE);
		if (prefs != null) {
			exists = prefs.contains(_key);
		} else {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("CONTAINS - " + _prefName + " preference set is null!");
			}
		}
		return exists;
	}

	/**
	 * Sets the given value to the given key.
	 * 
	 * @param _prefName
	 * 
	 * @param _key
	 * 
	 * @param _value
	 */
	private void setValue(String _prefName, String _key, Object _value) {
		// The file is opened by escaped name, the same as getValue uses.
		SharedPreferences prefs = context.getSharedPreferences(Util.escapeFileName(_prefName), Activity.MODE_PRIVATE);

		if (null == appPrefs) {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.e("SET - " + _prefName + " preference set is null!");
			}
			return;
		}

		Editor editor = prefs.edit();

		// Values of any other type, and null, put nothing; the commit below then changes nothing.
		if (_value instanceof String) {
			editor.putString(_key, (String) _value);
		} else if (_value instanceof Boolean) {
			editor.putBoolean(_key, (Boolean) _value);
		} else if (_value instanceof Integer) {
			editor.putInt(_key, (Integer) _value);
		} else if (_value instanceof Long) {
			editor.putLong(_key, (Long) _value);
		}

		editor.commit();
	}

	/**
	 * Cached after loadRSAKeys succeeds; getValue reuses them for every later secure read.
	 */
	private PrivateKey privateRSAKey = null;
	private PublicKey publicRSAKey = null;

	/**
	 * Generates an encryption key from the plain text application password and stores the result.
	 * 
	 * @param _sitePasswordPlainText
	 *            The site password as plain text.
	 * @return The AES key which could be used to decrypt 3.x crypted data.
	 */
	public byte[] encryptAndStoreLegacySitePassword(String _sitePasswordPlainText) {
		// The AES key is the SHA-256 digest of the plain password, so the same password always
		// yields the same key.
		byte[] aesKey = CryptTool.getMessageDigest(_sitePasswordPlainText, CryptTool.DIGEST_ALGORITHM_SHA256);
		// encodeLines splits its output into lines, so the newlines are dropped to keep one token.
		String aesKeyBase64 = Base64Coder.encodeLines(aesKey).replace("\n", "");

		// store into shared pref
		this.setPreference("loginpassword", SECRET_SEPARATOR + aesKeyBase64);

		return aesKey;
	}

	public boolean loadRSAKeys() {
		// Never null here: an unset value reads as the "" default.
		String savedPassword = (String) this.getPreference("loginpassword");
		if (!"".equals(savedPassword)) {
			byte[] aesKey;
			// A leading "!" marks the stored Base64 AES key; any other value is treated as the
			// plain password and is hashed and rewritten as a side effect.
			if( savedPassword.startsWith(SECRET_SEPARATOR) ) {
				// 3.x stores the prefix and the base64 encoded key in the loginpassword field
				aesKey = Base64Coder.decode( savedPassword.substring(1) );
			} else {
				// 2.x store the plain text data into this field.
				aesKey = this.encryptAndStoreLegacySitePassword(savedPassword);
			}
			if (aesKey != null ) {
				// Returns false when no password is stored.
				return loadRSAKeys(aesKey);
			}
		}
		return false;
	}
	
	private boolean loadRSAKeys(byte[] _aesKey) {
		boolean loaded = false;

		// key1 holds the Base64 public key and key0 the Base64, AES-encrypted private key.
		String base64CodedPubKey = (String) this.getPreference("key1");
		String base64CodedPrivKey = (String) this.getPreference("key0");

		// An empty private key returns false and leaves both cached keys as they were.
		if (base64CodedPrivKey.length() > 0) {
			byte[] cryptedPrivateKeyBytes = Base64Coder.decode(base64CodedPrivKey);
			// The private key bytes are decrypted with the AES key derived from the login
			// password.
			byte[] privateKeyBytes = CryptTool.decryptAES(cryptedPrivateKeyBytes, _aesKey);
			
			publicRSAKey = CryptTool.createRSAPublicKeyFromBytes(Base64Coder.decode(base64CodedPubKey));
			privateRSAKey = CryptTool.createRSAPrivateKeyFromBytes(privateKeyBytes);

			// True only when both keys were created.
			if (publicRSAKey != null && privateRSAKey != null) {
				loaded = true;
			}
		}

		return loaded;
	}

	/**
	 * Changes the shared static map, so the new default applies to every later read of that key.
	 */
	public void setDefaultValue(String key, Object value) {
		DEFAULT_VALUES.put(key,value);
	}

	/*
	 * Removes the RSA keys if no stored host password needs them.
	 * 
	 * return the RSA keypar is removed or not. 
	 */
	public boolean clearRSAKeysIfNotNeed() {
		boolean result = false;
		String email = (String) getPreference("AccountEmail");
		SharedPreferences prefs = context.getSharedPreferences(Util.escapeFileName(email + PREFERENCE_SUFFIX), Activity.MODE_PRIVATE);
		boolean is_rsa_keys_need = false;
		
		// Scans every host entry of the current account's file.
		Set<String> prefKeys = prefs.getAll().keySet();
		for (String key : prefKeys) {
			// Matches stored host keys "<hostID>_hostloginpassword"; one non-empty value is enough
			// to keep the keys.
			if( key.contains("_hostloginpassword")  ) {
				String pwd = prefs.getString(key, "");
				if( pwd.length() > 0 ) {
					is_rsa_keys_need = true;
					break;
				}
			}
		}
		
		if(is_rsa_keys_need == false) {
			// Removes only the stored keys of the current account; privateRSAKey and publicRSAKey
			// stay loaded in memory.
			this.removePreference("key0");
			this.removePreference("key1");
			result = true;
			
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.d("The legacy RSA keypar removed. (There is no more V3 crypted host credential) ");
			}
		}
		
		return result;
	}
	
}
