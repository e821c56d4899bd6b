package com.mivilin.ignition.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.preference.ProfileList;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains the implementation of the profile radiobutton list's selector dialog.
 */
public class DialogProfileSelect extends Dialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    
    // title size
    private static final int ROW_TEXT_SIZE = 16;
    
    // left and right padding in dp
    private static final int ROW_PADDING_LEFT_RIGHT = 6;
    
    // top and bottom padding for the rows in dp
    private static final int ROW_PADDING_TOP_BOTTOM = 6;
    
    /**
     * Public class for the callback interface for notifying other objects when a profile is selected.
     */
    public interface OnLMIProfileSelectionListener {
        /**
         * Called after the choice has been stored under "SelectedProfile" and the dialog
         * dismissed; profileId is the clicked profile's id.
         */
        void onLMIProfileSelected(long profileId);
    }

    // list of the radio buttons in one dialog instance
    private final List<RadioButton> radioButtons = new ArrayList<RadioButton>();

    // callback listener
    private OnLMIProfileSelectionListener profileSelectListener;
    
    // this flag indicates that one of the radio buttons is unchecking the others 
    private boolean uncheckingOthers = false;       
	
	// The profiles which should be an option in this profile list dialogs profile list widget
	private ProfileList selectableProfiles = null;
	
	// The profileID of the profile that should be marked in this profile list dialogs profile list selectorbuttons
	private long markedProfileID = 0;
	
	
	/**
	 * Constructor
	 * @param context
	 */
	public DialogProfileSelect(Context context) {
	    super(context);
    }

	/**
	 * Provide the callback interface to the selectors of this dialog.
	 * @param listener an object implementing the OnLMIProfileSelectionListener interface.
	 */
	public void setOnLMIProfileSelectionListener(OnLMIProfileSelectionListener listener) {
		this.profileSelectListener = listener;
	}

	/* (non-Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before content is set, or Android throws, so this line
	    // must stay before setContentView.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawableResource(R.drawable.dummy);
		setContentView(R.layout.dlg_profile_select);
	}

    /* (non-Javadoc)
	 * @see android.app.Dialog#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		((TextView) findViewById(R.id.title_profiles)).setText(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_PROFILE));
		long currentProfile = markedProfileID;
		// The whole table is rebuilt on every onStart, so rows, radio buttons and listeners are
		// recreated each time the dialog comes to the front.
		this.init("" + currentProfile);
		
		
		//set the RadioButton belonging to the stored profile ID checked
		TableLayout profiles = (TableLayout)findViewById(R.id.rg_profiles);
		// Each row's tag is its RadioButton, and that button's tag is the profile id as a decimal
		// string. The ids are compared as strings here.
		for (int i = profiles.getChildCount() - 1; i >= 0; i--) {
		    View row = profiles.getChildAt(i);
		    if (null != row  && row instanceof TableRow) {
		        Object tag = row.getTag();
		        if (null != tag && tag instanceof RadioButton) {
		            String buttonProfileId = (String) ((RadioButton) tag).getTag();
		            ((RadioButton) tag).setChecked(buttonProfileId.equals("" + currentProfile));
		        }
		    }
		}
	}
	
	/* (non-Javadoc)
     * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setChecked(false) on the other buttons fires this listener again. The flag stops that
        // nested call from looping.
        if (!uncheckingOthers) {
            uncheckingOthers = true;
            for (RadioButton button : radioButtons) {
                if(button != buttonView) {
                    button.setChecked(false);
                }
            }
            // Cleared again so that the next user change is handled.
            uncheckingOthers = false;
        }
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view) {
        // Both the radio button and its surrounding row use this listener, so a tap anywhere on
        // the row selects the profile.
        RadioButton buttonFound = null;
        
        // case 1 : this listener is called from the radio button
        if (view instanceof RadioButton) {
            buttonFound = ((RadioButton)view);
        // case 2 : this listener is called from the row in which the radio button is
        } else {
            Object tag = view.getTag();
            if (tag instanceof RadioButton) {
                buttonFound = (RadioButton)tag;
            }
        }
        
        if (null != buttonFound) {
            // uncheck the others
            for (Iterator<RadioButton> iterator = radioButtons.iterator(); iterator.hasNext();) {
                RadioButton current = iterator.next();
                // Each setChecked here also goes through onCheckedChanged, where the flag prevents
                // a second pass.
                current.setChecked(buttonFound == current ? true : false);
            }
            
            String profileID = (String) buttonFound.getTag();
            // Tags always come from Long.toString in init, so the parse succeeds. The preference
            // is written before the dialog closes.
            LMIPrefs.getInstance().addParameter("SelectedProfile", new Long(Long.parseLong(profileID)));
            // Dismissed before the listener runs, so the listener sees a closed dialog.
            this.dismiss();
            if (null != profileSelectListener) {
            	profileSelectListener.onLMIProfileSelected(Long.valueOf(profileID));
            }
        }
        
    }

	/**
	 * Function for initializing the profile selection dialog.
     * <ul>
     *   <li>fill the container table with radiobuttons and descriptions</li>
     * </ul>
     * 
	 * @param profileID profile ID in a string format
	 */
	private void init(String profileID) {
        TableLayout profiles = (TableLayout)findViewById(R.id.rg_profiles);
        // Clearing both the views and the button list keeps repeated onStart calls from piling up
        // stale or duplicate buttons.
        profiles.removeAllViews();
        radioButtons.clear();
  
        // the rows needs to fill the full width of the container table (TableLayout)
        profiles.setColumnShrinkable(0, true);
        
        // the margin between the rows
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams();
        // A 1-pixel bottom margin, in raw pixels and not dp, separates consecutive rows.
        rowParams.setMargins(0, 0, 0, 1);
        
        // default layout parameters for rows
        TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams();
        rowLayoutParams.gravity = Gravity.CENTER_VERTICAL;

        
        // Falls back to the connection controller's full list when setSelectableProfiles was not
        // called. The result is kept for later starts.
        if (selectableProfiles == null){
        	selectableProfiles = Controller.getInstance().getConnectionController().getProfileList();
        }
        
        // 0 means no profile is marked. A non-numeric profileID leaves it at 0, so no button ends
        // up checked.
        if(markedProfileID == 0){
	        try {
	        	markedProfileID = Long.valueOf(profileID);
	        } catch (NumberFormatException nfe) {
	        	markedProfileID = 0;
	        }
        }
        // create all the radio buttons
        int padding_LeftRight = (int)(ROW_PADDING_LEFT_RIGHT*getContext().getResources().getDisplayMetrics().density);
        // Converts dp to pixels and truncates the result. For example, 6 dp at density 1.5 gives 9
        // px.
        int padding_TopBottom = (int)(ROW_PADDING_TOP_BOTTOM*getContext().getResources().getDisplayMetrics().density);
        
        

        // Rows appear in name order.
        for (ProfileList.Profile profile : selectableProfiles.getProfilesNameSorted()) {

            // create the computer name
            TextView radioText = new TextView(this.getContext());
            radioText.setPadding(padding_LeftRight, padding_TopBottom, 0, padding_TopBottom);
            radioText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,ROW_TEXT_SIZE);
            radioText.setTextColor(Color.BLACK);
            radioText.setText(((char) 160) + profile.name); // non breaking space char added for aligning to the radio button 
            radioText.setSingleLine();
            radioText.setEllipsize(TextUtils.TruncateAt.END);

            // create the radio button
            RadioButton radioButton = new RadioButton(this.getContext());
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
            radioButton.setPadding(0, padding_TopBottom, padding_LeftRight, padding_TopBottom);
            radioButton.setButtonDrawable(android.R.drawable.btn_radio);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ROW_TEXT_SIZE);
            radioButton.setSingleLine();
            radioButton.setEllipsize(TextUtils.TruncateAt.END);
            String profile_ID = Long.toString(profile.id);
            
            radioButton.setChecked(profile.id == markedProfileID);
            
            // The id is stored as a decimal string; onStart and onClick read it back from this
            // tag.
            radioButton.setTag(profile_ID);
            radioButton.setOnCheckedChangeListener(this);
            radioButton.setOnClickListener(this);
            
            // add radio button to the list
            this.radioButtons.add(radioButton);

            // create the row
            TableRow row = new TableRow(this.getContext());
            row.setBackgroundColor(Color.WHITE);
            row.addView(radioText, rowLayoutParams);
            row.addView(radioButton, rowLayoutParams);
            // The row carries its button as its tag, so a row click (onClick case 2) and the
            // onStart check can both reach the button.
            row.setTag(radioButton);
            row.setOnClickListener(this);

            // add the row
            profiles.addView(row, rowParams);
        }
    }
	
	/**
	* Sets the profiles which should appear on this dialog as selectable profiles, and the ID of 
	* the profile that should appear as selected.
	*/
	public void setSelectableProfiles(ProfileList selectableProfiles, long markedProfileID) {
		// Takes effect at the next onStart. Passing a null list makes init fall back to the
		// connection controller's list, and a markedProfileID of 0 marks no profile.
		this.selectableProfiles = selectableProfiles;
		this.markedProfileID = markedProfileID;
	}
	
}
