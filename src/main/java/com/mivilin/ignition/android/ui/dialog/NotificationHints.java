/*
 * Hint dialog whose texts are localized on every resume. The hint body is chosen by platform
 * version, with a Mac note appended when isHostMac was true at attach time. The checkbox writes
 * the ShowHints preference on each toggle.
 */
package com.mivilin.ignition.android.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mivilin.ignition.android.BaseActivityProxy;
import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

public class NotificationHints extends NotificationDialog implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Stays false unless onAttach finds a BaseActivityProxy host with a controller task; it is
	 * read only when the hint text is built.
	 */
	boolean mIsHostMAC = false;
	
    /**
     * Empty constructor for framework re-creation; onAttach fills mIsHostMAC in either case.
     */
    public NotificationHints() {

    }
    
    NotificationHints(final NotificationData notificationData, final Context context, final Handler handler) {
        super(notificationData, context, handler, Constants.NOTIF_SHOWHINTS_ID);
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only this host type is checked; any other activity leaves the Mac note off.
        if (activity instanceof BaseActivityProxy)
        {
            if (Controller.getInstance() != null && Controller.getInstance().getRemoteControllerTask() != null)
            {
                mIsHostMAC = Controller.getInstance().getRemoteControllerTask().isHostMac();
            }
        }
    }
        
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	final View resultView;
        
        resultView = inflater.inflate(R.layout.dlg_hint, container);
        
        final Button hintContinue = (Button)resultView.findViewById(R.id.btnHintContinue);
        hintContinue.setOnClickListener(this);
        
        final CheckBox showHint = (CheckBox)resultView.findViewById(R.id.chkboxShowHint);
        // No texts are set here; localizeDialogTexts fills them in onResume, once getView()
        // returns the inflated layout.
        showHint.setOnCheckedChangeListener(this);
        
        return resultView;
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stores the checkbox state unchanged on every toggle, so a box that is never touched
        // writes nothing.
        Controller.getInstance().setPreference("ShowHints", isChecked);
	}
    
    @Override
    public void onClick (View view) {
        dismiss();
    }
    
    @Override
    public void onResume () {
        super.onResume();
        // Runs on each resume, so the texts are read from Controller again every time the dialog
        // returns.
        localizeDialogTexts();
    }

    /**
     * Method to set up the GUI elements' texts
     */
    private void localizeDialogTexts()
    {

    	// Each view is null-checked, so a layout missing one of these ids just skips that text.
    	TextView hintTitle = (TextView)getView().findViewById(R.id.hint_title);
        if (hintTitle != null) {
            Controller.getInstance().setTextForView(hintTitle, Messages.LMSG_HINT_TITLE);
        }
        
        TextView hintTextView = (TextView)getView().findViewById(R.id.hint_text);
        if (hintTextView != null) {
        	String hintText;
        	// Build.VERSION.SDK is a string, hence the parse. ECLAIR is API level 5, so SDK "4"
        	// picks the plain hint text and "8" the multitouch one; the Mac note is appended in
        	// both cases.
        	if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
        	    hintText = Controller.getInstance().getRawMessage(Messages.LMSG_HINT_TEXT);
        	    if ( mIsHostMAC )
        	    {
        	        hintText += Controller.getInstance().getRawMessage(Messages.LMSG_HINT_TEXT_NOTE_FOR_MAC);
        	    }
        	}
        	else {
        	    hintText = Controller.getInstance().getRawMessage(Messages.LMSG_HINT_TEXT_MULTITOUCH);
        	    if ( mIsHostMAC )
        	    {
        	        hintText += Controller.getInstance().getRawMessage(Messages.LMSG_HINT_TEXT_NOTE_FOR_MAC);
        	    }
        	}
            hintTextView.setText(hintText);
        }
        
        Button hintBtn = (Button)getView().findViewById(R.id.btnHintContinue);
        if (hintBtn != null) {
            Controller.getInstance().setTextForView(hintBtn, Messages.LMSG_HINT_CONTINUE_TO_COMPUTER);
        }
        
        CheckBox hintCb = (CheckBox)getView().findViewById(R.id.chkboxShowHint);
        if (hintCb != null) {
            Controller.getInstance().setTextForView(hintCb, Messages.LMSG_SHOW_HINTS);
        }
    }
    

}
