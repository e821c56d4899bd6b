/*
 * Shows a login prompt for one host connection, using either a username and password form (with an
 * optional domain) or an access-code form, chosen by the login type in the arguments. On creation
 * it reads the stored remember flag and saved credential from preferences to prefill the form, and
 * registers itself as key, text, editor and click listener on each control the inflated layout
 * has. While the prompt is visible the parent's local progress bar is paused. Enter, IME Done, the
 * login buttons and the back key all end in dismiss, which restores or hides that progress bar,
 * removes the fragment and, if the prompt was finished, hands the entered values and a ready flag
 * to the active HostLoginTask found by the task id. The spacer and content weights are set from
 * screen size and orientation, at creation and again on each configuration change.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.ConnectionController;
import com.mivilin.ignition.android.net.asynctask.HostLoginTask;
import com.mivilin.ignition.android.preference.DomainOption;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.ui.adapter.DomainAdapter;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

import java.util.List;

/**
 * The fragment is its own listener for every control, so each callback below switches on the view
 * id or on login_type to tell the controls and the two layouts apart.
 */
public class FragmentHostLogin extends CustomFragmentWithAutoKeyboardHandling implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static FileLogger.Logger logger = FileLogger.getLogger("FragmentHostLogin");

	/**
	 * The username, password and domain views stay null when the access-code layout is inflated,
	 * and later methods test them for null to tell which layout is in use.
	 */
	EditText usernameEditText = null;
	EditText passwordEditText = null;
	EditText domainEditText = null;
	Spinner domainSpinner = null;
	/**
	 * Read from the arguments and compared with the access-code and Windows-password constants to
	 * choose the layout and whether domain controls are shown.
	 */
	int login_type;

	/**
	 * accessEditText exists only in the access-code layout, while mHostLoginRemember and
	 * hostLoginButton are bound in both layouts.
	 */
	EditText accessEditText = null;
	Button hostLoginButton = null;
	CheckBox mHostLoginRemember = null;
	TextView btnHostLoginByStdWay = null;
	private TextView txt_acc_code_message = null;

	/**
	 * Spacers and content whose LinearLayout weights updateToConfiguration sets; if any of them is
	 * missing from the layout, that method does nothing.
	 */
	View left = null, content = null, right = null;

	/**
	 * The two flags together choose what dismiss does: cancel sets both, and done sets finished
	 * from its argument while leaving cancelled false.
	 */
	boolean cancelled = false; // software keyboard closed
	boolean finished = false;  // Done button tapped
	/**
	 * Tag of the fragment whose local progress bar is paused while this prompt is shown, and the
	 * id used to look up the HostLoginTask in the connection controller.
	 */
	String parentFragmentTag;
	long taskID;

	/**
	 * The values are stored as fragment arguments so a recreated fragment gets them back; onCreate
	 * reads the same three keys.
	 */
	public static FragmentHostLogin newInstance(String parentFragmentTag, long referenceID, int login_type) {
		FragmentHostLogin frag = new FragmentHostLogin();
		Bundle args = new Bundle();
		args.putString("parentFragmentTag", parentFragmentTag);
		args.putLong("referenceID", referenceID);
		args.putInt("loginType", login_type);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		// Without arguments the fields keep their defaults: a null tag, task id 0 and login type
		// 0.
		if (args != null) {
			parentFragmentTag = args.getString("parentFragmentTag");
			taskID = args.getLong("referenceID");
			login_type = args.getInt("loginType");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Controller controller = Controller.getInstance();

		View v = null;

		// login type 2: access code
		if (login_type == Constants.LMIIGNLOGIN_TYPE_ACCESSCODE) {
			// The access-code layout has no username, password or domain views, so those fields
			// stay null for the rest of the fragment's life.
			v = inflater.inflate(R.layout.screen_host_login_accesscode, container, false);
			accessEditText = (EditText)v.findViewById(R.id.txt_host_accesscode);
			mHostLoginRemember = (CheckBox) v.findViewById(R.id.remember_host_login_access);
			hostLoginButton = (Button)v.findViewById(R.id.host_login_access_button);
			btnHostLoginByStdWay = (TextView)v.findViewById(R.id.host_login_standard_way_button);
		}
		else {
			// Any other login type uses the credentials layout; its domain spinner and domain
			// field are shown or hidden further down, depending on the type.
			v = inflater.inflate(R.layout.screen_host_login, container, false);
			usernameEditText = (EditText)v.findViewById(R.id.txt_host_username);
			passwordEditText = (EditText)v.findViewById(R.id.txt_host_password);
			domainSpinner = (Spinner) v.findViewById(R.id.spinner_domain);
			domainEditText = (EditText) v.findViewById(R.id.txt_host_domain);
			mHostLoginRemember = (CheckBox) v.findViewById(R.id.remember_host_login);
			hostLoginButton = (Button)v.findViewById(R.id.host_login_button);

		}

		// Looked up in whichever layout was inflated; it stays null when that layout has no such
		// view, and updateLocalization checks for that.
		txt_acc_code_message = (TextView) v.findViewById(R.id.txt_acc_code_message);


		this.setupKeyboardHandling(v);

		// Toggling the checkbox immediately writes the remember preference through
		// onCheckedChanged.
		if (mHostLoginRemember != null) {
			mHostLoginRemember.setOnCheckedChangeListener(this);
		}

		// When no active task matches the id, the host header is not initialized and no login
		// domains are loaded into the spinner.
		HostLoginTask activeHostloginTask = (HostLoginTask) controller.getConnectionController().getActiveTask(taskID); 
		if (activeHostloginTask != null) {
			Host activeHost = activeHostloginTask.getHost();
			Controller.initHostHeaderView(v, activeHost, false);
		}

		// Ids from both layouts are listed together; findViewById returns null for those absent
		// from the inflated layout, so the loop skips them.
		int[] screenComponentIDs = new int[] {
				R.id.txt_host_username,
				R.id.txt_host_password,
				R.id.spinner_domain,
				R.id.txt_host_domain,
				R.id.txt_host_accesscode,
				R.id.remember_host_login,
				R.id.remember_host_login_access,
				R.id.host_login_button,
				R.id.host_login_access_button,
				R.id.host_login_standard_way_button
		};

		View tempView = null;
		for (int vid : screenComponentIDs) {
			tempView = v.findViewById(vid);
			if (tempView != null) {
				tempView.setOnKeyListener(this);
				// EditText is tested before the TextView fallback because it is itself a TextView;
				// text fields get the text and editor listeners, while the other controls get the
				// click listener.
				if (tempView instanceof EditText) {
					((EditText)tempView).addTextChangedListener(this);
					((EditText)tempView).setOnEditorActionListener(this);
				} else if (tempView instanceof Button) {
					((Button)tempView).setOnClickListener(this);
				} else if (tempView instanceof CheckBox) {
					((CheckBox)tempView).setOnClickListener(this);
				} else if (tempView instanceof TextView) {
					((TextView)tempView).setOnClickListener(this);
				}
			}
		}

		// Called with false so remembered values are written into the fields. The text watchers
		// are already attached at this point, so afterTextChanged runs and sets the button and
		// checkbox enabled state to match the prefilled text.
		updateCredentials(false);


		// Domain handling applies only to the credentials layout.
		if (login_type != Constants.LMIIGNLOGIN_TYPE_ACCESSCODE) {
			
			Host host = null;
			if (activeHostloginTask != null) {
				host = activeHostloginTask.getHost();
			}
			
			List<DomainOption> loginDomains = null;
			if (host != null) {
				loginDomains = host.getLoginDomains();
			}
			
			// login type 1: credentials with domain
			if( login_type != Constants.LMIIGNLOGIN_TYPE_WINPWD) {
				// Any type other than the Windows-password one hides both domain controls, so
				// dismiss later sends an empty domain.
				if (domainEditText != null) {
					domainEditText.setVisibility(View.GONE);
				}
				
				if(domainSpinner != null) {
					domainSpinner.setVisibility(View.GONE);
				}
			}
			else {
				if (domainSpinner != null) {
					// The login domains are added to whatever adapter the spinner already holds; a
					// new adapter is created only when there is none.
					DomainAdapter hostDomainAdapter = (DomainAdapter) domainSpinner.getAdapter();
					if (hostDomainAdapter == null) {
						hostDomainAdapter = new DomainAdapter();
						domainSpinner.setAdapter(hostDomainAdapter);
					}
					if(loginDomains != null) {
						hostDomainAdapter.addElements(loginDomains);
					}
					
					// The spinner is shown only when the adapter has at least one entry; otherwise
					// it is hidden and the free-text domain field below takes over.
					if( hostDomainAdapter.getCount() > 0 ) {
						// Read after updateCredentials, which removes this preference when nothing
						// is remembered, so in that case only the adapter default can set the
						// selection.
						String storedDomainValue = (String) controller.getPreference("hostdomain");
						domainSpinner.setAdapter(hostDomainAdapter);
						domainSpinner.setOnItemSelectedListener(hostDomainAdapter);
	
						// The stored domain name is preferred. The adapter's default is the
						// fallback, used only when it is 0 or greater. With neither, no selection
						// is set.
						if (!hostDomainAdapter.isAnythingSelected()) {
							// Example: a stored name found at position 2 selects 2; a name not
							// found (-1) with default 0 selects 0; a name not found with default
							// -1 sets no selection.
							int domainPosInAdapter = hostDomainAdapter.getPositionByName(storedDomainValue);
							int defaultDomainID = hostDomainAdapter.getDefaultDomainID(); 
							if (domainPosInAdapter != -1) {
								domainSpinner.setSelection(domainPosInAdapter);
								hostDomainAdapter.setSelectedDomainIndex(domainPosInAdapter);
							} else {
								if (defaultDomainID >= 0) {
									domainSpinner.setSelection(defaultDomainID);
									hostDomainAdapter.setSelectedDomainIndex(defaultDomainID);
								}
							}
						} else {
							// An index already recorded in the adapter takes precedence over both
							// the stored name and the default.
							domainSpinner.setSelection(hostDomainAdapter.getSelectedDomainIndex());
						}
	
						domainSpinner.setVisibility(View.VISIBLE);
					} else {
						domainSpinner.setVisibility(View.GONE);
					}
				}

				// The text field is the fallback: it is shown and prefilled with the stored domain
				// only when the spinner is missing or hidden, so at most one domain input is
				// visible.
				if (domainEditText != null) {
					if (domainSpinner != null && domainSpinner.getVisibility() == View.VISIBLE) {
						domainEditText.setVisibility(View.GONE);
					} else {
						domainEditText.setVisibility(View.VISIBLE);
						domainEditText.setText((String) controller.getPreference("hostdomain"));
					}
				}
			}
		}

		Controller.getInstance().getScreenSize();
		// Each layout has its own spacer and content ids, so the set is picked by login type.
		if(login_type != Constants.LMIIGNLOGIN_TYPE_ACCESSCODE) {
			left = v.findViewById(R.id.hostloginLeftSpace);
			content = v.findViewById(R.id.hostloginContent);
			right = v.findViewById(R.id.hostloginRightSpace);
		}
		else {
			left = v.findViewById(R.id.hostloginACLeftSpace);
			content = v.findViewById(R.id.hostloginACContent);
			right = v.findViewById(R.id.hostloginACRightSpace);
		}

		// Applied once at creation; onConfigurationChanged applies it again when the configuration
		// changes.
		updateToConfiguration(getResources().getConfiguration());
		
		return v;
	}


	/**
	 * Keeps the remember checkbox and the fields in line with stored preferences. With
	 * check_clears_only false the credentials form is refilled from saved data; with true, as from
	 * onResume, it is emptied only when nothing is remembered. Whenever remembering is off, the
	 * stored name, password, domain and encrypted credential are removed.
	 */
	private void updateCredentials(boolean check_clears_only) {
		Controller controller = Controller.getInstance();
		// The remember flag is unboxed directly, so the preference is expected to hold a Boolean
		// value.
		boolean isHostRemembered = (Boolean) controller.getPreference("hostloginremember");
		String username = (String) controller.getPreference("hostloginname");
		String cryptedCred = (String) controller.getPreference("hostlogincryptedcred");         

		// Bundle.getBoolean reads a missing key as false, so the save option counts as enabled
		// only when the arguments carry true for this key or there are no arguments at all.
		Boolean isCredentialSaveEnabled = (getArguments() == null) ? Boolean.valueOf(true) : getArguments().getBoolean("hostloginremember");
		if(isCredentialSaveEnabled == null) isCredentialSaveEnabled = Boolean.valueOf(true); 

		// Remembering counts only when an encrypted credential exists; an empty or absent one
		// turns it off whatever the stored flag says.
		if (cryptedCred == null || cryptedCred.equals(""))
			isHostRemembered = false;

		if(isCredentialSaveEnabled == Boolean.FALSE) 
			isHostRemembered = false;

		// INVISIBLE rather than GONE keeps the checkbox's space in the layout.
		int visibility = isCredentialSaveEnabled ? View.VISIBLE : View.INVISIBLE;
		mHostLoginRemember.setVisibility(visibility);

		if (login_type != Constants.LMIIGNLOGIN_TYPE_ACCESSCODE) {
			mHostLoginRemember.setChecked(isHostRemembered);

			boolean accessCode = false;
			// This fixed user name marks a credential saved from an access-code login, which is
			// not shown in the username and password fields.
			if (username.equals("MiviLinRemoteUser")) {
				accessCode = true;
			}

			if (isHostRemembered && !accessCode) {
				// Fill in username and password fields with stored data, crypted cred stored in tag  
				if (!check_clears_only) {
					usernameEditText.setText(username);
					usernameEditText.setSelection(username.length());
					passwordEditText.setText("********");
					passwordEditText.setSelection("********".length());
					passwordEditText.setTag(cryptedCred);
					// Any later edit of the password clears the tag, so a typed password replaces
					// the saved credential. The watcher is added after setText, so the mask text
					// itself does not clear the tag.
					passwordEditText.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start,
								int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							passwordEditText.setTag(null);
						}
					});
				}
			} else {
				// Reached when nothing is remembered or when the saved credential belongs to an
				// access-code login; both fields and the tag are emptied in either call mode.
				usernameEditText.setText("");
				passwordEditText.setText("");
				passwordEditText.setTag(null);
			}
			// Preferences are removed only when not remembered, so a saved access-code credential
			// stays stored while the credentials form is shown empty.
			if (!isHostRemembered) {    
				controller.removePreference("hostloginname");
				controller.removePreference("hostloginpassword");
				controller.removePreference("hostdomain");
				controller.removePreference("hostlogincryptedcred");
			}
		}
		else {
			// The access-code layout checks the box by the same rules as the credentials layout.
			mHostLoginRemember.setChecked(isHostRemembered);
			if (isHostRemembered) {
				// Fill in access code field with stored data, crypted cred stored in tag
				if (username.equals("MiviLinRemoteUser") && check_clears_only) {
					// Filled only when called with check_clears_only true, which happens in
					// onResume, and only for a credential saved under the access-code user name.
					accessEditText.setText("********");
					accessEditText.setTag(cryptedCred);
					// Same mechanism as the password field: the first edit drops the saved
					// credential from the tag, so the typed code is sent instead.
					accessEditText.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							accessEditText.setTag(null);
						}
					});
				} 
			}
			else {
				// Not remembered: the field is emptied and the same four preferences are removed.
				accessEditText.setText("");
				controller.removePreference("hostloginname");
				controller.removePreference("hostloginpassword");
				controller.removePreference("hostdomain");
				controller.removePreference("hostlogincryptedcred");
			}
		}
	}

	/**
	 * Sets hints and labels from the localization handler for whichever controls the inflated
	 * layout has; it runs on each resume.
	 */
	private void updateLocalization() {
		Controller controller = Controller.getInstance();
		if (usernameEditText != null) {
			usernameEditText.setHint(controller.getLocalizationHandler().getRawMessage(Messages.LMSG_INIT_HOST_USERNAME_TEXT));
		}
		if (passwordEditText != null) {
			passwordEditText.setHint(controller.getLocalizationHandler().getRawMessage(Messages.LMSG_INIT_HOST_PASSWORD_TEXT));
		}
		if (domainSpinner != null) {
			domainSpinner.setPrompt(controller.getLocalizationHandler().getRawMessage(Messages.LMSG_DOMAIN_LIST));
			domainSpinner.setFocusableInTouchMode(true);
		}
		if (domainEditText != null) {
			domainEditText.setHint(controller.getLocalizationHandler().getRawMessage(Messages.LMSG_DOMAIN_LABEL));
		}
		controller.setTextForView(mHostLoginRemember, Messages.LMSG_INIT_REMEMBER_HOST_LOGIN);
		controller.setTextForView(hostLoginButton, Messages.LMSG_LOGIN_BUTTON_TEXT);

		if (accessEditText != null) {
			accessEditText.setHint(controller.getRawMessage(Messages.LMSG_INIT_HOST_ACCESS_CODE_TEXT));
		}
		if (txt_acc_code_message != null) {
			controller.setTextForView(txt_acc_code_message, Messages.LMSG_INIT_HOST_ACCESS_CODE_LABEL);
			if (btnHostLoginByStdWay != null) {
				// The standard-way link is underlined over its full length and, if the color
				// resource loads, given a TextAppearanceSpan that uses the same color list for
				// text and links, with default typeface, style and size.
				SpannableString label = new SpannableString(controller.getRawMessage(Messages.LMSG_INIT_HOST_LOGIN_STANDARD_WAY_TEXT));
				label.setSpan(new UnderlineSpan(), 0, label.length(), 0);
				// Color the spannable
				ColorStateList colorStateList = null;
				try
				{
					// Any loading failure is ignored, and the label then keeps only its underline.
					XmlResourceParser xrp = txt_acc_code_message.getResources().getXml(R.color.spannabletext);
					colorStateList = ColorStateList.createFromXml(txt_acc_code_message.getResources(), xrp);
				}
				catch (Exception e){}  // Ignore any failure while loading the color state list

				if (colorStateList != null) {
					label.setSpan(new TextAppearanceSpan(null, 0, 0, colorStateList, colorStateList), 0, label.length(), 0);
				}
				btnHostLoginByStdWay.setText(label);
			}
		}
	}

	@Override
	public void onStart() {
		// The parent's progress bar is paused before the prompt becomes visible; dismiss later
		// either resumes or hides it.
		Controller.getInstance().pauseLocalProgressBar(parentFragmentTag, taskID); 
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the library flag is not set, the fragment removes itself instead of refreshing, so no
		// credentials are loaded or shown.
		if (!Controller.getInstance().isComputerListLibraryLoadedFlag()) {
			// Computer list library not loaded, remove this fragment
			Controller.getInstance().removeFragment(this);
		} else {
			updateCredentials(true);
			updateLocalization();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Used for the back key: setting both flags makes dismiss hide the progress bar and report the
	 * credentials as not ready without copying any field values.
	 */
	public void cancel() {
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.i("cancel()");
		}
		cancelled = true;
		finished = true;
		dismiss();
	}

	/**
	 * Order: restore or hide the parent's progress bar, remove this fragment, then, only if
	 * finished and the task is still active, pass the values to the task and set its ready flag.
	 */
	public void dismiss() {

		if (FileLogger.FULL_LOG_ENABLED) {
			logger.i("onDismiss()");
		}

		if (!cancelled)
			// Show progressbar again 
			Controller.getInstance().resumeLocalProgressBar(parentFragmentTag, taskID); 
		else
			// Nobody has requested to continue with the connection anymore
			Controller.getInstance().hideLocalProgressBar(parentFragmentTag, taskID);

		Controller.getInstance().removeFragment(this);
		
		ConnectionController conController = Controller.getInstance().getConnectionController();
		HostLoginTask activeHostLoginTask = (HostLoginTask) conController.getActiveTask(taskID);
		// done(false) from the standard-way link arrives here with finished false, so the task is
		// left unchanged while the next login dialog is requested.
		if(activeHostLoginTask != null && finished) {
			Host host = activeHostLoginTask.getHost();
			if(!cancelled) {
				// These empty defaults are sent if the access-code branch is taken without an
				// access field being present.
				String hostUser = "";
				String hostPass = "";
				String cryptedCred = "";
				
				// Pass the entered credentials to the login task
				
				if(host.getLoginType() == Constants.LMIIGNLOGIN_TYPE_ACCESSCODE &&
						(accessEditText != null || usernameEditText == null || passwordEditText == null)){
					// A non-empty tag on the access field carries a remembered access-code
					// credential in place of the typed text.
					if(accessEditText != null) {
						hostUser = "MiviLinRemoteUser";
						hostPass = accessEditText.getText().toString();
						cryptedCred = (String) accessEditText.getTag();
					}
				}
				else {
					// Reached for any host login type other than access code, and also when the
					// host expects an access code but the credentials layout is shown, because the
					// host's type, not this fragment's, picks the branch.
					hostUser = usernameEditText.getText().toString();
					hostPass = passwordEditText.getText().toString();
					cryptedCred = (String) passwordEditText.getTag();
				}
				activeHostLoginTask.setHostUserName(hostUser);
				// A non-empty tag means the field still holds the mask for a saved credential, so
				// the credential is sent and the password blanked; otherwise the typed text is
				// sent with an empty credential. Example: a restored login left untouched keeps
				// its tag and takes the first path; one keystroke clears the tag and takes the
				// second.
				if(cryptedCred != null && cryptedCred.length() > 0){
					activeHostLoginTask.setHostCryptedCredential(cryptedCred);
					activeHostLoginTask.setHostPassword("");
				}else {
					activeHostLoginTask.setHostCryptedCredential("");
					activeHostLoginTask.setHostPassword(hostPass);
					
				}
				String hostDomain = "";
				// Both domain views must exist; in the access-code layout they do not, so the
				// domain stays empty.
				if (domainSpinner == null || domainEditText == null) {
					if (FileLogger.FULL_LOG_ENABLED) {
						logger.e("Cannot find domain edit text!");
					}
				}
				else {
					// The spinner is read first and the text field second, so the field would win
					// if both were visible, although onCreateView shows at most one of them.
					if ( domainSpinner.getVisibility() == View.VISIBLE ) {
						DomainOption domainOption = (DomainOption)domainSpinner.getSelectedItem();
						if (domainOption != null) {
							hostDomain = domainOption.getName();
						}
						else {
							if (FileLogger.FULL_LOG_ENABLED) {
								logger.e("selected item of domainSpinner is null");
							}
							hostDomain = "";
						}
					}
					if ( domainEditText.getVisibility() == View.VISIBLE ) {
						hostDomain = domainEditText.getText().toString();
					}
				}
				activeHostLoginTask.setHostDomain(hostDomain);
				// The fragment's own login type is reported, which can differ from the host's when
				// this prompt was opened through the standard-way link.
				activeHostLoginTask.setHostLoginType(login_type);
			}
			// TRUE only for a confirmed login; a cancel reports FALSE.
			activeHostLoginTask.setHostCredentialsReady(cancelled ? Boolean.FALSE : Boolean.TRUE);
		}
	}

	/**
	 * Handles Enter and IME Done. It submits when the access field, or both username and password,
	 * are non-empty; otherwise it moves focus between username and password. Example: username
	 * filled, password empty, focus on username, so focus moves to password and nothing is
	 * dismissed. An empty access field or a form with neither field focused does nothing.
	 */
	private void nextOrDone() {
		// test for incomplete username or password
		// Set focus to it and don't dismiss
		// otherwise dismiss the FragmentHostLogin
		if (accessEditText != null) {
			if (!accessEditText.getText().toString().equals("")) {
				this.done(true);
			}
		} else {
			if (usernameEditText != null && passwordEditText != null) {
				boolean usernameFocused = usernameEditText.isFocused();
				boolean passwordFocused = passwordEditText.isFocused();
				boolean usernameEmpty = usernameEditText.getText().toString().equals("");
				boolean passwordEmpty = passwordEditText.getText().toString().equals("");

				if ((!usernameEmpty && !passwordEmpty)) {
					this.done(true);
				}
				else{
					if(usernameFocused)
						passwordEditText.requestFocus();
					else if(passwordFocused)
						usernameEditText.requestFocus();
				}
			}
		}
	}

	/**
	 * Called with false by the standard-way link to close this prompt without handing any values
	 * to the task.
	 */
	private void done(boolean finished) {
		this.finished = finished;
		this.dismiss();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.updateToConfiguration(newConfig);
	}

	/**
	 * Sets the left:content:right weights, with width 0 so the weights alone split the row. Small
	 * and normal screens keep the layout's own values. Large screens use 20:60:20 in landscape and
	 * 15:70:15 in portrait. Other sizes use 30:40:30 in landscape, with a top margin of 10 px for
	 * the credentials layout or 20 px for the access-code layout, and 15:70:15 with a 300 px
	 * margin in portrait. Any other orientation value leaves the layout unchanged.
	 */
	private void updateToConfiguration(Configuration configuration) {
		if (left != null && content != null && right != null) {
			int screenSize = Controller.getInstance().getScreenSize();
			
			switch(screenSize) {
			
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					if(login_type != Constants.LMIIGNLOGIN_TYPE_ACCESSCODE) {
						if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
							left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 20));
							content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 60));
							right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 20));
						} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
							left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
							content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 70));
							right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
						}
					}
					else {
						if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
							left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 20));
							content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 60));
							right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 20));
						} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
							left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
							content.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 70));
							right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
						}
					}
					break;
				default:
					if(login_type != Constants.LMIIGNLOGIN_TYPE_ACCESSCODE) {
						if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
							left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 30));
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 40);
							lp.setMargins(0, 10, 0, 0);
							content.setLayoutParams(lp);
							right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 30));
						} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
							left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 70);
							lp.setMargins(0, 300, 0, 0);
							content.setLayoutParams(lp);
							right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
						}
					}
					else {
						if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
							left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 30));
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 40);
							lp.setMargins(0, 20, 0, 0);
							content.setLayoutParams(lp);
							right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 30));
						} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
							left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 70);
							lp.setMargins(0, 300, 0, 0);
							content.setLayoutParams(lp);
							right.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15));
						}
					}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Both login buttons remove all remembered values, including the remember flag itself,
		// when the checkbox is unchecked, and only then submit.
		switch(view.getId()) {
			case R.id.host_login_button:
			case R.id.host_login_access_button:
				if (this.mHostLoginRemember != null && !this.mHostLoginRemember.isChecked()) {
					Controller controller = Controller.getInstance();
					controller.removePreference("hostloginremember");
					controller.removePreference("hostloginname");
					controller.removePreference("hostloginpassword");
					controller.removePreference("hostdomain");
					controller.removePreference("hostlogincryptedcred");
				}
				this.done(true);
				break;
			// Closes this prompt with finished false, then requests a new login dialog for the
			// same task by reusing this fragment's argument bundle with the type switched to
			// Windows-password when the host has login domain info, and to general otherwise. Any
			// failure during the lookup, such as no active task, leaves the type general.
			case R.id.host_login_standard_way_button: {
				done(false);
				// Present the alternative way with standard credentials
				Bundle params = this.getArguments();
				if (params == null)
					params = new Bundle();
				params.putString("parentFragmentTag", parentFragmentTag);
				params.putLong("referenceID", taskID);

				int targetLoginType = Constants.LMIIGNLOGIN_TYPE_GENERAL;
				try {
					HostLoginTask activeHostloginTask = (HostLoginTask) Controller.getInstance().getConnectionController().getActiveTask(taskID);
					Host activeHost = activeHostloginTask.getHost();
					if (activeHost.getLoginDomainInfo() != null)
						targetLoginType = Constants.LMIIGNLOGIN_TYPE_WINPWD;
				} catch (Exception e) {
				}

				params.putInt("loginType", targetLoginType);

				Controller.getInstance().messageToUIThread(Constants.TASK_SHOW_LOCAL_HOST_LOGIN_DIALOG, params);
				break;
			}
		}
	}

	/**
	 * Persists the remember flag as soon as the checkbox changes, before any login is submitted.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.equals(mHostLoginRemember)) {
			Controller.getInstance().setPreference("hostloginremember", mHostLoginRemember.isChecked());
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after each edit of any registered text field; the login button and the remember
		// checkbox are enabled only while both credential fields, or the access field, are
		// non-empty.
		if (login_type != Constants.LMIIGNLOGIN_TYPE_ACCESSCODE) {
			hostLoginButton.setEnabled((usernameEditText != null && passwordEditText != null && usernameEditText.length() > 0 && passwordEditText.length() > 0));
			mHostLoginRemember.setEnabled( usernameEditText != null && passwordEditText != null && usernameEditText.length() > 0 && passwordEditText.length() > 0);
		}
		else {
			hostLoginButton.setEnabled( accessEditText != null && accessEditText.length() > 0 );
			mHostLoginRemember.setEnabled( accessEditText != null && accessEditText.length() > 0);
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean ret = false;
		// Acts only on events other than ACTION_DOWN, so a press is handled on release rather than
		// twice.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					boolean consumed = false;
					if ((view.getId() == R.id.host_login_button || view.getId() == R.id.host_login_access_button)) {
						this.done(true);
						consumed = true;
					}

					if (view.getId() == R.id.spinner_domain) {
						((Spinner)view).performClick();
						consumed = true;
					}

					if(view.getId() == R.id.remember_host_login || view.getId() == R.id.remember_host_login_access) {
						((CheckBox)view).setChecked(!(((CheckBox)view).isChecked()));
						consumed = true;
					}

					// Text fields and the standard-way link are not consumed above, so Enter on
					// them goes through nextOrDone.
					if (!consumed) {
						this.nextOrDone();
					}
					ret = true;
					break;
				// Back cancels the login: the progress bar is hidden and the credentials are
				// reported as not ready.
				case KeyEvent.KEYCODE_BACK:
					this.cancel();
					ret = true;
					break;
				// Space toggles checkboxes only; on any other view it is left unconsumed.
				case KeyEvent.KEYCODE_SPACE:
					if (view instanceof CheckBox) {
						boolean checked = ((CheckBox)view).isChecked();
						((CheckBox)view).setChecked(!checked);
						ret = true;
					}
					break;
			} 
		}
		return ret;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;
		// Only IME_ACTION_DONE is handled; other actions return false so the default editor
		// handling applies.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			this.nextOrDone();
			ret = true;
		}
		return ret;

	}
}
