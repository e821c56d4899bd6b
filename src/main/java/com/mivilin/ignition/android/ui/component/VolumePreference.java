/*
 * A preference row with a SeekBar widget for the "HostVolume" setting, whose initial value comes
 * from the Controller. actualValue holds the current value, clamped to 0..100, and user drags
 * update it and the row's summary text. The value is written to storage only when a drag ends.
 * D-pad left and right, handled through onKeyDown, move the value by 1 and sync the seek bar.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.R;

/**
 * Preference with a seek bar for the host volume.
 */
public class VolumePreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private static final int MAXIMUM = 100;
    private static FileLogger.Logger logger = FileLogger.getLogger(VolumePreference.class.getSimpleName());

    private int actualValue;
    private SeekBar seekbar;

    public VolumePreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.pref_volume);
        // Uses the overload without a seek bar, so only actualValue is set here and no summary
        // text is touched.
        setProgress(getHostVolume());
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        seekbar.setOnSeekBarChangeListener(this);
        seekbar.setMax(MAXIMUM);
        seekbar.setProgress(getHostVolume());
        // Consumes every key on the seek bar itself, so D-pad adjustment goes through onKeyDown
        // instead.
        seekbar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return true;
            }
        });
        return view;
    }

    private int getHostVolume() {
        return (Integer) Controller.getInstance().getPreference(
                "HostVolume");
    }

    public void setProgress(int volume) {
        setProgress(volume, null);
    }

    public void setProgress(int volume, SeekBar seekBar) {
        this.actualValue = validateValue(volume);

        if (seekBar != null) {
            // The seek bar's grandparent is expected to be the row view that holds the standard
            // summary TextView.
            View parent = (View) seekBar.getParent().getParent();
            View summary = parent.findViewById(android.R.id.summary);
            if (summary != null && summary instanceof TextView) {
                ((TextView) summary).setText("" + actualValue);
            }
        }
    }

    public int getProgress() {
        return this.actualValue;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("onProgressChanged - progress:" + progress + " fromUser:" + fromUser);
        }
        // Calls made by code, including seekbar.setProgress in onKeyDown, arrive with fromUser
        // false and are ignored here.
        if (fromUser) {
            setProgress(progress, seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("onStartTrackingTouch");
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("onStopTrackingTouch");
        }
        // The only place the value is persisted, so intermediate drag positions are not stored.
        persistInt(actualValue);
    }

    private int validateValue(int value) {
        if (value > MAXIMUM) {
            value = MAXIMUM;
        } else if (value < 0) {
            value = 0;
        }

        return value;
    }

    /**
     * Needs onCreateView to have run first so that seekbar is set; 0 - 1 and 100 + 1 are clamped
     * back to the range by validateValue.
     */
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                setProgress(getProgress() - 1);
                // Copies the clamped value to the widget; the summary text is not updated on this
                // path, since no seek bar is passed to setProgress.
                seekbar.setProgress(getProgress());
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                setProgress(getProgress() + 1);
                seekbar.setProgress(getProgress());
                break;
            default:
                handled = false;
        }
        return handled;
    }
}
