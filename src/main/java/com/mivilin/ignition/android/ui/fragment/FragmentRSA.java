/*
 * Shows an RSA authentication prompt for a pending host login and returns the user's answer to
 * that login task. The rsaType argument picks one of six layouts: a 10-second auto-confirming OK
 * notice, OK/Cancel, token-code entry (Q1), RSA ID plus passcode entry (Q2), a single-OK prompt
 * (Q2B), and PIN plus confirmation entry (Q2P). Buttons, keys and IME actions all go through
 * nextOrDone, done or cancel, and each of those ends in dismiss. The cancelled and finished flags
 * are set before dismiss runs. dismiss uses them to copy the entered values into the HostLoginTask
 * found by taskID and to call offerForQueue with true or false. The parent's progress bar is
 * paused in onStart and is resumed or hidden when the dialog closes.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.net.ConnectionController;
import com.mivilin.ignition.android.net.asynctask.HostLoginTask;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

public class FragmentRSA extends CustomFragmentWithAutoKeyboardHandling implements TextWatcher, View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener {

	private static FileLogger.Logger logger = FileLogger.getLogger("FragmentRSA");

	/**
	 * Bundle key for the OK countdown's start timestamp, so the countdown survives a recreation of
	 * the fragment instead of restarting.
	 */
	private static String KEY_RSA_START_TIME = "aaa";

	TextView rsaDialogMessage = null;
	TextView rsaDialog2Message = null;
	EditText tokencodeEditText = null;
	EditText rsaidEditText = null;
	EditText passcodeEditText = null;
	EditText pinEditText = null;
	EditText pinConfirmEditText = null;
	TextView remainingTimeTextView = null;

	View left = null;
	View content = null;
	View right = null;
	Button btnOk = null;
	Button btnCancel = null;

	/**
	 * Read once in onCreate; onResume removes the fragment when it is false, so no prompt stays up
	 * without the native library.
	 */
	private boolean isLoadedLibraryFlag;

	// Arguments
	String parentFragmentTag;
	/**
	 * Read from the "referenceID" argument; it looks up the active HostLoginTask in the
	 * ConnectionController and names the parent's progress bar.
	 */
	long taskID;
	/**
	 * Holds one of the Constants.LIT_RSA_* values and drives every switch in this class; it stays
	 * 0 when no arguments were given.
	 */
	int rsa_type;
	String dialogMessage;
	String defaultRSAID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Controller.getInstance().isLibraryLoadedFlag()) {
			isLoadedLibraryFlag = false;
		} else {
			isLoadedLibraryFlag = true;

		}
		Bundle args = getArguments();
		if (args != null) {
			parentFragmentTag = args.getString("parentFragmentTag");
			taskID = args.getLong("referenceID");
			rsa_type = args.getInt("rsaType");
			dialogMessage = args.getString("dialogMessage");
			defaultRSAID = args.getString("defaultRSAID");
		}

		// this will restore the timer for the OK types
		switch (rsa_type) {
		case Constants.LIT_RSA_OK:
			// Only the OK type has a countdown, so only its start time is restored; a fresh
			// fragment starts counting from now.
			if (savedInstanceState != null && savedInstanceState.containsKey(KEY_RSA_START_TIME)) {
				start_time = savedInstanceState.getLong(KEY_RSA_START_TIME);
			} else {
				start_time = System.currentTimeMillis();
			}
			break;
		case Constants.LIT_RSA_OKCANCEL:
		case Constants.LIT_RSA_Q1:
		case Constants.LIT_RSA_Q2:
		case Constants.LIT_RSA_Q2B:
		case Constants.LIT_RSA_Q2P:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.screen_rsa, container, false);

		View q1View = v.findViewById(R.id.rsa_Q1_main);
		View q2View = v.findViewById(R.id.rsa_Q2_main);
		View q2BView = v.findViewById(R.id.rsa_Q2B_main);
		View q2PView = v.findViewById(R.id.rsa_Q2P_main);
		View okView = v.findViewById(R.id.rsa_OK_main);
		View okCancelView = v.findViewById(R.id.rsa_OKCANCEL_main);

		// Every section sits in one layout, and exactly the section matching rsa_type is shown; an
		// unmatched type leaves all six hidden.
		q1View.setVisibility(rsa_type == Constants.LIT_RSA_Q1 ? View.VISIBLE : View.GONE);
		q2View.setVisibility(rsa_type == Constants.LIT_RSA_Q2 ? View.VISIBLE : View.GONE);
		q2BView.setVisibility(rsa_type == Constants.LIT_RSA_Q2B ? View.VISIBLE : View.GONE);
		q2PView.setVisibility(rsa_type == Constants.LIT_RSA_Q2P ? View.VISIBLE : View.GONE);
		okView.setVisibility(rsa_type == Constants.LIT_RSA_OK ? View.VISIBLE : View.GONE);
		okCancelView.setVisibility(rsa_type == Constants.LIT_RSA_OKCANCEL ? View.VISIBLE : View.GONE);

		switch (rsa_type) {
		case Constants.LIT_RSA_OK:

			// OK dialog with countdown
			rsaDialogMessage = (TextView) v.findViewById(R.id.txt_rsaok_dialog_message);
			rsaDialog2Message = (TextView) v.findViewById(R.id.txt_rsaok_dialog2_message);
			remainingTimeTextView = ((TextView) v.findViewById(R.id.txt_rsaok_counter));

			btnOk = (Button) v.findViewById(R.id.btnOk2RSAdialog);
			if (btnOk != null) {
				Controller.getInstance().getLocalizationHandler().setTextForView(btnOk, Messages.LMSG_OK);
			}
			// The two button-only types pass KEYBOARD_RULE_DO_NOTHING, while the entry types use
			// the one-argument default of setupKeyboardHandling.
			setupKeyboardHandling(v, KEYBOARD_RULE_DO_NOTHING);
			break;
		case Constants.LIT_RSA_OKCANCEL:

			// OK / Cancel dialog
			rsaDialogMessage = (TextView) v.findViewById(R.id.txt_rsaokcancel_dialog_message);
			btnOk = (Button) v.findViewById(R.id.btnOkRSAdialog);
			if (btnOk != null) {
				Controller.getInstance().getLocalizationHandler().setTextForView(btnOk, Messages.LMSG_OK);
			}
			btnCancel = (Button) v.findViewById(R.id.btnCancelRSAdialog);
			if (btnCancel != null) {
				Controller.getInstance().getLocalizationHandler().setTextForView(btnCancel, Messages.LMSG_CANCEL);
			}
			setupKeyboardHandling(v, KEYBOARD_RULE_DO_NOTHING);
			break;
		case Constants.LIT_RSA_Q1:

			// tokencode entry dialog
			rsaDialogMessage = (TextView) v.findViewById(R.id.txt_rsaq1_dialog_message);

			tokencodeEditText = (EditText) v.findViewById(R.id.rsaq1_edittext);
			if (tokencodeEditText != null) {
				tokencodeEditText.setHint(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RSA_TOKENCODE_TEXT));
				tokencodeEditText.setOnEditorActionListener(this);
				tokencodeEditText.setOnKeyListener(this);
				tokencodeEditText.addTextChangedListener(this);
				tokencodeEditText.setText("");
				tokencodeEditText.requestFocus();
			}
			btnOk = (Button) v.findViewById(R.id.btnLoginRSAQ1dialog);
			if (btnOk != null) {
				Controller.getInstance().getLocalizationHandler().setTextForView(btnOk, Messages.LMSG_MIVILIN_BUTTON_TEXT);
			}
			setupKeyboardHandling(v);
			break;
		case Constants.LIT_RSA_Q2:
			// RSA ID and passcode entry dialog
			rsaDialogMessage = (TextView) v.findViewById(R.id.txt_rsaq2_dialog_message);

			rsaidEditText = (EditText) v.findViewById(R.id.rsaq2_first_edittext);
			if (rsaidEditText != null) {
				rsaidEditText.setHint(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RSA_ID_TEXT));
				rsaidEditText.setOnEditorActionListener(this);
				rsaidEditText.setOnKeyListener(this);
				rsaidEditText.addTextChangedListener(this);
				// With a default RSA ID the field is prefilled and focus goes to the passcode
				// field further down; otherwise the empty ID field takes focus.
				if (defaultRSAID != null) {
					rsaidEditText.setText(defaultRSAID);
				} else {
					rsaidEditText.requestFocus();
				}
			}
			passcodeEditText = (EditText) v.findViewById(R.id.rsaq2_second_edittext);
			if (passcodeEditText != null) {
				passcodeEditText.setHint(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RSA_PASSCODE_TEXT));
				passcodeEditText.setOnEditorActionListener(this);
				passcodeEditText.setOnKeyListener(this);
				passcodeEditText.addTextChangedListener(this);
				passcodeEditText.setText("");
				if (defaultRSAID != null) {
					// defaultrsaid is filled so focus to the second entry
					passcodeEditText.requestFocus();
				}
			}
			btnOk = (Button) v.findViewById(R.id.btnLoginRSAQ2dialog);
			if (btnOk != null) {
				Controller.getInstance().getLocalizationHandler().setTextForView(btnOk, Messages.LMSG_MIVILIN_BUTTON_TEXT);
			}
			setupKeyboardHandling(v);
			break;
		case Constants.LIT_RSA_Q2B:
			// Q2B assigns no message view, so dialogMessage is never displayed for this type.
			btnOk = (Button) v.findViewById(R.id.btnOkRSAQ2Bdialog);
			if (btnOk != null) {
				Controller.getInstance().getLocalizationHandler().setTextForView(btnOk, Messages.LMSG_OK);
			}
			setupKeyboardHandling(v);
			break;

		case Constants.LIT_RSA_Q2P:
			// PIN and PIN confirmation entry dialog
			rsaDialogMessage = (TextView) v.findViewById(R.id.txt_rsaq2p_dialog_message);
			pinEditText = (EditText) v.findViewById(R.id.rsaq2p_first_edittext);
			if (pinEditText != null) {
				pinEditText.setOnEditorActionListener(this);
				pinEditText.setOnKeyListener(this);
				pinEditText.setHint(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RSA_PIN_TEXT));
				pinEditText.addTextChangedListener(this);
				pinEditText.setText("");
				pinEditText.requestFocus();
			}
			pinConfirmEditText = (EditText) v.findViewById(R.id.rsaq2p_second_edittext);
			if (pinConfirmEditText != null) {
				pinConfirmEditText.setOnEditorActionListener(this);
				pinConfirmEditText.setOnKeyListener(this);
				pinConfirmEditText.setHint(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_RSA_PIN_CONFIRM_TEXT));
				pinConfirmEditText.addTextChangedListener(this);
				pinConfirmEditText.setText("");
			}
			btnOk = (Button) v.findViewById(R.id.btnLoginRSAQ2Pdialog);
			if (btnOk != null) {
				Controller.getInstance().getLocalizationHandler().setTextForView(btnOk, Messages.LMSG_MIVILIN_BUTTON_TEXT);
			}
			setupKeyboardHandling(v);
			break;
		default:
			break;
		}

		if (rsaDialogMessage != null) {
			if (rsaDialog2Message != null) {
				// The regex matches the literal four characters backslash, r, backslash, n, not a
				// real line break; the text before the first such marker goes to the first view
				// and the text after it to the second. A message without the marker yields one
				// element, and the second view is left as is.
				String[] texts = dialogMessage.split("\\\\r\\\\n");
				rsaDialogMessage.setText(texts[0]);
				if (texts.length > 1) {
					rsaDialog2Message.setText(texts[1]);
				}
			} else {
				rsaDialogMessage.setText(dialogMessage);
			}
		}
		if (btnOk != null) {
			btnOk.setOnClickListener(this);
			btnOk.setOnKeyListener(this);
		}

		if (btnCancel != null) {
			btnCancel.setOnClickListener(this);
			btnCancel.setOnKeyListener(this);
		}
		left = v.findViewById(R.id.hostloginPLeftSpace);
		content = v.findViewById(R.id.hostloginPContent);
		right = v.findViewById(R.id.hostloginPRightSpace);
		// Called with null once so each button starts enabled or disabled to match the fields'
		// initial contents, before any typing happens.
		afterTextChanged(null);

		Controller.getInstance().getScreenSize();

		left = v.findViewById(R.id.rsaLeftSpace);
		content = v.findViewById(R.id.rsaContent);
		right = v.findViewById(R.id.rsaRightSpace);

		// Applies the side-space weights for the current screen size and orientation; later
		// rotations reach the same method through onConfigurationChanged.
		updateToConfiguration(getResources().getConfiguration());

		return v;

	}

	@Override
	public void onStart() {
		// The parent's progress bar is paused while the prompt is up; dismiss later resumes or
		// hides it depending on cancelled.
		Controller.getInstance().pauseLocalProgressBar(parentFragmentTag, taskID);
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// the native library is not loaded, close the dialog
		if (!isLoadedLibraryFlag) {
			Controller.getInstance().removeFragment(this);
		} else {
			switch (rsa_type) {
			case Constants.LIT_RSA_OK:
				// Just schedule a timer on update time
				scheduleUpdateTime();
				break;
			case Constants.LIT_RSA_OKCANCEL:
			case Constants.LIT_RSA_Q1:
			case Constants.LIT_RSA_Q2:
			case Constants.LIT_RSA_Q2B:
			case Constants.LIT_RSA_Q2P:
			default:
				break;
			}
		}
	}

	long start_time = 0;
	Handler handler;

	/**
	 * The handler is created lazily, and any pending tick is removed before posting, so repeated
	 * resumes never leave two countdown loops running.
	 */
	protected void scheduleUpdateTime() {
		if (handler == null) {
			handler = new Handler();
		}
		handler.removeCallbacks(updateTimeRunnable);
		handler.post(updateTimeRunnable);
	}

	/**
	 * The remaining time comes from the stored start time, not from counting ticks, so it stays
	 * right after a pause or recreation. For example, 3.5 s after start, elapsed is 3 by integer
	 * division and the counter shows 7. From 10 s on, it clamps to 0, the view shows 0 and the
	 * dialog confirms itself.
	 */
	protected void updateTime() {
		// Timer expired, not work on it anymore.
		boolean timer_expired = false;

		// Count the elapsed time, in seconds, since start
		long elapsed_time = (System.currentTimeMillis() - start_time) / 1000;

		// Subtract elapsed time from our timeout time
		long remaining_time = 10 - elapsed_time;

		// Clamp to zero
		remaining_time = Math.max(0, remaining_time);

		// Expired?
		if (remaining_time == 0) {
			timer_expired = true;
		}

		if (remainingTimeTextView != null) {
			remainingTimeTextView.setText(Long.toString(remaining_time));
		}

		// Timer expired then finish and hit ok automatically
		if (timer_expired) {
			// For the OK type nextOrDone falls to its default case, so expiry acts as pressing OK
			// and calls done(true).
			nextOrDone(false);
		}

		// If the timer has not expired schedule another run
		if (!timer_expired && !isPaused()) {
			// Ticks are reposted once per second until expiry; while isPaused reports true the
			// loop ends, and onResume starts it again.
			handler.postDelayed(updateTimeRunnable, 1000);
		}
	}

	private Runnable updateTimeRunnable = new Runnable() {
		public void run() {
			updateTime();
		}
	};

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		switch (rsa_type) {
		// Only the OK type saves state; the entry fields rely on the views' own state handling.
		case Constants.LIT_RSA_OK:
			// Write our time to outState
			outState.putLong(KEY_RSA_START_TIME, start_time);
			break;
		case Constants.LIT_RSA_OKCANCEL:
		case Constants.LIT_RSA_Q1:
		case Constants.LIT_RSA_Q2P:
		case Constants.LIT_RSA_Q2B:
		case Constants.LIT_RSA_Q2:
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * cancelled means the login should not continue, and finished means an answer was given;
	 * dismiss only reports to the login task when finished is true.
	 */
	boolean cancelled = false;
	boolean finished = false;

	/**
	 * Both flags are set before dismiss, so the login task is told to stop and the progress bar is
	 * hidden.
	 */
	public void cancel() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.i("onCancel()");
		}
		cancelled = true;
		finished = true;
		this.dismiss();
	}

	/**
	 * Closes the prompt and reports the result. The progress bar choice and fragment removal
	 * happen first, so they use the cancelled value from before the empty-field checks below.
	 */
	public void dismiss() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.i("onDismiss()");
		}

		if (!cancelled) {
			Controller.getInstance().resumeLocalProgressBar(parentFragmentTag, taskID);
		} else {
			Controller.getInstance().hideLocalProgressBar(parentFragmentTag, taskID);
		}
		Controller.getInstance().removeFragment(this);

		ConnectionController conController = Controller.getInstance().getConnectionController();
		// The active task for taskID is cast to HostLoginTask; with no active task the fragment is
		// only removed, and nothing is reported.
		HostLoginTask activeHostLoginTask = (HostLoginTask) conController.getActiveTask(taskID);
		String rsaTokenCode = "";
		String rsaID = "";
		String rsaPasscode = "";
		String rsaPIN = "";
		String rsaPINConfirm = "";

		if (activeHostLoginTask != null) {
			// Values are copied only for the three entry types. An empty required field turns the
			// answer into a cancel, so the task never gets a blank token code, ID, passcode or
			// PIN.
			if (finished) {
				if (!cancelled) {
					switch (rsa_type) {
					case Constants.LIT_RSA_Q1:
						if (tokencodeEditText != null && tokencodeEditText.length() > 0) {
							rsaTokenCode = tokencodeEditText.getText().toString();
							activeHostLoginTask.setRSATokenCode(rsaTokenCode);
						} else {
							// The token code is empty fake as it was cancelled
							cancelled = true;
						}
						break;
					case Constants.LIT_RSA_Q2:
						if (rsaidEditText != null && rsaidEditText.length() > 0 && passcodeEditText != null && passcodeEditText.length() > 0) {
							rsaID = rsaidEditText.getText().toString();
							rsaPasscode = passcodeEditText.getText().toString();
							activeHostLoginTask.setRSAID(rsaID);
							activeHostLoginTask.setRSAPasscode(rsaPasscode);
						} else {
							// The rsaid or the passcode is empty fake as it was
							// cancelled
							cancelled = true;
						}
						break;

					case Constants.LIT_RSA_Q2P:
						if (pinEditText != null && pinEditText.length() > 0 && pinConfirmEditText != null && pinConfirmEditText.length() > 0) {
							rsaPIN = pinEditText.getText().toString();
							rsaPINConfirm = pinConfirmEditText.getText().toString();
							activeHostLoginTask.setRSAPIN(rsaPIN);
							activeHostLoginTask.setRSAPINConfirm(rsaPINConfirm);
						} else {
							// The pin or the pin confirmation is empty fake as
							// it was cancelled
							cancelled = true;
						}

						break;
					case Constants.LIT_RSA_OK:
					case Constants.LIT_RSA_OKCANCEL:
					case Constants.LIT_RSA_Q2B:
					default:
						break;
					}
				}

				// true lets the login task continue with the values set above, while false reports
				// a cancel.
				if (cancelled) {
					activeHostLoginTask.offerForQueue(false);
				} else {
					activeHostLoginTask.offerForQueue(true);
				}
			}
		}
	}

	/**
	 * decides whether to go to next field or complete the dialog (only in two
	 * entry case!)
	 * 
	 * @param justNext
	 *            just do a next (this is true on tab or the next action and
	 *            false on enter or the done action)
	 */
	private void nextOrDone(boolean justNext) {
		boolean isButtonActive;
		switch (rsa_type) {
		// Q1 completes only when the token code is non-empty; with an empty field Enter or Done
		// does nothing.
		case Constants.LIT_RSA_Q1:
			if (!tokencodeEditText.getText().toString().equals("")) {
				done(true);
			}
			break;
		case Constants.LIT_RSA_Q2:
			boolean rsaidFocused = rsaidEditText.isFocused();
			boolean passcodeFocused = passcodeEditText.isFocused();
			boolean rsaidEmpty = rsaidEditText.getText().toString().equals("");
			boolean passcodeEmpty = passcodeEditText.getText().toString().equals("");
			// Both fields must be filled for the OK button to be a valid target. Example: ID
			// filled, passcode empty, Enter pressed on the ID field; isButtonActive is false, so
			// focus moves to the passcode field instead of completing.
			isButtonActive = !rsaidEmpty && !passcodeEmpty;

			if (isButtonActive && !justNext) {
				done(true);
			} else if (rsaidFocused) {
				btnOk.setFocusableInTouchMode(true);
				passcodeEditText.requestFocus();
			} else if (passcodeFocused && !isButtonActive) {
				btnOk.setFocusableInTouchMode(false);
				rsaidEditText.requestFocus();
			} else if (passcodeFocused && isButtonActive) {
				btnOk.setFocusableInTouchMode(true);
				btnOk.requestFocus();
			} else if (btnOk.isFocused()) {
				rsaidEditText.requestFocus();
			}
			break;
		case Constants.LIT_RSA_Q2P:
			// Same focus cycle as Q2, applied to the PIN and PIN-confirmation fields.
			boolean pinFocused = pinEditText.isFocused();
			boolean pinConfirmFocused = pinConfirmEditText.isFocused();
			boolean pinEmpty = pinEditText.getText().toString().equals("");
			boolean pinConfirmEmpty = pinConfirmEditText.getText().toString().equals("");
			isButtonActive = !pinEmpty && !pinConfirmEmpty;

			if (isButtonActive && !justNext) {
				done(true);
			} else if (pinFocused) {
				btnOk.setFocusableInTouchMode(true);
				pinConfirmEditText.requestFocus();
			} else if (pinConfirmFocused && !isButtonActive) {
				btnOk.setFocusableInTouchMode(false);
				pinEditText.requestFocus();
			} else if (pinConfirmFocused && isButtonActive) {
				btnOk.setFocusableInTouchMode(true);
				btnOk.requestFocus();
			} else if (btnOk.isFocused()) {
				pinEditText.requestFocus();
			}
			break;

		case Constants.LIT_RSA_OK:
		case Constants.LIT_RSA_OKCANCEL:
		case Constants.LIT_RSA_Q2B:
		default:
			// The types without input fields complete at once on any next or done action.
			done(true);

			break;
		}
	}

	/**
	 * Completes the RSA dialog with success/failure
	 * 
	 * @param result
	 *            true if user wants to continue the login
	 */
	private void done(boolean result) {
		// finished is set from result, so done(false) would close without reporting anything to
		// the login task.
		finished = result;
		this.dismiss();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateToConfiguration(newConfig);
	}

	/**
	 * Does nothing until the three spacer views are found. Small and normal screens keep the
	 * layout file's parameters. With width 0, the weights split the row, so large landscape gives
	 * the content 60 of 100 parts. Other sizes use 30/40/30 in landscape and 15/70/15 in portrait,
	 * each with a fixed top margin in pixels.
	 */
	private void updateToConfiguration(Configuration configuration) {
		if (left != null && content != null && right != null) {
			int screenSize = Controller.getInstance().getScreenSize();
			switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 20));
					content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 60));
					right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 20));
				} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
					left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
					content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 70));
					right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
				}

				break;
			default:
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 30));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 40);
					lp.setMargins(0, 35, 0, 0);
					content.setLayoutParams(lp);
					right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 30));
				} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
					left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 70);
					lp.setMargins(0, 400, 0, 0);
					content.setLayoutParams(lp);
					right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Only btnOk and btnCancel register this listener, so any click that is not on OK is a
		// cancel.
		if (view.equals(btnOk)) {
			done(true);
		} else {
			cancel();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * disables btnOk if any of the mandatory fields are empty
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit in any field and once from onCreateView. It enables OK only when
		// all required fields of the current type are non-empty. Exceptions are passed to
		// GuardianInterface rather than thrown out of the text callback.
		try {
			switch (rsa_type) {
			case Constants.LIT_RSA_OK:
				if (btnOk != null) {
					btnOk.setEnabled(true);
				}
				break;
			case Constants.LIT_RSA_Q1:
				if (btnOk != null) {
					btnOk.setEnabled(tokencodeEditText.length() > 0);
				}
				break;
			case Constants.LIT_RSA_Q2:
				if (btnOk != null) {
					btnOk.setEnabled(rsaidEditText.length() > 0 && passcodeEditText.length() > 0);
				}
				break;
			case Constants.LIT_RSA_Q2P:
				if (btnOk != null) {
					btnOk.setEnabled(pinEditText.length() > 0 && pinConfirmEditText.length() > 0);
				}
				break;
			case Constants.LIT_RSA_OKCANCEL:
				if (btnOk != null) {
					btnOk.setEnabled(true);
				}
				if (btnCancel != null) {
					btnCancel.setEnabled(true);
				}
				break;
			case Constants.LIT_RSA_Q2B:
				if (btnOk != null) {
					btnOk.setEnabled(true);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			GuardianInterface.handleException(e);
		}

	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean r = false;
		// Key-down events are ignored except Tab, which is consumed so that a single Tab press
		// acts once, on key-up.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_TAB) {
				// One event per hit is enough
				r = true;
			}
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Enter or D-pad center on the cancel button cancels; on any other view it acts as
				// Done.
				if (view.equals(btnCancel)) {
					cancel();
				} else {
					nextOrDone(false);
				}
				r = true;
				break;
			case KeyEvent.KEYCODE_TAB:
				nextOrDone(true);
				r = true;
				break;
			// Back cancels the login as well as closing the prompt, because cancel sets both flags
			// before dismiss.
			case KeyEvent.KEYCODE_BACK:
				cancel();
				r = true;
				break;
			default:
				break;
			}
		}
		return r;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean r = false;
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			nextOrDone(false);
			r = true;
		} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
			// Next moves focus through nextOrDone but returns false, so this listener does not
			// mark the action as handled.
			nextOrDone(true);
		}
		return r;
	}

}
