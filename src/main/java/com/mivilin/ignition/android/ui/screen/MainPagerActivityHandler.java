/*
 * Runs UI tasks posted as Messages against the current MainPagerActivity, choosing the task by
 * msg.what. Most tasks carry a Bundle in msg.obj. Fragment tasks pass it to addFragment or
 * replaceLastFragmentAtPosition. Local progress dialogs are found by a tag built from
 * parentFragmentTag and referenceID, so the show, update, pause, resume and hide messages for one
 * dialog must carry the same pair. A paused dialog's state sits in the activity's
 * savedProgressDialogs map until a hide removes it. Messages are dropped when there is no activity
 * or it matches the hash given to doNotHandleMessagesAnymoreForThisActivityHash, and exceptions go
 * to GuardianInterface.
 */
package com.mivilin.ignition.android.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.ui.dialog.IGNAProgressDialog;
import com.mivilin.ignition.android.ui.dialog.NotificationData;
import com.mivilin.ignition.android.ui.fragment.DialogFragmentChangePassword;
import com.mivilin.ignition.android.ui.fragment.DialogFragmentProgress;
import com.mivilin.ignition.android.ui.fragment.FragmentCLS;
import com.mivilin.ignition.android.ui.fragment.FragmentComputerDetails;
import com.mivilin.ignition.android.ui.fragment.FragmentComputerList;
import com.mivilin.ignition.android.ui.fragment.FragmentExtraSecurity;
import com.mivilin.ignition.android.ui.fragment.FragmentForgotPassword;
import com.mivilin.ignition.android.ui.fragment.FragmentHostLogin;
import com.mivilin.ignition.android.ui.fragment.FragmentPasscode;
import com.mivilin.ignition.android.ui.fragment.FragmentRSA;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.R;
import com.mivilin.ignitioneu.android.RemoteControlProxy;

import java.util.HashMap;

class MainPagerActivityHandler extends Handler {
	private static FileLogger.Logger logger = FileLogger.getLogger(MainPagerActivity.class.getSimpleName()+"."+MainPagerActivityHandler.class.getSimpleName());

	/**
	 * Delay handed to sleepInThreadAndMessageToUIThread before a hide request that found no dialog
	 * is posted again.
	 */
	private final static int DELAY_BEFORE_RETRY_TO_CLOSE_A_PROGRESS = 200;
	/**
	 * The retry count starts at 0, so reposts happen at counts 0 through 9: up to 10 reposts, 11
	 * lookups in all.
	 */
	private final static int MAX_NUMBER_OF_TRIES_TO_GET_A_FRAGMENT = 10;
	/**
	 * Key for the retry count, which travels inside the hide message's own params Bundle, so each
	 * repost carries its updated count.
	 */
	private final static String KEY_COUNT_OF_PROGRESS_CLOSE_TRIES = "copct";

	/**
	 * Hash code of an activity instance whose messages shouldn't be handled anymore
	 * by this handler instance.
	 */
	private int dont_handle_messages_anymore_for_this_activity = -1;
	/**
	 * Only one hash is kept, and a new call replaces it. While Controller still returns that
	 * instance, every message is logged and dropped.
	 */
	public void doNotHandleMessagesAnymoreForThisActivityHash(int hash_code) {
		dont_handle_messages_anymore_for_this_activity = hash_code;
	}
	
	public MainPagerActivityHandler() {
		if (FileLogger.FULL_LOG_ENABLED) logger.d("New MessageHandler created. Instance: "+this.toString());
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
			// The activity is fetched again for each message rather than stored, so the handler
			// keeps working across activity instances.
			MainPagerActivity mpa = Controller.getInstance().getMainPagerActivity();
			// Setting mpa to null sends a blocked activity down the same logging path as a missing
			// one.
			if (mpa != null && mpa.hashCode() == dont_handle_messages_anymore_for_this_activity) 
				mpa = null;
			if (mpa != null) {
				switch (msg.what) {
				case Constants.TASK_SHOW_ERROR:
					mpa.showError((String)msg.obj);
					break;
				case Constants.TASK_REMOVE_FRAGMENT:
					// remove the layer or page holding the given fragment
					if (msg.obj != null && msg.obj instanceof Fragment) {
						mpa.removeLayerOrPageWithFragment(((Fragment)msg.obj));
					}
					break;
				case Constants.TASK_SHOW_RSA:
					if (msg.obj != null) {
						mpa.addFragment(FragmentRSA.class.getName(), (Bundle)msg.obj);
					}
					break;
				case Constants.TASK_SHOW_LOCALPROGRESS:
					if (msg.obj!=null) {
						Bundle params = (Bundle)msg.obj;

						boolean indeterminate = params.getBoolean("indeterminate");
						int properties = params.getInt("properties");
						String pft = params.getString("parentFragmentTag");
						long tid = params.getLong("referenceID");

						// For parentFragmentTag "list" and referenceID 7 the tag is
						// "dlgLocalProgress_list_7". The update, pause, resume and hide branches
						// rebuild this same string to find the dialog.
						String tag = "dlgLocalProgress_"+pft+"_"+Long.toString(tid);
						FragmentManager fm = mpa.getSupportFragmentManager();
						Fragment df = fm.findFragmentByTag(tag);
						// A second show for the same pair only logs a warning, so the existing
						// dialog and its progress are kept.
						if (df==null) {
							DialogFragmentProgress dlg = DialogFragmentProgress.newInstance(R.style.dialogTranslucent, indeterminate, properties, pft, tid);
							dlg.show(fm, tag);
						} else {
							logger.w("Local progress bar is already displayed!");
						}
					} else {
						logger.e("Can't show local progress bar without parameters!");
					}
					break;
				case Constants.TASK_UPDATE_LOCALPROGRESSBAR_TEXT:
					if (msg.obj!=null) {
						Bundle params = (Bundle)msg.obj;
						String pft = params.getString("parentFragmentTag");
						long tid = params.getLong("referenceID");
						String text = params.getString("progressBarText");

						FragmentManager fm = mpa.getSupportFragmentManager();
						String tag = "dlgLocalProgress_"+pft+"_"+Long.toString(tid);
						DialogFragmentProgress dlg = (DialogFragmentProgress)fm.findFragmentByTag(tag);
						// A missing dialog or a null text leaves the dialog unchanged.
						if (dlg!= null && text!=null) {
							IGNAProgressDialog progressDialog = ((IGNAProgressDialog)dlg.getDialog());
							progressDialog.setMessage(text);
						}
						
					} else {
						logger.e("Can't update local progress bar without parameter!");
					}
					break;
				case Constants.TASK_UPDATE_LOCALPROGRESSBAR_VALUE:
					if (msg.obj != null) {
						Bundle params = (Bundle)msg.obj;
						String pft = params.getString("parentFragmentTag");
						long tid = params.getLong("referenceID");
						int progress = params.getInt("progress");
						
						FragmentManager fm = mpa.getSupportFragmentManager();
						String tag = "dlgLocalProgress_"+pft+"_"+Long.toString(tid);
						DialogFragmentProgress dlg = (DialogFragmentProgress)fm.findFragmentByTag(tag);
						if (dlg!= null) {
							IGNAProgressDialog progressDialog = ((IGNAProgressDialog)dlg.getDialog());
							// getDialog() can be null when the fragment has no dialog yet, so the
							// value is set only when one exists.
							if (progressDialog != null) progressDialog.setValue(progress);
						}
					} else {
						logger.e("Can't update local progress bar without parameter!");
					}
					break;
				case Constants.TASK_PAUSE_LOCALPROGRESS:
					if (msg.obj != null) {
						Bundle params = (Bundle)msg.obj;
						String pft = params.getString("parentFragmentTag");
						long tid = params.getLong("referenceID");
						
						FragmentManager fm = mpa.getSupportFragmentManager();
						String tag = "dlgLocalProgress_"+pft+"_"+Long.toString(tid);
						DialogFragmentProgress dlg = (DialogFragmentProgress)fm.findFragmentByTag(tag);
						if (dlg!=null) {
							// The map is created on first pause and lives on the activity, so
							// saved states last only as long as that activity instance.
							if (mpa.savedProgressDialogs == null) {
								mpa.savedProgressDialogs = new HashMap<String,Bundle>();
							}
							Bundle b = new Bundle();
							// State is captured before dismissing so that a resume can rebuild an
							// equal dialog through newInstance(b).
							dlg.onSaveInstanceState(b);
							mpa.savedProgressDialogs.put(tag, b);

							// dismiss
							dlg.dismiss();
							// Removing the fragment as well as dismissing it means a later hide
							// won't find it by tag. The hide then takes its not-found branch,
							// which clears the saved state.
							FragmentTransaction ft = fm.beginTransaction();
							ft.remove(dlg);
							ft.commit();
						}
					} else {
						logger.e("Can't pause local progress bar without parameter!");
					}
					break;
				case Constants.TASK_RESUME_LOCALPROGRESS:
					if (msg.obj != null) {
						Bundle params = (Bundle)msg.obj;
						String pft = params.getString("parentFragmentTag");
						long tid = params.getLong("referenceID");

						String tag = "dlgLocalProgress_"+pft+"_"+Long.toString(tid);
						
						// Resume does nothing when no state was saved for the tag. The saved entry
						// stays in the map after resuming and is removed only by a hide.
						if (mpa.savedProgressDialogs != null) {
							if (mpa.savedProgressDialogs.containsKey(tag)) {
								Bundle b = mpa.savedProgressDialogs.get(tag);
								DialogFragmentProgress dlg = DialogFragmentProgress.newInstance(b);

								FragmentManager fm = mpa.getSupportFragmentManager();
								dlg.show(fm, tag);
								
							}
						}
					} else {
						logger.e("Can't restore local progress bar without parameters!");
					}
					break;
				case Constants.TASK_HIDE_LOCALPROGRESS:
					if (FileLogger.FULL_LOG_ENABLED) logger.d("A message arrived to close progress bar.");
					if (msg.obj != null) {
						Bundle params = (Bundle)msg.obj;
						String pft = params.getString("parentFragmentTag");
						long tid = params.getLong("referenceID");
						String tag = "dlgLocalProgress_"+pft+"_"+Long.toString(tid);
						FragmentManager fm = mpa.getSupportFragmentManager();

						// getInt yields 0 when the key is absent, so the first hide message starts
						// at zero tries.
						int count_of_tries = params.getInt(KEY_COUNT_OF_PROGRESS_CLOSE_TRIES);
						
						DialogFragmentProgress dlg = (DialogFragmentProgress)fm.findFragmentByTag(tag);
						if (dlg!=null) {
							try {
								dlg.dismiss();
								
								FragmentTransaction ft = fm.beginTransaction();
								ft.remove(dlg);
								ft.commit();
								
								if (FileLogger.FULL_LOG_ENABLED) logger.d(tag+" DialogFragmentProgressBar has been just hided!");

								// remove from the list of paused progress bars
								if (mpa.savedProgressDialogs != null) {
									if (mpa.savedProgressDialogs.containsKey(tag)) {
										mpa.savedProgressDialogs.remove(tag);
									}
								}
							} catch (Exception ex) {
								logger.e(ex.toString());
							}
						} else {
							// a paused progress bar is not in the FragmentManager; drop its saved state
							if (mpa.savedProgressDialogs != null) {
								mpa.savedProgressDialogs.remove(tag);
							}
							// The same Bundle is reposted with its count raised. For example, a
							// miss at count 9 stores 10 and reposts, and the next miss at 10 logs
							// an error and stops.
							if (count_of_tries < MAX_NUMBER_OF_TRIES_TO_GET_A_FRAGMENT) {
								params.putInt(KEY_COUNT_OF_PROGRESS_CLOSE_TRIES, ++count_of_tries);
								mpa.sleepInThreadAndMessageToUIThread(Constants.TASK_HIDE_LOCALPROGRESS, params, DELAY_BEFORE_RETRY_TO_CLOSE_A_PROGRESS);
								if (FileLogger.FULL_LOG_ENABLED) logger.w(tag+" DialogFragmentProgressBar (still) not found to hide. Message is reposted to try it again. FM: ");
							} else {
								logger.e(tag+" DialogFragmentProgressBar (still) not found to hide, and no more try is allowed!");
							}
						}
					} else {
						logger.e("Can't hide local progress bar without parameters!");
					}
					break;
				case Constants.TASK_SHOW_FORGOT_PASSWORD:
					if (msg.obj != null) {
						mpa.addFragment(FragmentForgotPassword.class.getName(), (Bundle)msg.obj);
					}
					break;
				case Constants.TASK_NOTIFICATION:
					mpa.showNotification((NotificationData)msg.obj);
					break;
				case Constants.TASK_NOTIFICATION_REMOVE:
					mpa.notificationHandler.removeNotification((Integer)msg.obj);
					break;
				case Constants.TASK_SHOW_LOCAL_EXTRA_SECURITY_DIALOG:
					if (msg.obj != null) {
						mpa.addFragment(FragmentExtraSecurity.class.getName(), (Bundle)msg.obj);
					}
					break;
				case Constants.TASK_SHOW_LOCAL_PASSCODE_DIALOG:
					if (msg.obj != null) {
						mpa.addFragment(FragmentPasscode.class.getName(), (Bundle)msg.obj);
					}
					break;
				case Constants.TASK_SHOW_LOCAL_HOST_LOGIN_DIALOG:
					if (msg.obj != null) {
						mpa.addFragment(FragmentHostLogin.class.getName(), (Bundle)msg.obj);
					}
					break;
				case Constants.TASK_ADD_SITE_LOGIN:
					if (msg.obj != null) {
						mpa.addFragment(FragmentCLS.class.getName(), (Bundle)msg.obj);
					}
					break;
				case Constants.TASK_REPLACE_SITE_LOGIN:
					if (msg.obj != null) {
						Bundle bundle = (Bundle)msg.obj;
						String fragment_tag = bundle.getString("parentFragmentTag");
						// Finds the position holding the fragment tagged parentFragmentTag and
						// replaces the last fragment there, keeping the new screen at the caller's
						// position.
						int layer = mpa.getPositionOfFragment(fragment_tag);
						mpa.replaceLastFragmentAtPosition(layer, FragmentCLS.class.getName(), bundle);
					}
					break;
				case Constants.TASK_REPLACE_COMPUTERLIST:
					if (msg.obj != null) {
						Bundle bundle = (Bundle)msg.obj;
						String fragment_tag = bundle.getString("parentFragmentTag");
						int layer = mpa.getPositionOfFragment(fragment_tag);
						mpa.replaceLastFragmentAtPosition(layer, FragmentComputerList.class.getName(), bundle);
					}
					break;
				case Constants.TASK_ADD_COMPUTERDETAILS:
					if (msg.obj != null) {
						Bundle bundle = (Bundle)msg.obj;
						// addFragment returns a layer ID, which is used straight away to switch
						// the pager to the new details page.
						mpa.setCurrentPageByLayerID(mpa.addFragment(FragmentComputerDetails.class.getName(), bundle));
					}
					break;
					
				case Constants.TASK_START_RC_CONNECTION:
					if (FileLogger.FULL_LOG_ENABLED) logger.i(" ----- START RC CONNECTION MESSAGE RECEIVED ------- (this: " + this.toString() + ", mpa: " + mpa.toString() + ")");
					// isWaitingForResult is the guard against a second start. Within this handler
					// only the RC activity branch sets it to true.
					boolean already_started = mpa.isWaitingForResult();

					// A null Bundle with no RC running does nothing and logs nothing.
					if (msg.obj != null && !already_started) {
						logger.d("Starting a new RC connection.");
						Bundle b = (Bundle) msg.obj;
						String tag = b.getString("parentFragmentTag");

						// The connection parameters arrive as a serialized HashMap, cast back
						// without a type check.
						HashMap<String, String> rc_params = (HashMap<String,String>)b.getSerializable("rc_params_to_start_rc_asynctask");
						
						long tid = b.getLong("referenceID");
						Controller.getInstance().startHostRemCtrlConnection(rc_params, tag, tid);
					} else {
						if (already_started) logger.w("An RC Connection seems to be already started.");
					}
					break;
					
				case Constants.TASK_START_RC_ACTIVITY:
					if (FileLogger.FULL_LOG_ENABLED) logger.i(" ----- START RC ACTIVITY MESSAGE RECEIVED ------- (this: " + this.toString() + ", mpa: " + mpa.toString() + ")");
					already_started = mpa.isWaitingForResult();
					if (!already_started) {
						logger.d("Starting a brand new RC.");
						Intent rcIntent = new Intent(mpa.getActivity(), RemoteControlProxy.class);
						// The flag is raised before startActivityForResult, so any start message
						// handled while it is true only logs a warning.
						mpa.setWaitingForResult(true);
						mpa.getActivity().startActivityForResult(rcIntent, 0);
					} else {
						if (already_started) logger.w("An RC activity seems to be already started.");
					}
					break;
						
				case Constants.TASK_SHOW_LOCAL_CHANGE_PASSWORD_DIALOG:
					if (msg.obj != null) {
						Bundle b = (Bundle) msg.obj;
						String tag = b.getString("parentFragmentTag");
						long tid = b.getLong("referenceID");
	
						DialogFragmentChangePassword df = DialogFragmentChangePassword.newInstance(tag, tid);
						
						// Uses the same tag scheme as the progress dialogs but with the
						// "dlgChangePassword_" prefix.
						String dialog_tag = "dlgChangePassword_"+tag+"_"+Long.toString(tid);
						FragmentManager fm = mpa.getSupportFragmentManager();
						df.show(fm, dialog_tag);
					}
					break;
						
				}
			} else {
				// Reached when Controller has no activity or the activity was blocked by hash, and
				// the message is discarded.
				logger.e("!!!!!!!");
				logger.e("!!!!!!! The Controller hasn't got the current MainPager activity (or will be set to null soon), therefore the message can't be handled !!!!!!!");
				logger.e("!!!!!!!");
			}
		} catch (Exception e) {
			// Any exception from a task, including a ClassCastException from an msg.obj of the
			// wrong type, goes to the guardian instead of escaping the Looper.
			GuardianInterface.handleException(e);
		}
	}
}
