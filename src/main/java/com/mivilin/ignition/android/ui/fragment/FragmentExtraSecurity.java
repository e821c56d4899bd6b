/*
 * Shows a screen that asks the user for an extra security code on behalf of a running background
 * task and hands the typed code back to that task. newInstance packs the prompt, parent fragment
 * tag, task reference id and security type into arguments, and onCreate reads them back.
 * onCreateView wires the code field and the OK button, onStart pauses the parent's local progress
 * bar, and onResume either removes the fragment (when the library flag was false) or fills in the
 * prompt. The OK button, the Enter or D-pad center key and the IME done action all go through
 * nextOrDone to dismiss. dismiss resumes or hides the progress bar, removes the fragment and
 * offers the result to the task looked up by the id, while a Back key-up goes through cancel,
 * which restores the selected profile first.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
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
import com.mivilin.ignition.android.net.asynctask.BaseAsyncTaskWithExtraSecurity;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.ui.component.EditTextSecurityCode;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

public class FragmentExtraSecurity extends CustomFragmentWithAutoKeyboardHandling implements TextWatcher,
		View.OnKeyListener, TextView.OnEditorActionListener {

	private static FileLogger.Logger logger = FileLogger.getLogger("DialogFragmentExtraSecurity");
	String message = "";
	Button buttonOK = null;

	EditTextSecurityCode extraSecurityCodeText = null;
	private TextView extra_security_dialog_message = null;

	/**
	 * Value offered to the task by dismiss; it keeps its initial value unless nextOrDone copied
	 * the field's text into it.
	 */
	String result = "";
	String extraSecurityType;

	/**
	 * Reference id from the arguments; it keys the parent's progress bar calls and the active-task
	 * lookup in dismiss.
	 */
	long taskID;
	String parentFragmentTag;

	View left = null;
	View content = null;
	View right = null;
	/**
	 * cancelled picks hiding over resuming the progress bar in dismiss; finished decides whether
	 * the result is offered to the task at all.
	 */
	boolean cancelled = false;
	boolean finished = false;
	/**
	 * Captured once in onCreate; onResume removes the fragment instead of showing it when this is
	 * false.
	 */
	private boolean isLoadedLibraryFlag;

	/**
	 * Values go into the argument Bundle rather than fields because the framework restores
	 * arguments when it recreates the fragment.
	 */
	public static FragmentExtraSecurity newInstance(String message, String parentFragmentTag, long referenceID,
			String extraSecurityType) {
		FragmentExtraSecurity frag = new FragmentExtraSecurity();
		Bundle args = new Bundle();
		args.putString("extraSecurityMessage", message);
		args.putString("parentFragmentTag", parentFragmentTag);
		args.putLong("referenceID", referenceID);
		args.putString("extra_security_type", extraSecurityType);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isLoadedLibraryFlag = Controller.getInstance().isLibraryLoadedFlag();
		Bundle args = getArguments();
		// Without arguments the fields keep their defaults: message "", a null tag and type, and
		// task id 0.
		if (args != null) {
			message = args.getString("extraSecurityMessage");
			parentFragmentTag = args.getString("parentFragmentTag");
			taskID = args.getLong("referenceID");
			extraSecurityType = args.getString("extra_security_type");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.screen_extra_security, container, false);
		setupKeyboardHandling(v);
		extra_security_dialog_message = (TextView) v.findViewById(R.id.txt_extra_security_dialog_message);
		extraSecurityCodeText = (EditTextSecurityCode) v.findViewById(R.id.txt_extra_security_code);
		if (extraSecurityCodeText != null) {
			extraSecurityCodeText.addTextChangedListener(this);
			extraSecurityCodeText.setOnKeyListener(this);
			extraSecurityCodeText.setOnEditorActionListener(this);
			extraSecurityCodeText.reset();
			afterTextChanged(extraSecurityCodeText.getText());
			extraSecurityCodeText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (extraSecurityCodeText != null && view != null) {
						EditText et = (EditText) view;
						String temp = extraSecurityCodeText.getText().toString();
						if (et != null && temp != null) {
							// keep the cursor from being placed past the first unfilled (blank) position
							int first_whitespace_idx = et.getSelectionEnd();
							for (int i = 0; i < temp.length(); i++) {
								if (temp.charAt(i) == ' ') {
									first_whitespace_idx = i;
									break;
								}
							}
							if (first_whitespace_idx < et.getSelectionStart()) {
								extraSecurityCodeText.setSelection(first_whitespace_idx);
							}
						}
					}
				}
			});
		}
		buttonOK = (Button) v.findViewById(R.id.btnOkExtraSecurityDialog);
		if (buttonOK != null) {
			Controller.getInstance().getLocalizationHandler().setTextForView(buttonOK, Messages.LMSG_MIVILIN_BUTTON_TEXT);
			buttonOK.setOnKeyListener(this);
			buttonOK.setOnEditorActionListener(this);
			buttonOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					nextOrDone();
				}
			});
			// Starts disabled; afterTextChanged enables it once the stripped code has the required
			// length, and nextOrDone ignores presses while it is disabled.
			buttonOK.setEnabled(false);
		}
		Controller.getInstance().getScreenSize();
		left = v.findViewById(R.id.extrasecLeftSpace);
		content = v.findViewById(R.id.extrasecContent);
		right = v.findViewById(R.id.extrasecRightSpace);
		// Applies the layout weights for the current configuration right away;
		// onConfigurationChanged repeats this on rotation.
		updateToConfiguration(getResources().getConfiguration());
		return v;
	}

	@Override
	public void onStart() {
		// Paused before the screen shows; dismiss later resumes or hides the same bar using the
		// same tag and id.
		Controller.getInstance().pauseLocalProgressBar(parentFragmentTag, taskID);
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isLoadedLibraryFlag) {
			Controller.getInstance().removeFragment(this);
		} else {
			extraSecurityCodeText.setHint(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_EXTRA_SECURITY_CODE_TEXT));
			Controller controller = Controller.getInstance();
			String localizedMessage;
			// a message containing a digit carries the number of the requested code
			if (message != null && message.matches(".*[1-9].*")) {
				String customMessage = message;
				if (customMessage.equals("1")) {
					localizedMessage = controller.getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_INCORRECT_EXTRASECURITY_CODE_ONE_MORE_TRY);
				} else {
					localizedMessage = controller.getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_INCORRECT_EXTRASECURITY_CODE);
				}
				localizedMessage = localizedMessage.replace("%s", extraSecurityType);
				localizedMessage = localizedMessage.replace("%n", "" + customMessage);
			} else if (extraSecurityType.equals("email")) {
				localizedMessage = controller.getLocalizationHandler().getRawMessage(Messages.LMSG_INIT_EXTRASECURITY_EMAIL_CODE);
			} else {
				localizedMessage = controller.getLocalizationHandler().getRawMessage(Messages.LMSG_INIT_EXTRASECURITY_PRINTED_CODE);
			}
			if (extra_security_dialog_message != null && localizedMessage != null) {
				extra_security_dialog_message.setText(localizedMessage);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Sets finished as well as cancelled, so dismiss hides the progress bar and still offers the
	 * unchanged result to the task; SelectedProfile is reset to LastValidProfile before
	 * dismissing.
	 */
	public void cancel() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.i("onCancel()");
		}
		cancelled = true;
		finished = true;
		Long lastValidProfileID = (Long) LMIPrefs.getInstance().getParameter("LastValidProfile");
		LMIPrefs.getInstance().addParameter("SelectedProfile", lastValidProfileID);
		dismiss();
	}

	/**
	 * Runs the progress bar call and the fragment removal before the task lookup; when no active
	 * task has this id, nothing is offered.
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
		BaseAsyncTaskWithExtraSecurity task = (BaseAsyncTaskWithExtraSecurity) Controller.getInstance()
				.getConnectionController().getActiveTask(taskID);
		if (task != null && finished) {
			task.offerForQueue(result);
		}
	}

	/**
	 * Shared end point for the button, the key listener and the editor action; the button's
	 * enabled state is the only check, so an incomplete code is never captured.
	 */
	private void nextOrDone() {
		if (buttonOK.isEnabled()) {
			result = extraSecurityCodeText.getText().toString();
			done(true);
		}
	}

	private void done(boolean finished) {
		this.finished = finished;
		dismiss();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateToConfiguration(newConfig);
	}

	/**
	 * With zero widths, LinearLayout shares the row by weight: large landscape gives the content
	 * 60 of 100 parts and large portrait 70. Small and normal screens keep the XML layout. Other
	 * sizes use 30/40/30 with a 35-pixel top margin in landscape, or 15/70/15 with a 400-pixel top
	 * margin in portrait.
	 */
	private void updateToConfiguration(Configuration configuration) {
		if (left != null && content != null && right != null) {
			int screenSize = Controller.getInstance().getScreenSize();
			switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				// The break inside the landscape branch skips the portrait check; an orientation
				// that is neither leaves the params unchanged.
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 20.0F));
					content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 60.0F));
					right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 20.0F));
					break;
				}
				if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
					left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15.0F));
					content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 70.0F));
					right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15.0F));
				}
				break;
			default:
				if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 30.0F));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, 40.0F);
					lp.setMargins(0, 35, 0, 0);
					content.setLayoutParams(lp);
					right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 30.0F));
					break;
				}
				if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
					left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15.0F));
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, 70.0F);
					lp.setMargins(0, 400, 0, 0);
					content.setLayoutParams(lp);
					right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15.0F));
				}
				break;
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Called after every edit and once directly from onCreateView; hyphens are dropped too, so
	 * "1234-5678" counts as 8 characters.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (buttonOK != null) {
			// the code is complete when it has 8 characters without separators
			String secureCode = extraSecurityCodeText.getText().toString().replace(" ", "").replace("-", "");
			buttonOK.setEnabled(secureCode.length() == Constants.EXTRA_SECURITY_CODE_LENGTH);
		}
	}

	/**
	 * Acts only on key-up and reports key-down as unhandled; returning true consumes the key, so
	 * Back here cancels rather than reaching the activity.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean r = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			r = false;
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				cancel();
				r = true;
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				nextOrDone();
				r = true;
				break;
			default:
				break;
			}
		}
		return r;
	}

	/**
	 * Returning true tells the IME the action was handled; other action ids are left to default
	 * handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean r = false;
		// IME "done" or unspecified action
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
			nextOrDone();
			r = true;
		}
		return r;
	}
}
