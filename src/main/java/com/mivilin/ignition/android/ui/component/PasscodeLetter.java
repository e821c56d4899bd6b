/*
 * A single box of a passcode entry that never edits through its own touch handling. A touch down
 * passes the box to its PasscodeRelayer, which marks it as the current letter and then brings up
 * the keyboard. init must be called to link the relayer. It also sets plain text input without
 * suggestions, forces upper case and caps the content at two characters. setEnabled removes
 * focusability in both cases, so focus stays with the relayer.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.mivilin.ignitioneu.android.R;

import java.lang.reflect.Field;

public class PasscodeLetter extends EditText
{
	private PasscodeRelayer relayerText;
	
	public PasscodeLetter(Context context)
	{
		super(context);
	}
	
	public PasscodeLetter(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public PasscodeLetter(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void init(PasscodeRelayer relayerText)
	{
		try
		{
			this.relayerText = relayerText;
			
			int type = InputType.TYPE_CLASS_TEXT;
			
			try
			{
				// The no-suggestions flag is looked up by reflection. If the lookup fails, only
				// the plain text class is used.
				Field f = InputType.class.getField("TYPE_TEXT_FLAG_NO_SUGGESTIONS");
				type = type | f.getInt(null);
			}
			catch (Exception e)
			{
			}
			
			setInputType(type);
			
			// All caps
			// Length - maximum 2 characters
			InputFilter[] filters = new InputFilter[2];
			filters[0] = new InputFilter.AllCaps();
			// Filters run in array order, so input is upper-cased before the two-character cap is
			// applied.
			filters[1] = new InputFilter.LengthFilter(2);
			setFilters(filters);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public Parcelable onSaveInstanceState()
	{
	    Bundle bundle = new Bundle();
	    bundle.putParcelable("instanceState", super.onSaveInstanceState());
	    return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
	    // State that is not a Bundle is passed to super unchanged.
	    if (state instanceof Bundle)
	    {
	        Bundle bundle = (Bundle) state;
	        Parcelable superState = bundle.getParcelable("instanceState");
	        super.onRestoreInstanceState(superState);
	    }
	    else
	    {
	        super.onRestoreInstanceState(state);
	    }
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		if(enabled)
		{
			super.setEnabled(true);
		}
		else
		{
			super.setEnabled(false);
		}
		// Focus is removed whether the box is enabled or not.
		setFocusable(false);
		setFocusableInTouchMode(false);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
    	if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if(relayerText != null)
			{
				// The relayer sets its current index to this box and highlights it before it asks
				// for focus and the keyboard.
				relayerText.setPasscodeLetter(this);
				relayerText.requestHandling();
			}
		}
		// Every touch is consumed, so EditText's own cursor and keyboard handling never runs for
		// this box.
		return true;
	}
	
	public void setFocusedBackground(boolean focused)
	{
		if(focused)
		{
			setBackgroundResource(R.drawable.passcode_letter_focused);
		}
		else
		{
			setBackgroundResource(R.drawable.passcode_letter_selector);
		}
	}
	
}
