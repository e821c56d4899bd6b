package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import java.util.ArrayList;

/**
 * This is a special EditText component. It has internal logic to relay keypresses from
 * Passcode / PIN screen.
 * It uses the password input type, so every character typed in is kept as a password.
 */
public class PasscodeRelayer extends EditTextNonPredictive
{
	// Old text state
	String oldText = "";
	/**
	 * Index of the cell the next typed character fills. It wraps around passList in both
	 * directions.
	 */
	int passIndex = 0;
	
    /**
     * True until init runs, so text set during construction is not spread into cells.
     */
    private boolean ignoreNextOnTextChanged = true;
    // List of the PasscodeLetter items to work with
    ArrayList<PasscodeLetter> passList = null;
    private Button button = null;
    private PasscodeRelayerCallback callback = null;

	public PasscodeRelayer(Context context)
	{
		super(context);
		init();
	}
	
	public PasscodeRelayer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public PasscodeRelayer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("Result", oldText);
        bundle.putInt("Index", passIndex);
        return bundle;
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
    	// The text change caused by restoring the state must be ignored.
    	ignoreNextOnTextChanged = true;

        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            oldText = bundle.getString("Result");
            passIndex = bundle.getInt("Index");
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
        // init clears the ignore flag again, so the flag only covers text set by the superclass
        // restore.
        init();
    }
    
    private void init()
    {
    	ignoreNextOnTextChanged = false;
    	
    	InputFilter[] filter = new InputFilter[1];
    	filter[0] = new InputFilter()
	    {
	    	@Override
	    	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	    	{
    			// While a change is ignored, any character passes. Otherwise one non-letter,
    			// non-digit character drops the whole insertion.
    			if (!ignoreNextOnTextChanged)
	    		{
	    			for (int i = start; i < end; i++)
	    			{
	    				if (!Character.isLetterOrDigit(source.charAt(i)))
	    				{
	    					return "";
	    				}
	    			}
	    		}
	    		return null;
	    	}
	    };
    	setFilters(filter);
    	
    	if (button != null)
    	{
    		// Submit is enabled only when every cell holds a character.
    		button.setEnabled(getPasscode() != null);
    		button.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String str = getPasscode();
					if (str != null)
						callback.submitPasscode(str);
				}
			});

    	}
    	setPasscodeLetter(passIndex);
    	setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // Set password type
    	setFocusable(true);
    	setFocusableInTouchMode(true);
    }
    
    public void init(ArrayList<PasscodeLetter> passList, PasscodeRelayerCallback callback, Button button)
    {
    	this.button = button;
    	this.callback = callback;
    	this.passList = passList;
    	init();    	
    }
	
    /**
     * Requests software keyboard
	 */
	public void requestHandling() {
		Handler handler = new Handler(); 
		// Posted with a 200 ms delay, so focus and the keyboard request run after the current
		// touch has been handled.
		handler.postDelayed(new Runnable() { 
		     public void run() {
		    	 requestFocus();
		    	 performClick();
					
		    	 InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    	 imm.showSoftInput(PasscodeRelayer.this, 0);
		     } 
		}, 200); 
	}

    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
    	// Selection must be at the end of the text
    	// A hardware keyboard would have the possiblity to navigate in it, but that is not allowed
    	// by us.
    	int textLen = getText().length();
    	if (selStart != selEnd || selEnd != textLen)
    	{
    		// Reset the selection to the end
    		setSelection(textLen);
    	}
    }
    
    /**
     * Counts characters from start that match oldText. oldText must be at least start +
     * min(before, after) long. Example: old "  ", new "  a", start 2, before 0, after 1 gives 0.
     */
    private int calculateMatchingPrefix(CharSequence text, int start, int before, int after)
    {
        int commonPrefixLength = 0;
        int sameLength = Math.min(before, after);
        // Check how many matching characters are there starting from the position 'start'
        for (int i = start; i < start + sameLength; i++)
        {
            if (oldText.charAt(i) == text.charAt(i))
            {
                commonPrefixLength = commonPrefixLength + 1;
            }
            else
            {
                break;
            }
        }
        return commonPrefixLength;
    }
    
	@Override
	public void onTextChanged(CharSequence text, int start, int before, int after)
	{
		// if text changed
		if (!ignoreNextOnTextChanged && passList != null)
		{
            int numCommonChars = calculateMatchingPrefix(text, start, before, after);
            // Example: "ab" replaced by "ac" gives before 2, after 2, common 1, so 1 backspace and
            // 1 added character.
            int backspaceCount = before - numCommonChars;
            int textToAddCount = after - numCommonChars;
            
            if (backspaceCount != 0 || textToAddCount != 0)
            {
                // If some character has to be added or deleted
            	for (int i = 0; i < backspaceCount; i++)
            	{
            		// The current PasscodeLetter view is empty?
    				if (passList.get(passIndex).getText().length() == 0)
    				{
    					// then decrement the index
    					passIndex = (passIndex - 1 + passList.size()) % passList.size();
    				}
    				// Clear the PasscodeLetter view
    				passList.get(passIndex).setText("");
    				setPasscodeLetter(passIndex);
            	}
            	
            	// Fill the PasscodeLetter views with characters from the text content
            	for (int i = start + numCommonChars; i < start + after; i++)
            	{
            		PasscodeLetter pass = passList.get(passIndex);
            		pass.setText(text.subSequence(i, i+1));
            		// Increase the index
            		passIndex = (passIndex + 1) % passList.size();
            		setPasscodeLetter(passIndex);
            	}
        	
            	if (button != null)
            		button.setEnabled(getPasscode() != null);
            }
    	}

    	// The ignore flag is one-shot and is cleared after every change.
    	ignoreNextOnTextChanged = false;
    	oldText = text.toString();
    	
    	// Keeping the text length 2 always
    	if (text.length() < 2)
    	{
    		// Once fewer than two characters remain, the text is refilled with two spaces so the
    		// next backspace still changes the text. This refill is itself ignored.
    		ignoreNextOnTextChanged = true;
	    	String str = "  ";
	    	setText(str);
	    	int position = str.length();
			setSelection(position);
    	}
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret = true;

    	// Prevent the enter, tab and back keys to dispatch the event
    	if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB
    			|| keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// Consumed on key down. The action happens on key up.
    		ret = true;
    	}
    	else
    	{
        	ret = super.onKeyDown(keyCode, event);
    	}

       	return ret;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	boolean ret = true;

    	if (keyCode == KeyEvent.KEYCODE_ENTER)
    	{
    		// Enter pressed
    		// Get the password and submit it
    		String str = getPasscode();
			// Needs a callback from init. If any cell is empty, Enter moves to the next cell
			// instead of submitting.
			if (str != null)
				callback.submitPasscode(str);
			else
			{
				// Let's go to the next item
				passIndex = (passIndex + 1) % passList.size();
				setPasscodeLetter(passIndex);
			}
    			
    	}
    	else if (keyCode == KeyEvent.KEYCODE_TAB)
    	{
    		// Tab pressed. Just move to the next item.
    		passIndex = (passIndex + 1) % passList.size();
    		setPasscodeLetter(passIndex);
    	}
    	else if (keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		callback.cancelPasscode();
    	}
    	else
    	{
    		ret = super.onKeyUp(keyCode, event);
    	}
       	return ret;
    }

	/**
	 * Makes the given cell current and highlighted. A cell not in the list leaves every cell
	 * unhighlighted and the index unchanged.
	 */
	public void setPasscodeLetter(PasscodeLetter pass)
	{
		if (passList != null)
			for (int i=0; i<passList.size(); i++)
			{
				if (passList.get(i) == pass)
				{
					passIndex = i;
					pass.setFocusedBackground(true);
				}
				else
					passList.get(i).setFocusedBackground(false);
			}
	}
	
	/**
	 * Only the highlight changes; passIndex stays as it is. An out-of-range index leaves every
	 * cell unhighlighted.
	 */
	public void setPasscodeLetter(int index)
	{
		if (passList != null)
			for (int i=0; i<passList.size(); i++)
			{
				if (i==index)
					passList.get(i).setFocusedBackground(true);
				else
					passList.get(i).setFocusedBackground(false);
			}
	}

	/**
	 * Joins all cells in order, or returns null if any cell is empty. passList must be set.
	 */
	public String getPasscode()
	{
		String str = "";
		for (PasscodeLetter pass : passList)
		{
			if (pass.getText().length() > 0)
				str += pass.getText();
			else
			{
				str = null;
				break;
			}
		}
		return str;
	}
}
