/*
 * Holds everything known about one remote host: its status, service type, identity, contact
 * details, timestamps, group, wake-on-LAN flags and login options. A host is built in one of two
 * ways: getHostInfo parses a positional string array, or the instance is filled field by field
 * through setters tagged with TableSetter field names. Numeric status and service codes are turned
 * into display strings; status goes through a lookup map, and service type comes either from an
 * array index during parsing or from the product and subscription setters. Date strings pass
 * through parseDate, which tries four shared UTC formatters in turn under one lock. Equality is
 * delegated to HostComplexComparator.
 */
package com.mivilin.ignition.android.preference;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.util.FileLogger;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Contains all available information about an ignition host
 */
public class Host implements Serializable {

	private static final long serialVersionUID = 8959586277737783399L;

	/** String for unknown service type  */
	public static final String ServiceTypeUnknown = "Unknown";
	/** String values for all service types */
	public static final String[] ServiceTypeArray = new String[] {
		"MiviLin Pro Trial",
		"MiviLin Pro",
		"MiviLin Pro",
		"MiviLin Pro",
		"Hourly",
		"Bandwidth based",
		"MiviLin Pro",
		"MiviLin Pro",
		"MiviLin Free",
		"MiviLin Pro Trial",
	};

	/** Host status OFFLINE */
	public static final int STATE_OFFLINE = 0;
	/** Host status ONLINE */
	public static final int STATE_ONLINE = 1;
	/** Host status EXPIRED */
	public static final int STATE_EXPIRED = 2;
	/** Host status BANNED */
	public static final int STATE_BANNED = 3;
	/** Host status IN SESSION */
	public static final int STATE_INSESSION = 4;
	/** Host status DELETED */
	public static final int STATE_DELETED = 99;
	/** Host status UNUSED */
	public static final int STATE_UNUSED = 255;
	
	/**
	 * Gives each STATE_ code its display label for getHostStatus; a code missing from the map,
	 * such as 5, falls back to "Unknown" there.
	 */
	private static final Map<Integer, String> hostStatusMap = new LinkedHashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;
		{
			this.put(STATE_OFFLINE, "Offline");
			this.put(STATE_ONLINE, "Online");
			this.put(STATE_EXPIRED, "Expired");
			this.put(STATE_BANNED, "Banned");
			this.put(STATE_INSESSION, "In session");
			this.put(STATE_DELETED, "Deleted");
			this.put(STATE_UNUSED, "Unused");
		}
	};

	/**
	 * Constant for the subscription trial type
	 */
	private static final int SUBSCRIPTION_TRIAL = 1;

	/**
	 * Constant for the product free type
	 */
	private static final int PRODUCT_FREE = 1;

	/**
	 * Values that composeServiceTypeString assigns; they match entries of ServiceTypeArray, so
	 * both routes produce the same labels.
	 */
	private static final String PRODUCT_TYPE_API_FREE = "MiviLin Free";
	private static final String PRODUCT_TYPE_API_PRO = "MiviLin Pro";
	private static final String PRODUCT_TYPE_API_PRO_TRIAL = "MiviLin Pro Trial";

	private static FileLogger.Logger logger = FileLogger.getLogger("Host");

	// This is the Status of the Host (0: Offline, 1: Online, 2: Expired, 3: Banned, 4: InSession)
	public int hostStatus = 0;
	/**
	 * Stays in step with hostStatus only when setHostStatus or parseHostInfo writes the status;
	 * direct writes to the public int leave it stale.
	 */
	public String hostStatusString;
	/**
	 * Set only by parseHostInfo, where it is used as an index into ServiceTypeArray.
	 */
	public int serviceType = 0;
	public String serviceTypeString;

	public String hostId = null;
	public String hostName = null;
	public String hostDescription = null;
	public String email = null;
	public String hostIp = null;
	/**
	 * Epoch milliseconds when set through the date setters; parseHostInfo stores the array's long
	 * value as is.
	 */
	public long lastOnline = 0;
	public long lastUsed = 0;
	public long licenseExpires = 0;
	
	public int groupId = 0;
	public String groupName = null;
	
	/**
	 * Static, so every instance shares it; it holds the encoded build-number text while
	 * parseHostInfo runs.
	 */
	private static String parseTemp = "";
	private long buildNumber = 0;
	private boolean wolable = false;
	
	private boolean wolReady = false;

	private long offlineSeconds = 0;

	/**
	 * Only this 12-hour AM/PM format is pinned to the US locale; all four parse as UTC.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aaa", Locale.US);
	private static final SimpleDateFormat dateFormat24 = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
	private static final SimpleDateFormat dateFormatDots24 = new SimpleDateFormat("yyyy.MM.dd. HH:mm:ss");
	private static final SimpleDateFormat dateFormat24YearFirst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static {
		TimeZone timezone = TimeZone.getTimeZone("UTC");

		dateFormat.setTimeZone(timezone);
		dateFormat24.setTimeZone(timezone);
		dateFormatDots24.setTimeZone(timezone);
		dateFormat24YearFirst.setTimeZone(timezone);
		// Only the year-first format is strict, so an out-of-range month or day makes it fail
		// instead of rolling over, and parseDate moves on to the next format.
		dateFormat24YearFirst.setLenient(false);
	}

	/**
	 * Time of the last wake-up command sent to this host, in milliseconds
	*/
	private long wolLastCommandTime = 0;

	/**
	 * Kept in 0..5 by setSubscriptionType; together with productType it decides serviceTypeString.
	 */
	private int subscription = 0;

	private int productType = 0;
	
	/**
	 * See {@link #getLoginType()} <br>
	 * See {@link #setLoginType(int)}
	 */
	private int LMIIGN_LoginType = Constants.LMIIGNLOGIN_TYPE_NONE;
	/**
	 * Login domains offered for this host
	 */
	private ArrayList<DomainOption> loginDomains;
	/**
	 * See {@link #getLoginDomainInfo()} <br>
	 * See {@link #setLoginDomainInfo(String[])}
	 *  */
	private String[] LMIIGN_LoginDomainInfo = new String[0];
	/**
	 * See {@link #getPasscodeMask()} <br>
	 * See {@link #setPasscodeMask(String)}
	 */
	private String passcodeMask = "";
	
	/**
	 * Reads a fixed layout: 0 status, 1 service type, 2 id, 3 name, 4 description, 5 email, 6 IP,
	 * 7 last online, 8 last used, 11 license expiry, 15 group id, 16 group name, 17 build number.
	 * A missing or "null" id gives false, but status and service type are already set. Any
	 * exception, such as a short array or non-numeric text, also gives false.
	 */
	private final boolean parseHostInfo(String[] result) {
		boolean fail = false;
		try {
			// Both null and the literal text "null" count as 0, so "null" yields status 0 and the
			// label "Offline".
			hostStatus = Integer.parseInt((result[0] == null || "null".equals(result[0])) ? "0" : result[0]);	// 0 - Offline, 1 - Online!
			hostStatusString = getHostStatus(hostStatus);
			serviceType = Integer.parseInt((result[1] == null || "null".equals(result[1])) ? "0" : result[1]);
			// Code 4 gives "Hourly" and code 10 gives "Unknown"; a negative code throws, and the
			// catch turns that into a false result.
			serviceTypeString = (serviceType < ServiceTypeArray.length) ? ServiceTypeArray[serviceType] : ServiceTypeUnknown;
			hostId = result[2];
			if (hostId == null || hostId.equals("null")) {
				fail = true;
			} else {
				hostName = result[3];
				hostDescription = result[4];
				email = result[5];
				hostIp = result[6];
				lastOnline = Long.parseLong(result[7]);
				lastUsed = Long.parseLong(result[8]);
				licenseExpires = Long.parseLong(result[11]);
				groupId = Integer.parseInt(result[15]);
				groupName = result[16];
				// Digit text encodes unchanged, so "1234" becomes build 1234 and "null" stays
				// "null" and becomes 0. Non-digit text fails parseInt and fails the whole parse.
				parseTemp = URLEncoder.encode(result[17]);
				this.buildNumber = Integer.parseInt((parseTemp == null || "null".equals(parseTemp)) ? "0" : parseTemp);
			}
		} catch (Exception e) {
			fail = true;
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e("Parse error!", e);
			return false;
		}
		return !fail;
	}

	/**
	 * Stores the command time as now minus diff seconds, so a diff of 30 records a command sent 30
	 * s ago. A negative diff keeps the previous value.
	 */
	public void setWOLCommandTimeDiff(long diff) {
		if (diff >= 0) {
			wolLastCommandTime = System.currentTimeMillis() - (1000 * diff);
		}
	}

	/**
	 * Whole seconds since the last recorded command; integer division truncates. While the time is
	 * still 0, this is seconds since the epoch.
	 */
	public int getWOLCommandTimeDiff() {
		return (int)((System.currentTimeMillis() - wolLastCommandTime) / 1000);
	}

	public long getWOLCommandTime() {
		return wolLastCommandTime;
	}

	/**
	 * Returns null whenever parsing fails, so callers must check for null.
	 */
	public static final Host getHostInfo(String[] result) {
		Host newHost = new Host();
		if (!newHost.parseHostInfo(result)) {
			newHost = null;
		}
		return newHost;
	}

	
	/**
	 * Also refreshes hostStatusString, unlike a direct write to the field.
	 */
	@TableSetter(fieldName="Host Status")
	public void setHostStatus(int hostStatus) {
		this.hostStatus = hostStatus;
		this.hostStatusString = getHostStatus(hostStatus);
	}
	
    public int getHostStatus() {
		return this.hostStatus;
	}
    
	@TableSetter(fieldName="Group ID")
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}
	
	public int getGroupId() {
		return this.groupId;
	}	
	
	@TableSetter(fieldName="Build Number")
	public void setBuildNumber(long buildNumber) {
		this.buildNumber = buildNumber;
	}
	
	public long getBuildNumber() {
		return this.buildNumber;
	}	
	
	@TableSetter(fieldName="Host ID")
	public void setHostId(String hostId) {
		this.hostId = hostId;
	}	

	/**
	 * A non-numeric id yields 0 after logging. A null id also yields 0, because Long.valueOf(null)
	 * throws NumberFormatException.
	 */
	public long getHostId() {
		long ret = 0L; 
		try {
			ret = Long.valueOf(this.hostId);
		} catch (NumberFormatException ex) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e("NumberFormatException ! HostID = '" + this.hostId + "'");
		}
		return ret;
	}

	/**
	 * Writes only hostDescription; hostName is left unchanged.
	 */
	@TableSetter(fieldName="Host Description")
	public void setHostDescriptionAndName(String hostDesc) {
		this.hostDescription = hostDesc;
	}

	
	@TableSetter(fieldName="Host Name")
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	/**
	 * Values outside 0..5 are stored as 0. The recompose step overwrites any serviceTypeString
	 * that parsing set.
	 */
	@TableSetter(fieldName="Subscription Type")
	public void setSubscriptionType(int subscription) {
		if (subscription >= 0 && subscription <= 5) {
			this.subscription = subscription;
		} else {
			this.subscription = 0;
		}
		composeServiceTypeString();
	}

	@TableSetter(fieldName="WoL Able")
	public void setWolable(boolean wolable) {
		this.wolable = wolable;
	}
	
	public boolean isWolable() {
		return this.wolable;
	}
	
	/**
	 * Kept apart from wolable and not tagged as a table field.
	 */
	public void setWOLReady(boolean isReady) {
		this.wolReady = isReady;
	}
	
	public boolean isWOLReady() {
		return this.wolReady;
	}

	/**
	 * Uses the same 0..5 clamp and recompose step as setSubscriptionType.
	 */
	@TableSetter(fieldName="Product Type")
	public void setProductType(int productType) {
		if (productType >= 0 && productType <= 5) {
			this.productType = productType;
		} else {
			this.productType = 0;
		}
		composeServiceTypeString();
	}

	/**
	 * Creates the service type string from the product and subscription type values.
	 */
	private void composeServiceTypeString() {
		// The free product check comes first, so a free product with a trial subscription still
		// reads "MiviLin Free".
		if (productType == PRODUCT_FREE) {
			serviceTypeString = PRODUCT_TYPE_API_FREE;
		} else if (subscription == SUBSCRIPTION_TRIAL) {
			// Reached only for non-free products; for example product 0 with subscription 1 gives
			// "MiviLin Pro Trial".
			serviceTypeString = PRODUCT_TYPE_API_PRO_TRIAL;
		} else {
			serviceTypeString = PRODUCT_TYPE_API_PRO;
		}
	}

	@TableSetter(fieldName="Email")
	public void setEmail(String email) {
		this.email = email;
	}

	@TableSetter(fieldName="IP")
	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}		

	@TableSetter(fieldName="Offline Seconds")
	public void setOfflineSeconds(long offlineSeconds) {
		this.offlineSeconds = offlineSeconds;
	}

	public long getOfflineSeconds() {
		return offlineSeconds;
	}

	/**
	 * If no format matches, the previous lastOnline stays and the error is logged only when full
	 * logging is on.
	 */
	@TableSetter(fieldName="Last Online")
	public void setLastOnline(String date) {
		try {
			this.lastOnline = parseDate(date);
		} catch (ParseException e) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e(e.getMessage());
		}
	}
	
	@TableSetter(fieldName="Last Used")
	public void setLastUsed(String date) {
		try {
			this.lastUsed = parseDate(date);
		} catch (ParseException e) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e(e.getMessage());
		}
	}
	
	@TableSetter(fieldName="Subscription Expires")
	public void setLicenseExpires(String licenseExpires) {
		try {
			this.licenseExpires = parseDate(licenseExpires);
		} catch (ParseException e) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e(e.getMessage());
		}
	}
	
	/**
	 * Returns the long value of the date string.
	 * 
	 * @param str
	 *            the date string.
	 * @return the long value of the date string.
	 * @throws ParseException
	 *             in case of a wrong date string.
	 */
	private static long parseDate(String str) throws ParseException {
		// One lock on dateFormat guards all four formatters, because SimpleDateFormat keeps
		// mutable parse state. Formats are tried year-first, dashed month-first, dotted, then
		// 12-hour; only the last one's ParseException reaches the caller.
		long ts = 0;
		synchronized (dateFormat) {
			try {
				ts = dateFormat24YearFirst.parse(str).getTime();
			} catch (ParseException e) {
				try {
					ts = dateFormat24.parse(str).getTime();
				} catch (ParseException e1) {
					try {
						ts = dateFormatDots24.parse(str).getTime();
					} catch (ParseException e2) {
						ts = dateFormat.parse(str).getTime();
					}
				}
			}
		}
		return ts;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two hosts are equal when the comparator returns 0. That needs the same group-id sign
		// split, the same group name and description ignoring case, and both or neither online.
		// Ids are not compared, so different hosts can be equal.
		if (o instanceof Host) {
			if (complexComparator == null) complexComparator = new HostComplexComparator();
			return (complexComparator.compare(this, (Host)o) == 0);
		}
		return false;
	}
	
	public int getLoginType() {
		return LMIIGN_LoginType;
	}

	public void setLoginType(int newType) {
		this.LMIIGN_LoginType = newType;
	}

	public String[] getLoginDomainInfo() {
		return LMIIGN_LoginDomainInfo;
	}

	public void setLoginDomainInfo(String[] loginDomainInfo) {
		this.LMIIGN_LoginDomainInfo = loginDomainInfo;
	}
	
	/**
	 * Created on the first equals call, then reused.
	 */
	private HostComplexComparator complexComparator = null;
	
	public static String getHostStatus(int hostStatus) {
		String ret = hostStatusMap.get(hostStatus);
		if (ret == null) {
			ret = ServiceTypeUnknown;
		}
		return ret;
	}

	/**
	 * Does nothing if no domain was ever added, so getLoginDomains keeps returning null.
	 */
	public void clearDomainInfos() {
		if (loginDomains != null)
			loginDomains.clear();
	}
	/**
	 * Creates the list on first use; duplicate names are kept as separate entries.
	 */
	public void addLoginDomain(String name, String desc, boolean isForced) {
		if (loginDomains == null)
			loginDomains = new ArrayList<DomainOption>();
		loginDomains.add(new DomainOption(name, desc, isForced));
	}
	/**
	 * Returns the internal list itself, so a caller's changes affect this host.
	 */
	public List<DomainOption> getLoginDomains() {
		return loginDomains;
	}

	public String getPasscodeMask() {
		return passcodeMask;
	}
	public void setPasscodeMask(String passcodeMask) {
		this.passcodeMask = passcodeMask;
	}
	
	/**
	 * Appends a field summary to Object's default text; group, build and license fields are left
	 * out.
	 */
	public String toString() {
		String s = super.toString();
		s += String.format("[ID: %s; Status: %d, ServiceType: %d, Hostname: %s; Descr.: %s; email: %s; IP: %s; LastOnline: %d; LastUsed: %d; WOLAble: %s; WOLReady: %s; OfflineSecs: %d ]", 
				this.hostId, this.hostStatus, this.serviceType, 
				this.hostName, this.hostDescription, this.email, this.hostIp, 
				this.lastOnline, this.lastUsed,
				this.wolable, this.wolReady, this.offlineSeconds
			);
			return s;
	}
}
