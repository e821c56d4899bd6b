package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;

/**
 * A checkbox which requests the focus when it's touched while not focused
 */
public class CheckBoxPressableIfNotFocused extends CheckBox {
	
	public CheckBoxPressableIfNotFocused(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CheckBoxPressableIfNotFocused(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckBoxPressableIfNotFocused(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!isFocused()) {
			// request focus if we're not focused already
			requestFocus();
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		// SPACE and ENTER are always reported as handled, on down and up, so the base class never
		// sees them. Only ACTION_DOWN acts, so one press toggles or moves once.
		boolean handled = true;
		switch(ev.getKeyCode()) {
		case KeyEvent.KEYCODE_SPACE:
			if(ev.getAction() == KeyEvent.ACTION_DOWN) {
				setChecked(!isChecked());
			}
			return handled;
		case KeyEvent.KEYCODE_ENTER:
			if(ev.getAction() == KeyEvent.ACTION_DOWN) {
				focusNext();
			}
			return handled;
		default:
			return super.dispatchKeyEvent(ev);
		}
	}
	
	  // This function relies on the fact that we only have linear layout here. In case of relative layout we have to use nextFocusDown to tell it explicitelly
	  private void focusNext() {
		View currentView = this;
		// The search starts from the grandparent, so views outside the immediate container can be
		// found.
		ViewParent parent = getParent().getParent();
		
		if(parent != null) {
			// Disabled views are skipped. The loop ends when the search returns null or comes back
			// round to this view.
			do {
				View v = parent.focusSearch(currentView, FOCUS_DOWN);
				if(v == null) return;
				currentView = v;
			} while(!currentView.isEnabled() && currentView != this);
			
			currentView.requestFocus();
		}
	  }

}
