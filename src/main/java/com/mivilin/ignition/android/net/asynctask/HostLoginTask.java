/*
 * Runs a host login as a background task and connects that login to the UI dialogs it needs.
 * doInBackground passes this task to IgnitionLib.doHostLogin. Each prompting method (credentials,
 * personal password, password change, RSA screens) clears blockingQueue, asks the UI thread to
 * show a dialog through Controller.messageToUIThread, and then blocks on blockingQueue.take()
 * until a matching setter or performCancel offers an answer. Errors reported through onError are
 * only stored; handleError shows them when the next prompt opens, so the user sees why they are
 * asked again. Preferences for this task's host are read and written by briefly switching the
 * controller's SelectedHost.
 */
package com.mivilin.ignition.android.net.asynctask;

import android.os.Bundle;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.nativeif.INativeInterfaceErrorListener;
import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.LocalizationHandler;
import com.mivilin.ignition.messages.Messages;

import java.util.HashMap;

/**
 * Holds the state shared between the thread running the login and the UI callbacks that answer its
 * prompts: cached credentials, the last reported error, password-change and RSA inputs, and the FM
 * and RC parameter maps.
 */
public class HostLoginTask extends BaseAsyncTask implements INativeInterfaceErrorListener {
	private static FileLogger.Logger logger = FileLogger.getLogger("Async - HostLoginTask");

	// Indicates an invalid message
	final static int INVALID_MESSAGE_ID = -1;

	/**
	 * Passed unchanged to IgnitionLib.doHostLogin together with m_tracking_type.
	 */
	boolean m_auto_login = false;
	private int m_tracking_type = Constants.LMIIGNTRACKING_TYPE_NONE;

	/**
	 * Live maps filled through addFMParam and addRCParam; the getters return these same objects,
	 * so callers see and change the task's own maps.
	 */
	private final HashMap<String, String> mFMParameters = new HashMap<String, String>();
	private final HashMap<String, String> mRCParameters = new HashMap<String, String>();

	// Current host credentials
	private String hostUserName = "";
	private String hostPassword = "";
	private String hostDomain = "";
	/**
	 * A non-empty value means a cached encrypted credential was loaded; getHostLoginType uses that
	 * to re-derive the login type.
	 */
	private String hostCryptedCredential = "";

	/**
	 * Last error stored by onError. It stays here until a prompt passes it to handleError and
	 * resets it to 0 and null.
	 */
	private int savedErrorCode = 0;
	private String savedErrorMessage = null;
	private String savedDErrorTicket = null;
	/**
	 * Username captured at the time of the error; handleError compares it with the account email.
	 */
	private String savedUserName = null;

	/**
	 * Counts how many times getHostPersonalPassword has prompted; performCancel resets it to 0.
	 */
	private int personalPasswordCounter;

	/**
	 * Opaque handle that is handed to IgnitionLib.doHostLogin and not otherwise used here.
	 */
	long ptrConnectionControllerNative;
	// Host to log in to
	Host mHost;

	public HostLoginTask(long _ptrCCN, Host _host, int _trackingType, boolean _autoLoginEnabled, String _parentFragmentTag) {
		super(_parentFragmentTag);
		this.ptrConnectionControllerNative = _ptrCCN;
		this.mHost = _host;
		this.m_auto_login = _autoLoginEnabled;
		this.m_tracking_type = _trackingType;
	}

	public Host getHost() {
		return mHost;
	}

	public int getTrackingType() {
		return m_tracking_type;
	}

	@Override
	protected Long doInBackground(Long... params) {
		// Drops answers left over from an earlier run, so the first prompt cannot be satisfied by
		// a stale value.
		blockingQueue.clear();
		// Progress goes to 20 before the login call and to 40 after it, unless the task was
		// cancelled meanwhile.
		publishProgress(20L);

		long r = IgnitionLib.doHostLogin(this.ptrConnectionControllerNative, this.mHost, this, this.m_tracking_type, this.m_auto_login);
		if (!isCancelled())
			publishProgress(40L);
		return r;
	}

	@Override
	public boolean performCancel(boolean mayInterruptIfRunning) {
		// Resets the prompt counter and offers FALSE, so a thread blocked in any take() wakes up
		// instead of waiting forever on a dialog that will not answer.
		this.personalPasswordCounter = 0;
		blockingQueue.offer(Boolean.FALSE);

		return super.performCancel(mayInterruptIfRunning);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		if (FileLogger.FULL_LOG_ENABLED)
			logger.i("OnProgressUpdate. Value: " + values[0]);
		// The listener is looked up by parentFragmentTag each time. With a null tag or no
		// registered listener, the update is dropped.
		synchronized (this) {
			if (parentFragmentTag != null) {
				ITaskListener listener = getITaskListener(parentFragmentTag);
				if (listener != null)
					listener.onTaskUpdate(getTaskID(), values[0].intValue());
			}
		}
	}

	@Override
	protected void onPostExecute(Long errorCode) {
		if (FileLogger.FULL_LOG_ENABLED)
			logger.i("OnPostExecute. ErrorCode: " + Long.toHexString(errorCode));
		synchronized (this) {
			if (parentFragmentTag != null) {
				ITaskListener listener = getITaskListener(parentFragmentTag);
				if (listener != null) {
					// Outcome mapping: errorCode 0 and not cancelled gives success. A nonzero code
					// gives onTaskFailed with that code. Any cancelled task reports
					// LMIIGNERROR_USER_CANCELLED, even if the login returned 0.
					if (errorCode == 0 && !isCancelled())
						listener.onTaskSuccess(getTaskID(), this);
					else if (!isCancelled())
						listener.onTaskFailed(getTaskID(), errorCode, this);
					else
						listener.onTaskFailed(getTaskID(), Constants.LMIIGNERROR_USER_CANCELLED, this);
				}
			}
		}
	}

	/**
	 * The old, new and confirm password values are filled by setNewPasswords before it releases
	 * changePassword.
	 */
	public synchronized String getOldPassword() {
		return this.oldPassword;
	}

	public synchronized void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public synchronized String getNewPassword() {
		return this.newPassword;
	}

	public synchronized void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public synchronized String getNewPasswordConfirm() {
		return this.newPasswordConfirm;
	}

	public synchronized void setNewPasswordConfirm(String newPasswordConfirm) {
		this.newPasswordConfirm = newPasswordConfirm;
	}

	/**
	 * Returns false for null or for any non-Boolean value, so a missing preference reads as false.
	 */
	private boolean convertToBoolean(Object _obj) {
		boolean _result = false;
		if (_obj != null && _obj instanceof Boolean)
			_result = ((Boolean) _obj).booleanValue();
		return _result;
	}

	// Temporarily selects this task's host to read the preference, synchronized on the controller
	// so that other threads do not observe the switched host.
	private Object getPreferenceSecure(String _key) {
		Controller controller = Controller.getInstance();
		synchronized (controller) {
			// The order is switch, read, then restore. Both checks compare against the same
			// oldHost, so the original selection is put back only when it was changed. With mHost
			// null, the read uses whichever host is already selected.
			String oldHost = (String) controller.getPreference("SelectedHost");
			if (mHost != null && !oldHost.equals(mHost.hostId)) {
				controller.setPreference("SelectedHost", mHost.hostId);
			}
			Object r = controller.getPreference(_key);
			if (mHost != null && !oldHost.equals(mHost.hostId)) {
				controller.setPreference("SelectedHost", oldHost);

			}
			return r;
		}
	}

	/**
	 * Same switch-and-restore pattern as getPreferenceSecure, but it writes the value under the
	 * controller lock instead of reading it.
	 */
	private void setPreferenceSecure(String _key, Object _val) {
		Controller controller = Controller.getInstance();
		synchronized (controller) {
			String oldHost = (String) controller.getPreference("SelectedHost");
			if (mHost != null && !oldHost.equals(mHost.hostId))
				controller.setPreference("SelectedHost", mHost.hostId);
			controller.setPreference(_key, _val);
			if (mHost != null && !oldHost.equals(mHost.hostId))
				controller.setPreference("SelectedHost", oldHost);
		}

	}

	public String getHostUserName() {
		return hostUserName;
	}

	public void setHostUserName(String hostUserName) {
		this.hostUserName = hostUserName;
	}

	public String getHostPassword() {
		return hostPassword;
	}

	public void setHostPassword(String hostPassword) {
		this.hostPassword = hostPassword;
	}

	public String getHostDomain() {
		return hostDomain;
	}

	public void setHostDomain(String hostDomain) {
		this.hostDomain = hostDomain;
	}

	public String getHostCryptedCredential() {
		return hostCryptedCredential;
	}

	public void setHostCryptedCredential(String hostCryptedCredential) {
		this.hostCryptedCredential = hostCryptedCredential;
	}

	/**
	 * Reads the remember flag for this task's host rather than the selected one; an absent value
	 * gives false.
	 */
	public boolean isHostLoginRemembered() {
		return convertToBoolean(getPreferenceSecure("hostloginremember"));
	}


	public void setHostLoginRemembered(boolean isHostLoginRemembered) {
		setPreferenceSecure("hostloginremember", (isHostLoginRemembered ? Boolean.TRUE : Boolean.FALSE));

	}

	/**
	 * Releases a thread blocked in getHostLoginCredentials; the Boolean offered becomes that
	 * method's return value.
	 */
	public synchronized void setHostCredentialsReady(Boolean isReady) {
		blockingQueue.offer(isReady);
	}

	public synchronized int getHostLoginType() {
		int loginType = Constants.LMIIGNLOGIN_TYPE_NONE;

		Host host = this.getHost();
		if (host != null)
			loginType = host.getLoginType();

		// The type is re-derived only when a cached encrypted credential is present. Examples:
		// user "MiviLinRemoteUser" gives ACCESSCODE; user "bob" with domain "CORP" gives WINPWD;
		// user "bob" with an empty domain gives GENERAL. A differing result is also written into
		// mHost, which must be non-null on this path.
		if (!getHostCryptedCredential().equals("")) {
			// Update login type only when we are loading cached credentials
			int hostType = this.mHost.getLoginType();
			int type;
			if (getHostUserName().equals("MiviLinRemoteUser"))
				type = Constants.LMIIGNLOGIN_TYPE_ACCESSCODE;
			else if (!getHostDomain().equals(""))
				type = Constants.LMIIGNLOGIN_TYPE_WINPWD;
			else
				type = Constants.LMIIGNLOGIN_TYPE_GENERAL;

			if (type != hostType) {
				mHost.setLoginType(type);
				loginType = type;
			}
		}
		return loginType;
	}

	public synchronized void setHostLoginType(int loginType) {
		Host host = this.getHost();
		if (host != null)
			host.setLoginType(loginType);
	}

	/**
	 * Loads the stored credentials for this task's host into the host fields without prompting. It
	 * returns false when the task is cancelled or when the stored values are incomplete.
	 */
	public boolean loadSavedHostLoginCredentials(final long referenceId, final int loginType, final String hostName) {
		boolean _success = true;

		if (this.isCancelled()) {
			_success = false;
		} else {
			Controller controller = Controller.getInstance();
			// Selects this task's host through LMIPrefs so that the Controller reads below return
			// its values. The selection is left in place afterwards and is not restored.
			String oldHostID = LMIPrefs.getInstance().getSelectedHost().hostId;
			if (mHost != null && !oldHostID.equals(mHost.hostId))
				LMIPrefs.getInstance().setSelectedHost(mHost);

			hostDomain = (String) controller.getPreference("hostdomain");
			hostUserName = (String) controller.getPreference("hostloginname");
			hostPassword = (String) controller.getPreference("hostloginpassword");
			hostCryptedCredential = (String) controller.getPreference("hostlogincryptedcred");

			// Example: user "bob" with an empty password and an empty crypted credential fails.
			// User "bob" with only a crypted credential succeeds. An empty user always fails.
			if (hostUserName.equals("") || (hostPassword.equals("") && hostCryptedCredential.equals("")))
				_success = false;

			if (FileLogger.FULL_LOG_ENABLED)
				logger.i(String.format("loadSavedHostLoginCredentials()\n" + " HostID: %d\n LoginType: %d \n" + "Domain: %s; \n" + "User: %s; \n"
						+ "CryptedCred: %s \n" + "Pass: %s", referenceId, loginType, hostDomain, hostUserName, "****", "****"));
		}

		return _success;
	}

	/**
	 * Hands the entered passcode letters to getHostPersonalPassword, which is blocked on the
	 * queue.
	 */
	public void setHostPersonalPassword(String passcodeletters) {
		blockingQueue.offer(passcodeletters);
	}

	public String getHostPersonalPassword(String mask) {
		String resultCode = "";
		if (FileLogger.FULL_LOG_ENABLED)
			logger.i("getHostPersonalPassword() Mask: " + mask);

		// When the task is already cancelled, no dialog is shown and an empty string is returned.
		if (!isCancelled()) {
			blockingQueue.clear();
			// The mask is stored on the host before the dialog is requested, so the dialog can
			// read it from there.
			this.getHost().setPasscodeMask(mask);
			Controller controller = Controller.getInstance();

			Bundle params = new Bundle();
			params.putString("parentFragmentTag", this.parentFragmentTag);
			params.putLong("referenceID", getTaskID());
			controller.messageToUIThread(Constants.TASK_SHOW_LOCAL_PASSCODE_DIALOG, params);

			// Called without a guard; handleError itself returns at once when no error is stored.
			this.handleError(savedErrorCode, savedErrorMessage, savedDErrorTicket);
			this.savedErrorCode = 0;
			this.savedErrorMessage = null;
			this.savedDErrorTicket = null;

			try {
				// If performCancel offered a Boolean, the String cast throws. The broad catch
				// absorbs that, and the method returns an empty string.
				resultCode = (String) blockingQueue.take();
			} catch (Exception e) {
				if (FileLogger.FULL_LOG_ENABLED)
					logger.e(e.getMessage());
			}

			// Incremented after every prompt, whether or not a passcode was received.
			this.personalPasswordCounter++;
		}
		return resultCode;
	}

	public int getPersonalPasswordCounter() {
		return this.personalPasswordCounter;
	}

	/**
	 * Returns true when cached credentials exist or when the dialog answers TRUE through
	 * setHostCredentialsReady. It returns false on cancellation or interruption.
	 */
	public boolean getHostLoginCredentials(final long referenceId, final int loginType, String[] domainInfo, boolean cacheCredentials) {
		boolean resultCode = false;

		if (this.isCancelled()) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.i("User cancelled host login...");
		} else {
			if (FileLogger.FULL_LOG_ENABLED) {
				logger.i(String.format(
						"getHostLoginCredentials()" + " HostID: %d\n LoginType: %s CredentialSavingEnabled: ",
						referenceId,
						Constants.LMIIGNLOGIN_TYPE_STRINGS[loginType],
						cacheCredentials));

				if (domainInfo != null && domainInfo.length > 0) {
					for (String domain : domainInfo) {
						logger.i("     Domain: " + domain);
					}
				}

			}
			// The raw domain array is stored first. The host's domain list is then cleared and
			// rebuilt from it, so earlier domains do not accumulate.
			this.mHost.setLoginType(loginType);
			this.mHost.setLoginDomainInfo(domainInfo);
			this.mHost.clearDomainInfos();

			// Domain info comes in pairs
			if (domainInfo != null && domainInfo.length > 0) {
				// Entries are read two at a time. For example, {"A","a","B","b"} adds ("A","a")
				// and then ("B","b").
				for (int _cDom = 0; _cDom < domainInfo.length; _cDom += 2) {
					this.mHost.addLoginDomain(domainInfo[_cDom], domainInfo[_cDom + 1], false);
				}
			}

			// The queue is cleared before the cached-credential TRUE is offered, so that this TRUE
			// survives and take() returns at once.
			blockingQueue.clear();
			Controller controller = Controller.getInstance();

			// Load the cached credentials
			hostDomain = (String) controller.getPreference("hostdomain");
			hostUserName = (String) controller.getPreference("hostloginname");
			hostPassword = (String) controller.getPreference("hostloginpassword");
			hostCryptedCredential = (String) controller.getPreference("hostlogincryptedcred");
			// This fast path needs both a username and a plain password. A crypted credential
			// alone still shows the dialog.
			if (!hostUserName.equals("") && !hostPassword.equals("")) {
				// Cached credentials are available
				blockingQueue.offer(Boolean.TRUE);

			} else {
				// Show the message Dialog
				Bundle params = new Bundle();
				params.putString("parentFragmentTag", this.parentFragmentTag);
				params.putLong("referenceID", this.getTaskID());
				params.putInt("loginType", loginType);
				params.putBoolean("hostloginremember", cacheCredentials);
				controller.messageToUIThread(Constants.TASK_SHOW_LOCAL_HOST_LOGIN_DIALOG, params);
			}
			// Unlike the other prompts, the error here is shown only when one is stored, and
			// savedUserName is reset as well.
			if (this.savedErrorCode != 0 || this.savedErrorMessage != null) {
				this.handleError(savedErrorCode, savedErrorMessage, savedDErrorTicket);
				this.savedErrorCode = 0;
				this.savedErrorMessage = null;
				this.savedDErrorTicket = null;
				this.savedUserName = null;
			}

			try {
				resultCode = (Boolean) blockingQueue.take();
			} catch (InterruptedException e) {
				if (FileLogger.FULL_LOG_ENABLED)
					logger.e(e.getMessage());
			}
		}

		return resultCode;
	}

	/**
	 * The fields are assigned before TRUE is offered, so changePassword finds them set once its
	 * take() returns.
	 */
	public void setNewPasswords(String oldPassword, String newPassword, String newPasswordConfirm) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.newPasswordConfirm = newPasswordConfirm;
		blockingQueue.offer(Boolean.TRUE);
	}

	/**
	 * Makes changePassword return false.
	 */
	public void cancelChangePassword() {
		blockingQueue.offer(Boolean.FALSE);
	}

	/**
	 * Asks the UI for the change-password dialog, shows any stored error with it, and then waits
	 * for setNewPasswords (true) or cancelChangePassword (false).
	 */
	public boolean changePassword() {
		boolean result = false;
		blockingQueue.clear();

		Controller controller = Controller.getInstance();

		Bundle params = new Bundle();
		params.putString("parentFragmentTag", parentFragmentTag);
		params.putLong("referenceID", getTaskID());
		controller.messageToUIThread(Constants.TASK_SHOW_LOCAL_CHANGE_PASSWORD_DIALOG, params);
		this.handleError(savedErrorCode, savedErrorMessage, savedDErrorTicket);
		this.savedErrorCode = 0;
		this.savedErrorMessage = null;
		this.savedDErrorTicket = null;

		try {
			result = (Boolean) blockingQueue.take();
		} catch (InterruptedException e) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e(e.getMessage());
		}

		return result;
	}

	@Override
	public void onError(int _code, String _message) {
		onError(_code, _message, null);
	}

	@Override
	public void onError(int _code, String _message, String _errorticket) {
		// Only records the error, along with the current username. Nothing is shown until a prompt
		// calls handleError.
		this.savedErrorCode = _code;
		this.savedErrorMessage = _message;
		this.savedDErrorTicket = _errorticket;
		this.savedUserName = this.hostUserName;
	}

	public void handleError(int _errorCode, String _errorMessage) {
		handleError(_errorCode, _errorMessage, null); // we know that we have no ticket
	}

	/**
	 * Maps an error code to a localized message and shows it through Controller. For codes that
	 * mean the credentials cannot be reused, it also deletes the stored password and crypted
	 * credential.
	 */
	public void handleError(int _errorCode, String _errorMessage, String _dErrorTicket) {

		if (FileLogger.FULL_LOG_ENABLED)
			logger.e(String.format("HandleError. Code: %X, Message: %s", _errorCode, _errorMessage));

		boolean clearCred = false;

		// Nothing happens when there is no error or when the task was cancelled. A code of 0 with
		// a non-null message falls to the default branch.
		if ((_errorCode == 0 && _errorMessage == null) || (this.isCancelled()))
			return;

		int messageId = INVALID_MESSAGE_ID;
		String msg = "";

		switch (_errorCode) {
		case Constants.LMIIGNERROR_LOCKEDOUT:
			messageId = Messages.LMSG_ERROR_USER_LOCKED;
			clearCred = true;
			break;
		case Constants.LMIIGNERROR_RAERROR:
		case Constants.LMIIGNERROR_INVALID_DATA: {
			messageId = Messages.LMSG_ERROR_BAD_HOST_LOGIN;
			// When the failing username equals the account email, a composed text from two raw
			// messages replaces the standard bad-login message.
			String _email = (String) Controller.getInstance().getPreference("AccountEmail");
			if (this.savedUserName != null && _email != null && this.savedUserName.equals(_email)) {
				messageId = INVALID_MESSAGE_ID;
				LocalizationHandler lh = Controller.getInstance().getLocalizationHandler();
				msg = lh.getRawMessage(30) + "\n\n" + lh.getRawMessage(7);
			}
			clearCred = true;
			break;
		}
		case Constants.LMIIGNERROR_CHANGEPWD_REQREFUSED:
			messageId = Messages.LMSG_ERROR_CHANGEPWD_REQREFUSED;
			break;
		case Constants.LMIIGNERROR_ACCOUNT_LOCKED1331:
			messageId = Messages.LMSG_ERROR_ACCOUNT_LOCKED1331;
			break;
		case Constants.LMIIGNERROR_ACCOUNT_LOCKED1909:
			messageId = Messages.LMSG_ERROR_ACCOUNT_LOCKED1909;
			break;
		case Constants.LMIIGNERROR_HTTP_ERROR:
			messageId = Messages.LMSG_ERROR_NETWORK;
			break;
		case Constants.LMIIGNERROR_INVALID_HOST_IS_OFFLINE:
			messageId = Messages.LMSG_ERROR_HOST_IS_OFFLINE;
			clearCred = true;
			break;
		case Constants.LMIIGNERROR_DEVICE_NOT_AUTHORIZED:
		case Constants.LMIIGNERROR_DEVICE_NOT_REGISTERED:
			messageId = Messages.LMSG_ERROR_CERTIFICATION;
			clearCred = true;
			break;
		// messageId stays invalid and msg stays empty here, so nothing is shown and the
		// credentials are kept.
		case Constants.LMIIGNERROR_INTERNAL_SERVER_ERROR:
			// No message is shown for this code
			break;
		default:
			messageId = Messages.LMSG_ERROR_BAD_HOST_LOGIN;
			break;
		}

		// A valid id takes priority. Otherwise the composed text is shown, but only when it is
		// non-empty.
		if (messageId != INVALID_MESSAGE_ID)
			Controller.getInstance().handleError(Controller.getInstance().getLocalizationHandler().getRawMessage(messageId), _dErrorTicket);
		else if (msg.length() > 0)
			Controller.getInstance().handleError(msg, _dErrorTicket);

		// Only the password and the crypted credential are removed; the username and domain remain
		// stored.
		if (clearCred) {
			Controller.getInstance().removePreference("hostlogincryptedcred");
			Controller.getInstance().removePreference("hostloginpassword");
		}

	}

	public void clearFMParams() {
		mFMParameters.clear();
	}

	public HashMap<String, String> getFMParams() {
		return mFMParameters;
	}

	public void addFMParam(String _fmParamKey, String _fmParamValue) {
		this.mFMParameters.put(_fmParamKey, _fmParamValue);
	}

	public void clearRCParams() {
		mRCParameters.clear();
	}

	public HashMap<String, String> getRCParams() {
		return mRCParameters;
	}

	public void addRCParam(String _rcParamKey, String _rcParamValue) {
		this.mRCParameters.put(_rcParamKey, _rcParamValue);
	}

	/**
	 * Filled by setNewPasswords or the synchronized setters and read back through the synchronized
	 * getters.
	 */
	private String oldPassword;
	private String newPassword;
	private String newPasswordConfirm;

	/**
	 * RSA inputs set by the UI through the setters below and read back through the synchronized
	 * getters.
	 */
	private String rsaTokenCode;
	private String rsaID;
	private String rsaPasscode;
	private String rsaPIN;
	private String rsaPINConfirm;

	/**
	 * @param rsaTokenCode the rsaTokenCode to set
	 */
	public void setRSATokenCode(String rsaTokenCode) {
		this.rsaTokenCode = rsaTokenCode;
	}

	/**
	 * @param rsaID the rsaID to set
	 */
	public void setRSAID(String rsaID) {
		this.rsaID = rsaID;
	}

	/**
	 * @param rsaPasscode the rsaPasscode to set
	 */
	public void setRSAPasscode(String rsaPasscode) {
		this.rsaPasscode = rsaPasscode;
	}

	/**
	 * @param rsaPIN the rsaPIN to set
	 */
	public void setRSAPIN(String rsaPIN) {
		this.rsaPIN = rsaPIN;
	}

	/**
	 * @param rsaPINConfirm the rsaPINConfirm to set
	 */
	public void setRSAPINConfirm(String rsaPINConfirm) {
		this.rsaPINConfirm = rsaPINConfirm;
	}

	/**
	 * @return the rsaTokenCode
	 */
	public synchronized String getRsaTokenCode() {
		return rsaTokenCode;
	}

	/**
	 * @return the rsaID
	 */
	public synchronized String getRsaID() {
		return rsaID;
	}

	/**
	 * @return the rsaPasscode
	 */
	public synchronized String getRsaPasscode() {
		return rsaPasscode;
	}

	/**
	 * @return the rsaPIN
	 */
	public synchronized String getRsaPIN() {
		return rsaPIN;
	}

	/**
	 * @return the rsaPINConfirm
	 */
	public synchronized String getRsaPINConfirm() {
		return rsaPINConfirm;
	}

	/**
	 * Shows an OK-type RSA dialog carrying the message and waits for the Boolean answer. It
	 * returns false if interrupted. The other RSA screens below follow the same pattern and differ
	 * in rsaType.
	 */
	public synchronized boolean start_RSAOk_screen(String title, String message, String comment, int counter) {
		boolean result = false;
		if (FileLogger.FULL_LOG_ENABLED)
			logger.i("start_RSAOk_screen title:" + title + " message:" + message + " comment:" + comment + " id: ");

		blockingQueue.clear();
		Controller controller = Controller.getInstance();

		Bundle params = new Bundle();
		params.putString("parentFragmentTag", parentFragmentTag);
		params.putLong("referenceID", getTaskID());
		params.putInt("rsaType", Constants.LIT_RSA_OK);
		params.putString("dialogMessage", message);
		controller.messageToUIThread(Constants.TASK_SHOW_RSA, params);

		// A non-empty comment is shown as an error next to the dialog.
		if (comment != null && comment.length() > 0)
			controller.handleError(comment);

		try {
			result = (Boolean) blockingQueue.take();
		} catch (InterruptedException e) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e(e.getMessage());
		}

		return result;

	}

	/**
	 * Same flow as start_RSAOk_screen, but with rsaType LIT_RSA_OKCANCEL.
	 */
	public synchronized boolean start_RSAOkCancel_screen(String title, String message, String comment) {
		boolean result = false;
		if (FileLogger.FULL_LOG_ENABLED)
			logger.i("start_RSAOk_screen title:" + title + " message:" + message + " comment:" + comment + " id: ");

		blockingQueue.clear();
		Controller controller = Controller.getInstance();

		Bundle params = new Bundle();
		params.putString("parentFragmentTag", parentFragmentTag);
		params.putLong("referenceID", getTaskID());
		params.putInt("rsaType", Constants.LIT_RSA_OKCANCEL);
		params.putString("dialogMessage", message);
		controller.messageToUIThread(Constants.TASK_SHOW_RSA, params);

		if (comment != null && comment.length() > 0)
			controller.handleError(comment);

		try {
			result = (Boolean) blockingQueue.take();
		} catch (InterruptedException e) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e(e.getMessage());
		}

		return result;
	}

	/**
	 * Same blocking flow, with rsaType LIT_RSA_Q1.
	 */
	public synchronized boolean start_RSAQ1_screen(String message, String comment) {
		boolean result = false;
		if (FileLogger.FULL_LOG_ENABLED)
			logger.i("start_RSAQ1_screen message:" + message + " comment:" + comment);

		blockingQueue.clear();
		Controller controller = Controller.getInstance();

		Bundle params = new Bundle();
		params.putString("parentFragmentTag", parentFragmentTag);
		params.putLong("referenceID", getTaskID());
		params.putInt("rsaType", Constants.LIT_RSA_Q1);
		params.putString("dialogMessage", message);
		controller.messageToUIThread(Constants.TASK_SHOW_RSA, params);

		if (comment != null && comment.length() > 0)
			controller.handleError(comment);
		try {
			result = (Boolean) blockingQueue.take();
		} catch (InterruptedException e) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e(e.getMessage());
		}

		return result;
	}

	/**
	 * Same blocking flow, with rsaType LIT_RSA_Q2; it also passes rsaid_default so the dialog can
	 * prefill the RSA ID.
	 */
	public synchronized boolean start_RSAQ2_screen(String rsaid_name, String rsaid_value, String rsaid_default, String title, String message,
			String comment) {
		boolean result = false;
		if (FileLogger.FULL_LOG_ENABLED)
			logger.i("start_RSAQ2_screen rsaid_name:" + rsaid_name + " rsaid_value: " + rsaid_value + " rsaid_default:" + rsaid_default + " title:"
					+ title + " message:" + message + " comment:" + comment);

		blockingQueue.clear();
		Controller controller = Controller.getInstance();

		Bundle params = new Bundle();
		params.putString("parentFragmentTag", parentFragmentTag);
		params.putLong("referenceID", getTaskID());
		params.putInt("rsaType", Constants.LIT_RSA_Q2);
		params.putString("dialogMessage", message);
		params.putString("defaultRSAID", rsaid_default);
		controller.messageToUIThread(Constants.TASK_SHOW_RSA, params);

		if (comment != null && comment.length() > 0)
			controller.handleError(comment);

		try {
			result = (Boolean) blockingQueue.take();
		} catch (InterruptedException e) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e(e.getMessage());
		}

		return result;
	}

	/**
	 * Same blocking flow, with rsaType LIT_RSA_Q2P.
	 */
	public synchronized boolean start_RSAQ2P_screen(String title, String message, String comment) {
		boolean result = false;
		if (FileLogger.FULL_LOG_ENABLED)
			logger.i("start_RSAQ2P_screen title:" + title + " message:" + message + " comment:" + comment);

		blockingQueue.clear();
		Controller controller = Controller.getInstance();

		Bundle params = new Bundle();
		params.putString("parentFragmentTag", parentFragmentTag);
		params.putLong("referenceID", getTaskID());
		params.putInt("rsaType", Constants.LIT_RSA_Q2P);
		params.putString("dialogMessage", message);
		controller.messageToUIThread(Constants.TASK_SHOW_RSA, params);

		if (comment != null && comment.length() > 0)
			controller.handleError(comment);
		try {
			result = (Boolean) blockingQueue.take();
		} catch (InterruptedException e) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e(e.getMessage());
		}

		return result;
	}

	/**
	 * Same blocking flow, with rsaType LIT_RSA_Q2B.
	 */
	public synchronized boolean start_RSAQ2B_screen(String title, String message, String comment, String buttonText) {
		boolean result = false;
		if (FileLogger.FULL_LOG_ENABLED)
			logger.i("start_RSAQ2B_screen title:" + title + " message:" + message + " comment:" + comment + " button:" + buttonText);

		blockingQueue.clear();
		Controller controller = Controller.getInstance();

		Bundle params = new Bundle();
		params.putString("parentFragmentTag", parentFragmentTag);
		params.putLong("referenceID", getTaskID());
		params.putInt("rsaType", Constants.LIT_RSA_Q2B);
		params.putString("dialogMessage", message);
		controller.messageToUIThread(Constants.TASK_SHOW_RSA, params);

		if (comment != null && comment.length() > 0)
			controller.handleError(comment);

		try {
			result = (Boolean) blockingQueue.take();
		} catch (InterruptedException e) {
			if (FileLogger.FULL_LOG_ENABLED)
				logger.e(e.getMessage());
		}

		return result;
	}

	/**
	 * Only logs the error, and only when full logging is enabled; nothing is shown to the user.
	 */
	public synchronized void onRSAError(String error) {
		if (FileLogger.FULL_LOG_ENABLED)
			logger.e("onRSAError title:" + error);
	}

}
