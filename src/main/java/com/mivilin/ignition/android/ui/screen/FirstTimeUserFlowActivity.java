/*
 * Runs a paged introduction inside a FragmentActivity proxy; the class is not an activity itself
 * and forwards window setup, content and view lookups to the proxy. onCreate inflates the layout,
 * gives the pager its adapter, and registers this object as the page-change listener and as touch
 * listener on the five indicator areas and the areas left and right of them. onTouch turns a
 * finger-down on those areas into page changes, and onPageSelected then lights the matching
 * indicator dot. The pager lives in a static field shared by all instances, which onDestroy clears
 * only if it still holds this layout's pager. The remaining lifecycle hooks do nothing or return
 * false or null.
 */
package com.mivilin.ignition.android.ui.screen;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivilin.ignition.android.ui.adapter.FirstTimeUserFlowAdapter;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignitioneu.android.FirstTimeUserFlowProxy;
import com.mivilin.ignitioneu.android.R;

public class FirstTimeUserFlowActivity implements ViewPager.OnPageChangeListener,
        View.OnTouchListener
{
    private static FileLogger.Logger logger = FileLogger.getLogger("DialogFragmentFirstTimeUserFlow");

    // members
    static ViewPager pager = null;
    /**
     * Index z holds the dot for page z. With five entries, onPageSelected can light pages 0 to 4.
     */
    private static final int[] PAGE_INDICATOR_IDS =
    { R.id.indicator1, R.id.indicator2, R.id.indicator3, R.id.indicator4, R.id.indicator5 };

    /**
     * Kept in the same order as the dots; onTouch maps area n to page n - 1.
     */
    private static final int[] PAGE_INDICATOR_AREA_IDS =
    { R.id.pageIndicatorArea1, R.id.pageIndicatorArea2, R.id.pageIndicatorArea3,
            R.id.pageIndicatorArea4, R.id.pageIndicatorArea5 };
    
    FirstTimeUserFlowProxy mProxy =  null;
    
    public FirstTimeUserFlowActivity(FirstTimeUserFlowProxy proxy){
        mProxy = proxy;
    }
    
    private FragmentActivity getActivity(){
        return mProxy;
    }
    
    /**
     * Returns null when the current layout has no view with that id, which is why every lookup
     * below is null-checked.
     */
    private View findViewById(int _resourceID)
    {
        return mProxy.findViewById(_resourceID);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // Android requires window features to be requested before setContentView adds content, so
        // this order must stay.
        getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getActivity().setContentView(R.layout.screen_first_time_uf);
        pager = (ViewPager) findViewById(R.id.first_time_uf_pager);
        FirstTimeUserFlowAdapter adapter = new FirstTimeUserFlowAdapter(getActivity()
                .getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);

        // set on click listeners.
        for (int z = 0; z < PAGE_INDICATOR_AREA_IDS.length; z++)
        {
            View v = findViewById(PAGE_INDICATOR_AREA_IDS[z]);
            if (v != null)
            {
                // Only areas that are LinearLayouts get the touch listener; a view of any other
                // type under those ids is left alone.
                if (v instanceof LinearLayout)
                {
                    v.setOnTouchListener(this);
                }
            }
        }

        // left to page indicator.
        View v = findViewById(R.id.areaLeftToPageIndicator);
        if (v != null)
        {
            v.setOnTouchListener(this);
        }

        // right to page indicator.
        v = findViewById(R.id.areaRightToPageIndicator);
        if (v != null)
        {
            v.setOnTouchListener(this);
        }

        ScreenUtil.enableTrueColor(getActivity());
    }

    public void onStart()
    {
    }

    public void onDestroy()
    {
        // Cleared only when the static field still holds the pager of this proxy's layout, so a
        // pager stored by another instance is kept.
        if (pager == findViewById(R.id.first_time_uf_pager))
            pager = null;
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    public boolean dispatchTrackballEvent(MotionEvent event)
    {
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event)
    {
        return false;
    }

    public Dialog onCreateDialog(int ID)
    {
        return null;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {
    }

    /**
     * For position 2, the third dot gets page_indicator_on and the other four get
     * page_indicator_off. A position of 5 or more leaves every dot off.
     */
    @Override
    public void onPageSelected(int position)
    {

        // switch bullets on GUI.
        for (int z = 0; z < PAGE_INDICATOR_IDS.length; z++)
        {
            View v = findViewById(PAGE_INDICATOR_IDS[z]);
            if (v != null)
            {
                if (v instanceof ImageView)
                {
                    ((ImageView) v)
                            .setImageResource(z == position ? R.drawable.page_indicator_on
                                    : R.drawable.page_indicator_off);
                }
            }
        }

    }

    /**
     * Acts only on ACTION_DOWN. It returns true, consuming the touch, only when the pager was
     * moved. The left area does nothing on page 0, and the right area does nothing on the last
     * page; with 5 pages and page 4 showing, a right tap returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        boolean returnValue = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            switch (v.getId())
            {
                case R.id.pageIndicatorArea1:   // get 1 page.
                    pager.setCurrentItem(0, true);
                    returnValue = true;
                    break;

                case R.id.pageIndicatorArea2:   // get 2 page.
                    pager.setCurrentItem(1, true);
                    returnValue = true;
                    break;

                case R.id.pageIndicatorArea3:   // get 3 page.
                    pager.setCurrentItem(2, true);
                    returnValue = true;
                    break;

                case R.id.pageIndicatorArea4:   // get 4 page.
                    pager.setCurrentItem(3, true);
                    returnValue = true;
                    break;

                case R.id.pageIndicatorArea5:   // get 5 page.
                    pager.setCurrentItem(4, true);
                    returnValue = true;
                    break;

                case R.id.areaLeftToPageIndicator:  // left area.
                    if (pager.getCurrentItem() >= 1)
                    {
                        int nextItem = pager.getCurrentItem() - 1;
                        pager.setCurrentItem(nextItem, true);
                        returnValue = true;
                    }

                    break;

                case R.id.areaRightToPageIndicator: // right area.
                    if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1)
                    {
                        int nextItem = pager.getCurrentItem() + 1;
                        pager.setCurrentItem(nextItem, true);
                        returnValue = true;
                    }
                    break;
            }
        }

        return returnValue;
    }
}
