/*
 * Runs a password-reset screen with two modes: an email entry form, and a notice that the reset
 * info was sent. The send button checks the network, then starts a worker thread that shows a
 * local progress bar and calls the connection controller's forgotPassword. The result goes back as
 * a Message to mHandler, which finds the fragment registered under the sender's tag and calls
 * notifySuccess or notifyError on it. Email, parent tag and view type come from saved state first,
 * then from arguments, and are saved again in onSaveInstanceState. The left, content and right
 * panes get new weights whenever the orientation changes.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.mivilin.ignition.android.net.NetUtil;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

public class FragmentForgotPassword extends CustomFragmentWithAutoKeyboardHandling implements
		TextWatcher, TextView.OnEditorActionListener, View.OnKeyListener {

	/**
	 * Values of Message.what that handleMessage uses to choose between notifySuccess and
	 * notifyError.
	 */
	private static final int MSG_SUCCESS_MAIL_SENT = 1;
	private static final int MSG_FAILED_MAIL_SENT = 2;
	
	// constants regarding view type
	public static final int VIEWTYPE_GET_EMAIL = 1;
	public static final int VIEWTYPE_SHOW_NOTIFICATION = 2;
	
	private static FileLogger.Logger logger = FileLogger.getLogger("FragmentForgotPassword");
	
	/**
	 * Used to prefill the input; after a success it holds the address shown in the notice, so the
	 * notice survives re-creation.
	 */
	private String mEmailAddress = null;
	/**
	 * Per instance: a value set by notifySuccess is kept only through saved state, so a later
	 * instance created without arguments or saved state starts with the email view.
	 */
	private int mViewType = VIEWTYPE_GET_EMAIL;
	private Button mSendButton = null;
	/**
	 * Passed with taskID to every Controller progress-bar call, to pick which local progress bar
	 * to show, update or hide.
	 */
	private String parentFragmentTag = null;
	private EditText inputEmailAddr = null;
	private long taskID;
	
	/**
	 * Side spacers and the centre pane; updateToConfiguration changes only their weights and
	 * margins.
	 */
	private View left, content, right;
	
	/**
	 * Kept so notifySuccess can apply keyboard handling again to the same root after switching
	 * views.
	 */
	View rootView;
	
	@Override
	public void onStart() {
		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		
		super.onStop();		
	}

	/**
	 * Handles the events sent from LIB in a conventional way.
	 */
	private final Handler mHandler = new Handler() {

        // Uses the fragment looked up by the tag in the message, not the enclosing instance, so
        // the result reaches whichever fragment holds that tag now.
        @Override
        public void handleMessage(Message msg) {
        	
        	FragmentManager fragmentManager = null;
			Fragment f = null;
			FragmentForgotPassword dlgFragment = null;
        	String targetFragmentTag = null; 
 
			// retrieve the fragment tag from the message's object
			Bundle params = null;
			// An obj that is not a Bundle, null included, leaves the tag null, and the message is
			// then logged as not found.
			if((msg.obj != null) && (msg.obj instanceof Bundle)) {
				params = (Bundle) msg.obj;
				// The key is "parentFragmentTag", but sendMessage stores this fragment's own tag
				// under it, not the parentFragmentTag field.
				targetFragmentTag = params.getString("parentFragmentTag");
			}

			// find the target fragment
			if(targetFragmentTag != null) {
				fragmentManager = Controller.getInstance().getFragmentManager();
				f = (fragmentManager != null ? fragmentManager.findFragmentByTag(targetFragmentTag) : null); 
					
				if((f != null) && (f instanceof FragmentForgotPassword)) {
					dlgFragment = (FragmentForgotPassword) f;
				}
			}
			
			if(dlgFragment != null) {
				switch(msg.what) {
				case MSG_SUCCESS_MAIL_SENT:
					dlgFragment.notifySuccess();
					break;
				case MSG_FAILED_MAIL_SENT:
					if(msg.obj != null) {
						// With no errorDescriptor in the Bundle, getInt returns 0; notifyError(0)
						// falls to its default case and only hides the progress bar.
						dlgFragment.notifyError((params != null ? params.getInt("errorDescriptor") : 0));
					} //if
					break;
				}//switch
			}//if
			else {
				// No fragment gets the message here, so nothing hides the progress bar in this
				// case.
				logger.e("Target fragment (" + targetFragmentTag + ") not found!");
			} //else
        }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get the email address from the parent component and view type (if any!)
		Bundle args = getArguments(); 
		// Saved state wins over arguments, so a switch to the notice made by notifySuccess is kept
		// when the fragment is re-created; a missing key falls back to the email view.
		if(savedInstanceState != null) {
			mEmailAddress = savedInstanceState.getString("emailAddress");
			parentFragmentTag = savedInstanceState.getString("parentFragmentTag");
			mViewType = savedInstanceState.getInt("mViewType", VIEWTYPE_GET_EMAIL);
		} else if(args != null) {
			mEmailAddress = args.getString("emailAddress");
			parentFragmentTag = args.getString("parentFragmentTag");
			mViewType = args.getInt("mViewType", VIEWTYPE_GET_EMAIL);
		} //if
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("emailAddress", mEmailAddress);
		outState.putString("parentFragmentTag", parentFragmentTag);
        // Stored under "referenceID"; onCreate reads only the other three keys back.
        outState.putLong("referenceID", taskID);
        outState.putInt("mViewType", mViewType);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.screen_forgotpassword, container, false);
		rootView = v;
		
		// Only the email form has an input, so only that mode gets the focus-handling keyboard
		// rule.
		setupKeyboardHandling(v, (mViewType == VIEWTYPE_GET_EMAIL ? KEYBOARD_RULE_JUST_FRAGMENT_FOCUS_BUGFIX : KEYBOARD_RULE_DO_NOTHING));
		
		// localize "Close" button
		Button btn = (Button) v.findViewById(R.id.btnForgotScreenClose); 
		Controller.getInstance().getLocalizationHandler().setTextForView(
					btn, Messages.LMSG_CLOSE);
		
		// set button events for "Close" button
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.btnForgotScreenClose) {
					dismiss();
				}
			}
		});
		
		left = v.findViewById(R.id.forgotScreenLeftSpace);
		content = v.findViewById(R.id.forgotScreenContent);
		right = v.findViewById(R.id.forgotScreenRightSpace);

		// localize title label
		TextView lbl = (TextView) v.findViewById(R.id.textForgotScreenTitle);
		Controller.getInstance().getLocalizationHandler().setTextForView(
					lbl, Messages.LMSG_FORGOT_PASSWORD_TITLE);
		
		// localize "Email address" label
		lbl = (TextView) v.findViewById(R.id.textForgotScreenEmailAddress);
		Controller.getInstance().getLocalizationHandler().setTextForView(
					lbl, Messages.LMSG_FORGOT_ENTER_EMAIL);

		// localize "Password info has been sent to" label
		lbl = (TextView) v.findViewById(R.id.textForgotScreenPassInfoSent);
		Controller.getInstance().getLocalizationHandler().setTextForView(
					lbl, Messages.LMSG_FORGOT_INFO_SENT);
	
		// localize "Send password info to this email address" button
		mSendButton = (Button) v.findViewById(R.id.btnForgotScreenSendPassResetInfo);
		if(mSendButton != null) {
			Controller.getInstance().getLocalizationHandler().setTextForView(
						mSendButton, Messages.LMSG_FORGOT_SEND);			
			
			// set button events for "Send password info..." button
			mSendButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v.getId() == R.id.btnForgotScreenSendPassResetInfo) {
						// The view is looked up when clicked and made final so the worker thread
						// can read the address typed at that moment.
						final EditText inputEmail = 
								(EditText) getView().findViewById(R.id.inputForgotScreenEmailAddress);
						
						// When this returns false, the click does nothing more.
						boolean isNetworkConnected = NetUtil.checkNetworkConnectionAndShowSettings(v.getContext());
						if(isNetworkConnected) {
							// Runs the blocking forgotPassword call off the UI thread; the result
							// gets back to the UI only through sendMessage.
							Thread forgotPasswordThread = new Thread(new Runnable() {

								public void run() {
									// local progress bar
									Controller.getInstance().showLocalProgressBar(false, Constants.DLG_PROGRESS_PLEASE_WAIT_NO_CANCELABLE, 
											parentFragmentTag, taskID);
									// Sets a fixed 50 once before the blocking call; nothing here
									// updates it after that.
									Controller.getInstance().updateLocalProgressBarValue(parentFragmentTag, taskID, 50);
						
									int errorCode = Controller.getInstance().
											getConnectionController().forgotPassword(inputEmail.getText().toString());
									// A return of 0 means success; any other value is passed on as
									// the error code.
									if(errorCode == 0) {
										sendMessage(MSG_SUCCESS_MAIL_SENT, null);
									} else {
										// Boxed so sendMessage sees an Integer and puts it into
										// the Bundle as "errorDescriptor".
										sendMessage(MSG_FAILED_MAIL_SENT, (new Integer(errorCode)));
										if(FileLogger.FULL_LOG_ENABLED) logger.e("IgnitionLIB error ! Error code: " + errorCode);
									}
								}
							}); forgotPasswordThread.start();
						}
					} 
				}
			});
		}
		
		// hide unnecessary stuff
		if (mViewType == VIEWTYPE_GET_EMAIL) {
			v.findViewById(R.id.layoutForgotScreenGetEmail).setVisibility(View.VISIBLE);
			v.findViewById(R.id.layoutForgotScreenPassInfoSent).setVisibility(View.GONE);

			inputEmailAddr = (EditText) v.findViewById(R.id.inputForgotScreenEmailAddress);  
			if(inputEmailAddr != null)
			{
				// This localized text stays in the field only when mEmailAddress is null;
				// otherwise setText below replaces it.
				Controller.getInstance().getLocalizationHandler().setTextForView(
							inputEmailAddr, Messages.LMSG_INIT_USERNAME_TEXT);

				inputEmailAddr.setHint(Controller.getInstance().getLocalizationHandler().
						getRawMessage(Messages.LMSG_INIT_USERNAME_TEXT));
					
				if(mEmailAddress != null) {
					inputEmailAddr.setText(mEmailAddress);
					
					// An empty saved address starts with Send disabled; afterTextChanged keeps the
					// button in step after that.
					if(mEmailAddress.length() == 0) {
						mSendButton.setEnabled(false);
					}
				}
				
				// Added after setText, so filling the field at first does not call
				// afterTextChanged.
				inputEmailAddr.addTextChangedListener(this);				

				inputEmailAddr.setOnKeyListener(this);
				inputEmailAddr.setOnEditorActionListener(this);
			}
		} else if (mViewType == VIEWTYPE_SHOW_NOTIFICATION) {
			v.findViewById(R.id.layoutForgotScreenGetEmail).setVisibility(View.GONE);
			v.findViewById(R.id.layoutForgotScreenPassInfoSent).setVisibility(View.VISIBLE);

			if(mEmailAddress != null) {
				TextView txtEmailAddr = (TextView) v.findViewById(R.id.textForgotScreenPassInfoSentEmail);
				txtEmailAddr.setText(mEmailAddress);
			}
		}
		
    	// check orientation and setup view accordingly 
    	updateToConfiguration(getResources().getConfiguration());
		
		return v;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		updateToConfiguration(newConfig);
	}
	
	public void updateToConfiguration(Configuration newConfig) {
		
		// Does nothing until onCreateView has found all three views.
		if((left != null) && (content != null) && (right != null))
		{
        	// Landscape uses weights 30/40/30 with a 35 px top margin on the content; portrait
        	// uses 20/60/20 with a 300 px margin. Any other orientation keeps the current params.
        	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    			left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 30f));	
    			
    			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 40f);
    			parms.setMargins(0, 35, 0, 0);
    			content.setLayoutParams(parms);
    			
    			right.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 30f));	
        	} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    			left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 20f));
    			
    			LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 60f);
    			parms.setMargins(0, 300, 0, 0);
    			content.setLayoutParams(parms);
    			
    			right.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 20f));
        	}
		}
	}

	public void dismiss() {
		Controller.getInstance().removeFragment(this);	
	}
	
	private void notifySuccess() {
		// Changes mode in place without rebuilding the view; mViewType and mEmailAddress are set
		// so onSaveInstanceState keeps the notice. getView() must not be null here.
		mViewType = VIEWTYPE_SHOW_NOTIFICATION;
		EditText inputEmail = (EditText) getView().findViewById(R.id.inputForgotScreenEmailAddress);
		TextView lblEmail = (TextView) getView().findViewById(R.id.textForgotScreenPassInfoSentEmail);
		
		// Takes the address from the input as it is now, not the value the worker thread sent.
		mEmailAddress = inputEmail.getText().toString();
		lblEmail.setText(mEmailAddress);
		
		getView().findViewById(R.id.layoutForgotScreenGetEmail).setVisibility(View.GONE);
		getView().findViewById(R.id.layoutForgotScreenPassInfoSent).setVisibility(View.VISIBLE);
		
		setupKeyboardHandling(rootView, KEYBOARD_RULE_DO_NOTHING);
		
		Controller.getInstance().hideLocalProgressBar(parentFragmentTag, taskID);
	}	
	
	/**
	 * 
	 * @param errorCode
	 */
	private void notifyError(int errorCode) {
		// Only code 31 and LMIIGNERROR_USER_NOT_FOUND show a message; every other code just hides
		// the progress bar.
		switch(errorCode) {
		case 31:
		case Constants.LMIIGNERROR_USER_NOT_FOUND:
			// string format is prepared
			String errorMsgText = Controller.getInstance().getLocalizationHandler().
					getRawMessage(Messages.LMSG_FORGOT_EMAIL_ERROR);
			errorMsgText = errorMsgText.replace("%s", ((EditText) getView().
					findViewById(R.id.inputForgotScreenEmailAddress)).getText().toString());
			
			Controller.getInstance().handleError(errorMsgText);
			break;
		default:
			break;
		}
		
		Controller.getInstance().hideLocalProgressBar(parentFragmentTag, taskID);	
	}
	
	/**
	 * 
	 * @param messageID
	 * @param errorDescriptor
	 */
	public void sendMessage(int messageID, Object errorDescriptor) {
		
		// Called from the worker thread; setTarget and sendToTarget queue the message on
		// mHandler's looper, so handleMessage runs there and not on the worker.
		Message message = Message.obtain(); 
		message.setTarget(mHandler); 
		message.what = messageID;
		
		Bundle params = new Bundle();
		params.putString("parentFragmentTag", this.getTag());
		
		// A descriptor that is not an Integer is dropped without a word, which leads to
		// notifyError(0) for a failure.
		if(errorDescriptor != null) {
			if(errorDescriptor instanceof Integer) {
				params.putInt("errorDescriptor", ((Integer) errorDescriptor).intValue());
			}
		}
		
		message.obj = params;
    	
		message.sendToTarget();		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		
		boolean consumed = false;
		
		// Ignores ACTION_DOWN and acts on other actions such as ACTION_UP, so each press is
		// handled once.
		switch (event.getAction()){
	        case KeyEvent.ACTION_DOWN:
	            break;
	        default:
	            switch(keyCode) {
	            case KeyEvent.KEYCODE_ENTER:
	            case KeyEvent.KEYCODE_DPAD_CENTER:
					// Enter or D-pad centre sends only when the button is enabled, which means the
					// field is not empty.
					if(mSendButton.isEnabled()) {
						mSendButton.performClick();
						consumed = true;
					}
	            	break;
	            // Back closes the screen and consumes the key.
	            case KeyEvent.KEYCODE_BACK:
	            	dismiss();
	            	consumed = true;
	            	break;
	            }
		}
		
		return consumed;
	}
		
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		boolean consumed = false;
		
		switch (actionId) {
        	// The keyboard's Done action works the same way as Enter in onKey.
        	case EditorInfo.IME_ACTION_DONE:
        		if(mSendButton.isEnabled()) {
					mSendButton.performClick();
					consumed = true;
				}
        		break;
        }
		
		return consumed;
	}

	@Override
	public void afterTextChanged(Editable s) {
		
    	// Enables Send for any non-empty text, whitespace included; clearing the field disables
    	// it.
    	mSendButton.setEnabled(s.length() > 0);
    				
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {	
	}


}
