package com.mivilin.ignition.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.R;

/**
 * A progress dialog whose determinate progress is drawn by changing an image's width. It reports
 * itself as not showing until show() is called.
 */
public class IGNAProgressDialog extends Dialog {

    // dialog id and parameter keys for saveInstanceState
    private static final String KEY_PROGRESSINDETERMINATE = "aac";
    /**
     * Bundle keys; onSaveInstanceState and onRestoreInstanceState must agree on them.
     */
    private static final String KEY_CANCELABLE = "aad";
    private static final String KEY_DIALOGID = "aae";
    private static final String KEY_PROGRESSSTRING = "aaa";
    private static final String KEY_PROGRESSVALUE = "aab";

    private static FileLogger.Logger logger = FileLogger.getLogger("IGNAProgressDialog");

    // indeterminate progress mode ?
    private boolean indeterminate;

    // hidden state indicator
    private boolean hidden;

    // progress value
    private int progressValue;

    // text to be displayed next to the progress bar
    private String progressString;

    // is the progress dialog cancelable
    private boolean cancelable;

    // this is a window id that identifies the dialog. Is set by progressbar dialog creator.
    private int dialogID;

    public IGNAProgressDialog(Context ctx, int theme, boolean indeterminate) {
        super(ctx, theme);

        if (FileLogger.FULL_LOG_ENABLED) {
            logger.i("IGNAProgressDialog()");
        }

        this.indeterminate = indeterminate;

        if (indeterminate) {
            setContentView(R.layout.dlg_progress_indeterminate);
        } else {
            setContentView(R.layout.dlg_progress);
            ImageView progressImage = (ImageView) findViewById(R.id.progressBarValue);
            if (progressImage != null) {
                ViewGroup.LayoutParams lp = progressImage.getLayoutParams();
                // Starts at zero width, so the bar is empty until the first setValue.
                lp.width = 0;
                progressImage.setLayoutParams(lp);
            }
        }

        // Must run after setContentView, because setMessage looks up the text view and calls
        // setText on it without a null check.
        reset();

    }

    /**
     * Resets all the parameters to default.
     */
    private final void reset() {
        hidden = true;
        progressValue = 0;
        setMessage(null);
        // Resets the dialog to not cancelable with dialog ID 0.
        setProgressBarCancelable(false, 0);
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        if (FileLogger.FULL_LOG_ENABLED) {
            logger.i("IGNAProgressDialog.onRestoreInstanceState()");
        }

        super.onRestoreInstanceState(savedInstanceState);

        indeterminate = savedInstanceState.getBoolean(KEY_PROGRESSINDETERMINATE);
        setMessage(savedInstanceState.getString(KEY_PROGRESSSTRING));
        if (!indeterminate) {
            // The value is only saved for determinate dialogs, so it is only restored for them.
            setValue(savedInstanceState.getInt(KEY_PROGRESSVALUE));
        }
        setProgressBarCancelable(savedInstanceState.getBoolean(KEY_CANCELABLE),
                savedInstanceState.getInt(KEY_DIALOGID));
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#onSaveInstanceState()
     */
    @Override
    public Bundle onSaveInstanceState() {

        if (FileLogger.FULL_LOG_ENABLED) {
            logger.i("IGNAProgressDialog.onSaveInstanceState()");
        }

        Bundle out = super.onSaveInstanceState();

        out.putBoolean(KEY_PROGRESSINDETERMINATE, indeterminate);
        out.putString(KEY_PROGRESSSTRING, progressString);
        if (!indeterminate) {
            out.putInt(KEY_PROGRESSVALUE, progressValue);
        }
        out.putBoolean(KEY_CANCELABLE, cancelable);
        out.putInt(KEY_DIALOGID, dialogID);

        return out;
    }

    /**
     * Sets the progressbar value.
     * 
     * @param value
     * <ul>
     *   <li>the value of the progress in percent</li>
     * </ul>
     */
    public void setValue(int value) {
        progressValue = value;
        ImageView progressImage = (ImageView) findViewById(R.id.progressBarValue);
        float scale = getContext().getResources().getDisplayMetrics().density;
        // 228 dp is the width of a full bar. At density 2.0 this gives 456 px.
        int densityWidth = (int) (228 * scale);

        if (progressImage != null) {

            // the new width is zoomed according to the density
            int newWidth = value * densityWidth / 100;

            ViewGroup.LayoutParams lp = progressImage.getLayoutParams();

            // The image is only relaid out when the width actually changes.
            if (newWidth != lp.width) {

                // set the new width of the image
                // new width/100 - the number of pixels/percent

                // if the progress image width was 100% and now the value is changing => switch off progress right end mark
                ImageView progressRightEnd = (ImageView) findViewById(R.id.progressBarRightEnd);
                // The right end mark is switched off when a full bar shrinks, and switched back on
                // below only at exactly 100.
                if (progressRightEnd != null && lp.width == densityWidth) {
                    progressRightEnd.setImageResource(R.drawable.progress_right_off);
                }

                lp.width = newWidth;
                progressImage.setLayoutParams(lp);

                // if the progress value is 100 => switch on the progress right end mark 
                if (progressRightEnd != null && value == 100) {
                    progressRightEnd.setImageResource(R.drawable.progress_right);
                }
            }
        }
    }

    /**
     * Returns the current progressbar value.
     * 
     * @return
     * <ul>
     *   <li>an integer with the value in percent</li>
     * </ul>
     */
    public int getValue() {
        // Returns 0 whenever isShowing() is false, even though the stored value is kept.
        return isShowing() ? progressValue : 0;
    }

    /**
     * Sets the string displayed next to the progress bar.
     * 
     * @param msg
     * <ul>
     *   <li>the string</li>
     * </ul>
     */
    public void setMessage(String msg) {
        progressString = msg;
        TextView messageView = (TextView) findViewById(R.id.progressBarText);
        // Both layouts must contain progressBarText, or this call fails.
        messageView.setText(progressString);
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#show()
     */
    @Override
    public void show() {
        // reset() and hide() set hidden back to true, so isShowing reports false until the next
        // show().
        hidden = false;
        super.show();
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#hide()
     */
    @Override
    public void hide() {
        hidden = true;
        super.hide();
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#dismiss()
     */
    @Override
    public void dismiss() {
        super.dismiss();
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#isShowing()
     */
    @Override
    public boolean isShowing() {
        // Reports false until show() has been called at least once.
        return hidden ? false : super.isShowing();
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // block the search key
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            // Consuming the event keeps the search key from reaching the dialog or activity.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Sets the window dialog id and the cancellable property of the progressbar.
     * 
     * @param cancelable
     * <ul>
     *   <li><i>true</i> - can cancel</li>
     *   <li><i>false</i> - cannot cancel</li>
     * </ul>
     * 
     * @param dialogID
     * <ul>
     *   <li>the id of the dialog</li>
     * </ul>
     */
    void setProgressBarCancelable(boolean cancelable, int dialogID) {
        // Stored so that the cancelable flag and the ID can be saved to the bundle and restored
        // later.
        this.dialogID = dialogID;
        this.cancelable = cancelable;
        setCancelable(cancelable);
    }

}
