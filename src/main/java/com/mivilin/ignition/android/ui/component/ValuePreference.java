/*
 * An edit-text preference for an integer clamped to [min_value, max_value] and persisted as an
 * int, not a string. Text from the dialog is parsed and clamped in persistString. On success the
 * summary is refreshed from the Controller's workaround manager for this key. Parse failures store
 * nothing.
 */
package com.mivilin.ignition.android.ui.component;

import android.app.Activity;
import android.preference.EditTextPreference;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import com.mivilin.ignition.android.Controller;

/** Preference item for int values */
public class ValuePreference extends EditTextPreference {

    /**
     * Pixel width below which the dialog's edit field is widened.
     */
    private static final int EDITTEXT_MIN_WIDTH = 300;
    private final int min_value;
    private final int max_value;
    private EditText edittext;
    private int value;

    public ValuePreference(Activity proxy, String key, int min_value, int max_value) {
        super(proxy);
        this.setKey(key);
        this.setPersistent(true);
        this.min_value = min_value;
        this.max_value = max_value;
        edittext = getEditText();
        setSummary();
        // The default DigitsKeyListener accepts only digits, with no sign or decimal point, so
        // negative input cannot be typed.
        edittext.setKeyListener(new DigitsKeyListener());
    }

    private final void setSummary() {
        setSummary(Controller.getInstance().getWorkaroundMgr().getSummary(getKey()));
    }

    /**
     * Parses, then clamps: with range 1..10, "25" becomes 10 and "0" becomes 1; empty or
     * overflowing text throws NumberFormatException.
     */
    private int validate(String value) throws NumberFormatException {
        int val = Integer.parseInt(value);

        if (val < min_value) {
            val = min_value;
        } else if (val > max_value) {
            val = max_value;
        }

        return val;
    }

    @Override
    public boolean persistString(String value) {
        int val;
        boolean result;

        try {
            val = validate(value);
            result = persistInt(val);
            if (result) {
                setSummary();
            }
        } catch (Exception e) {
            // Any failure, parse or persist, returns false and leaves the stored value and summary
            // as they were.
            result = false;
        }

        return result;
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Shows the stored int, falling back to the value given via setValue, and puts the cursor
        // after the last digit.
        String val = Integer.toString(getPersistedInt(value));
        edittext.setText(val);
        edittext.setSelection(val.length());
        if (edittext.getWidth() < EDITTEXT_MIN_WIDTH) {
            edittext.setWidth(EDITTEXT_MIN_WIDTH);
        }
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
