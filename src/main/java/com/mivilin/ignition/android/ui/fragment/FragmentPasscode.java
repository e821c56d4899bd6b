/*
 * Shows a passcode entry screen for the host login task given by taskID. The host's passcode mask
 * chooses which of the 15 PasscodeLetter views are shown: each '*' position is enabled and handed
 * to a PasscodeRelayer, and each other position is shown disabled. The relayer calls back through
 * submitPasscode or cancelPasscode, and done then calls dismiss. The task's local progress bar is
 * paused in onStart. dismiss resumes the bar and passes the passcode to the task, or on cancel
 * hides the bar and calls offerForQueue(false). On the first focus with the dialog flag still set,
 * a hint or error message is shown once; the flag is kept in saved state.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.ConnectionController;
import com.mivilin.ignition.android.net.asynctask.HostLoginTask;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.ui.component.PasscodeLetter;
import com.mivilin.ignition.android.ui.component.PasscodeRelayer;
import com.mivilin.ignition.android.ui.component.PasscodeRelayerCallback;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

import java.util.ArrayList;

public class FragmentPasscode extends CustomFragmentWithAutoKeyboardHandling implements View.OnKeyListener, PasscodeRelayerCallback {

	private static final String KEY_SHOWALERTDIALOG = "showAlertDialog";
	/**
	 * Index i matches mask character i; the loop reads no more than these 15 entries, so mask
	 * characters past the 15th are ignored.
	 */
	private static final int[] passcodeLetterIDs = new int[] {R.id.passletter_1, R.id.passletter_2, R.id.passletter_3, 
		R.id.passletter_4, R.id.passletter_5, R.id.passletter_6, R.id.passletter_7, R.id.passletter_8, R.id.passletter_9,
		R.id.passletter_10, R.id.passletter_11, R.id.passletter_12, R.id.passletter_13, R.id.passletter_14, 
		R.id.passletter_15};
	
	private static FileLogger.Logger logger = FileLogger.getLogger("FragmentPasscode");
	
	/**
	 * Read from arguments; identifies both the progress bar and the HostLoginTask this screen
	 * serves.
	 */
	String parentFragmentTag;
	
	long taskID;

	/**
	 * Created lazily in onFocusReceived and used only for the delayed focus request.
	 */
	Handler handler;

	/**
	 * dismiss uses cancelled to choose between resuming and hiding the progress bar, and between
	 * setting the password and offering false to the task.
	 */
	boolean cancelled = false;
	
	/**
	 * Only done and cancel set this; while it is false, dismiss does not touch the task.
	 */
	boolean finished = false;
	
	String result = "";
	
	View left = null;
	View content = null;
	View right = null;
	
	Button btnOk = null;
	
	/**
	 * Only the enabled letters, in mask order; the relayer gets this list.
	 */
	private ArrayList<PasscodeLetter> edPasscodeLetters = null; 
	
	boolean showAlertDialog = false;
	
	/**
	 * The first enabled letter; focused once by the delayed runnable, then set to null so later
	 * focus events do not focus it again.
	 */
	PasscodeLetter letter_to_focus = null;
	
	PasscodeRelayer passRelayer;
	
	/**
	 * Stores the tag and reference ID as arguments, where onCreate reads them.
	 */
	public static FragmentPasscode newInstance(String parentFragmentTag, long referenceID) {
		FragmentPasscode frag = new FragmentPasscode();
		
        Bundle args = new Bundle();
        args.putString("parentFragmentTag", parentFragmentTag);
        args.putLong("referenceID", referenceID);
        frag.setArguments(args);

        return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if( args != null ) {
			parentFragmentTag = args.getString( "parentFragmentTag" );
			taskID = args.getLong("referenceID");
		}
		
		// Defaults to true for a new instance or a missing key, so the dialog shows once; a
		// restored instance keeps false after it has been shown.
		showAlertDialog = (savedInstanceState != null ? savedInstanceState.getBoolean( KEY_SHOWALERTDIALOG, true ) : true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		Controller controller = Controller.getInstance();
		
		// setup main view
		View v = inflater.inflate(R.layout.screen_host_login_passcode, container, false); 
		
		setupKeyboardHandling(v);
		
		// If no task has this ID, the mask stays "" and all 15 letters are hidden.
		HostLoginTask activeHostloginTask = (HostLoginTask) controller.getConnectionController().getActiveTask(taskID);
		
		// clear EditText list
        if(edPasscodeLetters == null) {
        	edPasscodeLetters = new ArrayList<PasscodeLetter>();
        } else {
        	edPasscodeLetters.clear();
        }
        
        btnOk = (Button) v.findViewById(R.id.btnOkPasscode);
        Controller.getInstance().getLocalizationHandler().setTextForView(
    			btnOk, Messages.LMSG_LOGIN_BUTTON_TEXT);
        
		String passcodeMask = "";
		if(activeHostloginTask != null) {
			passcodeMask = activeHostloginTask.getHost().getPasscodeMask();
		}
		
		// length of the passcode mask
		int passcodeMaskLength = passcodeMask.length();
		
		// setup passcode view
		passRelayer = (PasscodeRelayer) v.findViewById(R.id.passcodeRelayer);
        // For example, mask "**-**" (length 5) enables letters 1, 2, 4 and 5 and adds them to the
        // list, disables letter 3, and hides letters 6 to 15.
        for(int i = 0; i < 15; i++) {
        	PasscodeLetter passcodeLetter = (PasscodeLetter) v.findViewById(passcodeLetterIDs[i]);
        	passcodeLetter.setTextColor(Color.BLACK);
        	
        	// hide more letters than needed
        	if(i >= passcodeMaskLength) {
    			passcodeLetter.setVisibility(View.GONE); // GONE --> do not take space!
        	} else {
    			passcodeLetter.setVisibility(View.VISIBLE);
        		
        		// letters for given position required?
        		if(passcodeMask.charAt(i) == '*') {
    				// add EditText to validator list
                	edPasscodeLetters.add(passcodeLetter);
                	
                	// init PasscodeLetter
                	passcodeLetter.init(passRelayer);
                	passcodeLetter.setEnabled(true);
                	
                	// store first letter to focus
                	if(letter_to_focus == null) {
                		letter_to_focus = passcodeLetter;
                	}
        		} else {
        			// clear and disable not needed EditText fields
        			passcodeLetter.setText("");
        			passcodeLetter.setEnabled(false);
        			passcodeLetter.setBackgroundResource(R.drawable.passcode_letter_disabled);
        		}
        	}
        }   
        
        passRelayer.init(edPasscodeLetters, this, btnOk);
        passRelayer.setOnKeyListener(this);
       
        // Clears every enabled letter after the relayer is set up, so each new view starts empty.
        if(edPasscodeLetters != null) {
        	for(PasscodeLetter letter: edPasscodeLetters) {
        		letter.setText("");
        	} //for
        } //if

        // show host thumbnail
		if(activeHostloginTask != null) {
			Host activeHost = activeHostloginTask.getHost();
			
			Controller.initHostHeaderView(v, activeHost, false);
		} //if

		Controller.getInstance().getScreenSize();
		
		left = v.findViewById(R.id.hostloginPLeftSpace);
		content = v.findViewById(R.id.hostloginPContent);
		right = v.findViewById(R.id.hostloginPRightSpace);

		updateToConfiguration(getResources().getConfiguration());
		
		return v;
	}
	
	@Override
	public void onStart() {
		
		// Pauses the task's progress bar while the passcode is typed; dismiss resumes or hides it
		// later.
		Controller.getInstance().pauseLocalProgressBar(parentFragmentTag, taskID);

		// now we can call super method
		super.onStart();
	}

	@Override
	public void onResume() {
	
		super.onResume();
		
		// Removes this screen when the Controller's library-loaded flag is false.
		if(!Controller.getInstance().isComputerListLibraryLoadedFlag()) {
			Controller.getInstance().removeFragment(this);
		} //if
	}
	
	@Override
	public boolean onFocusReceived(String source) {
		
		boolean result = super.onFocusReceived(source);
		
		if(result) {
			// Shown only when the super call returns true and the flag is still set; the flag is
			// cleared first so it shows once.
			if(showAlertDialog) {
				showAlertDialog = false;
				
				Integer msgid = Messages.LMSG_INIT_HOST_PASSCODE_LABEL;
				
				HostLoginTask activeHostloginTask = 
						(HostLoginTask) Controller.getInstance().getConnectionController().getActiveTask(taskID);

				// A counter of 0 shows the normal passcode label; any other value, such as 1,
				// shows the passcode error message.
				if((activeHostloginTask != null) && (activeHostloginTask.getPersonalPasswordCounter() != 0)) {
					msgid = Messages.LMSG_INIT_HOST_PASSCODE_ERROR;
				} //if

				Controller.getInstance().handleError(Controller.getInstance().getLocalizationHandler().
						getRawMessage(msgid));
			} //if
		} //if
			
		if(handler == null) {
			handler = new Handler();
		}
		
        // Runs whether or not result was true; after 100 ms it focuses and clicks the first
        // letter, then the relayer.
        handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
    	        if(letter_to_focus != null) {
    	            letter_to_focus.requestFocus();
    	            letter_to_focus.performClick();
    	            letter_to_focus = null;
    	            
    	            if(passRelayer!= null) {
    	            	passRelayer.requestFocus();
    	            	passRelayer.performClick();
    	            }
    	        } //if
			}
		}, 100);
		
		return result;
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	}
	
	public void cancel() {
		
		if(FileLogger.FULL_LOG_ENABLED) logger.i("onCancel()");

		// Both flags are set so dismiss hides the progress bar and calls offerForQueue(false) on
		// the task.
		cancelled = true;
		
		finished = true;
		
		dismiss();
	}

	public void dismiss() {

		if(FileLogger.FULL_LOG_ENABLED) logger.i("onDismiss()");
		
		// The progress bar is handled and the fragment removed before the task is told the
		// outcome.
		if(!cancelled) {
			Controller.getInstance().resumeLocalProgressBar(parentFragmentTag, taskID);
		} //if
		else {
			Controller.getInstance().hideLocalProgressBar(parentFragmentTag, taskID);			
		} //else
		
		Controller.getInstance().removeFragment(this);
		
		ConnectionController conController = Controller.getInstance().getConnectionController();
		
		HostLoginTask activeHostLoginTask = (HostLoginTask) conController.getActiveTask(taskID);
		
		// A direct dismiss() call without done or cancel leaves finished false, so the task
		// receives nothing.
		if((activeHostLoginTask != null) && (finished == true)) {
			if(!cancelled)
				activeHostLoginTask.setHostPersonalPassword(result);
			else
				activeHostLoginTask.offerForQueue(Boolean.FALSE);  
		} //if
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    outState.putBoolean( KEY_SHOWALERTDIALOG, showAlertDialog );
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	

	
	private void done(boolean finished) {
		// Sets the flag that dismiss checks before it passes the outcome to the task.
		this.finished = finished; 
		dismiss();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		updateToConfiguration(newConfig);
	}

	private void updateToConfiguration(Configuration configuration) {

		if((left != null) && (content != null) && (right != null)) {
			
			int screenSize = Controller.getInstance().getScreenSize();
			
			// Small and normal screens keep the layout's own params. Large screens use 20/60/20 in
			// landscape and 0/100/0 in portrait.
			switch (screenSize) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				{
					if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
						left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 20));
						content.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 60));
						right.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 20));
					}
					else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
						left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
						content.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 100));
						right.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
					} //if
				}
				break;
			// Extra-large and any other size use 25/50/25 with a 35 px top margin in landscape,
			// and 15/70/15 with a 300 px margin in portrait.
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			default:
				if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 25));
					
					LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 50);
					parms.setMargins(0, 35, 0, 0);
					content.setLayoutParams(parms);
					
					right.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 25));
				}
				else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
					left.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 15));
					
					LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 70);
					parms.setMargins(0, 300, 0, 0);
					content.setLayoutParams(parms);
					
					right.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 15));
				} //if				
				
				break;
			} //switch
			
		} //if
	}

	@Override
	public void submitPasscode(String passcode) {
		// result is stored before done, so dismiss passes this passcode to
		// setHostPersonalPassword.
		result = passcode;
		done(true);
	}

	@Override
	public void cancelPasscode() {
		// Marks cancelled and finished, so dismiss hides the progress bar and calls
		// offerForQueue(false) on the task.
		cancelled = true;
		done(true);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// "ignore"! See PasscodeRelayer
		return false;
	}

}
