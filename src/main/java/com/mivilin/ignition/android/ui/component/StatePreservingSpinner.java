/*
 * A Spinner that remembers across instance-state save and restore whether its drop-down was open,
 * and reopens it by calling performClick. performClick sets the flag. setSelection and regaining
 * window focus clear it. The saved state is a Bundle wrapping the superclass state plus the flag.
 * After reattach, and after each layout while the flag holds, a posted performClick reopens the
 * list; exceptions during detach and layout are logged as warnings instead of thrown.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Spinner;

import com.mivilin.ignition.android.util.FileLogger;

public class StatePreservingSpinner extends Spinner {
    private static final String KEY_SUPER = "aaa";
    private static final String KEY_DROPDOWNACTIVE = "aab";

    /**
     * Reopening happens only on platform levels at or above HONEYCOMB; on older levels the flag is
     * still saved but never acted on.
     */
    private static final boolean REOPEN_ON_ROTATION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private static FileLogger.Logger logger = FileLogger.getLogger("StatePreservingSpinner");
    /**
     * True from a click until a selection is made or the window gets focus back, which covers the
     * drop-down being dismissed.
     */
    private boolean dropDownActive = false;

    private Handler handler = new Handler();

    public StatePreservingSpinner(Context context) {
        super(context);
    }

    public StatePreservingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatePreservingSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SUPER, super.onSaveInstanceState());
        bundle.putBoolean(KEY_DROPDOWNACTIVE, dropDownActive);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        // The cast requires the parcelable to come from this class's onSaveInstanceState.
        Bundle bundle = (Bundle) parcelable;
        super.onRestoreInstanceState(bundle.getParcelable(KEY_SUPER));
        dropDownActive = bundle.getBoolean(KEY_DROPDOWNACTIVE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posting rather than clicking directly lets the attach finish before the drop-down opens.
        if (dropDownActive && REOPEN_ON_ROTATION) {
            // re-launch the drop-down on the next UI cycle
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    performClick();
                }
            }, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (Exception ex) {
            logger.w(ex.toString());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            super.onLayout(changed, l, t, r, b);
            // Runs on every layout while the flag is set, each time posting a click 100 ms later.
            if (dropDownActive && REOPEN_ON_ROTATION) {
                // re-launch the drop-down after a short delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performClick();
                    }
                }, 100);
            }
        } catch (Exception ex) {
            logger.w(ex.toString());
        }
    }

    @Override
    public boolean performClick() {
        // Set before the superclass opens the drop-down so that a save taken while it is open
        // records it.
        dropDownActive = true;
        return super.performClick();
    }

    @Override
    public void setSelection(int position) {
        dropDownActive = false;
        super.setSelection(position);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            // Losing focus leaves the flag as it is; only regaining it clears the flag, since an
            // open drop-down holds the window focus.
            dropDownActive = false;
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taking focus on touch means the next focus change seen by the window follows this
        // spinner.
        if (!isFocused()) {
            requestFocus();
        }
        return super.onTouchEvent(event);
    }

}
