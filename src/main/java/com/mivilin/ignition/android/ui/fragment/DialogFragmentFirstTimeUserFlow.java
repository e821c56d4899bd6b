/*
 * Shows the first-time user flow as a frameless, untitled dialog whose ViewPager takes its pages
 * from FirstTimeUserFlowAdapter. Page changes drive five indicator images, so the one for the
 * selected page is lit. Touches on the indicator areas jump straight to a page, and the optional
 * left and right areas step one page back or forward. The pager sits in a static field so the
 * touch handler can reach it, and onDestroyView clears it only when it still belongs to this view.
 * When the dialog is dismissed, a main pager proxy is told to stop forcing portrait and to
 * recompute its allowed orientations.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivilin.ignition.android.BaseActivityProxy;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ui.adapter.FirstTimeUserFlowAdapter;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

public class DialogFragmentFirstTimeUserFlow extends DialogFragment implements
        ViewPager.OnPageChangeListener, View.OnTouchListener {

    private static FileLogger.Logger logger = FileLogger.getLogger(DialogFragmentFirstTimeUserFlow.class.getSimpleName());

    /**
     * Indicator images in page order: entry i is lit when page i is selected, so the index here
     * and the page number must stay aligned.
     */
    static final private int[] PAGE_INDICATOR_IDS = {
        R.id.indicator1,
        R.id.indicator2,
        R.id.indicator3,
        R.id.indicator4,
        R.id.indicator5
    };

    /**
     * Touch areas in page order; each one's position here matches the fixed page index it jumps to
     * in onTouch.
     */
    static final private int[] PAGE_INDICATOR_AREA_IDS = {
        R.id.pageIndicatorArea1,
        R.id.pageIndicatorArea2,
        R.id.pageIndicatorArea3,
        R.id.pageIndicatorArea4,
        R.id.pageIndicatorArea5
    };
    
    /*
     * Global variables
     */
    static ViewPager pager = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* UI selection */
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View resultView = inflater.inflate(R.layout.screen_first_time_uf, container, false);
        
        // The pager goes into the static field so onTouch can reach it; each newly created view
        // overwrites it, so touches drive the most recently created pager.
        pager = (ViewPager)resultView.findViewById(R.id.first_time_uf_pager);
        FirstTimeUserFlowAdapter adapter = new FirstTimeUserFlowAdapter(
                getChildFragmentManager());
        pager.setAdapter(adapter);
        // With this fragment as listener, onPageSelected refreshes the indicators whenever a page
        // is chosen, whether by a swipe or by a setCurrentItem call from onTouch.
        pager.setOnPageChangeListener(this);
        
        // Only areas that exist in the layout and are LinearLayouts get the touch listener; any
        // other view with one of these ids is ignored.
        for (int i = 0; i < PAGE_INDICATOR_AREA_IDS.length; i++)
        {
            View v = resultView.findViewById(PAGE_INDICATOR_AREA_IDS[i]);
            if (v != null && v instanceof LinearLayout)
                ((LinearLayout) v).setOnTouchListener(this);
        }
        
        // The side areas are optional in the layout; when present they step one page back or
        // forward.
        View pageIndicatorLeft = resultView.findViewById(R.id.areaLeftToPageIndicator);
        if (pageIndicatorLeft != null)
            pageIndicatorLeft.setOnTouchListener(this);
        
        View pageIndicatorRight = resultView.findViewById(R.id.areaRightToPageIndicator);
        if (pageIndicatorRight != null)
            pageIndicatorRight.setOnTouchListener(this);
        
        return resultView;
    }

    
    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

    /**
     * Lights only the indicator whose index equals pageIndex and turns the others off; for
     * pageIndex 2, indicator3 is on and indicators 1, 2, 4 and 5 are off. A page index of 5 or
     * more leaves all five off.
     */
    public void onPageSelected(int pageIndex)
    {
        for (int i = 0; i < PAGE_INDICATOR_IDS.length; i++)
        {
            View v = getView().findViewById(PAGE_INDICATOR_IDS[i]);
            if (v != null && v instanceof ImageView)
                ((ImageView) v).setImageResource(i == pageIndex ? R.drawable.page_indicator_on
                        : R.drawable.page_indicator_off);
        }
    }
    
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean returnValue = false;
        
        // Only ACTION_DOWN is acted on; returning true there consumes the gesture, while every
        // other action and any unhandled case return false.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            int i;
            switch (v.getId())
            {
                case R.id.pageIndicatorArea1:
                {
                    pager.setCurrentItem(0, true);
                    returnValue = true;
                    break;
                }
                case R.id.pageIndicatorArea2:
                {
                    pager.setCurrentItem(1, true);
                    returnValue = true;
                    break;
                }
                case R.id.pageIndicatorArea3:
                {
                    pager.setCurrentItem(2, true);
                    returnValue = true;
                    break;
                }
                case R.id.pageIndicatorArea4:
                {
                    pager.setCurrentItem(3, true);
                    returnValue = true;
                    break;
                }
                case R.id.pageIndicatorArea5:
                {
                    pager.setCurrentItem(4, true);
                    returnValue = true;
                    break;
                }
                case R.id.areaLeftToPageIndicator:
                {
                    // Stepping back stops at page 0: at page 0 nothing moves and false is
                    // returned, so the touch is not consumed.
                    if (pager.getCurrentItem() >= 1)
                    {
                        i = pager.getCurrentItem();
                        --i;
                        pager.setCurrentItem(i, true);
                        returnValue = true;
                    }
                    break;
                }
                case R.id.areaRightToPageIndicator:
                {
                    // The upper bound comes from the adapter count; with 5 pages, page 3 moves to
                    // 4, and at page 4 nothing moves and false is returned.
                    if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1)
                    {
                        i = pager.getCurrentItem();
                        ++i;
                        pager.setCurrentItem(i, true);
                        returnValue = true;
                    }
                    break;
                }
            }
        }
        
        return returnValue;
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onDestroyView() {
        View view = getView();
        // Clears the shared field only when it still points at this view's pager, so a pager set
        // by a newer instance is kept.
        if (view != null && pager == view.findViewById(R.id.first_time_uf_pager))
            pager = null;
        super.onDestroyView();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Once the flow closes, only a proxy that is a MainPagerProxy gets its orientation
        // handling updated; a null proxy or any other type is left alone.
        BaseActivityProxy mpp = Controller.getInstance().getBaseActivityProxy();
        if (mpp != null && mpp instanceof MainPagerProxy) {
            ((MainPagerProxy) mpp).forcePortrait(false);
            ((MainPagerProxy) mpp).updateAllowedOrientation();
        }
    }
    
}
