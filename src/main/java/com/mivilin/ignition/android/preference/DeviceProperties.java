package com.mivilin.ignition.android.preference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * Process-wide singleton of device properties. Every static getter returns "" (or 0) until init
 * has run with a non-null activity.
 */
public class DeviceProperties {

	private static FileLogger.Logger logger = FileLogger
			.getLogger(DeviceProperties.class.getSimpleName());
	
	//Max read from process parameters
	private static int MAX_BYTES_TO_READ_FROM_PROCESS = 4096;
	private static int MAX_TIME_TO_READ_FROM_PROCESS = 2000; //time in millisecond
	
	//One instance
	private static DeviceProperties instance = null;
	
	//Device properties members
	protected String androidVersion;
	protected int androidAPILevel;
	protected int total_storage;
	protected String systemName;
	protected String deviceFingerPrint;
	protected String deviceBrand;
	protected String deviceOEMBrand;
	protected String deviceModel;
	protected String deviceName;
	protected String deviceSerial;
	protected String operatorName;
	protected String imei;
	protected String imsi;
	protected String mccMnc;
	
	//Static device properties members (these doesn't change on runtime (should be read only once))
	protected static int total_memory = -1;
	protected static int total_storage_internal = -1;
	protected static int total_storage_external = -1;
	protected static String deviceWifiMac = "";
	protected static String deviceCPUFreq = "";
	
	//Flag to switch on/off properties collecting (just in case)
	private boolean inited = false;
	
	/**
	 * Default constructor
	 */
	private DeviceProperties(){
		
	}
	
	/**
	 * Get instance of the Singleton
	 * @return Singleton instance
	 */
	public static DeviceProperties getInstance()
	{
		// Lazy creation without synchronization.
		if (instance == null)
		{
			instance = new DeviceProperties();
		}
		return instance;
	}
	
	/**
	 * Calculating a fast md5 hash, which identifies the complete current state of the device (based on colleted properties)
	 * @return Current state hash
	 */
	public String getCurrentStateHash(){
		String result = "";
		// Null fields appear in the string as "null", so a hash taken before init differs from one
		// taken after.
		String stateString = androidVersion + "" + total_storage + deviceFingerPrint + deviceBrand + deviceModel + deviceCPUFreq + mccMnc;
		try{
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(stateString.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            // A byte below 0x10 gives one hex digit, not two, so the result can be shorter than 32
            // characters. Changing this format changes every hash, and hasChanged then reports
            // true against the saved value.
            for (int i=0;i<messageDigest.length;i++)
                hexString.append(Integer.toHexString(0xFF&messageDigest[i]));
            result = hexString.toString();
		} catch (Exception e){
			logger.e(e.toString());
		}
		return result;
	}
	
	/**
	 * Has the device state changed since the properties were last saved?
	 * @return True/False
	 */
	public boolean hasChanged()
	{
		// Always false before init. Also true when no hash was saved yet, because the saved value
		// then reads as "".
		return (isInited() && !getCurrentStateHash().equals(getSavedStateHash()));
	}
	
	/**
	 * Saving current device state to the preferences (about collected properties)
	 */
	public void saveCurrentStateHash(){
		if (isInited())
			Controller.getInstance().setPreference("DevicePropertiesStateHash", getCurrentStateHash());
	}
	
	/**
	 * Getting last saved device state
	 * @return Device state saved string
	 */
	public String getSavedStateHash(){
		String result = "";
		Object object = Controller.getInstance().getPreference("DevicePropertiesStateHash");
		// A missing or non-string preference reads as "".
		if (object!=null && object instanceof String) result = (String)object;
		return result;
	}
	
	/**
	 * Get flag which identifies there is something collected about the device
	 * @return Flag
	 */
	public boolean isInited(){
		return inited;
	}
	
	/**
	 * Initialize device properties which needed to identify device over MiviLin network
	 * @param activity Main activity
	 */
	public void init(Activity activity){
		if (activity == null) { 
			return; 
		}
		// Set before collecting, so values gathered before a failure still count as inited.
		inited = true;

		//Getting system name
		systemName = "Android OS";
		logger.d("System name: " + systemName);

		//Getting Android version
		androidVersion = Build.VERSION.RELEASE;
		logger.d("Android version: " + androidVersion);
		
		//Getting Android API level
		androidAPILevel = Build.VERSION.SDK_INT;
		logger.d("Android API level: " + androidAPILevel);
		
		//Getting device fingerprint
		deviceFingerPrint = Build.FINGERPRINT;
		logger.d("Device fingerprint: " + deviceFingerPrint);
		
		//Getting device brand (manufacturer)
		deviceBrand = Build.MANUFACTURER;	
		logger.d("Device manufacturer (brand): " + Build.MANUFACTURER);
		
		//Getting device OEM brand
		deviceOEMBrand = Build.BRAND;		
		logger.d("Device OEM brand: " + deviceOEMBrand);
		
		//Getting device model (needs to remove manufacturer name if doubled)
		deviceModel = Build.MODEL;
		// Drops the brand and everything before it from the model. For example, brand "Foo" and
		// model "FOO Bar 2" give "Bar 2".
		if (deviceModel.toLowerCase().contains(deviceBrand.toLowerCase()))
		{
			deviceModel = deviceModel.substring(deviceModel.toLowerCase().indexOf(deviceBrand.toLowerCase()) + deviceBrand.length()).trim();
		}
		logger.d("Device model: " + deviceModel);
		
		//Getting device serial (need to specify API level to bypass error on old devices)
		deviceSerial = (Build.VERSION.SDK_INT < 9 ? "" : retrieveSerial());
		logger.d("Device serial: " + deviceSerial);
		
		//Getting total RAM size
		if (total_memory == -1)
		{
			// Set to 0 first so that this read is not attempted again on later init calls, even
			// after a failure.
			total_memory = 0;
			ActivityManager activityManager = (ActivityManager)activity.getSystemService( Context.ACTIVITY_SERVICE );
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(mi);
	    
			java.io.InputStream in=null; 

			try{ 
				String memString = "";
				
				String[] args = {"/system/bin/cat", "/proc/meminfo"};
				ProcessBuilder cmd = new ProcessBuilder(args); 
				Process process = cmd.start(); 
				in = process.getInputStream(); 
				byte[] re = new byte[1024];
				int read_sum = 0;				
				long start_time = System.currentTimeMillis();
				boolean exit;
				// Stops at end of stream, after more than 4096 bytes, or after 2000 ms. The time
				// is only checked after a read returns.
				do {
					int read = in.read(re);
					exit = (read == -1);
					if (!exit) {
						if(read > 0) {
							memString += new String(re);
							read_sum += read;
						}
						exit = (read_sum > MAX_BYTES_TO_READ_FROM_PROCESS) || 
								(System.currentTimeMillis() - start_time > MAX_TIME_TO_READ_FROM_PROCESS);
					}
				} while(!exit);
				in.close(); 
				
				int i = memString.toLowerCase().indexOf("memtotal:");
				if (i > -1){
					memString = memString.substring(i);
				}
				
				// A line like "MemTotal:   2048000 kB" splits into "MemTotal:", "2048000" and the
				// rest. The kB branch below then gives 2048000 / 1024 = 2000 MB.
				String[] parts = memString.split("[ ]+",3);
				if (parts.length > 1)
					total_memory = Integer.parseInt(parts[1]);
				
				
				if (parts.length > 2 && parts[2].toLowerCase().startsWith("kb"))
					total_memory /= 1024;
				
				if (parts.length > 2 && parts[2].toLowerCase().startsWith("b"))
					total_memory = (total_memory/1024)/1024;
				
			} catch(IOException ex){ 
				logger.w(ex.toString());
				// If the process cannot be started or read, the Java runtime's total memory in MB
				// is used instead.
				total_memory = (int)((Runtime.getRuntime().totalMemory() / 1024)/1024);
			} 
		}
		logger.d("Total RAM: " + total_memory + "MBs");
		 
		//Getting total storage
		if (total_storage_internal == -1 || total_storage_external == -1) 
		{
			total_storage_internal = 0;
			total_storage_external = 0;
			
			StatFs statFs;
			try{
				// Internal
				statFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
				long block_size = statFs.getBlockSize();
				long total_blocks = statFs.getBlockCount();
				// Bytes converted to MB. For example, 4096-byte blocks × 262144 blocks = 1024 MB.
				total_storage_internal = (int)((block_size*total_blocks)/1024/1024);
				
				// External
				String state = Environment.getExternalStorageState(); 
				// External storage is counted only when it is mounted read-write or read-only.
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
				{
					statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
					block_size = statFs.getBlockSize();
					total_blocks = statFs.getBlockCount();
					total_storage_external = (int)((block_size*total_blocks)/1024/1024);
				}
			} catch (Exception ex) {
				logger.w(ex.toString());
			}
		}
		// Recomputed on every init from the cached values.
		total_storage = total_storage_internal + total_storage_external;
		logger.d("Total storage: " + total_storage + "MBs");
		logger.d("Total internal storage: " + total_storage_internal + "MBs");
		logger.d("Total extarnal storage: " + total_storage_external + "MBs");
		
		
		/* CPU freq - read from the device (/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq) */
		if (deviceCPUFreq==null || deviceCPUFreq.equals("")) {
			deviceCPUFreq = "";
			
			try{
				String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
				ProcessBuilder cmd = new ProcessBuilder(args); 
				Process process = cmd.start();
				InputStream in = process.getInputStream(); 
				byte[] re = new byte[1024];
				int read_sum = 0;				
				long start_time = System.currentTimeMillis();
				boolean exit;
				do {
					int read = in.read(re);
					exit = (read == -1);
					if (!exit) {
						if(read > 0) {
							deviceCPUFreq += new String(re);
							read_sum += read;
						}
						exit = (read_sum > MAX_BYTES_TO_READ_FROM_PROCESS) || 
								(System.currentTimeMillis() - start_time > MAX_TIME_TO_READ_FROM_PROCESS);
					}
				} while(!exit);
				in.close(); 
				deviceCPUFreq = deviceCPUFreq.trim();
				
				// This is needed, because sometimes result string contains rubbish
				if (deviceCPUFreq.length() <= 8){
					int freq = Integer.parseInt(deviceCPUFreq);
					while(freq > 99000){
						freq /= 1000;
					}
					deviceCPUFreq = Integer.toString(freq);
				} else {
					deviceCPUFreq = "";
				}
			} catch (Exception ex){
				deviceCPUFreq = "";
				logger.w(ex.toString());
			}
		}
		
		logger.d("CPU freq: " + deviceCPUFreq + "MHz");
		
		//Getting WIFI mac
		if (deviceWifiMac==null || deviceWifiMac.equals("")) {
			deviceWifiMac = "";
			try {
				WifiManager wifi = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
				deviceWifiMac = wifi.getConnectionInfo().getMacAddress();
			} catch (Exception ex) {
				logger.w(ex.toString());
			}
			// getMacAddress can return null. The value is kept as "" so the length checks below do
			// not fail.
			if (deviceWifiMac==null) deviceWifiMac = "";
			
			logger.d("Wifi MAC is: " + deviceWifiMac);
		}
		
		
		/* Getting telephony properties */
		operatorName = "";
		mccMnc = "";
		imei = "";
		imsi = "";
		try {
			TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			operatorName = manager.getNetworkOperatorName();
			
			mccMnc = manager.getNetworkOperator();
			// MCC-MNC is 5 or 6 digits; separate the 3 digit MCC from the MNC with '-'
	        if (mccMnc!=null && mccMnc.length()>3)
	        	mccMnc = mccMnc.substring(0, 3) + "-" + mccMnc.substring(3);
			else mccMnc = ""; 
			
			// If any telephony call throws, the fields after it keep their "" defaults.
			imsi = manager.getSubscriberId();
			if (imsi==null) { 
				imsi = "";
			}
			
			imei = manager.getDeviceId();
			if (imei==null) { 
				imei = "";
			}
			
		} catch (Exception ex){
			logger.w(ex.toString());
		}
		logger.d("Network provider (operator or carrier) name is: " + operatorName);
		logger.d("Network MCC-MNC: " + mccMnc);
		logger.d("Device IMEI: " + imei);
		logger.d("Device IMSI: " + imsi);
		
		
		//We need a device name identifier here
		deviceName = getDeviceBrandAndModel();
		if (deviceSerial.length() > 0) {
			deviceName += " (" + deviceSerial + ")";
		} else {
			if (imei.length() > 0) {
				deviceName += " (IMEI: " + imei + ")";
			} else {
				if (imsi.length() > 0) {
					deviceName += " (IMSI: " + imsi + ")";
				} else {
					if (deviceWifiMac.length() > 0) {
						deviceName += " (Wifi MAC: " + deviceWifiMac + ")";
					}
				}
			}
		}
		
		
		logger.d("Device name: " + deviceName);
		
		
		// We should check here if the wifimac is hex number (we should convert it to decimal string)
		if (deviceWifiMac.indexOf(":")>-1) {
			try {
				deviceWifiMac = deviceWifiMac.replace(":", "");
				deviceWifiMac = deviceWifiMac.replace(".", "");
				deviceWifiMac = deviceWifiMac.replace("-", "");
				// We need to check if 0 is the first character in the string as java hex to decimal conversion does not work correctly in this case.  
				while (deviceWifiMac.startsWith("0")) {
					deviceWifiMac = deviceWifiMac.substring(1);
				}
				deviceWifiMac = Long.toString(Long.parseLong(deviceWifiMac, 16));
			} catch (Exception ex) {
				logger.e(ex.toString());
				deviceWifiMac = "";
			}
		}
	}
	
	/**
	 * Retrieve serial, but it's low targeted SDK version to better support low SDK versions
	 * @return Serial
	 */
	@TargetApi(9) private String retrieveSerial(){
		return Build.SERIAL;
	}

	/**
	 * Get/Generate device ID (MiviLin API requires this)
	 * Where: activity is the main activity
	 * @return Device ID
	 */	
	public String retrieveAndroidID(Activity activity){
		
		// Returns "" when activity is null. Otherwise the ID is stored under "deviceid", so later
		// calls return the same value.
		String androidID = "";
		
		if (activity != null) {
			androidID = (String)Controller.getInstance().getPreference("deviceid");		
			
			if (androidID == null || androidID.length() < 1)
			{
				// Above version 8 the ID is Settings.Secure.ANDROID_ID. Otherwise it is a random
				// UUID.
				if (Controller.getInstance().getAndroidVersion() > 8) {
					androidID = Settings.Secure.getString (activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);			
				} else
				{
					androidID = UUID.randomUUID().toString();
				}
				
				Controller.getInstance().setPreference("deviceid", androidID);
			}
		}
		
		return androidID;
	}

	private static String toUpperCaseFirstChar(String string){
		String result = string;
		if (string.length()>0){
			// Upper-cases only the first character. An empty string is returned unchanged.
			result = string.substring(0, 1).toUpperCase() + (string.length()>1 ? string.substring(1) : "");
		}
		return result; 
	}
	
	
	/**
	 * Getting Android version of the device
	 * @return
	 */
	public static String getAndroidVersion(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = getInstance().androidVersion;
		}
		
		return result;
	}
	
	/**
	 * Getting Android API level
	 * @return
	 */
	public static int getAndroidAPILevel(){
		int result = 0;
		
		if(getInstance().isInited()) {
			result = getInstance().androidAPILevel;
		}
		
		return result;
	}
	
	/**
	 * Getting RAM size (in MBs) of the device
	 * @return
	 */
	public static String getTotalMemory(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = Integer.toString(getInstance().total_memory);
		}
		
		return result;
	}
	
	/**
	 * 
	 * Getting total (internal + external) storage size (in MBs) of the device
	 * @return
	 */
	public static String getTotalStorage(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = Integer.toString(getInstance().total_storage);
		}
		
		return result;
	}
	
	/**
	 * Getting internal storage size (in MBs) of the device
	 * @return
	 */
	public static String getTotalInternalStorage(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = Integer.toString(getInstance().total_storage_internal);
		}
		
		return result;
	}
	
	/**
	 * Getting external storage size (in MBs) of the device
	 * @return
	 */
	public static String getTotalExternalStorage(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = Integer.toString(getInstance().total_storage_external);
		}
		
		return result;
	}
	
	/**
	 * Getting system name of the device
	 * @return System name - always Android OS
	 */
	public static String getSystemName(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = getInstance().systemName;
		}
		
		return result;
	}
	
	/**
	 * Getting device fingerprint
	 * @return
	 */
	public static String getDeviceFingerPrint(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = getInstance().deviceFingerPrint;
		}
		
		return result;
	}

	/**
	 * Getting manufacturer name of the device (UPPERCASE)
	 * @return
	 */
	public static String getDeviceBrand(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = getInstance().deviceBrand.toUpperCase();
		}
		
		return result;
	}
	
	/**
	 * Getting device model - without the same string as device brand
	 * @return
	 */
	public static String getDeviceModel(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = toUpperCaseFirstChar(getInstance().deviceModel);
		}
		
		return result;
	}
	
	/**
	 * Getting device name (brand + model + unique ID)
	 * @return
	 */
	public static String getDeviceName(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = toUpperCaseFirstChar(getInstance().deviceName);
		}
		
		return result;
	}
	
	/**
	 * Getting "brand" and "model" strings as one
	 * @return
	 */
	public static String getDeviceBrandAndModel(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = getDeviceBrand() + " " + getDeviceModel();
		}
		
		return result;
	}
	
	/**
	 * Getting serial number from the device
	 * @return
	 */
	public static String getDeviceSerial(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = getInstance().deviceSerial;
		}
		
		return result;
	}
	
	/**
	 * Get WiFi's MAC address collected by init (as decimal string when it was read in hex form)
	 * @return
	 */
	public static String getDeviceWifiMac(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = getInstance().deviceWifiMac;
		}
		
		return result;
	}
	
	/**
	 * Get CPU max frequency (in MHZ).
	 * @return
	 */
	public static String getDeviceCPUFreq(){
		String result = "";
		if (getInstance().isInited()) {
			result = getInstance().deviceCPUFreq;
		}
		
		return result;
	}
	
	/**
	 * Getting name of the operator of the network, to where device is attached (name of the telephony network operator)
	 * @return
	 */
	public static String getOperatorName(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = getInstance().operatorName;
		}
		
		return result;		
	}
	
	/**
	 * Getting IMEI of the device
	 * @return
	 */
	public static String getImei(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = getInstance().imei;
		}
		
		return result;		
	}
	
	/**
	 * Getting IMSI of SIM card
	 * @return
	 */
	public static String getImsi(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = getInstance().imsi;
		}
		
		return result;		
	}
	
	/**
	 * Getting MCC and MNC of the device to where telephone is attached (network operator)
	 * @return
	 */
	public static String getMccMnc(){
		String result = "";
		
		if(getInstance().isInited()) {
			result = getInstance().mccMnc;
		}
		
		return result;		
	}
}
