/*
 * A spacer view whose height, in landscape only, reserves room for the on-screen keyboard. It
 * finds its own y position on screen by adding the top offsets of itself and each parent View,
 * then the root's screen position. From that it computes a height once and keeps it for later
 * measures. If the position is still 0, it schedules another layout pass and measures again then.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

public class SoftKeyboardSpacer extends View {

    private int measuredHeight;
    private boolean measured;

    public SoftKeyboardSpacer(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    public SoftKeyboardSpacer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SoftKeyboardSpacer(final Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Resources resources = this.getContext().getResources();
        Configuration conf = resources.getConfiguration();

        // The measured flag makes this run once per instance; after a switch back to portrait the
        // height computed in landscape is kept.
        if ((conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
                && !measured) {
            int[] location = new int[2];
            int height = this.getTop();

            View parent = this;
            ViewParent grandParent;
            // Each getTop is relative to its parent, so summing them up to the root View gives the
            // offset inside the root.
            while ((grandParent = parent.getParent()) instanceof View) {
                parent = (View) grandParent;
                height += parent.getTop();
            }

            parent.getLocationOnScreen(location);
            height += location[1];

            // position is not known yet
            if (height == 0) {
                // schedule a new layout and measure again then
                new Handler().postDelayed(new Runnable() {
                    // Posted to the looper of the thread that is measuring, so requestLayout runs
                    // after the current layout pass completes.
                    @Override
                    public void run() {
                        SoftKeyboardSpacer.this.requestLayout();
                    }
                }, 0);

            } else {
                int screenHeight = resources.getDisplayMetrics().heightPixels;

                // The space below the spacer's top edge: with a 720 px screen and y 500 this is
                // 220, plus 55% of 720 = 396, for a height of 616.
                int deducedSoftKeyboardHeight = screenHeight - height;
                if (deducedSoftKeyboardHeight < 0) {
                    deducedSoftKeyboardHeight = 0;
                }
                // the soft keyboard is estimated to take 55% of the screen height in landscape
                int estimatedSoftKeyboardHeight = (int) (screenHeight * 0.55f);

                measuredHeight = estimatedSoftKeyboardHeight + deducedSoftKeyboardHeight;
                measured = true;
            }
        }

        // Applies in every orientation, so in portrait before any landscape measure the height is
        // just the suggested minimum.
        if (measuredHeight < getSuggestedMinimumHeight()) {
            measuredHeight = getSuggestedMinimumHeight();
        }
        setMeasuredDimension(getSuggestedMinimumWidth(), measuredHeight);
    }

}
