package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * A button which requests the focus when it's touched while not focused
 */
public class ButtonPressableIfNotFocused extends Button {

	/**
	 * Focus is requested before the base handler runs, so the press is processed with this button
	 * already focused.
	 */
	public ButtonPressableIfNotFocused(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ButtonPressableIfNotFocused(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonPressableIfNotFocused(Context context) {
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

}
