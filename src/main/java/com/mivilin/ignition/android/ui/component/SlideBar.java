/*
 * A custom slider view that draws a background strip and a thumb drawable along one axis,
 * horizontal or vertical, and maps an integer progress between mMin and mMax to a pixel offset for
 * the thumb. The constructor reads styled attributes and sizes the thumb. onSizeChanged and
 * setProgress then call prepareForDraw, which turns progress into mThumbPos and sets the drawable
 * bounds that onDraw paints after shifting by the padding. onTouchEvent runs the reverse mapping
 * from touch coordinate to progress and feeds setProgress with fromTouch true, which is the only
 * path that notifies the listener.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mivilin.ignitioneu.android.R;

public class SlideBar extends View {
    /**
     * Fallback thumb size in dp, used only when the thumb drawable reports no usable intrinsic
     * size; the longer side always runs across the track.
     */
    private static final int THUMBSIZE_LONGER_DP = 30;
    private static final int THUMBSIZE_SHORTER_DP = 18;
    private static final int GAPSIZE_DP = 8;
    static final int HORIZONTAL = 1;
    static final int VERTICAL = 2;
    int mHeight = 0;
    int mWidth = 0;
    Drawable mPicBg;
    Drawable mPicThumb;
    private int mProgress = 0;
    private int mMin = 0;
    private int mMax = 0;
    private int mOrientation = HORIZONTAL;
    private int mThumbPos = 0;
    private int mThumbWidth = 0;
    private int mThumbHeight = 0;
    /**
     * Held in pixels; the background strip is inset by this amount on both sides of the cross
     * axis, so it is thinner than the thumb.
     */
    private int mGap = GAPSIZE_DP;
    private boolean mIsInvertProgress = false;
    private OnSlideBarChangeListener mOnSlideBarChangeListener;
    /**
     * Last processed touch point, used to ignore moves smaller than 1 px; stays -1 until the first
     * DOWN event.
     */
    private float mOldTouchX = -1;
    private float mOldTouchY = -1f;
    int mLeft;
    int mRight;
    int mTop;
    int mBottom;
    Drawable mLayerBackground;
    private int mHorizontalPaddingWidth;
    private int mVerticalPaddingHeight;

    public SlideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        float fDensity = getContext().getResources().getDisplayMetrics().density;
        TypedArray slidebarattrs = context.obtainStyledAttributes(attrs, R.styleable.SlideBar);
        // orientation
        mOrientation = slidebarattrs.getInteger(R.styleable.SlideBar_orientation,
                HORIZONTAL);
        // gap
        mGap = (int) (slidebarattrs.getInteger(R.styleable.SlideBar_gap, GAPSIZE_DP) * fDensity);

        // default value, maximum and minimum
        mProgress = slidebarattrs.getInteger(R.styleable.SlideBar_progress, 0);
        mMax = slidebarattrs.getInteger(R.styleable.SlideBar_max, 0);
        mMin = slidebarattrs.getInteger(R.styleable.SlideBar_min, 0);
        /**
         * Get Drawables
         */
        mPicBg = getResources().getDrawable(
                    slidebarattrs.getResourceId(R.styleable.SlideBar_background_image, R.drawable.rc_slidebar_bg));
        mPicThumb = getResources().getDrawable(
                    slidebarattrs.getResourceId(R.styleable.SlideBar_thumb_image, R.drawable.rc_slidebar_thumb));
        // boolean params
        mIsInvertProgress = slidebarattrs.getBoolean(R.styleable.SlideBar_invertprogress, false);
        slidebarattrs.recycle();

        // Kept so onDraw can restore it after the view has been hidden, because the hidden branch
        // clears the background.
        mLayerBackground = getBackground();

        mThumbWidth = mPicThumb.getIntrinsicWidth();
        mThumbHeight = mPicThumb.getIntrinsicHeight();
        // Drawables with no intrinsic size get density-scaled defaults; a horizontal bar at
        // density 2.0 gets a 36 x 60 px thumb.
        if (mThumbWidth < 1 || mThumbHeight < 1) {
            if (mOrientation == HORIZONTAL) {
                mThumbWidth = (int) (THUMBSIZE_SHORTER_DP * fDensity);
                mThumbHeight = (int) (THUMBSIZE_LONGER_DP * fDensity);
            } else {
                mThumbWidth = (int) (THUMBSIZE_LONGER_DP * fDensity);
                mThumbHeight = (int) (THUMBSIZE_SHORTER_DP * fDensity);
            }
        }

        // Padding is captured once here, so later padding changes do not reach the layout math.
        mHorizontalPaddingWidth = getPaddingLeft() + getPaddingRight();
        mVerticalPaddingHeight = getPaddingTop() + getPaddingBottom();
        // At this point mWidth and mHeight are still 0, so the real thumb position comes from
        // onSizeChanged.
        prepareForDraw();
        requestLayout();
        invalidate();
    }

    public void setOnSlideBarChangeListener(OnSlideBarChangeListener listener) {
        this.mOnSlideBarChangeListener = listener;
    }

    /**
     * @param min the mMin to set
     */
    public synchronized void setMin(int min) {
        this.mMin = min;
    }

    /**
     * @return the mMin
     */
    public synchronized int getMin() {
        return mMin;
    }

    /**
     * @param max the mMax to set
     */
    public synchronized void setMax(int max) {
        this.mMax = max;
    }

    /**
     * @return the mMax
     */
    public synchronized int getMax() {
        return mMax;
    }

    /**
     * @param gap the mGap to set
     */
    public synchronized void setGap(int gap) {
        this.mGap = gap;
    }

    /**
     * @return the mGap
     */
    public synchronized int getGap() {
        return mGap;
    }

    /**
     * @param progress the mProgress to set
     */
    public synchronized void setProgress(int progress, boolean fromTouch) {
        if (progress < this.mMin) {
            progress = this.mMin;
        }
        if (progress > this.mMax) {
            progress = this.mMax;
        }
        if ( progress != mProgress) {
            this.mProgress = progress;
            prepareForDraw();
            invalidate();
            if (mOnSlideBarChangeListener != null && fromTouch) {
                this.mOnSlideBarChangeListener.onProgressChanged(this, mProgress, fromTouch);
            }
        }
    }

    public SlideBar(Context context) {
        this(context, null);
    }

    public SlideBar(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Stored for prepareForDraw and onTouchEvent, which both derive the track length from
        // these sizes.
        mWidth = w;
        mHeight = h;

        prepareForDraw();

        requestLayout();
        invalidate();
    }

    /**
     * Track length is the view size minus thumb size and padding along the axis. With width 200,
     * thumb 20, no padding, min 0, max 100 and progress 25, the thumb sits at 25*180/100 = 45, or
     * at (100-25)*180/100 = 135 when inverted.
     */
    private void prepareForDraw() {
        float scrSpace;

        /**
         * Initialize Thumb position
         */
        if (mOrientation == VERTICAL) {
            scrSpace = mHeight - mThumbHeight - mVerticalPaddingHeight;
        } else {
            scrSpace = mWidth - mThumbWidth - mHorizontalPaddingWidth;
        }

        if (mIsInvertProgress) {
            mThumbPos = (int) (((mMax - mProgress) * scrSpace) / (Math.abs(mMax - mMin)));
        } else {
            mThumbPos = (int) (((mProgress - mMin) * scrSpace) / (Math.abs(mMax - mMin)));
        }
        if (mOrientation == HORIZONTAL) {
            if (mPicBg != null) {
                // The background spans the full padded length and the thumb's cross size less the
                // gap; with thumb height 60 and gap 16 it covers y 16..44.
                mPicBg.setBounds(0, mGap, mWidth - mHorizontalPaddingWidth, mThumbHeight - mGap);
            }
            if (mPicThumb != null) {
                mPicThumb.setBounds(mThumbPos, 0, mThumbPos + mThumbWidth, mThumbHeight);
            }
        } else {
            if (mPicBg != null) {
                mPicBg.setBounds(mGap, 0, mThumbWidth - mGap, mHeight - mVerticalPaddingHeight);
            }
            if (mPicThumb != null) {
                mPicThumb.setBounds(0, mThumbPos, mThumbWidth, mThumbPos + mThumbHeight);
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        super.onDraw(c);

        if (getVisibility() == VISIBLE) {
            // The bounds from prepareForDraw are relative to the padded content area, so the
            // canvas is shifted by the left and top padding first.
            c.translate(getPaddingLeft(), getPaddingTop());
            setBackgroundDrawable(mLayerBackground);
            if (mPicBg != null) {
                mPicBg.draw(c);
            }
            if (mPicThumb != null) {
                mPicThumb.draw(c);
            }
        } else {
            // A non-visible bar clears its own background, and the visible branch puts the saved
            // one back.
            setBackgroundDrawable(null);
            c.drawColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;

        if (getVisibility() != VISIBLE) {
            ret = false;
        } else {
            float newX = event.getX();
            float newY = event.getY();
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    || event.getAction() == MotionEvent.ACTION_UP) {
                // DOWN and UP set the reference point to the event itself, so the filter below
                // rejects them; only a MOVE of at least 1 px on either axis changes progress, and
                // a plain tap does not.
                mOldTouchX = newX;
                mOldTouchY = newY;
            }
            /*
             * Avoid 'jumping' of the caret. Touch event is fired very often but
             * with very small move. There are three types of touch actions UP,
             * DOWN and MOVE. The following condition check only the ACTION_MOVE
             * type of touches.
             */
            if (!(Math.abs(mOldTouchX - newX) < 1.0f && Math.abs(mOldTouchY - newY) < 1.0f)) {
                float scrSpace = mWidth - mThumbWidth - mHorizontalPaddingWidth;
                float pos = newX;

                if (mOrientation == VERTICAL) {
                    scrSpace = mHeight - mThumbHeight - mVerticalPaddingHeight;
                    pos = newY;
                    // Only the far end is clamped here; a negative coordinate yields a progress
                    // below mMin, which setProgress clamps.
                    if (pos > mHeight - mThumbHeight - mVerticalPaddingHeight) {
                        pos = mHeight - mThumbHeight - mVerticalPaddingHeight;
                    }
                } else {
                    if (pos > mWidth - mThumbWidth - mHorizontalPaddingWidth) {
                        pos = mWidth - mThumbWidth - mHorizontalPaddingWidth;
                    }
                }
                // Inverse of prepareForDraw: with track 180 and range 0..100, x = 90 gives
                // 90*100/180 = 50, or 100 - 50 = 50 when inverted.
                float pg = (pos * Math.abs(mMax - mMin)) / scrSpace;
                if (!mIsInvertProgress) {
                    pg += mMin;
                } else {
                    pg = mMax - pg;
                }
                this.mThumbPos = (int) pos;
                mOldTouchX = newX;
                mOldTouchY = newY;
                // fromTouch true is what lets the listener fire for this change.
                setProgress((int) pg, true);
            }
        }

        return ret;
    }

    /**
     * Receives only touch-driven changes, so fromUser is always true from this class.
     */
    public interface OnSlideBarChangeListener {
        void onProgressChanged(SlideBar slideBar, int progress, boolean fromUser);
    }
}
