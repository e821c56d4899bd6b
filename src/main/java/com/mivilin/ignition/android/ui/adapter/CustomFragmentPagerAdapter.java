package com.mivilin.ignition.android.ui.adapter;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ui.fragment.CustomFragmentForPager;
import com.mivilin.ignition.android.util.FileLogger;

import java.util.ArrayList;

/***
 * This class is inherited from PageAdapter and uses FragmentTransaction for handling/managing fragments.
 */
public class CustomFragmentPagerAdapter extends PagerAdapter {

    /** LOG */
    private static FileLogger.Logger logger = FileLogger.getLogger("CustomFragmentPagerAdapter");

    /** debug flag */
    private static boolean DEBUG = false;

    /** hidden constants */
    public static final int MAX_LAYER_NUM_ON_A_PAGE = 100;
    public static final int MAX_OFFSET_FOR_UNIQUE_IDS = 10000;

    /** used for instance state saving */
    private static final String SAVED_SUPER_STATE = "SuperState";
    private static final String SAVED_LAYER_COUNT = "LayerCount";
    private static final String SAVED_LAYERS_ON_PAGE = "LayersOnPage";

    /** references */
    private final FragmentManager mFragmentManager;
    private final FragmentActivity mActivity;
    private FragmentTransaction mCurTransaction = null;
    private Fragment mCurrentPrimaryItem = null;

    /** pages of layers */
    private ArrayList<ArrayList<CustomFragmentPagerAdapterFragmentInfo>> mPages = new ArrayList<ArrayList<CustomFragmentPagerAdapterFragmentInfo>>();

    /** flag whether the adapter is swiped or not */
    private boolean swiped = false;

    /** flag of last layer focused on a page */
    int last_focus_received_notified_page = -1;
    /**
     * Each pair records the page and layer last notified; -1,-1 means none. setPrimaryItem and the
     * notify methods use them to suppress duplicate focus calls.
     */
    int last_focus_received_notified_layer = -1;
    int last_focus_lost_notified_page = -1;
    int last_focus_lost_notified_layer = -1;
    private boolean last_primary_item_notified = false;

    /** Constructor
     *
     * @param activity the activity to hold the adapter
     */
    public CustomFragmentPagerAdapter(FragmentActivity activity) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("CustomFragmentPageAdapter(" + activity.toString() + ")");

        // The fragment manager of this activity owns every fragment the adapter adds, attaches,
        // detaches or removes.
        mActivity = activity;
        mFragmentManager = mActivity.getSupportFragmentManager();

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("CustomFragmentPageAdapter()");
    }

    /** Constructor
     *  takes the main activity from Controller
     */
    public CustomFragmentPagerAdapter() {
        this(Controller.getInstance().getBaseActivityProxy());
    }

    /** returns the number of pages
     *
     * @return number of pages
     */
    @Override
    public int getCount() {

        // This counts every slot, including null pages left by addPage padding.
        return mPages.size();
    }

    /** returns the number of layer on a page
     *
     * @param position the queried page
     * @return number of layers on a page
     */
    public int getLayerCount(int position) {

        ArrayList<CustomFragmentPagerAdapterFragmentInfo> v = null;
        // Out-of-range positions and null padding pages both count as 0 layers, so "count - 1"
        // callers get -1.
        if(position > -1 && position < mPages.size()) {
            v = mPages.get(position);
        }

        int size;
        if (v != null) {
            size = v.size();
        }
        else {
            size = 0;
        }

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getCount(" + position + ") = " + size);

        return size;
    }

    /** the base adapter calls this method to
     *  get the desired fragment at the desired position/layer
     *
     * @param position position of the desired fragment
     * @return desired fragment
     */
    public Fragment getItem(int position) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getItem(" + position + ")");

        // create the fragment
        Fragment result = null;
        if(position>=0 && position < mPages.size()) {

            ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(position);

            // layers can be null
            CustomFragmentPagerAdapterFragmentInfo pi = null;
            if(layers != null && layers.size() > 0) {
                // The top layer of a page is the one that is shown. A missing or empty page yields
                // null.
                pi = layers.get(layers.size()-1);
            }

            // get it
            if(pi != null) {
                result = Fragment.instantiate(mActivity, pi.fragmentClass, pi.args);
            }
        }

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getItem() = " + result.toString());

        return result;
    }

    /** the base adapter calls this method to
     *  notify about removed/added pages
     *
     * @param object the object to check against
     * @return the page whose last layer holds the fragment, POSITION_NONE otherwise
     */
    @Override
    public int getItemPosition(Object object) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getItemPosition(" + object.toString() + ")");

        // POSITION_NONE is the default, so a non-Fragment, or a fragment whose tag matches no top
        // layer, is dropped by the pager.
        int r = PagerAdapter.POSITION_NONE;
        // we have to notify the base adapter about position change
        if(object instanceof Fragment) {

            Fragment fragment = (Fragment)object;
            String tag = fragment.getTag();

            for(int i=0;i<mPages.size() && r == PagerAdapter.POSITION_NONE;i++) {

                ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(i);
                if(layers != null && layers.size()>0) {

                    // Only the top layer of each page is checked, because the top layer is the one
                    // shown. A fragment belonging to a covered layer gets POSITION_NONE, so the
                    // pager destroys it. destroyItem then detaches it rather than removing it,
                    // since it still matches a layer of its page, and it can be re-attached once
                    // the layers above it are removed.
                    for(int j=layers.size()-1;j<layers.size();j++) {

                        CustomFragmentPagerAdapterFragmentInfo pi = layers.get(j);

                        if(pi != null) {

                            long itemId = getItemId(i, j);
                            // Tags end with ":" plus the layer id (see makeFragmentName). The
                            // leading colon in the suffix keeps one id from matching the tail of a
                            // longer one: ":123" does not match "...:99123".
                            if (tag.endsWith(":" + itemId)) {
                                r = i;
                            }
                        }
                    }
                }
            }
        }

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getItemPosition() = " + r);

        return r;
    }

    /**
     * The base adapter calls this method to prepare for editing
     * the pages. Pending transactions are committed in finishUpdate().
     *
     * @param container a viewpager widget
     */
    @Override
    public void startUpdate(ViewGroup container) {

        if(FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("startUpdate(" + container.getId() + ")");
    }

    /** start the generation of the desired fragment inside the container
     *  at the specified position/layer
     *
     * @param container     container
     * @param position      position
     * @return  with the inserted fragment
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        if(FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("instantiateItem(" + container.getId() + "," + position + ")");

        // need to start a FragmentTransaction
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        // get the fragment from the fragment manager (if already in it)
        final long itemId = getLastItemId(position);
        final String name = makeFragmentName(container.getId(), itemId);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);

        // A fragment that is already known under this tag was detached earlier, so it is
        // re-attached with its state intact instead of being rebuilt.
        if(fragment != null) {

            if(FileLogger.FULL_LOG_ENABLED&&DEBUG)logger.v("Attaching item #" + itemId + ": f=" + fragment);
            mCurTransaction.attach(fragment);
        }

        // not yet in the fragment manager
        else {
            // create one
            fragment = getItem(position);
            if (fragment == null) {
                return null;
            }
            if (FileLogger.FULL_LOG_ENABLED && DEBUG)
                logger.v("Adding item #" + itemId + ": f=" + fragment);
            mCurTransaction.add(container.getId(), fragment, name);

            // save the tag
            if(position >= 0 && position < mPages.size()) {

                ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(position);
                // The tag is recorded on the top layer, which is the layer getItem instantiated.
                // removePage later looks the fragment up by this tag.
                int layer = getLayerCount(position)-1;
                if(layers!=null && layer < layers.size()) {
                    CustomFragmentPagerAdapterFragmentInfo pi = layers.get(layer);
                    pi.setLastFragmentTag(name);
                }
            }
        }

        // Only the primary item may show its menu or count as visible. setPrimaryItem switches
        // these on for the item it picks.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("instantiateItem() = " + fragment.toString());

        return fragment;
    }

    /** detaches the fragment if it still belongs to a layer of the page, removes it otherwise
     *
     * @param container
     * @param position
     * @param object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        if(FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("destroyItem(" + container.getId() + "," + position + "," + object.toString() + ")");

        if(object instanceof Fragment) {

            Fragment fragment = (Fragment)object;

            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            // get layerpositioninfo
            CustomFragmentPagerAdapterFragmentInfo pi = null;
            String tag = fragment.getTag();
            if(mPages != null && mPages.size()>position) {

                ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(position);
                if(layers != null) {

                    for(int j=0;j<layers.size() && pi == null;j++) {

                        CustomFragmentPagerAdapterFragmentInfo p = layers.get(j);
                        long layerId = p.fragmentLayerID;

                        // This matches any layer of the page, not only the top one. A fragment
                        // that is still on the page's stack is therefore found here, even when it
                        // is covered.
                        if(tag.endsWith(":"+layerId)) {
                            pi = p;
                        }
                    }
                }
            }

            // focused fragment loses the focus
            if(fragment instanceof CustomFragmentForPager) {

                CustomFragmentForPager vfragment = (CustomFragmentForPager)fragment;
                if(vfragment.isFocused()) {
                    vfragment.onFocusLost("CustomFragmentPagerAdapter.destroyItem()");
                }
            }

            // Detaching keeps the fragment and its state in the FragmentManager under its tag, so
            // instantiateItem can re-attach it later. A fragment with no layer left on this page
            // is removed for good.
            if(pi != null) {
                if(FileLogger.FULL_LOG_ENABLED && DEBUG) logger.v("Detaching fragment with tag/layerID: " + getLastItemId(position) + " (" + fragment + ")");
                mCurTransaction.detach(fragment);
            }
            else {
                if(FileLogger.FULL_LOG_ENABLED && DEBUG) logger.v("Removing fragment with tag/layerID: " + getLastItemId(position) + " (" + fragment + ")");
                mCurTransaction.remove(fragment);
            }

            if(FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("destroyItem()");
        }
    }

    /** bring the desired fragment into the focus
     *
     * @param container a viewpager widget
     * @param position the index of the set primary item
     * @param object   the object that was returned by a call to instantiateItem
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG)
            logger.i("setPrimaryItem(" + container.getId() + "," + position + "," + object + ")");

        boolean last_primary_item_should_be_notified = false;

        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {

            last_primary_item_should_be_notified = true;

            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }

        // Focus is handed out only when no swipe is in progress and the window has focus.
        // Otherwise notification waits for a later call.
        if (!isSwiped() && Controller.getInstance().isWindowFocused()) {
            // If an earlier notification for the current primary item failed, it is retried on the
            // next call, even when the item has not changed.
            if (last_primary_item_should_be_notified || !last_primary_item_notified) {
                //notify the last layer of the page to gain the focus
                last_primary_item_notified = notifyLastLayerOnPageAboutFocusReceived(position, false,  "CustomFragmentPagerAdapter.setPrimaryItem");
            }
        }
    }

    /** end the updating the pages/layers
     *
     * @param container a viewpager widget
     */
    @Override
    public void finishUpdate(ViewGroup container) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) {
            logger.i("finishUpdate(" + container.getId() + ")");
        }

        if (mCurTransaction != null) {
            // Pager updates can arrive after the activity has saved its state;
            // commitAllowingStateLoss does not throw in that case, whereas commit() would.
            mCurTransaction.commitAllowingStateLoss();
            // The transaction is cleared before the pending work runs, so the next instantiateItem
            // or destroyItem starts a fresh one.
            mCurTransaction = null;
            // This runs the adds, attaches, detaches and removes before the call returns, so the
            // fragments' views exist by the time the pager matches children through
            // isViewFromObject.
            mFragmentManager.executePendingTransactions();
        }
    }

    /** return true if the given pageView is associated with the given key object
     *
     * @param view a viewpager widget
     * @param object   the object that was returned by a call to instantiateItem
     * @return true if the fragment has the given view
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {

        return object instanceof Fragment && ((Fragment)object).getView() == view;
    }

    /** save the state for later restoring
     *
     * @return the bundle
     */
    @Override
    public Parcelable saveState() {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("saveState()");

        Bundle state = null;

        state = new Bundle();
        // The base adapter's state is wrapped as well, so restoreState can hand it back to super.
        state.putParcelable(SAVED_SUPER_STATE, super.saveState());
        state.putInt(SAVED_LAYER_COUNT, mPages.size());
        for(int i=0;i<mPages.size();i++) {
            // Each page is stored under its own key, "LayersOnPage0", "LayersOnPage1" and so on,
            // and the count under SAVED_LAYER_COUNT tells restoreState how many keys to read.
            state.putParcelableArrayList(SAVED_LAYERS_ON_PAGE + i, mPages.get(i));
        }

        return state;
    }

    /** restore the state from the given bundle
     *
     * @param state the bundle to restore the state from
     * @param loader class loader
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("restoreState()");

        if (state != null) {

            Bundle b = (Bundle)state;
            // The saved lists hold CustomFragmentPagerAdapterFragmentInfo parcelables, and this
            // class's loader is needed to unmarshal them.
            b.setClassLoader(getClass().getClassLoader());
            Parcelable superState = b.getParcelable(SAVED_SUPER_STATE);
            super.restoreState(superState, loader);
            int layerCount = b.getInt(SAVED_LAYER_COUNT);
            // Restored pages are appended to whatever mPages already holds. A page saved as null,
            // such as a gap left by addPage padding, is skipped, so every later page moves down by
            // one index.
            for(int i=0;i<layerCount;i++) {
                ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = b.getParcelableArrayList(SAVED_LAYERS_ON_PAGE + i);
                if(layers != null) {
                    mPages.add(layers);
                }
            }

        }
    }

    /** forwards the dataset change to the base adapter
     */
    @Override
    public void notifyDataSetChanged() {

        if (FileLogger.FULL_LOG_ENABLED&&DEBUG)logger.i("notifyDataSetChanged()...");

        super.notifyDataSetChanged();

        if (FileLogger.FULL_LOG_ENABLED&&DEBUG)logger.i("...notifyDataSetChanged()");
    }

    /** returns the last itemid on the specified page
     *
     * @param position the page
     * @return the id of the last layer on the page
     */
    public long getLastItemId(int position) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getItemId(" + position + ")");

        long r = getItemId(position, getLayerCount(position)-1);

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getItemId() = " + r);

        return r;
    }

    /** returns the id of a specified layer on a specified page
     *
     * @param position      the page
     * @param layer         the layer on the page
     * @return              the id of the layer
     */
    public long getItemId(int position, int layer) {
        // This fallback id is returned when the page or layer is out of range, including on an
        // empty page where the layer index is -1.
        long lid = 9999999999999999L;
        if(mPages != null && mPages.size() > position && position > -1) {
            ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(position);
            if(layers != null && layers.size() > layer && layer > -1) {
                CustomFragmentPagerAdapterFragmentInfo fragmentInfo = layers.get(layer);
                lid = fragmentInfo.fragmentLayerID;
            }
        }

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getItemId(" + position + "," + layer + ") = " + lid);

        return lid;
    }

    /** returns the last readable page index
     *
     * @param position the page
     * @return the last readable page index
     */
    private int getLastReadablePageIndex(int position) {

        return getReadablePageIndex(position, getLayerCount(position)-1);
    }

    /** returns the readable index of a specified layer on a specified page
     *
     * @param position      the page
     * @param layer         the layer on the page
     * @return              the readable index (page * 100 + layer)
     */
    private int getReadablePageIndex(int position, int layer) {

        // Worked example: page 2, layer 3 gives 203, and page 0, layer 5 gives 5. The scheme only
        // stays unique while a page holds fewer than 100 layers, which is what
        // MAX_LAYER_NUM_ON_A_PAGE enforces.
        return position * MAX_LAYER_NUM_ON_A_PAGE + layer;
    }

    /** returns the fragment name i created for the specified layer
     *  p.s. viewid never used, consider removal
     *
     * @param viewId    the container
     * @param id        the id of the layer
     * @return          the name of the respective fragment
     */
    private static String makeFragmentName(int viewId, long id) {

        // viewId does not take part in the name, so the same layer id gives the same tag in any
        // container. The focus notifiers rely on this when they pass 0.
        String r = "CustomFragmentPageAdapter:"+id;

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("makeFragmentName(" + viewId + "," + id + ") = " + r);

        return r;
    }

    /** we implement this method to define this adapter as
     *  titleProvider type...
     *
     * @param position      the page
     * @return              the readable index of the last layer, zero-padded to three digits
     */
    @Override
    public CharSequence getPageTitle(int position) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getPageTitle(" + position + ")");

        String title = "" + getLastReadablePageIndex(position);
    	// Pads the index to three digits: 5 becomes "005" and 203 stays "203".
    	while (title.length() < 3) {
    		title = "0" + title;
    	}
    	
    	CharSequence r = title;

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getPageTitle() = " + r);

        return r;
    }

    /** returns the last layerid on a page
     *
     * @param position the page
     * @return the last layerid
     */
    public long getLastLayerID(int position) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getLastLayerID(" + position + ")");

        long r = getLayerID(position, getLayerCount(position)-1);

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getLastLayerID() = " + r);

        return r;
    }

    /** returns a layerid
     *
     * @param position the page
     * @param layer the layer of the page
     * @return the layerid
     */
    public long getLayerID(int position, int layer) {

        long result = -1;

        if (mPages != null && position > -1 && mPages.size() > position) {
            ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(position);
            if (layers != null && layer > -1 && layers.size() > layer) {
                result = layers.get(layer).fragmentLayerID;
            }
        }

        if(FileLogger.FULL_LOG_ENABLED && result == -1)logger.w("Wrong call!");

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getLayerID(" + position + "," + layer + ") = " + result);

        return result;
    }

    /** returns the position of a layer by layerid
     *
     * @param layer_id the requested layerid
     * @return the position of the layer
     */
    public int getPositionByLayerID(long layer_id) {

        int r = -1;
        for(int i=0;i<mPages.size() && r==-1;i++) {

            ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(i);
            if(layers != null) {

                for(int j=0;j<layers.size() && r==-1;j++) {

                    CustomFragmentPagerAdapterFragmentInfo pi = layers.get(j);
                    if(pi!=null) {

                        if(pi.fragmentLayerID == layer_id) {
                            r = i;
                        }
                    }
                }
            }
        }

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getPositionByLayerID(" + layer_id + ") = " + r);

        return r;
    }

    /** returns the layer position of a layer by layerid
     *
     * @param layer_id  the requested layer id
     * @return          the position of the layer under its page
     */
    public int getLayerIndexByLayerID(long layer_id) {

        int r = -1;
        for(int i=0;i<mPages.size() && r==-1;i++) {

            ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(i);
            if(layers != null) {

                for(int j=0;j<layers.size() && r==-1;j++) {

                    CustomFragmentPagerAdapterFragmentInfo pi = layers.get(j);
                    if(pi != null) {

                        if(pi.fragmentLayerID == layer_id) {
                            r = j;
                        }
                    }
                }
            }
        }

        if (FileLogger.FULL_LOG_ENABLED&&DEBUG)logger.i("getLayerIndexByLayerID(" + layer_id + ") = " + r);

        return r;
    }

    /** get the position of a fragment
     *
     * @param fragment the fragment to be searched for
     * @return the position of the fragment
     */
    public int getPositionOfFragment(Fragment fragment) {

        int r = -1;
        for(int i=0;i<mPages.size() && r==-1;i++) {

            ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(i);
            if(layers != null) {

                for(int j=0;j<layers.size() && r==-1;j++) {

                    CustomFragmentPagerAdapterFragmentInfo pi = layers.get(j);
                    if(pi != null) {

                        if(fragment.getTag().endsWith(":"+pi.fragmentLayerID)) {
                            r = i;
                        }
                    }
                }
            }
        }

        if (FileLogger.FULL_LOG_ENABLED&&DEBUG)logger.i("getPositionOfFragment(" + fragment+ ") = " + r);

        return r;
    }

    /** returns the tag of the last layer on a page
     *
     * @param position the page
     * @return the tag
     */
    public String getLastFragmentTag(int position) {

        return getFragmentTag(position, getLayerCount(position)-1);
    }

    /** returns the tag of a specified layer on a specified page
     *
     * @param position  the page
     * @param layer     the layer on the page
     * @return            the tag of the layer
     */
    public String getFragmentTag(int position, int layer) {

        String result = null;

        if (mPages != null && position > -1 && mPages.size() > position) {
            ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(position);
            if (layers != null && layer > -1 && layers.size() > layer) {
                result = layers.get(layer).fragmentTag;
            }
        }

        if(FileLogger.FULL_LOG_ENABLED && result == null)logger.w("Wrong call!");

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("getFragmentTag(" + position + "," + layer + ") = " + result);

        return result;
    }

    /** return the layer position of a fragment
     *
     * @param fragment the fragment
     * @return the position
     */
    public int getLayerIndexOfFragment(Fragment fragment) {

        int r = -1;
        for(int i=0;i<mPages.size() && r==-1;i++) {

            ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(i);
            if(layers != null) {

                for(int j=0;j<layers.size() && r==-1;j++) {

                    CustomFragmentPagerAdapterFragmentInfo pi = layers.get(j);
                    if(pi != null) {

                        if(fragment.getTag().endsWith(":"+pi.fragmentLayerID)) {
                            r = j;
                        }
                    }
                }
            }
        }

        if (FileLogger.FULL_LOG_ENABLED&&DEBUG)logger.i("getLayerIndexByLayerID(" + fragment + ") = " + r);

        return r;
    }

    /** adds a page to the end of the pages
     *
     * @param fragmentClass the fragment to be instantiated
     * @param args          bundle
     * @return layer id
     */
    public long addPage(String fragmentClass, Bundle args) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG)
            logger.i("addPage(" + fragmentClass + "," + args + ")");

        long r = addPage(fragmentClass, args, getCount());

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("addPage() = " + r);

        return r;
    }

    /** adds a page to the position specified
     *
     * @param fragmentClass     the fragment to be instantiated
     * @param args              the arguments meant to be the parameter of the fragments constructor
     * @param target_position   the arget position
     * @return                  layer id
     */
    public long addPage(String fragmentClass, Bundle args, int target_position) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG)
            logger.i("addPage(" + fragmentClass + "," + args + "," + target_position + ")");

        // extend the pages if necessary
        while (mPages.size() <= target_position) {
            // A target beyond the end pads the list with null pages. getLayerCount reports 0
            // layers for them, and getItem returns null for them.
            mPages.add(null);
        }

        // When a page already exists at the target, the new fragment is pushed as a new top layer
        // on that page. No new page is inserted.
        ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(target_position);
        if (layers == null) {
            layers = new ArrayList<CustomFragmentPagerAdapterFragmentInfo>();
            mPages.set(target_position, layers);
        }

        // create layer name
        long layerID = -1;

        // A full page (100 layers) takes nothing more and the method returns -1.
        if (layers.size() < MAX_LAYER_NUM_ON_A_PAGE) {
            // nanoTime serves as the layer id and so as the fragment tag suffix. Two adds on the
            // same page therefore get different tags.
            layerID = System.nanoTime();
            layers.add(new CustomFragmentPagerAdapterFragmentInfo(fragmentClass, args, layerID));

            // dataset update
            notifyDataSetChanged();

            if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("addPage() = " + layerID);
        }

        return layerID;
    }

    /** replaces a specific page with the one described by the parameter
     *
     * @param position          the position to replace
     * @param layer             layer
     * @param fragmentClass     the namevof the fragment to insert
     * @param args              the inserted fragments parameter bundle
     * @return                  true is successful, false otherwise
     */
    public boolean replacePage(int position, int layer, String fragmentClass, Bundle args) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG)
            logger.i("replacePage(" + position + ", " + layer + ", " + fragmentClass + ")");

        boolean datasetChanged = false;

        if (mPages != null && position < mPages.size()) {

            ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(position);
            if (layers != null && layer < layers.size()) {
                // The old info's layer id is not kept, so fragments tagged with the old id no
                // longer match this layer.
                layers.set(layer, new CustomFragmentPagerAdapterFragmentInfo(fragmentClass, args, 0));
                datasetChanged = true;
            }
        }

        if (datasetChanged) {
            // The replaced layer is no longer the one that was notified. Clearing the record lets
            // the next focus-received call reach the new fragment instead of being skipped as a
            // repeat.
            if(last_focus_received_notified_page==position && last_focus_received_notified_layer==layer) {
                last_focus_received_notified_page = -1;
                last_focus_received_notified_layer = -1;
            }
            notifyDataSetChanged();
        }

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("replacePage() = " + datasetChanged);

        return datasetChanged;
    }

    /** replaces a specific page described by its id with another described by the parameters
     *
     * @param layerID           the id of the layer to be replaced
     * @param fragmentClass     the fragment to insert
     * @param args              the new fragments parameter bundle
     * @return                  true if successful, false otherwise
     */
    public boolean replacePage(long layerID, String fragmentClass, Bundle args) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG)
            logger.i("replacePage(" + layerID + ", " + fragmentClass + ")");

        boolean datasetChanged = false;
        for(int i=0;i<mPages.size() && !datasetChanged;i++) {

            ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(i);
            if(layers!=null) {

                for(int j=0;j<layers.size() && !datasetChanged;j++) {

                    long lid = layers.get(j).fragmentLayerID;
                    if(lid == layerID) {
                        datasetChanged = replacePage(i,j,fragmentClass,args);
                    }
                }
            }
        }

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("replacePage() = " + datasetChanged);

        return datasetChanged;
    }

    /** replaces the last page of the given position with one specified by the parameters
     *
     * @param position          the position of the page to be replace
     * @param fragmentClass     the fragment to insert
     * @param args              the fragments parameter bundle
     * @return                  true if successful, false otherwise
     */
    public boolean replaceLastPage(int position, String fragmentClass, Bundle args) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG)
            logger.i("replacelastPage(" + position + ", " + fragmentClass + "," + args + ")");

        // An empty or missing page yields -1, which matches no layer id produced by addPage, so
        // nothing is replaced and false is returned.
        long last_layer_id = getLastLayerID(position);

        boolean r = replacePage(last_layer_id, fragmentClass, args);

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("replacelastPage() = " + r);

        return r;
    }

    /** clear all pages
     */
    public void clearPages() {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("clearPages()");

        mPages.clear();

        notifyDataSetChanged();
    }

    /** remove the page from the specified position
     *
     * @param position          position
     * @param layer             layer
     * @return                  true if removal was successful, false otherwise
     */
    public boolean removePage(int position, int layer) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG)
            logger.i("removePage(" + position + ", " + layer + ")");

        boolean r = false;

        // position and layer are checked against the ranges, because ArrayList.get throws otherwise.
        // removePage(long) passes -1 for both when the id is unknown.
        ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = (position > -1 && position < mPages.size()) ? mPages.get(position) : null;
        if (layers != null && layer > -1 && layer < layers.size()) {
            CustomFragmentPagerAdapterFragmentInfo fi = layers.get(layer);
            if (fi != null) {
                layers.remove(fi);
                // A page that loses its last layer is dropped, and every later page shifts down by
                // one index.
                if (layers.size() == 0) {
                    mPages.remove(position);
                    if (last_focus_received_notified_page == position) {
                        last_focus_received_notified_page = -1;
                        last_focus_received_notified_layer = -1;
                    }
                }
                // The pager is told about the change before the fragment is removed. Its own
                // update pass may run destroyItem and finishUpdate in between.
                notifyDataSetChanged();

                // force removal of the fragment, committing only a transaction started here
                boolean commit = false;
                // If a transaction is already open, the removal joins it and finishUpdate commits
                // it. Only a transaction opened here is committed here.
                if (mCurTransaction == null) {
                    mCurTransaction = mFragmentManager.beginTransaction();
                    commit = true;
                }
                Fragment fragment = mFragmentManager.findFragmentByTag(fi.fragmentTag);
                if (fragment != null) {
                    if (fragment instanceof CustomFragmentForPager && ((CustomFragmentForPager) fragment).isFocused()) {
                            ((CustomFragmentForPager) fragment).onFocusLost("CustomFragmentPagerAdapter.removePage()");
                    }
                    mCurTransaction.remove(fragment);
                    logger.d("### SUCCESSFULL FORCE REMOVAL OF A FRAGMENT, TAG: " + fi.fragmentTag + " ###");
                } else {
                    logger.d("### FORCE REMOVAL OF A FRAGMENT FAILED, TAG: " + fi.fragmentTag + " ###");
                }
                if (commit) {
                    // A plain commit(), unlike finishUpdate, throws if the activity has already
                    // saved its state.
                    mCurTransaction.commit();
                    mCurTransaction = null;
                }

                r = true;
            }
        }

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("removePage() = " + r);

        return r;
    }

    /** remove the page with the specified layerid
     *
     * @param layer_id          layerid
     * @return                  true if removal was successful, false otherwise
     */
    public boolean removePage(long layer_id) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("removePage(" + layer_id + ")");

        // Both lookups return the first match, so they refer to the same page and layer.
        boolean r = removePage(getPositionByLayerID(layer_id), getLayerIndexByLayerID(layer_id));

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("removePage() = " + r);

        return r;
    }

    /** remove the last page from the specified position
     *
     * @param position          position
     * @return
     */
    public boolean removeLastPage(int position) {

        return removePage(position, getLayerCount(position) - 1);
    }

    /** secondary backstack handling, removes the last layer of the page
     *
     * @param position          remove the last layer of the page with this position
     * @return
     */
    public boolean back(int position) {

        // Going back pops the top layer of the page, and the page itself disappears when no layer
        // is left.
        return removeLastPage(position);
    }

    /** remove the fragment from the viewpager. In addition, also
     *  remove the related layer.
     *
     *  @param fragment             fragment
     *  @return
     */
    public boolean removeFragment(Fragment fragment) {

        if (FileLogger.FULL_LOG_ENABLED && DEBUG)
            logger.i("removeFragment(" + fragment + ")");

        boolean r = false;

        // Only tagged fragments can be matched, because layer ids are recovered from the tag
        // suffix.
        String tag = fragment.getTag();
        if(tag!=null) {
            for(int i=0;i<mPages.size() && !r;i++) {

                ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers = mPages.get(i);
                if(layers != null && layers.size()>0) {

                    for(int j=0;j<layers.size() && !r;j++) {

                        CustomFragmentPagerAdapterFragmentInfo pi = layers.get(j);

                        if(pi != null) {

                            long itemId = getItemId(i, j);
                            // Only the first matching layer is removed. The loop stops once
                            // removePage succeeds.
                            if (tag.endsWith(":" + itemId)) {
                                r = removePage(i, j);
                            }
                        }
                    }
                }
            }
        }
        else {
            logger.e("Fragment has no tag!!");
        }

        if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.i("removeFragment() = " + r);

        return r;
    }

    /** Notify the last layer of the desired page with fragment extending CustomFragmentForPager about the layer focus received!
     *
     * @param page              the last layer of this page will be notified about focus received
     * @param forced            set this true in order to force onFocusReceived() be called regardless of focus status
     * @param caller            the caller source to log it
     * @return                  true if the fragment has the focus after the call, otherwise false
     */
    public boolean notifyLastLayerOnPageAboutFocusReceived(int page, boolean forced,  String caller) {

        return notifyLayerOnPageAboutFocusReceived(page, getLayerCount(page) - 1, forced, caller);
    }

    /** Notify the desired layer of the desired page with fragment extending CustomFragmentForPager about the layer focus received!
     *
     * @param page              the page whose layer will be notified about focus received
     * @param layer             the index of layer to be notified about focus received
     * @param forced            set this true in order to force onFocusReceived() be called regardless of focus status
     * @param caller            the caller source to log it
     * @return                  true if the fragment has the focus after the call, otherwise false
     */
    public boolean notifyLayerOnPageAboutFocusReceived(int page, int layer, boolean forced,  String caller) {

        boolean result = false;

        // A repeat notification for the page and layer that last received focus is skipped unless
        // forced.
        if(!(last_focus_received_notified_page == page && last_focus_received_notified_layer == layer) || forced) {

            // The layer that last held focus is told that it lost focus when its page or its
            // layer differs from the new target.
            if(last_focus_received_notified_page != -1 && last_focus_received_notified_layer != -1 && (last_focus_received_notified_page != page || last_focus_received_notified_layer != layer)) {
                notifyLayerOnPageAboutFocusLost(last_focus_received_notified_page, last_focus_received_notified_layer, false, caller + " CustomFragmentPagerAdatper.notifyLayerOnPageAboutFocusReceived");
            }

            if (page != -1 && layer != -1) {

                if (FileLogger.FULL_LOG_ENABLED && DEBUG)
                    logger.d("Notify the " + layer + ". layer of " + page + ". page about focus received.");
                if (FileLogger.FULL_LOG_ENABLED && DEBUG && forced) {
                    logger.d("FORCED!");
                }

                long itemId = getItemId(page, layer);
                // The container id does not affect the name, so 0 finds the same tag that
                // instantiateItem used.
                String tag = makeFragmentName(0, itemId);
                Fragment fragment = mFragmentManager.findFragmentByTag(tag);
                if (fragment != null) {

                    if (fragment instanceof CustomFragmentForPager) {

                        // avoid multiple pause/resume calls
                        if (((CustomFragmentForPager) fragment).isPaused() && !forced) {
                            if (FileLogger.FULL_LOG_ENABLED && DEBUG)
                                logger.w("Seems to be already paused!");
                        }
                        else {

                            // A paused fragment is left alone unless forced. A fragment that is
                            // already focused counts as success without a second onFocusReceived
                            // call.
                            result = true;

                            // avoid multiple resume calls
                            if(((CustomFragmentForPager) fragment).isFocused() && !forced) {
                                if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.w("Seems to be already focused!");
                            }
                            else {
                                result = ((CustomFragmentForPager) fragment).onFocusReceived(caller);
                            }

                            // On success the lost-focus record is cleared, so a later focus-lost
                            // call for any layer is not mistaken for a repeat.
                            if(result) {
                                last_focus_received_notified_page = page;
                                last_focus_received_notified_layer = layer;

                                last_focus_lost_notified_page = -1;
                                last_focus_lost_notified_layer = -1;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }


    /** Notify the last layer of the desired page with fragment extending CustomFragmentForPager about the layer focus lost!
     *
     * @param page              the last layer of this page will be notified about focus lost
     * @param forced            set this true in order to force onFocusLost() be called regardless of focus status
     * @param caller            the caller source to log it
     * @return                  true if the fragment was found and handled, otherwise false
     */
    public boolean notifyLastLayerOnPageAboutFocusLost(int page, boolean forced,  String caller) {

        return notifyLayerOnPageAboutFocusLost(page, getLayerCount(page) - 1, forced, caller);
    }

    /** Notify the desired layer of the desired page with fragment extending CustomFragmentForPager about the layer focus lost!
     *
     * @param page              the page whose layer will be notified about focus lost
     * @param layer             the index of layer to be notified about focus lost
     * @param forced            set this true in order to force onFocusLost() be called regardless of focus status
     * @param caller            the caller source to log it
     * @return                  true if the fragment was found and handled, otherwise false
     */
    public boolean notifyLayerOnPageAboutFocusLost(int page, int layer, boolean forced,  String caller) {

        boolean result = false;
        // Repeats are skipped unless forced. This is the counterpart of the check in
        // notifyLayerOnPageAboutFocusReceived.
        if(!(last_focus_lost_notified_page == page && last_focus_lost_notified_layer == layer) || forced) {

            if (page != -1 && layer != -1) {

                if (FileLogger.FULL_LOG_ENABLED && DEBUG)
                    logger.d("Notify the " + layer + ". layer of " + page + ". page about focus lost.");
                if (FileLogger.FULL_LOG_ENABLED && DEBUG && forced) {
                    logger.d("FORCED!");
                }

                long itemId = getItemId(page, layer);
                String tag = makeFragmentName(0, itemId);
                Fragment fragment = mFragmentManager.findFragmentByTag(tag);
                if (fragment != null) {

                    if (fragment instanceof CustomFragmentForPager) {

                        // avoid multiple pause calls
                        if (((CustomFragmentForPager) fragment).isFocused() || forced) {
                            ((CustomFragmentForPager) fragment).onFocusLost(caller);
                        }
                        else {
                            if (FileLogger.FULL_LOG_ENABLED && DEBUG) logger.w("Seems to be not focused yet!");
                        }

                        // This counts as handled even when the fragment was not focused. Clearing
                        // the received record lets the same layer be notified again later.
                        result = true;
                        last_focus_lost_notified_page = page;
                        last_focus_lost_notified_layer = layer;

                        last_focus_received_notified_page = -1;
                        last_focus_received_notified_layer = -1;
                    }
                }
            }
        }
        return result;
    }


    public void dump() {

        logger.i("PageAdapter: "+toString());

        int pcounter = 0;
        for(ArrayList<CustomFragmentPagerAdapterFragmentInfo> layers : mPages) {
            int lcounter = 0;
            for(CustomFragmentPagerAdapterFragmentInfo pi : layers != null ? layers : new ArrayList<CustomFragmentPagerAdapterFragmentInfo>()) {
                logger.i("   [" + pcounter + "," + lcounter + "] : " + pi.fragmentLayerID + " " + pi.fragmentClass + " " + pi.args.toString());
                lcounter++;
            }
            pcounter++;
        }
    }

    /**
     * Return the state of the adapter swiped attribute.
     * @return      boolean     swiped or not
     */
    public boolean isSwiped() {

        boolean result = false;
        // The flag is read and written under this adapter's monitor, so a value set on one thread
        // is seen on another.
        synchronized (this) {
            result = swiped;
        }

        return result;
    }

    /**
     * Set the state of the adapter swiped attribute
     * @param _swiped               boolean     to set swiped
     * @param source                String      the caller source to log it
     */
    public void setSwiped(boolean _swiped,  String source) {

        synchronized (this) {

            if (FileLogger.FULL_LOG_ENABLED && DEBUG)
                logger.w("Set swiped to " + _swiped + " by " + source + ".");

            swiped = _swiped;
        }
    }
}
