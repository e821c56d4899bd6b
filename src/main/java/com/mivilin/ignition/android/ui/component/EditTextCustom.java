package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;

/**
 * This class is derived from EditText to add support for some quirks some android devices need.
 */
public class EditTextCustom extends EditText {
	/**
	 * XML namespace for the LMI attributes
	 */
	private static final String XMLNS_LMI = "http://schemas.mivilin.com/android";
	
	/**
	 * Attribute string for setting if the text should be predictive or not
	 */
	private static final String ATTR_IS_NON_PREDICTIVE = "isNonPredictive";
	
	private boolean isNonPredictive = false;
	
	
	public EditTextCustom(Context context) {
		super(context);
		init();
	}

	public EditTextCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before init(), which depends on isNonPredictive. The context-only
		// constructor keeps the default false.
		setAttributesFromXML(attrs);
		init();
	}

	public EditTextCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttributesFromXML(attrs);
		init();
	}
	
	private void setAttributesFromXML(AttributeSet attrs){
		isNonPredictive = attrs.getAttributeBooleanValue(XMLNS_LMI, ATTR_IS_NON_PREDICTIVE, false);
	}
	
	private void init() {
		if (isNonPredictive){
			// disabling predictiveinput
			int inputType = getInputType() & ~0x190b1;
			
			// The flag is looked up by reflection, so this also runs where the constant does not
			// exist. There the failure is ignored and only the cleared bits apply.
			try {
				inputType |= InputType.class.getField("TYPE_TEXT_FLAG_NO_SUGGESTIONS").getInt(null);
			} catch (Exception x) {}
			setInputType(inputType);
		}
		setTypeface(Typeface.DEFAULT);
	}

	private int previousSelectionStart;
	private int previousSelectionEnd;
	private CharSequence previousText;
	
	/**
	 * Handles tabs and newlines typed into the field: they restore the previous text
	 * and move the focus to the next view, like the ENTER button.
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int added) {
		boolean tab = false;
		// Only the newly inserted range start..start+added is scanned, so a tab or newline already
		// in the text does not trigger this again.
		for(int i = start; i < start + added; i++) {
			if(text.charAt(i) == '\t' || text.charAt(i) == '\n') {
				tab = true;
				break;
			}
		}
		if(tab) {
			// Restores the text and selection stored on the last change that had no tab. setText
			// re-enters this method with the restored text.
			int selectionStart = previousSelectionStart;
			int selectionEnd = previousSelectionEnd;
			setText(previousText);
			setSelection(selectionStart, selectionEnd);
			previousSelectionStart = selectionStart;
			previousSelectionEnd = selectionEnd;
			focusNext();
		} else {
			previousText = text.toString();
			previousSelectionStart = getSelectionStart();
			previousSelectionEnd = getSelectionEnd();
		}
	}
	
	// This function relies on the fact that we only have linear layout here. In case of relative layout we have to use nextFocusDown to tell it explicitelly
	private void focusNext() {
		View currentView = this;
		ViewParent parent = getParent().getParent();

		if(parent != null) {
			do {
				View v = parent.focusSearch(currentView, FOCUS_DOWN);
				if(v == null) return;
				currentView = v;
			} while(!currentView.isEnabled() && currentView != this);

			currentView.requestFocus();
		}
	  }
}
