/*
 * Holds the app's shared fixed values: package IDs, feature switches, key strings for stored
 * settings and passed values, fragment tags, and number codes for messages, dialogs, UI tasks,
 * connection and login states, and errors from the service and the host. The class has no methods
 * and no instance state, and every member is a public static final field that other classes read
 * directly. Most fields are constant variables, so the compiler copies their values into the
 * classes that use them, and a changed value takes effect only after those classes are rebuilt.
 * Two label arrays are indexed by state and login-type numbers. The error codes split into
 * prefixed codes, whose kind sits in the top two bits, and plain unprefixed codes.
 */
package com.mivilin.ignition.android;

import java.util.GregorianCalendar;

/**
 * Application-wide constants.
 */
public class Constants {

  /*
   * Package IDs of the application variants.
   */
  public final static String APP_ID_GENERIC = "com.mivilin.ignition.acustom.generic";
  /**
   * APP_ID_US_BETA is the same string as this class's own package name, while the other IDs differ
   * from it; strings compare by value, so any check of the running package against one of these
   * needs the exact text.
   */
  public final static String APP_ID_US_BETA = "com.mivilin.ignition.android";
  public final static String APP_ID_US      = "com.mivilin.ignitionpro.android";
  public final static String APP_ID_EU_BETA = "com.mivilin.ignitioneubeta.android";
  public final static String APP_ID_EU      = "com.mivilin.ignitioneu.android";
  public final static String APP_ID_BIGLOBE = "com.mivilin.ignitionbiglobe.android";

  /*
   * Ad service publisher IDs.
   */
  public final static String ADMOB_ID_US = "YOUR_ADMOB_ID_US";
  public final static String ADMOB_ID_EU = "YOUR_ADMOB_ID_EU";
  
  /**
   * This is the tag used at logging
   */
  public final static String PUBLIC_LOG_TAG = "MiviLin";
  
  /**
   * Constants to enable or disable features.
   */
  public final static boolean PERFORMANCE_CHECK_ENABLED = false;
  /**
   * These flags are constant variables, so javac inlines them at every use and can drop code
   * guarded by an if on a false flag; flipping one means rebuilding every class that reads it, not
   * just this one.
   */
  public final static boolean NATIVE_ENABLED = true;
  public final static boolean GL_LOG_ENABLED = false;
  public final static boolean GL_ERROR_CHECK_ENABLED = false;
  public final static boolean REMOTESOUND_ENABLED = true;
  public final static boolean TRACKBALL_SCROLL_ENABLED = false;
  /**
   * RENDERMODE is an int selector rather than an on/off switch, and this class fixes it at 0.
   */
  public final static int RENDERMODE = 0;
  public final static boolean VBO_ENABLED = true;
  public final static boolean JPEG_ENABLED = true;
  public final static boolean DRAW_TEXTURE_ENABLED = false;
  public final static boolean MIPMAP_ENABLED = true;
  public final static boolean SPLASH_SCREEN_ENABLED = false;
  public final static int TRACKBALL_SENSITIVITY_REDUCE = 3;
  public final static boolean FIRST_TIME_USER_FLOW_ENABLED = false;
  public final static boolean USE_IGNITIONAPI = true;
  public final static boolean LMI_HTTP_FORCE_NONPERSISTENT = true;
  /**
   * The frame wait and the millisecond wait agree when frames arrive every 25 ms: 700 / 28 = 25,
   * which is 40 frames a second, so changing one value without the other breaks that ratio.
   */
  public final static int WAIT_FRAMES_ON_SURFACECHANGE = 28;
  public final static long WAIT_MILLIS_ON_SURFACECHANGE = 700L;
  public final static float SCREEN_TRANSLATE_ON_SOFTKEYBOARD = 0.2f;

  public final static long KEYBOARD_FORCE_TIME = 1000L;
  
  public final static long MIPMAP_WORKAROUND_WAIT = 17L;
  /**
   * Both waits are long, so they can go straight to Thread.sleep(long) or be compared with long
   * clock readings without a cast.
   */
  public final static long TEXTURE_UPDATE_THRESHOLD_TIME = 50L;
  /**
   * Detailed logging needs twice the taps of plain logging, 8 against 4.
   * TIME_FOR_ENABLE_DETAILED_LOG_AFTER_LOG is an int of 10000, unlike the long timing fields
   * above, so it widens to long when mixed with them.
   */
  public final static int TAPS_NEEDED_TO_ENABLE_LOG = 4;
  public final static int TAPS_NEEDED_TO_ENABLE_DETAILED_LOG = 8;
  public final static int TIME_FOR_ENABLE_DETAILED_LOG_AFTER_LOG = 10000;

  /**
   * Both markers are -1 as a long; PROFILE_NO_ACTIVE further down is a different int marker, -3,
   * so a check against one of them does not catch the other.
   */
  public final static long INVALID_TASK_ID = -1L;
  public final static long INVALID_PROFILE_ID = -1L;

  /**
   * Keys for the debug connection URLs and the debug-log switch; the string, not the Java field
   * name, is what gets matched.
   */
  public final static String KEY_DEBUG_CONNECTION_URL = "DebugConnectionURL";
  public final static String KEY_DEBUG_CLS_CONNECTION_URL = "DebugCLSConnectionURL";
  public final static String KEY_DEBUG_LOG_ENABLED = "DebugLogEnabled";

  /**
   * Pixel-format names given as channel orders; they compare as strings, so case matters and
   * "argb" would not equal FORMAT_ARGB.
   */
  public final static String FORMAT_ARGB = "ARGB";
  public final static String FORMAT_RGBA = "RGBA";

  public final static String XMLNS_ANDROID = "http://schemas.android.com/apk/res/android";
  public final static String XMLNS_MIVILIN = "http://mivilin.com/res/android";
  
  /**
   * Notification IDs count down from Integer.MAX_VALUE, 2147483647, to 2147483642, which keeps
   * them at the top of the int range, far from small sequential IDs; a new one should take
   * Integer.MAX_VALUE - 6 so that no two repeat.
   */
  public final static int NOTIF_IDLEIMMINENT_ID = Integer.MAX_VALUE;
  public final static int NOTIF_SHOWHINTS_ID = Integer.MAX_VALUE - 1;
  public final static int NOTIF_CONFIRM_ID = Integer.MAX_VALUE - 2;
  public final static int NOTIF_FATALERROR_ID = Integer.MAX_VALUE - 3;
  public final static int NOTIF_DIALOGABOUT_ID = Integer.MAX_VALUE - 4;
  public final static int NOTIF_ERROR_ID = Integer.MAX_VALUE - 5;

  /**
   * Priorities are plain ints with no ordering enforced here: fatal error is highest at 150, then
   * idle-imminent at 100, error at 90, message box and about dialog tied at 50, and hints at 40.
   * Nothing in this class decides between the two tied values.
   */
  public final static int NOTIF_IDLEIMMINENT_PRIORITY = 100;
  public final static int NOTIF_SHOWHINTS_PRIORITY = 40;
  public final static int NOTIF_FATALERROR_PRIORITY = 150;
  public final static int NOTIF_MESSAGEBOX_PRIORITY = 50;
  public final static int NOTIF_DIALOGABOUT_PRIORITY = 50;
  public final static int NOTIF_ERROR_PRIORITY = 90;

  /**
   * Identifiers of the notification messages.
   */
  public final static int MESSAGE_ID_KEY_LOCK_NOTIFICATION = 2;
  /**
   * The message IDs set here are 2, 3 and 5; no constant in this class takes 1 or 4.
   */
  public final static int MESSAGE_ID_SCREEN_BLANK_NOTIFICATION = 3;
  public final static int MESSAGE_ID_REMOTE_SOUND_ENABLED_NOTIFICATION = 5;

  /**
   * Result codes passed to onActivityResult.
   */
  public final static int ACTIVITY_RESULT_EXIT = 1001;
  /**
   * Android uses RESULT_CANCELED (0) and RESULT_OK (-1) and starts user codes at RESULT_FIRST_USER
   * (1), so 1001 and 1002 cannot be mistaken for either platform result.
   */
  public final static int ACTIVITY_RESULT_DEBUGCONF_CHANGED = 1002;
  
  /**
   * Request code used when starting the passcode activity.
   */
  public final static int PASSCODE_ACTIVITY_REQUEST_CODE = 1234;
  
  /**
   * Key used to pass the RC parameters to the RC activity.
   */
  public final static String KEYNAME_RC_PARAMS_MAP = "rc_params_to_start_rc_asynctask";

  public final static String KEY_DEFAULT_PASSWORD = "DEFAULT_PASSWORD_PLACEHOLDER";

  /**
   * A bare file name with no path separator.
   */
  public final static String SSLCERTS_FILENAME = "cacerts.db";

  /**
   * Each sender and receiver of these values must use the same constant, because a mistyped
   * literal on one side finds no value rather than raising an error.
   */
  public final static String KEYNAME_ERRORDESCRIPTOR = "errorDescriptor";
  public final static String KEYNAME_RSA_TYPE = "rsaType";
  public final static String KEYNAME_RSA_DIALOGMESSAGE = "dialogMessage";
  public final static String KEYNAME_RSA_DEFAULT_ID = "defaultRSAID";
  public final static String KEYNAME_EMAILADDRESS = "emailAddress";
  public final static String KEYNAME_EXTRASECURITY_MESSAGE = "extraSecurityMessage";
  public final static String KEYNAME_PROGRESSBAR_TEXT = "progressBarText";
  public final static String KEYNAME_PROGRESS = "progress";
  public final static String KEYNAME_PROGRESS_THEME = "theme";
  public final static String KEYNAME_PROGRESS_INDETERMINATE = "indeterminate";
  public final static String KEYNAME_PROGRESS_PROPERTIES = "properties";
  public final static String KEYNAME_LOGINTYPE = "loginType";
  
  /**
   * These keys mix snake_case and camelCase strings, so copy the string exactly when reading a
   * value that was written under one of them.
   */
  public final static String KEYNAME_EXTRA_SECURITY_TYPE = "extra_security_type";
  public final static String KEYNAME_REFERENCEID = "referenceID";
  public final static String KEYNAME_PARENTFRAGMENTTAG = "parentFragmentTag";
  public final static String KEYNAME_IS_STAY_ON_SITELOGIN = "isStayOnSiteLogin";

  // Fragment Tags
  public final static String FRAGMENT_TAG_DLG_HOST_LOGIN = "dlgHostLogin";
  /**
   * Fragment tags must stay distinct, because a lookup by tag cannot tell apart two fragments that
   * carry the same string. The three screen tags drop the dlg prefix that the dialog tags use.
   */
  public final static String FRAGMENT_TAG_DLG_SITE_LOGIN = "dlgSiteLogin";
  public final static String FRAGMENT_TAG_DLG_NOTIFICATION = "dlgNotification";
  public final static String FRAGMENT_TAG_DLG_GUARDIAN = "dlgGuardian";
  public final static String FRAGMENT_TAG_DLG_COMBO_KEYS = "dlgComboKeys";
  public final static String FRAGMENT_TAG_COMPUTERDETAILS = "ComputerDetails";
  public final static String FRAGMENT_TAG_FILELIST = "FileList";
  public final static String FRAGMENT_TAG_COMPUTERLIST = "ComputerList";
  public final static String FRAGMENT_TAG_DLG_FILESORTSELECT = "dlgFileSortSelect";
  public final static String FRAGMENT_TAG_DLG_CREATE_NEW_FOLDER = "dlgCreateNewFolder";
  public final static String FRAGMENT_TAG_DLG_ERROR = "dlgError";
  public final static String FRAGMENT_TAG_DLG_PASSCODE = "dlgPassCode";
  public final static String FRAGMENT_TAG_DLG_FORGOT_PASSWORD = "dlgForgotPassword";
  public final static String FRAGMENT_TAG_DLG_FIRST_TIME_UF = "dlgFirstTimeUserFlow";
  public final static String FRAGMENT_TAG_DLG_LOCALPROGRESS = "dlgLocalProgress";
  public final static String FRAGMENT_TAG_DLG_FILE_OPERATION_SELECT = "dlgFileOperationSelect";
  public final static String FRAGMENT_TAG_DLG_CLEAR_HOST_CREDENTIALS = "dlgClearHostCredential";
  public final static String FRAGMENT_TAG_DLG_EXIT_RC = "dlgExitRC";
  public final static String FRAGMENT_TAG_DLG_CHANGE_PASSWORD = "dlgChangePassword";
  public final static String FRAGMENT_TAG_DLG_MAIN_SETTINGS = "dlgMainSettings";
  public final static String FRAGMENT_TAG_DLG_EXTRA_SECURITY = "dlgExtraSecurity";
  
  /**
   * The identifiers for the sent messages.
   */
  public final static int MSG_LOGGED_IN_TO_HOST = 0;
  /**
   * Message numbers run from 0 to 7 with no gaps, which suits a switch statement. Other sets in
   * this class reuse the same small numbers, so a handler must know which set a number comes from.
   */
  public final static int MSG_REMOTE_SCREEN_INITIALIZED = 1;
  public final static int MSG_ERROR = 2;
  public final static int MSG_NEED_LISTREFRESH = 3;
  public final static int MSG_RESIZE = 4;
  public final static int MSG_WRITE_FPS_TEXT = 5;
  public final static int MSG_WRITE_TOAST_TEXT = 6;
  public final static int MSG_WRITE_TOAST_TEXT_LONG = 7;

  /**
   * UI_WRITE_TEXT is 1, the same number as MSG_REMOTE_SCREEN_INITIALIZED, so the two can only be
   * told apart by context.
   */
  public final static int UI_WRITE_TEXT = 1;

  /**
   * The identifiers for dialogs.
   */
  public final static int DLG_PROGRESS_RECEIVEHOSTLIST = 1;
  /**
   * Dialog IDs run from 1 to 11 with no gaps; each _NO_CANCEL or _NO_CANCELABLE variant has its
   * own number, distinct from the cancelable form.
   */
  public final static int DLG_PROGRESS_RECEIVEHOSTLIST_NO_CANCEL = 2;
  public final static int DLG_PROGRESS_LOGIN2LMI = 3;
  public final static int DLG_PROGRESS_LOGIN2HOST = 4;
  public final static int DLG_PROGRESS_RETRIEVEHOSTINFORMATION = 5;
  public final static int DLG_PROGRESS_RETRIEVEHOSTINFORMATION_NO_CANCELABLE = 6;
  public final static int DLG_PROGRESS_PLEASE_WAIT = 7;
  public final static int DLG_PROGRESS_PLEASE_WAIT_NO_CANCELABLE = 8;
  public final static int DLG_PROGRESS_UPDATING = 9;
  public final static int DLG_PROGRESS_INDETERMINATE_PLEASE_WAIT = 10;
  public final static int DLG_PROGRESS_RECEIVEPROFILELIST = 11;

  /**
   * Identifiers of the tasks handled by the UI.
   */
  public final static int TASK_SHOW_ERROR = 100;
  /**
   * Task IDs are grouped by hundreds (100s, 200s, 300s and 400s) and have gaps. Source order is
   * not value order, so check every value before adding a new one, to avoid a clash.
   */
  public final static int TASK_SHOW_PROFILES = 202;
  public final static int TASK_INIT_RC = 203;
  public final static int TASK_NOTIFICATION = 206;
  public final static int TASK_NOTIFICATION_REMOVE = 207;
  public final static int TASK_RC_LEAVE = 209;
  public final static int TASK_CHANGE_SCREEN = 210;
  public final static int TASK_REDRAW_HOSTLIST = 213;
  public final static int TASK_PERF_UPDATE = 215;
  public final static int TASK_REFRESH_EXTRA_SECURITY_DIALOG = 216;
  public final static int TASK_UPDATE_PROGRESSBAR_TEXT = 217;
  public final static int TASK_UPDATE_PROGRESSBAR_VALUE = 218;
  public final static int TASK_DELETE_ALL_LOGIN = 219;
  public final static int TASK_DELETE_MIVILIN_LOGIN = 220;
  public final static int TASK_SHOW_RSA = 221;
  public final static int TASK_HANDLE_MISC_INCHECK_BY_KEYBOARD_MANAGER = 222;
  public final static int TASK_HANDLE_MISC_OUTCHECK_BY_KEYBOARD_MANAGER = 223;
  /**
   * TASK_HIDE_HOSTINFO is 234 although it sits between 223 and 224. In value order 235 and 236 are
   * unused, and TASK_RESET_DEVICEPWTICKET follows at 237.
   */
  public final static int TASK_HIDE_HOSTINFO = 234;
  public final static int TASK_HANDLE_ON_RESUME_BY_KEYBOARD_MANAGER = 224;
  public final static int TASK_HANDLE_ON_CONFIGIRUTAION_CHANGED_BY_KEYBOARD_MANAGER = 225;
  public final static int TASK_SHOW_SOFTKEYBOARD = 226;
  public final static int TASK_HIDE_SOFTKEYBOARD = 227;
  public final static int TASK_HANDLE_SOFTKEYBOARD_HIDDEN_BY_USER = 228;
  public final static int TASK_HANDLE_ON_SCREEN_CHANGED_BY_KEYBOARD_MANAGER = 229;
  public final static int TASK_SHOW_SOFTKEYBOARD_IF_NEEDED = 230;
  public final static int TASK_HIDE_TOPTOOLBAR = 231;
  public final static int TASK_GIVE_FOCUS_TO_RELAYER = 232;
  public final static int TASK_SHOW_WIRELESS_SETTINGS = 233;
  public final static int TASK_RESET_DEVICEPWTICKET = 237;
  public final static int TASK_GUARDIAN_SEND = 250;
  public final static int TASK_GUARDIAN_CLOSE = 251;
  public final static int TASK_UPDATE_HOSTLIST = 260;
  public final static int TASK_UPDATE_MONITORLIST = 261;
  public final static int TASK_SHOW_LOCALPROGRESS = 300;
  public final static int TASK_UPDATE_LOCALPROGRESSBAR_TEXT = 301;
  public final static int TASK_UPDATE_LOCALPROGRESSBAR_VALUE = 302;
  public final static int TASK_PAUSE_LOCALPROGRESS = 303;
  public final static int TASK_RESUME_LOCALPROGRESS = 304;
  public final static int TASK_HIDE_LOCALPROGRESS = 305;
  public final static int TASK_SHOW_FORGOT_PASSWORD = 316;
  public final static int TASK_SHOW_TOP_TOOLBAR = 333;
  public final static int TASK_SHOW_TOP_TOOLBAR_ANIMATED = 334;
  public final static int TASK_REMOVE_FRAGMENT = 350;
  public final static int TASK_SHOW_LOCAL_EXTRA_SECURITY_DIALOG = 400;
  public final static int TASK_SHOW_LOCAL_HOST_LOGIN_DIALOG = 401;
  public final static int TASK_SHOW_LOCAL_CHANGE_PASSWORD_DIALOG = 402;
  public final static int TASK_SHOW_LOCAL_PASSCODE_DIALOG = 403;
  public final static int TASK_START_RC_CONNECTION = 410;
  public final static int TASK_START_RC_ACTIVITY = 411;
  public final static int TASK_ADD_SITE_LOGIN = 418;
  public final static int TASK_REPLACE_SITE_LOGIN = 419;
  public final static int TASK_REPLACE_COMPUTERLIST = 420;
  public final static int TASK_ADD_COMPUTERDETAILS = 421;
  public final static int TASK_ADD_FILELIST = 422;

  /**
   * Connection option identifiers.
   */
  public final static int C_OPT_QUALITYCTRL_SUPPORTED = 0;
  /**
   * Option IDs are contiguous from 0, so each one can index an array of per-option values.
   */
  public final static int C_OPT_QUALITYSCALE_SUPPORTED = 1;
  public final static int C_OPT_DRAWMODE_SUPPORTED = 2;
  public final static int C_OPT_CURSORCACHE_SUPPORTED = 3;
  public final static int C_OPT_LASERPOINTER_SUPPORTED = 4;
  public final static int C_OPT_MONITORINGMODE = 5;
  public final static int C_OPT_KEYBOARDIPHONE = 6;
  /**
   * C_OPT_LAST is 7, one past the highest option, 6, so it equals the number of options and works
   * as an array length; a new option would take 7 and C_OPT_LAST would move to 8.
   */
  public final static int C_OPT_LAST = 7;

  /**
   * Host states 0 to 3 are contiguous, but HOST_DELETED jumps to 99, so indexing a four-element
   * array by host state needs a range check first.
   */
  public final static int HOST_OFFLINE = 0;
  public final static int HOST_ONLINE = 1;
  public final static int HOST_EXPIRED = 2;
  public final static int HOST_BANNED = 3;
  public final static int HOST_DELETED = 99;

  /**
   * Connection states start at 1, so 0, the default of an unset int field, is not a valid
   * connection state.
   */
  public final static int CONNECTION_STATE_DISCONNECTED = 1;
  public final static int CONNECTION_STATE_CONNECTING = 2;
  public final static int CONNECTION_STATE_CONNECTED = 3;

  /**
   * APP_STATE_UNDEFINED is -1, while real states run from 0 to 2.
   */
  public final static int APP_STATE_UNDEFINED = -1;
  public final static int APP_STATE_FULL = 0;
  public final static int APP_STATE_DISABLED = 1;
  public final static int APP_STATE_TRIAL_45 = 2;

  /**
   * Sizes 0 to 4 have the same numbers as Android's Configuration.SCREENLAYOUT_SIZE_UNDEFINED
   * through SCREENLAYOUT_SIZE_XLARGE, so a value masked out of screenLayout with
   * SCREENLAYOUT_SIZE_MASK compares directly with these constants.
   */
  public final static int SCREEN_SIZE_UNDEFINED = 0;
  public final static int SCREEN_SIZE_SMALL = 1;
  public final static int SCREEN_SIZE_NORMAL = 2;
  public final static int SCREEN_SIZE_LARGE = 3;
  public final static int SCREEN_SIZE_XLARGE = 4;

  /**
   * The RC_MODE values 0 to 3 and the RC_MOUSE_MODE values 1 and 2 are separate sets that share
   * numbers; RC_MODE_MOUSE_CENTER and RC_MOUSE_MODE_LEFT are both 1, so one variable should hold
   * values from only one set.
   */
  public final static int RC_MODE_MONITORING = 0;
  public final static int RC_MODE_MOUSE_CENTER = 1;
  public final static int RC_MODE_MOUSE_FOLLOW = 2;
  public final static int RC_MODE_MOUSE_DIRECT = 3;
  public final static int RC_MOUSE_MODE_LEFT = 1;
  public final static int RC_MOUSE_MODE_RIGHT = 2;

  /**
   * The extra-security code is 8 characters long; the two type strings are lowercase words matched
   * by value.
   */
  public final static int EXTRA_SECURITY_CODE_LENGTH = 8;
  public final static String EXTRA_SECURITY_EMAIL = "email";
  public final static String EXTRA_SECURITY_PRINTED = "printed";

  /**
   * Labels for special key combinations, with separate Mac forms using Cmd; they are plain text,
   * so changing a string changes every match against it.
   */
  public final static String SPECIAL_CAD = "Ctrl-Alt-Del";
  public final static String SPECIAL_ALT_TAB = "Alt-Tab";
  public final static String SPECIAL_CAD_MAC = "Cmd-`";
  public final static String SPECIAL_ALT_TAB_MAC = "Cmd-Tab";

  public final static int GRID_SIZE = 256;
  /**
   * 1 << 16 is 65536, which is 1.0 in 16.16 fixed point, the form OpenGL ES uses for GL_FIXED
   * values; it is not the GL_ONE blend factor of the GL API, whose value is 1.
   */
  public final static int GL_ONE = 1 << 16;
  
  /**
   * Extra security dialog identifiers.
   */
  public static final int LIT_RSA_Q1 = 4;

  /**
   * The LIT_RSA values 4 to 7 line up with entries 4 to 7 of LMIIGNLOGIN_TYPE_STRINGS, so
   * LMIIGNLOGIN_TYPE_STRINGS[LIT_RSA_Q2] gives "LMIIGNLOGIN_TYPE_RSA_Q2 (5)".
   */
  public static final int LIT_RSA_Q2 = 5;

  public static final int LIT_RSA_Q2B = 6;

  public static final int LIT_RSA_Q2P = 7;

  public static final int LIT_RSA_OKCANCEL = 8;

  public static final int LIT_RSA_OK = 9;

  /**
   * LEAVE_ALWAYS_ASK is 0, the int default, so an int field that was never set reads as always
   * ask.
   */
  public final static int LEAVE_ALWAYS_ASK = 0;
  public final static int LEAVE_COMPUTER_LIST = 1;
  public final static int LEAVE_CLOSE = 2;
  
  /**
   * Fade directions.
   */
  public final static int FADE_IN = 0;
  /**
   * Fade directions are 0 and 1, so FADE_IN is also the int default.
   */
  public final static int FADE_OUT = 1;

  /**
   * Only for testing. It expires on 1 August 2010.
   */
  public final static GregorianCalendar EXPIRATION_DATE = new GregorianCalendar(2010, 7, 1);
  public final static String BIGLOBE_FEEDBACK_EMAIL_ADDRESS = "support@partner.example";
  public final static String LMI_FEEDBACK_EMAIL_ADDRESS = "feedback@mail.example";
  /**
   * These dialog tokens are literal text. TYPE and INPUT already end in a tab, so code that adds
   * its own tab after them would write two, and LMIDLG_END ends in a newline. LMIDLG_PREFIX and
   * LMIDLG_DIALOG hold the same string.
   */
  public final static String LMIDLG_PREFIX = "DIALOG";
  public final static String LMIDLG_REQUESTTYPE = "TYPE\t";
  public final static String LMIDLG_CUSTOM = "MB_CUSTOM";
  public final static String LMIDLG_OK = "MB_OK";
  public final static String LMIDLG_INPUT = "INPUT\t";
  public final static String LMIDLG_DISPLAY = "DISPLAY";
  public final static String LMIDLG_END = "ENDDIALOG\n";
  public final static String LMIDLG_DIALOG = "DIALOG";

  /**
   * Entry names for the two halves of an RSA key pair; the strings alone do not show which half is
   * which, so always use the constants.
   */
  public final static String KEY_RSA_PRIVATE_KEY = "key0";
  public final static String KEY_RSA_PUBLIC_KEY = "key1";

  /**
   * 45 days, the number also carried in the name of APP_STATE_TRIAL_45, whose own value is 2, not
   * 45.
   */
  public final static int TRIAL_LENGTH_IN_DAYS = 45;

  public final static String KEY_IS_HOST_LIST_INVALID = "IsHostListInvalid";

  /**
   * A query-string fragment that starts with "&" and ends with "version=", so it follows at least
   * one earlier parameter and the version value must come directly after it; commv and
   * fromignition are sent as 5 and 6.
   */
  public final static String LMI_REQUEST = "&commv=5&fromignition=6&version=";

  /**
   * A setting value, not a key name, unlike the KEY_ strings around it.
   */
  public final static String AUTOMATIC_LANGUAGE = "Automatic";

  // Options
  public final static String KEY_DEVICE_ID = "deviceid";
  /**
   * Stored values are found by these strings, so renaming a string rather than only the constant
   * leaves values saved under the old string out of reach.
   */
  public final static String KEY_LANGUAGE = "AppLanguage";
  public final static String KEY_FIRST_RUN = "FirstRun";
  public final static String KEY_FIRST_RUN_DATE = "FirstRunDate";
  public final static String KEY_ANALYTICS_INSTALL_REPORTED = "AnalyticsInstallReported";
  public final static String KEY_ANALYTICS_APP_FIRST_RUN_REPORTED = "AnalyticsAppFirstRunReported";
  public final static String KEY_ANALYTICS_APP_PURCHASE_REPORTED = "AnalyticsAppPurchaseReported";
  public final static String KEY_ANALYTICS_APP_PURCHASE_REPORT_ALLOWED = "AnalyticsAppPurchaseReportAllowed";

  /**
   * KEY_SELECTED_HOST and KEY_SELECTED_HOST_FOR_DETAILS are distinct strings, so the host chosen
   * for details is kept apart from the selected host.
   */
  public final static String KEY_LAST_VALID_PROFILE = "LastValidProfile";
  public final static String KEY_SELECTED_PROFILE = "SelectedProfile";
  public final static String KEY_SELECTED_HOST = "SelectedHost";
  public final static String KEY_SELECTED_HOST_FOR_DETAILS = "SelectedHostForDetails";

  public final static String KEY_APP_STATE = "AppState";

  /**
   * The site and host login keys are all lowercase and differ by prefix; KEY_SITE_LOGIN_DEVICE_ID
   * is "logindeviceid" while KEY_DEVICE_ID above is "deviceid", so they are two separate entries.
   */
  public final static String KEY_SITE_LOGIN_NAME = "loginname";
  public final static String KEY_SITE_LOGIN_PASSWORD = "loginpassword";
  public final static String KEY_SITE_LOGIN_PASSWORD_TICKET = "loginpassticket";
  public final static String KEY_SITE_LOGIN_DEVICE_ID = "logindeviceid";
  public final static String KEY_SITE_LOGIN_DEVICE_PASSWORD = "logindevicepassword";
  public final static String KEY_SITE_LOGIN_REMEMBER = "loginremember";
  public final static String KEY_HOST_DOMAIN = "hostdomain";
  public final static String KEY_HOST_LOGIN_NAME = "hostloginname";
  public final static String KEY_HOST_LOGIN_PASSWORD = "hostloginpassword";
  public final static String KEY_HOST_LOGIN_REMEMBER = "hostloginremember";
  public final static String KEY_HOST_LOGIN_CRYPTED_CRED = "hostlogincryptedcred";
  

  /**
   * The crash-tracking keys use snake_case strings, unlike most of the option keys.
   */
  public final static String KEY_HOST_PREVIOUS_CRASH = "previous_crash";
  public final static String KEY_HOST_PREVIOUS_RC_OUTOFMEM_CRASH = "previous_rc_outofmem_crash";
  public final static String KEY_SAVE_CRASHDUMP_SDCARD = "SaveCrashdumpsToSDCard";
  public final static String KEY_WORKAROUNDS_DETERMINED = "workarounds_determined";

  /**
   * Each of these option keys is a distinct string, and a new key must not reuse any string
   * already listed in this class.
   */
  public final static String KEY_ALWAYS_USE = "AlwaysUse";
  public final static String KEY_MONITOR = "Monitor";
  public final static String KEY_SCROLL_MODE = "ScrollMode";
  public final static String KEY_LEAVE_BEHAVIOR = "LeaveBehavior";
  public final static String KEY_ACCOUNT_EMAIL = "AccountEmail";
  public final static String KEY_COLOR_QUALITY = "ColorQuality";
  public final static String KEY_KEY_LOCK = "KeyLock";
  public final static String KEY_SCREEN_BLANK = "ScreenBlank";
  public final static String KEY_KEY_LOCK_NOTIFICATION = "KeyLockNotification";
  public final static String KEY_SCREEN_BLANK_NOTIFICATION = "ScreenBlankNotification";
  public final static String KEY_SHOW_HINTS = "ShowHints";
  public final static String KEY_REMOTESOUND_QUALITY = "RemoteSoundQuality";
  public final static String KEY_WTS = "WTS";
  public final static String KEY_DEVICE_KEY_LOCALE = "devicekeylocal";
  public final static String KEY_FIRST_TIME_FLOW_SHOWN = "FirstTimeFlowShown";
  public final static String KEY_DEVICE_PROPERTIES_STATE_HASH = "DevicePropertiesStateHash";
  
  public final static String KEY_SSLCERTS_VERSION_WRITTEN_OUT = "versionWhenSslCertsWereWrittenOut";
  
  public final static String KEY_FORCE_CAPTCHA_IN_CLS = "CLSForceCaptcha";
  public final static String KEY_LAST_DAILY_CHECK_DATE = "LastDailyCheckDate";

  /**
   * Special debug options.
   */
  public static final String KEY_NETWORK_SPEED = "NetworkSpeed";
  
  /**
   * Color-quality codes are not ordered by quality: MEDIUM is 27 while HIGH is 26, and GRAYSCALE
   * at 31 and JPEG at 42 stand further off, so compare them only for equality, not with < or >.
   */
  public static final int COLOR_QUALITY_AUTO = 24;
  public static final int COLOR_QUALITY_LOW = 25;
  public static final int COLOR_QUALITY_HIGH = 26;
  public static final int COLOR_QUALITY_MEDIUM = 27;
  public static final int COLOR_QUALITY_GRAYSCALE = 31;
  public static final int COLOR_QUALITY_JPEG = 42;

  public static final String KEY_RESOLUTION = "Resolution";
  
  /**
   * REMOTE_HOST_DEFAULT_VOLUME, 50, is paired by name with the KEY_HOST_VOLUME setting.
   */
  public static final String KEY_HOST_VOLUME = "HostVolume";
  public static final int REMOTE_HOST_DEFAULT_VOLUME = 50;

  /**
   * Sound quality levels 0 to 2 rise in order, unlike the color-quality codes.
   */
  public static final int REMOTESOUND_QUALITY_LOW = 0;
  public static final int REMOTESOUND_QUALITY_MEDIUM = 1;
  public static final int REMOTESOUND_QUALITY_HIGH = 2;
  
  /**
   * Network speed codes are 0, 21 and 23; AUTO is 0, the int default, and the gaps mean these
   * values cannot index a three-element array.
   */
  public final static int NETWORK_SPEED_AUTO = 0;
  public final static int NETWORK_SPEED_SLOW = 21;
  public final static int NETWORK_SPEED_FAST = 23;
  
  
  /**
   * Thread.NORM_PRIORITY is 5, so this is 4, one step below normal and inside the 1 to 10 range
   * that Thread.setPriority accepts.
   */
  public final static int REFRESHWORKER_PRIORITY = Thread.NORM_PRIORITY - 1;
  /**
   * Zoom styles start at 1, so 0 is neither style.
   */
  public static final int UI_ZOOM_STYLE_BUTTONS = 1;
  public static final int UI_ZOOM_STYLE_SLIDER = 2;
  
  /**
   * This class does not fix units for these limits; each is a plain int bound.
   */
  public final static int MAX_REDIRECT_COUNT = 5;
  public final static int MAX_CURSOR_SIZE = 64;
  public final static int CURSOR_CACHE_SIZE = 32;
  public final static int PROGRESS_DLG_WIDTH = 228;

  public final static int MAX_FILENAME_LENGTH = 240;

  /**
   * 443 is the standard HTTPS port, which matches the https scheme in LMI_SCHEME.
   */
  public final static int LMI_PORT = 443;
  
  /**
   * State numbers run from 0 to 20, and 7 and 8 have no constant here; STATE_STRINGS still holds
   * labels at 7 and 8, which keeps every label at the index equal to its state.
   */
  public static final int STATE_RUNNING = 0;
  public static final int STATE_LOGIN = 1;
  public static final int STATE_GET_PROFILE_LIST = 2;
  public static final int STATE_GET_HOST_LIST = 3;
  public static final int STATE_CONNECT_STATUS = 4;
  public static final int STATE_GET_REDIRECT = 5;
  public static final int STATE_REDIRECT = 6;
  public final static int STATE_SEND_OPTIONS = 9;
  public final static int STATE_STOP_INIT_CONNECTION = 10;
  public static final int STATE_KEEP_ALIVE_TURN_ON = 11;
  public static final int STATE_PING = 12;
  public static final int STATE_CONNECT_REMCTRL_WITH_PASSCODE = 13;
  public static final int STATE_PREPARE_REMCTRL = 14;
  public static final int STATE_RSA_LOGIN = 15;
  public static final int STATE_EXTRA_SECURED_LOGIN = 16;
  public static final int STATE_CANCELLED = 17;
  public static final int STATE_DISCONNECT_HOST = 18;
  public static final int STATE_CHANGE_PASSWORD = 19;
  public static final int STATE_IGNITIONAPI_REQUEST = 20;

  
  /**
   * Labels indexed by state number: STATE_STRINGS[STATE_PING] is "STATE_PING (12)". The array has
   * 21 entries, indexes 0 to 20, so a new state needs a label appended at its own index. Indexing
   * with a negative number or one above 20 throws ArrayIndexOutOfBoundsException.
   */
  public static final String[] STATE_STRINGS = new String[]{"STATE_RUNNING (0)",
                                                            "STATE_LOGIN (1)",
                                                            "STATE_GET_PROFILE_LIST (2)",
                                                            "STATE_GET_HOST_LIST (3)",
                                                            "STATE_CONNECT_STATUS (4)",
                                                            "STATE_GET_REDIRECT (5)",
                                                            "STATE_REDIRECT (6)",
                                                            "STATE_CONNECT_REMCTRL (7) (depricated!)",
                                                            "STATE_CONNECT_TO_HOST (8) (depricated!)",
                                                            "STATE_SEND_OPTIONS (9)",
                                                            "STATE_STOP_INIT_CONNECTION (10)",
                                                            "STATE_KEEP_ALIVE_TURN_ON (11)",
                                                            "STATE_PING (12)",
                                                            "STATE_CONNECT_REMCTRL_WITH_PASSCODE (13)",
                                                            "STATE_PREPARE_REMCTRL (14)",
                                                            "STATE_RSA_LOGIN (15)",
                                                            "STATE_EXTRA_SECURED_LOGIN (16)",
                                                            "STATE_CANCELLED (17)",
                                                            "STATE_DISCONNECT_HOST (18)",
                                                            "STATE_CHANGE_PASSWORD (19)",
                                                            "STATE_IGNITIONAPI_REQUEST (20)"

  };
  /** Type of user: General user **/
  public final static int LMIIGNLOGIN_TYPE_GENERAL = 0;
  /** Type of user: Windows Password **/
  public final static int LMIIGNLOGIN_TYPE_WINPWD = 1;
  /** Type of user: AccessCode (Grandpa's Passcode) **/
  public final static int LMIIGNLOGIN_TYPE_ACCESSCODE = 2;
  /** Type of user: PersonalPW **/
  public final static int LMIIGNLOGIN_TYPE_PERSONALPW = 3;

  /**
   * Login types 4 to 7 have no LMIIGNLOGIN constants of their own; their labels sit in
   * LMIIGNLOGIN_TYPE_STRINGS, and LIT_RSA_Q1 to LIT_RSA_Q2P carry the same numbers.
   */
  public final static int LMIIGNLOGIN_TYPE_LOCKEDOUT = 8;

  public final static int LMIIGNLOGIN_TYPE_NONE = 9;

  /**
   * Labels indexed by login type, with 10 entries for types 0 to 9:
   * LMIIGNLOGIN_TYPE_STRINGS[LMIIGNLOGIN_TYPE_LOCKEDOUT] is "LMIIGNLOGIN_TYPE_LOCKEDOUT (8)", and
   * any type below 0 or above 9 throws on lookup.
   */
  public final static String[] LMIIGNLOGIN_TYPE_STRINGS = new String[] {"LMIIGNLOGIN_TYPE_GENERAL (0)",
                                                                        "LMIIGNLOGIN_TYPE_WINPWD (1)",
                                                                        "LMIIGNLOGIN_TYPE_ACCESSCODE (2)",
                                                                        "LMIIGNLOGIN_TYPE_PERSONALPW (3)",
                                                                        "LMIIGNLOGIN_TYPE_RSA_Q1 (4)",
                                                                        "LMIIGNLOGIN_TYPE_RSA_Q2 (5)",
                                                                        "LMIIGNLOGIN_TYPE_RSA_Q2B (6)",
                                                                        "LMIIGNLOGIN_TYPE_RSA_Q2P (7)",
                                                                        "LMIIGNLOGIN_TYPE_LOCKEDOUT (8)",
                                                                        "LMIIGNLOGIN_TYPE_NONE (9)"
  };

  /** XRAAuth Challenge Data: Challenge type */
  public final static String XRAAUTH_CHALLENGE_TYPE = "XRAAuthChallengeType";
  /** XRAAuth Challenge Data: Challenge name*/
  public final static String XRAAUTH_CHALLENGE_NAME = "XRAAuthChallengeName";
  /** XRAAuth Challenge Data: Challenge message */
  public final static String XRAAUTH_CHALLENGE_MSG = "XRAAuthChallengeMsg";
  /** XRAAuth Challenge Data: Challenge error*/
  public final static String XRAAUTH_CHALLENGE_ERR = "XRAAuthChallengeErr";
  /** XRAAuth Challenge Data: Challenge type of password expected */
  public final static String XRAAUTH_CHALLENGE_PPWD = "XRAAuthChallengePPWD";
  /** XRAAuth Challenge Data: Challenge authentication data */
  public final static String XRAAUTH_CHALLENGE_DISP = "XRAAuthChallengeDisp";
  /** XRAAuth Challenge Data: Challenge authentication data */
  public final static String XRAAUTH_CHALLENGE_A1 = "XRAAuthChallengeA1";
  /** XRAAuth Challenge Data: Challenge authentication data */
  public final static String XRAAUTH_CHALLENGE_P1 = "XRAAuthChallengeP1";
  /** XRAAuth Challenge Data: Challenge authentication data */
  public final static String XRAAUTH_CHALLENGE_N1 = "XRAAuthChallengeN1";
  /** XRAAuth Challenge Data: Challenge authentication data */
  public final static String XRAAUTH_CHALLENGE_M2 = "XRAAuthChallengeM2";
  /** XRAAuth Challenge Data: Challenge authentication data */
  public final static String XRAAUTH_CHALLENGE_P2 = "XRAAuthChallengeP2";
  /** XRAAuth Challenge Data: Challenge authentication data */
  public final static String XRAAUTH_CHALLENGE_N2 = "XRAAuthChallengeN2";
  
  /**
   * -3 marks that no profile is active; it differs from INVALID_PROFILE_ID, a long -1, so a test
   * against one misses the other.
   */
  public static final int PROFILE_NO_ACTIVE = -3;
  
  /**
   * Timeouts used to avoid ANRs when a request's IO takes much time.
   */
  public final static long ANR_PREVENTING_SAFE_TIMEOUT = 3000L; // milliseconds
  
  /**
   * Stopping remote control gets a shorter limit, 1000 ms, than the general 3000 ms limit above.
   */
  public final static long ANR_PREVENTING_SAFE_TIMEOUT_FOR_STOP_RC = 1000L; // milliseconds

  /**
   * Special LMI Ignition error codes
   */

  /** General Prefix **/
  public final static int LMIIGNERROR_GENERALPREFIX = 0xC0000000;
  /** Server Prefix **/
  public final static int LMIIGNERROR_SERVERPREFIX = 0x40000000;
  /** Host Prefix **/
  public final static int LMIIGNERROR_HOSTPREFIX = 0x80000000;

  /*
   * General errors 
   */
  
  /** No error **/
  public final static int LMIIGNERROR_NONE =  0;
  /** Bad format in the header **/
  public final static int LMIIGNERROR_BAD_HEADER =  ( 0x1 | LMIIGNERROR_GENERALPREFIX );
  /** Bad format in the content **/
  public final static int LMIIGNERROR_BAD_CONTENT =  ( 0x2 | LMIIGNERROR_GENERALPREFIX );
  /** User cancelled the operation **/
  public final static int LMIIGNERROR_USER_CANCELLED =  ( 0x3 | LMIIGNERROR_GENERALPREFIX );
  /** Communication is aborted **/
  public final static int LMIIGNERROR_ABORTED =  ( 0x4 | LMIIGNERROR_GENERALPREFIX );
  /** HTTP error **/
  public final static int LMIIGNERROR_HTTP_ERROR =  ( 0x5 | LMIIGNERROR_GENERALPREFIX );
  /** Protocol error caused by unexpected value **/
  public final static int LMIIGNERROR_UNEXPECTED =  ( 0x06 | LMIIGNERROR_GENERALPREFIX );
  /** Cannot connect **/
  public final static int LMIIGNERROR_CANT_CONNECT =  ( 0x1 | LMIIGNERROR_SERVERPREFIX );
  /** Incompatible client **/
  public final static int LMIIGNERROR_INCOMPATIBLE_CLIENT =  ( 0x2 | LMIIGNERROR_SERVERPREFIX );

  /*
   * Host errors
   */

  /** Host is locked out **/
  public final static int LMIIGNERROR_LOCKEDOUT =  ( 0x1 | LMIIGNERROR_HOSTPREFIX );
  /** Bad parameter file **/
  public final static int LMIIGNERROR_BAD_PARAMFILE =  ( 0x2 | LMIIGNERROR_HOSTPREFIX );
  /** No control URL **/
  public final static int LMIIGNERROR_NO_CONTROL_URL =  ( 0x3 | LMIIGNERROR_HOSTPREFIX );
  /** Unknown host version **/
  public final static int LMIIGNERROR_UNKNOWN_HOST_VERSION =  ( 0x4 | LMIIGNERROR_HOSTPREFIX );
  /** Failed authentication **/
  public final static int LMIIGNERROR_FAILED_AUTH =  ( 0x5 | LMIIGNERROR_HOSTPREFIX );
  /**
   * Prefixed error codes keep a kind in the top two bits and a number in the rest. Host codes set
   * only bit 31 (0x80000000), so LMIIGNERROR_RAERROR is 0x80000006, the negative int -2147483642;
   * server codes set only bit 30, and general codes set both. Because 0xC0000000 contains both
   * other prefixes, (code & LMIIGNERROR_HOSTPREFIX) != 0 is also true for general codes, so
   * compare (code & 0xC0000000) with the prefix instead.
   */
  public final static int LMIIGNERROR_RAERROR =  ( 0x6 | LMIIGNERROR_HOSTPREFIX );
  /**
   * The host numbers below continue in hex after 0x9: CONFIRMNOTMATCH uses 0x10, which is sixteen,
   * so the low values 10 to 15 stay unused and the account-lock codes end at 0x14, which is
   * twenty.
   */
  public final static int LMIIGNERROR_INVALIDHOSTPUBKEY =  ( 0x7 | LMIIGNERROR_HOSTPREFIX );
  /** Change password: empty input **/
  public final static int LMIIGNERROR_CHANGEPWD_EMPTYINPUT =  ( 0x8 | LMIIGNERROR_HOSTPREFIX );
  /** Change password: old password mismatch **/
  public final static int LMIIGNERROR_CHANGEPWD_OLDPWDMISMATCH =  ( 0x9 | LMIIGNERROR_HOSTPREFIX );
  /** Change password: confirmation does not match **/
  public final static int LMIIGNERROR_CHANGEPWD_CONFIRMNOTMATCH =  ( 0x10 | LMIIGNERROR_HOSTPREFIX );
  /** Change password: request refused **/
  public final static int LMIIGNERROR_CHANGEPWD_REQREFUSED =  ( 0x11 | LMIIGNERROR_HOSTPREFIX );
  /** Change password: password does not match the policy **/
  public final static int LMIIGNERROR_CHANGEPWD_PWDNOTMATCHPOLICY =  ( 0x12 | LMIIGNERROR_HOSTPREFIX );
  /** The account is already locked **/
  public final static int LMIIGNERROR_ACCOUNT_LOCKED1331 =  ( 0x13 | LMIIGNERROR_HOSTPREFIX );
  /** Account is locked due to too many failed authentication **/
  public final static int LMIIGNERROR_ACCOUNT_LOCKED1909 =  ( 0x14 | LMIIGNERROR_HOSTPREFIX );

  /*
   * Server error codes
   */

  /** Missing or invalid parameter **/
  public final static int LMIIGNERROR_MISSING_OR_INVALID_PARAMETER =  1;
  /** Missing or invalid LMIIgn_One_Time_PSK **/
  public final static int LMIIGNERROR_INVALID_PSK =  2;
  /** Missing or invalid company ID **/
  public final static int LMIIGNERROR_INVALID_COMPANY_ID =  3;
  /** Exceeded the rate of calls **/
  public final static int LMIIGNERROR_CALL_RATE_EXCEEDED =  4;
  /** Not logged in **/
  public final static int LMIIGNERROR_NOT_LOGGED_IN =  5;
  /** Invalid profile ID **/
  public final static int LMIIGNERROR_INVALID_PROFILE_ID =  6;
  /** Operation not allowed **/
  public final static int LMIIGNERROR_OPERATION_NOT_ALLOWED =  7;
  /**
   * Unprefixed codes are plain non-negative ints, so (code & 0xC0000000) == 0 separates them from
   * prefixed codes. They mix decimal and hex: 0x0A is 10 and 0x0B is 11, after 7, with 8 and 9
   * unused. The later hex codes such as 0x11 (17) and 0x4F (79) share this same number space, so
   * every new value must differ from all of them.
   */
  public final static int LMIIGNERROR_INVALID_HOST_ID =  0x0A;
  /** Host is offline **/
  public final static int LMIIGNERROR_INVALID_HOST_IS_OFFLINE =  0x0B;
  /** Date range limit exceeded **/
  public final static int LMIIGNERROR_DATE_RANGE_LIMIT_EXCEEDED =  12;
  /** Invalid report ID **/
  public final static int LMIIGNERROR_INVALID_REPORT_ID =  13;
  /** Invalid group ID **/
  public final static int LMIIGNERROR_INVALID_GROUP_ID =  14;
  /** Group exists **/
  public final static int LMIIGNERROR_GROUP_EXISTS =  15;
  /**
   * 0x24 is 36, which leads straight into the decimal run from 37 to 46 below.
   */
  public final static int LMIIGNERROR_INVALID_HOST_ID_LIST =  0x24;
  /** Host already online **/
  public final static int LMIIGNERROR_HOST_ALREADY_ONLINE =  37;
  /** No agents found **/
  public final static int LMIIGNERROR_NO_AGENTS_FOUND =  38;
  /** WOL database not available **/
  public final static int LMIIGNERROR_WOL_DB_NOT_AVAILABLE =  39;
  
  /** one of the hosts is no more in the profile (online or offline) **/
  public final static int LMIIGNERROR_HOST_NOT_IN_PROFILE =  40;
  /** one of the hosts is neither online nor on WOL-able machine **/
  public final static int LMIIGNERROR_HOST_NOT_WOLABLE =  41;
  /** one of the hosts is expired **/
  public final static int LMIIGNERROR_HOST_EXPIRED =  42;
  /** one of the hosts is disabled (deleted) **/
  public final static int LMIIGNERROR_HOST_DELETED =  43;
  /** one of the hosts is disabled (banned) **/
  public final static int LMIIGNERROR_HOST_BANNED =  44;
  /** user belong to this profile is not found (maybe user is disabled) **/
  public final static int LMIIGNERROR_USER_NOT_FOUND =  45;
  /** failed to send email due to SMTP errors **/
  public final static int LMIIGNERROR_EMAIL_NOT_SENT =  46;

  /*
   * MiviLin Ignition API error codes
   */

  /**	Invalid Password **/
  public final static int LMIIGNERROR_INVALID_PASSWORD = 50;
  /** Account has expired **/ 
  public final static int LMIIGNERROR_ACCOUNT_EXPIRED = 51;
  /** Account closed or banned **/ 
  public final static int LMIIGNERROR_ACCOUNT_CLOSED_OR_BANNED = 52;
  /** Account not active **/ 
  public final static int LMIIGNERROR_ACCOUNT_NOT_ACTIVE = 53;
  /** User is in locked out state **/ 
  public final static int LMIIGNERROR_USER_LOCKEDOUT = 54;
  /** Ignition license is required **/ 
  public final static int LMIIGNERROR_IGNITION_LICENCE_REQUIRED = 55;
  /** Wrong ignition code **/ 
  public final static int LMIIGNERROR_IGNITION_WRONG_CODE = 56;
  /** Wrong ignition code, captcha needed **/ 
  public final static int LMIIGNERROR_IGNITION_WRONG_CODE_CAPTCHA_NEEDED = 57;
  /** Ignition account is locked out **/ 
  public final static int LMIIGNERROR_IGNITION_ACCOUNT_LOCKED_OUT = 58;
  /** Ignition profile disabled or deleted **/ 
  public final static int LMIIGNERROR_IGNITION_PROFILE_DISBLED_OR_DELETED = 59;
  /** Ignition code expired **/ 
  public final static int LMIIGNERROR_IGNITION_CODE_EXPIRED = 60;
  /** Ignition, out of codes **/ 
  public final static int LMIIGNERROR_IGNITION_OUT_OF_CODES = 61;
  /** Invalid passwordTicket **/ 
  public final static int LMIIGNERROR_INVALID_PASSWORDTICKET = 62;
  /* Credential encryption is not enabled */
  public final static int LMIIGNERROR_CREDENTIALS_ENCRYPTION_NOT_ENABLED = 70;

  /**< Device authentication failed*/
  public final static int LMIIGNERROR_DEVICE_AUTH_FAILED = 65;
  /**< Device is not authorized*/
  public final static int LMIIGNERROR_DEVICE_NOT_AUTHORIZED = 66;
  /**< Device deviceID already set*/
  public final static int LMIIGNERROR_DEVICE_ALREADY_SET = 67;
  /**< Device is not registered*/
  public final static int LMIIGNERROR_DEVICE_NOT_REGISTERED = 68;
  /**< Invalid data in device*/
  public final static int LMIIGNERROR_INVALID_DATA = 69;

  
  /* Add account specific errors */
  public final static int LMIIGNERROR_DEVICE_META_MISSING=73; 
  /**
   * The device registration codes run from 73 to 76; 71 is unassigned, and 72 is
   * LMIIGNERROR_INVALID_SOURCE, written as 0x48 further down.
   */
  public final static int LMIIGNERROR_DEVICE_NAME_MISSING=74; 
  public final static int LMIIGNERROR_OUT_OF_FREE_SLOTS=75; 
  public final static int LMIIGNERROR_INVALID_PROPERTY_FORMAT=76; 
  
  /* Receipt verification specific errors */
  public final static int LMIIGNERROR_BAD_RECEIPT=85;

  /**
   * 500 is the same number as the HTTP status for an internal server error, and it sits well
   * outside the small range of the other unprefixed codes.
   */
  public static final int LMIIGNERROR_INTERNAL_SERVER_ERROR = 500;
  
  /**
   * Codes 83 to 87 are not declared in value order: IS_NOT_MAH is 83, TIMEOUT 84, BAD_RECEIPT 85
   * above, TRANSACTION_ALREADY_USED 86 and INVALID_SID 87.
   */
  public final static int LMIIGNERROR_TIMEOUT =84;
  
  public final static int LMIIGNERROR_IS_NOT_MAH=83;
  
  public final static int LMIIGNERROR_TRANSACTION_ALREADY_USED=86;
  
  public final static int LMIIGNERROR_INVALID_SID= 87;
  
  /*
   * MiviLin Ignition specific error codes.
   */

  /** Invalid deploycode **/
  public final static int LMIIGNERROR_INVALID_DEPLOY_CODE =  0x11;
  /** not enough subscriptions **/
  public final static int LMIIGNERROR_NOT_ENOUGH_SUBSCRIPTIONS =  0x12;
  /** invalid maxnuminstall **/
  public final static int LMIIGNERROR_INVALID_MAXNUMINSTALL =  0x16;
  /** Optional parameter is invalid **/
  public final static int LMIIGNERROR_INVALID_OPTIONAL_PARAMETER =  0x14;
  /** deploycode already exists **/
  public final static int LMIIGNERROR_DEPLOYCODE_ALREADY_EXISTS =  0x15;
  /** Alerts already acknowledged **/
  public final static int LMIIGNERROR_ALERTS_ALREADY_ACKNOWLEDGED =  0x19;
  /** Invalid alert **/
  public final static int LMIIGNERROR_INVALID_ALERT =  0x18;
  /** Alert already acknowledged **/
  public final static int LMIIGNERROR_ALERT_ALREADY_ACKNOWLEDGED =  0x1C;
  /** Not acknowledged alerts **/
  public final static int LMIIGNERROR_NOT_ACKNOWLEDGED_ALERTS =  0x1A;
  /** Invalid alert event id for alert **/
  public final static int LMIIGNERROR_INVALID_ALERTEVENTID =  0x1B;
  /** Invalid email address **/
  public final static int LMIIGNERROR_INVALID_EMAIL =  0x1F;
  /** Device disabled **/
  public final static int LMIIGNERROR_DEVICE_DISABLED =  0x4F;
  /** Invalid feature parameter **/
  public final static int LMIIGNERROR_INVALID_DEVICE_FEATURES =  0x4E;
  /** Already attached or requested **/
  public final static int LMIIGNERROR_ALREADY_ATTACHED_OR_REQUESTED =  0x4D;
  /** Host is in use **/
  public final static int LMIIGNERROR__HOST_IS_IN_USE =  0x10;
  /** General internal error **/
  public final static int LMIIGNERROR_UNKNOWN_INTERNAL =  0x63;
  /** Invalid source **/
  public final static int LMIIGNERROR_INVALID_SOURCE =  0x48;
  
  /**
   * Tracking types run from 0 to 8 with no gaps, and NONE is 0, the int default.
   */
  public static final int LMIIGNTRACKING_TYPE_NONE = 0;
  public static final int LMIIGNTRACKING_TYPE_RC = 1;
  public static final int LMIIGNTRACKING_TYPE_FM = 2;
  public static final int LMIIGNTRACKING_TYPE_MAIN_MENU = 3;
  public static final int LMIIGNTRACKING_TYPE_ADD_COMPUTER = 4;
  public static final int LMIIGNTRACKING_TYPE_ACCOUNT = 5;
  public static final int LMIIGNTRACKING_TYPE_HOME = 6;
  public static final int LMIIGNTRACKING_TYPE_HELP = 7;
  public static final int LMIIGNTRACKING_TYPE_CHECK_FOR_UPDATE = 8;

  /**
   * Not CR profile.
   */
  public static final int LMIIGN_ATTACHSTATUS_NOT_CR_PROFILE = 0;
  /**
   * Has attached profile active
   */
  public static final int LMIIGN_ATTACHSTATUS_ATTACHED = 1;
  /**
   * Not attached CR profile
   */
  public static final int LMIIGN_ATTACHSTATUS_NOT_ATTACHED_CR_PROFILE = 6;

  /**
   * The scheme ends in "://" and LMI_SCRIPT starts with "/", so LMI_SCHEME + LMI_SERVER +
   * LMI_SCRIPT forms a full address with no separators to add.
   */
  public static final String LMI_SCHEME = "https://";

  public static final String LMI_SERVER = "service.example";

  public static final String LMI_SCRIPT = "/console.asp";

  public final static String LMI_REMOTEUSER = "MiviLinRemoteUser";

  /**
   * Eight asterisks shown in place of a password; the length is fixed, so it says nothing about
   * the length of the real password.
   */
  public final static String DUMMY_PASSWORD = "********";
}
