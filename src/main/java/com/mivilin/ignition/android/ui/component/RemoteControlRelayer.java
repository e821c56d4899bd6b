package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.mivilin.ignition.android.rc.ui.RemoteControlActivity;
import com.mivilin.ignition.android.rc.ui.RemoteScreenController;

/**
 * This is a special EditText component. It has internal logic to relay keypresses from a
 * real hardware keyboard to the remote screen controller - as text and non-text
 * information as well.
 * Software keyboard is also handled by this class, as soon as it comes in text format.
 */
public class RemoteControlRelayer extends RelayerBase
{
	protected RemoteScreenController controller;
	protected RemoteControlActivity act;

	public RemoteControlRelayer(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public RemoteControlRelayer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RemoteControlRelayer(Context context)
	{
		super(context);
	}
    
    /**
     * Must be called before key input arrives, since the relay methods dereference controller. It
     * registers with the controller immediately.
     */
    public void init(RemoteControlActivity act, RemoteScreenController controller)
    {
        this.act = act;
        this.controller = controller;
        controller.setInputConnectionRelayer();
    }

    @Override
    protected boolean isActivityPresented()
    {
    	return act != null;
    }

    @Override
    protected boolean isControllerPresented()
    {
    	return controller != null;
    }
    
    @Override
    protected boolean isKeyHandlerPresented()
    {
    	// Requires a controller. onTextChanged checks isControllerPresented before calling this.
    	return controller.getKeyHandler() != null;
    }
    
    @Override
    protected void setInputConnectionRelayer()
    {
    	controller.setInputConnectionRelayer();
    }

    @Override
    protected boolean relayKeyDown(int keyCode, KeyEvent event)
    {
    	// The result decides whether RelayerBase falls back to local edit handling with meta state
    	// cleared.
    	return controller.getKeyHandler().dispatchKeyEventFromRelayer(event);
    }

    @Override
    protected boolean relayKeyUp(int keyCode, KeyEvent event)
    {
    	return controller.getKeyHandler().dispatchKeyEventFromRelayer(event);
    }

	@Override
    protected void relayCommitText(CharSequence text, int newCursorPosition)
    {
		controller.getKeyHandler().commitText(text, newCursorPosition);
    }

    @Override
    protected boolean relayBackspace(int keyCode, KeyEvent backspaceEvent)
    {
    	// A backspace is delivered as a key down only, with no matching key up.
    	return controller.getKeyHandler().onKeyDown(keyCode, backspaceEvent);
    }

    @Override
    protected boolean relayKeyEventPreIme(KeyEvent event)
    {
    	// Pre-IME Back uses dispatchKeyEvent, not the relayer dispatch path.
    	return controller.getKeyHandler().dispatchKeyEvent(event);
    }

}
