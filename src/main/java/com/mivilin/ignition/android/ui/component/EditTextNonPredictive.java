/*
 * An EditText that, on construction, clears the bits in a fixed mask from its input type and adds
 * the no-suggestions flag where the platform defines it, sending any failure to GuardianInterface.
 * When an input method connects, it reports TYPE_NULL as the input type on Honeycomb and later. If
 * the superclass gives no connection, it supplies one that turns editor actions into ENTER key
 * presses on this view. Each touch also asks the input method manager to show the soft keyboard.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;

/**
 * Non predictive text input view
 */
public class EditTextNonPredictive extends EditText {
	
	public EditTextNonPredictive(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EditTextNonPredictive(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextNonPredictive(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		try {
			disablePredictiveInput(this);
		} catch(Exception e) {
			GuardianInterface.handleException(e);
		}
	}
	
	private static void disablePredictiveInput(EditText view) {
		int inputType = view.getInputType() & ~0x190b1;
		
		try {
			// The flag is read by reflection so platforms without the field still work; if the
			// lookup fails the exception is ignored and the input type is set without the flag.
			inputType |= InputType.class.getField("TYPE_TEXT_FLAG_NO_SUGGESTIONS").getInt(null);
		} catch (Exception x) {}
		view.setInputType(inputType);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection conn;
		
		try {
			conn = super.onCreateInputConnection(outAttrs);
			
			// report no input type on API 11 and above
			if(Controller.getInstance().getAndroidVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				// super.onCreateInputConnection has already filled outAttrs, so this overwrites
				// the input type it wrote.
				outAttrs.inputType = EditorInfo.TYPE_NULL;
			}
			
			// Only when the superclass returns no connection; a non-null one is returned
			// unchanged.
			if(conn == null) {
				// relays editor actions to the view as ENTER key events
				class RelayerConnection extends BaseInputConnection {
					
					private EditTextNonPredictive editText;
					private KeyEvent enterDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
					private KeyEvent enterUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);

					RelayerConnection(EditTextNonPredictive textview) {
						super(textview, true);
						editText = textview;
					}
					
					@Override
					public Editable getEditable() {
						return editText.getEditableText();
					}
					
					@Override
					public boolean performEditorAction(int editorAction) {
						// Both a down and an up event are sent so the view handles a complete
						// ENTER press; returning true reports the action as consumed.
						editText.onKeyDown(enterDown.getKeyCode(), enterDown);
						editText.onKeyUp(enterUp.getKeyCode(), enterUp);
						return true;
					}
				}
				conn = new RelayerConnection(this);
			}
		} catch(Exception e) {
			// On any failure the exception is reported and null is returned, so the input method
			// gets no connection.
			GuardianInterface.handleException(e);
			conn = null;
		}
		
		return conn;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// if we touched the text, then make sure the keyboard is visible
		InputMethodManager imm = (InputMethodManager)Controller.getInstance().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// This runs for every touch action, before the event goes to the superclass.
		imm.showSoftInput(this, 0);
		return super.onTouchEvent(event);
	}
}
