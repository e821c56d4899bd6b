/*
 * Feeds a pager a fixed five pages for the first-time user flow, each built by
 * FragmentFirstTimeUserFlowPage.newInstance from its index.
 */
package com.mivilin.ignition.android.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mivilin.ignition.android.ui.fragment.FragmentFirstTimeUserFlowPage;

/**
 * Adapter implementation (pager) for first time user flow
 */
public class FirstTimeUserFlowAdapter extends FragmentStatePagerAdapter {

    public FirstTimeUserFlowAdapter(final FragmentManager _fragmentManager) {
        super(_fragmentManager);
    }

    @Override
    public Fragment getItem(final int pageIndex) {
        return FragmentFirstTimeUserFlowPage.newInstance(pageIndex);
    }

    @Override
    public int getCount() {
        // With this fixed count, getItem receives only indices 0 to 4.
        return 5;
    }
}
