/*
 * An EditText whose edits and keys are forwarded to a remote host through abstract relay hooks
 * that subclasses supply. onTextChanged compares the new text with oldText from the change start
 * and turns each edit into backspaces followed by single committed characters. A padding of spaces
 * is kept so that a delete always has something to remove. ignoreNextOnTextChanged stops the text
 * changes the class makes itself (padding, reset, restore) from being relayed, and every non-null
 * onTextChanged clears it again. Key events go to relayKeyDown and relayKeyUp first. Keys they
 * decline reach the normal EditText handling with meta state removed.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.util.FileLogger;

import java.lang.reflect.Method;

/**
 * 
 * This is a special EditText component. It has internal logic to relay keypresses from a
 * real hardware keyboard to the remote host - as text and non-text information as well.
 * Software keyboard is also handled by this class, as soon as it comes in text format.
 * 
 */
public abstract class RelayerBase extends EditTextNonPredictive implements View.OnFocusChangeListener
{
	/**
	 * One logger shared by all instances.
	 */
	protected static FileLogger.Logger logger = FileLogger.getLogger("Relayer");
	
	private static final String RELAYER_BASE_INSTANCE_STATE = "qxaa";
	private static final String RELAYER_BASE_OLD_TEXT = "qxab";
	
    /**
     * We need to always have a text with at least two characters. This is the content of the control when
     * it is not empty and does not contain our real message. (we need to keep the first and last character of
     * the text forcefully since we need to be able to intercept delete presses with non-zero length input)
     */
    private static final String FIRST_LAST_CHARACTERS = "  ";
	
    /**
     * One synthetic DEL key-down, passed to relayBackspace once for each deleted character.
     */
    protected static final KeyEvent BACKSPACE_EVENT = new KeyEvent(1, 1, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0);
    /**
     * The text as of the last onTextChanged. calculateMatchingPrefix indexes it at the same
     * positions as the new text.
     */
    protected CharSequence oldText;
    /**
     * When true, the next onTextChanged updates oldText without relaying anything.
     */
    protected boolean ignoreNextOnTextChanged = true;

    public RelayerBase(Context context)
    {
        super(context);
        init();
    }

    public RelayerBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public RelayerBase(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(RELAYER_BASE_INSTANCE_STATE, super.onSaveInstanceState());
        bundle.putString(RELAYER_BASE_OLD_TEXT, oldText.toString());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // State that is not a Bundle is dropped, and super is not called at all.
        if (state instanceof Bundle)
        {
            Bundle bundle = (Bundle) state;
            oldText = bundle.getString(RELAYER_BASE_OLD_TEXT);
            // Raised before super restores the text, so the restored content is not sent to the
            // host.
            ignoreNextOnTextChanged = true;
            super.onRestoreInstanceState(bundle.getParcelable(RELAYER_BASE_INSTANCE_STATE));
        }
    }

    public void adjustText()
    {
        ignoreNextOnTextChanged = true;
        Editable text = getText();
        // Replaces the whole content with the two-space padding and places the cursor after it, at
        // position 2. The flag keeps this from being relayed.
        text.replace(0, text.length(), FIRST_LAST_CHARACTERS, 0, FIRST_LAST_CHARACTERS.length());
        Selection.setSelection(text, FIRST_LAST_CHARACTERS.length());
    }

    /**
     * Request focus for the Relayer.
     * 
     * @see android.view.View#requestFocus(int, android.graphics.Rect)
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect)
    {
        // Every focus request runs init again, which appends two more spaces to the current text.
        init();
        return super.requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * Initialization method.
     */
    private void init()
    {
        try
        {
            setOnFocusChangeListener(this);
            // Each appendSpace raises the flag first, so its own onTextChanged is not relayed.
            appendSpace();
            Editable etext = getText();
            int position = etext.length();
            ignoreNextOnTextChanged = true;
            Selection.setSelection(etext, position);
            appendSpace();
            // Sets the baseline for the first real diff.
            oldText = getText().toString();
        }
        catch (Exception e)
        {
            GuardianInterface.handleException(e);
        }
    }

    /**
     * Appends white space to the end of the content.
     */
    private void appendSpace()
    {
        ignoreNextOnTextChanged = true;
        append(" ");
    }

    /**
     * Counts the characters from 'start' that are unchanged compared to the old text.
     */
    private int calculateMatchingPrefix(CharSequence text, int start, int before, int after)
    {
        int commonPrefixLength = 0;
        // Only the overlapping length of the removed and inserted runs is compared. For example,
        // if "teh" at start 2 becomes "the", "t" matches and the prefix is 1. That gives 2
        // backspaces and then commits of "h" and "e".
        int sameLength = Math.min(before, after);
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

    protected abstract boolean isControllerPresented();
    
    protected abstract boolean isActivityPresented();
    
    protected abstract boolean isKeyHandlerPresented();
    
    protected abstract void setInputConnectionRelayer();

    protected abstract boolean relayKeyDown(int keyCode, KeyEvent event);
    
    protected abstract boolean relayKeyEventPreIme(KeyEvent event);
    
    protected abstract boolean relayKeyUp(int keyCode, KeyEvent event);
    
    protected abstract void relayCommitText(CharSequence text, int newCursorPosition);
    
    protected abstract boolean relayBackspace(int keyCode, KeyEvent backspaceEvent);
    
    
    
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
    	boolean bHandledBackPreIme = false;
    	try
    	{
    		// While no activity is present, the input connection relayer is reattached before each
    		// pre-IME event.
    		if (! isActivityPresented())
    		{
    		    setInputConnectionRelayer();
    		}
    		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
    		{
    			// Back goes only to relayKeyEventPreIme and skips the normal pre-IME dispatch. Any
    			// exception returns false.
    			bHandledBackPreIme = relayKeyEventPreIme(event);
    		}
    		else
    		{
    			bHandledBackPreIme = super.dispatchKeyEventPreIme(event);
    		}
    	}
    	catch(Exception e)
    	{
    		GuardianInterface.handleException(e);
    	}
    	return bHandledBackPreIme;
    }

    /* (non-Javadoc)
     * @see android.widget.TextView#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after)
    {
        try
        {
            if (text != null)
            {
                // With no controller, nothing is relayed or padded, but the flag is still cleared
                // and oldText updated below.
                if (isControllerPresented() && !ignoreNextOnTextChanged)
                {
                    int numCommonChars = calculateMatchingPrefix(text, start, before, after);
                    int backspaceCount = before - numCommonChars;
                    int textToAddCount = after - numCommonChars;
                    // Backspaces are relayed before the new characters, so the host deletes first
                    // and then types. For example, typing "a" at start 2 gives before 0 and after
                    // 1, so no backspace and one commit.
                    if (isKeyHandlerPresented() && (backspaceCount != 0 || textToAddCount != 0))
                    {
                        for (int i = 0; i < backspaceCount; i++)
                        {
                            relayBackspace(BACKSPACE_EVENT.getKeyCode(), BACKSPACE_EVENT);
                        }
                        for (int i = start + numCommonChars; i < start + after; i++)
                        {
                            relayCommitText("" + text.charAt(i), 0);
                        }
                    }
                    // keeping the text length 2 always
                    if (text.length() == 0 || start + after == 0 || (text.length() > start + after - 1 && text.charAt(start + after - 1) == ' '))
                    {
                        adjustText();
                    }
                }
                ignoreNextOnTextChanged = false;
                oldText = text.toString();
                // The superclass is told only after oldText is updated.
                super.onTextChanged(text, start, before, after);
            }
        }
        catch (Exception e)
        {
            // The message is logged only with full logging on, but the exception always goes to
            // GuardianInterface.
            if (FileLogger.FULL_LOG_ENABLED)
            {
                logger.e("onTextChanged error: " + e.toString());
            }
            GuardianInterface.handleException(e);
        }
    }
    
    public void onFocusChange(View v, boolean hasFocus)
    {
        try
        {
            if( isControllerPresented() )
            {
            	// The relayer is reattached when an activity is present or when focus is lost.
            	if( isActivityPresented() || hasFocus == false )
            	{
            		setInputConnectionRelayer();
            	}
            }
        }
        catch(Exception e)
        {
            GuardianInterface.handleException(e);
        }
    }
    
	private static KeyEvent keyEventWithNoMeta(KeyEvent event)
	{
		// Copies the event with meta state 0, so shift or alt never changes what the EditText
		// itself inserts.
		KeyEvent copiedEvent = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), event.getKeyCode(), event.getRepeatCount(), 0, event.getDeviceId(), event.getScanCode(), event.getFlags());
		try
		{
			Method setSource = KeyEvent.class.getMethod("setSource", int.class);
			Method getSource = KeyEvent.class.getMethod("getSource");
			// The input source is copied by reflection. If that fails, the copy keeps its default
			// source.
			setSource.invoke(copiedEvent, getSource.invoke(event));
		}
		catch(Exception e)
		{
		}		
		return copiedEvent;
	}

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        try
        {
        	if (relayKeyDown(keyCode, event))
        	{
                handled = true;
        	}
        	else
        	{
        		KeyEvent eventWithNoMeta = keyEventWithNoMeta(event);
                // DEL counts as handled even when super declines it, so it does not travel
                // further.
                if (super.onKeyDown(keyCode, eventWithNoMeta) || eventWithNoMeta.getKeyCode() == KeyEvent.KEYCODE_DEL)
        		{
        			handled = true;
        		}
        	}
        }
        catch(Exception e)
        {
            GuardianInterface.handleException(e);
        }
        return handled;
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        try
        {
        	if (relayKeyUp(keyCode, event) == false)
        	{
 	            if (keyCode == KeyEvent.KEYCODE_ENTER)
                {                
                    // Enter that relayKeyUp declines is committed to the host as a newline, and
                    // then the padding is reset.
                    relayCommitText("\n", 0);
                    adjustText();
                }
                else
                {
                	handled = super.onKeyUp(keyCode, keyEventWithNoMeta(event));
                }
        	}
        }
        catch(Exception e)
        {
            GuardianInterface.handleException(e);
            // A failure reports the key as not handled.
            handled = false;
        }
        return handled;
    }
}
