/*
 * Returns a device identifier by loading a class from a vendor jar on the system framework path
 * through reflection, creating an instance and calling its no-argument GetSerialNumber method.
 * getDeviceID drives the steps and fills the two static fields that getSerialNumber needs, so
 * getSerialNumber must only run after both are set. A failure or null at any step falls back to a
 * random UUID.
 */
package com.calvotor;

import android.util.Log;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.UUID;

public class Licensing
{
	private static final String TAG = "SettingEcControler";

	private static Object mEC;
	private static Method mGetSerialNumber;

	public static final String getDeviceID() {
		String deviceId = null;

		try {
			Class<?> ecClass = getEcClass();

			// getEcClass returns null instead of throwing when the class is missing, and that case
			// takes the random fallback.
			if (ecClass == null) return GetBackupUID();

			try {
				mEC = ecClass.newInstance();
			}
			catch (InstantiationException e) {
				return GetBackupUID();
			}
			catch (IllegalAccessException e) {
				return GetBackupUID();
			}

			Class<?>[] classArray = new Class[0];

			try {
				// The empty parameter array selects the overload with no arguments; when none
				// exists, the empty catch leaves deviceId null so the fallback below applies.
				mGetSerialNumber = ecClass.getMethod("GetSerialNumber", classArray);
				deviceId = getSerialNumber();
			}
			catch (SecurityException e) {
				e.printStackTrace();
				deviceId = null;
			}
			catch (NoSuchMethodException e) {
			}

		}
		catch (MalformedURLException e) {
			e.printStackTrace();
			deviceId = null;
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			deviceId = null;
		}

		if (deviceId == null) {
			return GetBackupUID();
		}

		return deviceId;
	}

	private static String getSerialNumber() {
		Object[] objectArray = new Object[0];

		String serialnumber = null;
		try {
			// A failed invoke or a non-String result is caught here and gives null.
			serialnumber  = (String) mGetSerialNumber.invoke(mEC, objectArray);
		}
		catch (Exception e) {
			Log.e(TAG, "GetSerialNumber fail");
		}

		return serialnumber;
	}

	private static Class<?> getEcClass() throws MalformedURLException, ClassNotFoundException {

		Class<?> cls = null;

		Log.i(TAG, "[getEcClass] ==>");

		URL[] urls;
		URLClassLoader ucl;

		urls = new URL[] {
			new URL("jar:file://"+"system/framework/com.toshiba.ec.jar!/")
		};
		ucl = new URLClassLoader(urls);
		try {
			cls = ucl.loadClass("com.toshiba.ec.EC");
			Log.i(TAG, "[getEcClass] <== " + cls.toString());
		}
		catch (ClassNotFoundException ex) {
			Log.w(TAG, "Exception! " + ex.toString());
			cls = null;
		}

		return cls;
	}

	private static String GetBackupUID() {
		// Each fallback call makes a fresh random UUID, so two fallback calls return different
		// values.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
}
