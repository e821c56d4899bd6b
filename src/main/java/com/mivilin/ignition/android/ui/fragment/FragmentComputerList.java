/*
 * Shows the hosts of the selected profile in a fully expanded, filterable list. On large screens
 * it can also show a side panel with details for one host. Lifecycle callbacks decide whether to
 * reuse the list already held by ConnectionController or to start a new load. Each load, detail
 * fetch, profile fetch or host login runs as an async task, and its result comes back through
 * onTaskSuccess or onTaskFailed, matched by reference ID. Those callbacks refill HostAdapterTemp,
 * open or update the details panel, show the profile dialog, store login credentials or start a
 * remote-control session. The adapter holds the hosts and the search filter, so saving it in
 * onSaveInstanceState keeps both across recreation.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.net.ConnectionController;
import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.net.NetUtil;
import com.mivilin.ignition.android.net.asynctask.BaseAsyncTask;
import com.mivilin.ignition.android.net.asynctask.HostLoginTask;
import com.mivilin.ignition.android.net.asynctask.ITaskListener;
import com.mivilin.ignition.android.net.asynctask.LoadHostDetails;
import com.mivilin.ignition.android.net.asynctask.LoadHostList;
import com.mivilin.ignition.android.net.asynctask.LoadProfileList;
import com.mivilin.ignition.android.preference.ComputerList;
import com.mivilin.ignition.android.preference.Host;
import com.mivilin.ignition.android.preference.HostComplexComparator;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.preference.Preferences;
import com.mivilin.ignition.android.preference.ProfileList;
import com.mivilin.ignition.android.ui.SidePanelAndAnimationManager;
import com.mivilin.ignition.android.ui.adapter.HostAdapterTemp;
import com.mivilin.ignition.android.ui.adapter.IOnHostSelectionListener;
import com.mivilin.ignition.android.ui.screen.MainPagerActivity;
import com.mivilin.ignition.android.ui.screen.ScreenUtil;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FragmentComputerList extends CustomFragmentWithAutoKeyboardHandling implements View.OnClickListener,
		IOnHostSelectionListener, IDialogFragmentProgressListener, ITaskListener
{
	/**
	 * One logger shared by every instance; most calls are guarded by FileLogger.FULL_LOG_ENABLED.
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger("FragmentComputerList");
	/**
	 * Saved list state, read back in onActivityCreated and applied in onResume after the adapter
	 * has been filled.
	 */
	private Parcelable mListState = null;
	/**
	 * Index of the first visible list row when state was saved; onResume passes it to
	 * setSelectionFromTop.
	 */
	private int mListPosition = 0;
	/**
	 * Absolute pixel offset of the first visible child's top edge, stored together with
	 * mListPosition.
	 */
	private int mItemPosition = 0;
	/**
	 * Profile ID of the last successful list load. onTaskSuccess compares a new result against it
	 * to decide whether to scroll back to the top; it starts at -1.
	 */
	private long last_loaded_profile_id_for_recognize_we_have_to_scroll_up = -1;
	/**
	 * Profile that onResume queued for loading; the Runnable posted in onFocusReceived reads it
	 * once the page has focus.
	 */
	private volatile long profile_id_to_load_when_receive_focus = -1;
	/**
	 * Set by onResume when a load is needed and cleared once the delayed load runs or when the
	 * cached list is used. While it stays true, every later focus retries the load.
	 */
	private volatile boolean reload_hosts = false;
	/**
	 * Holds the hosts, the search filter and the detail-progress flag. It is a Parcelable, so the
	 * whole adapter is put into the saved state bundle.
	 */
	HostAdapterTemp mHostAdapter;
	private BroadcastReceiver mProfileSelectionReceiver;
	/**
	 * Set once a load reports INVALID_PROFILE_ID. onPrepareOptionsMenu then hides the profiles
	 * item and the search item. It is saved and restored with the instance state.
	 */
	private boolean mDisableProfilesMenu = false;
	/**
	 * True while the in-layout search bar is open from the menu button. onCreateView uses it to
	 * reopen the bar after recreation, and the delete button clears it.
	 */
	private boolean mSearchLayoutShouldVisible = false;
	/**
	 * False only on xlarge screens, or on large screens with at least 210 dpi. It picks the menu
	 * resource, whether the search widget starts iconified, and the show-as-action flags.
	 */
	private boolean mHasReducedScreen;

	private static final String LIST_STATE_KEY = "listState";
	private static final String LIST_POSITION_KEY = "listPosition";
	private static final String ITEM_POSITION_KEY = "itemPosition";

	/**
	 * Bundle keys for the adapter and the two flags; they only need to differ from each other and
	 * from the list-state keys.
	 */
	private static final String SAVED_HOST_ADAPTER = "aaa";
	private static final String SAVED_DISABLE_PROFILE_MENU = "aac";
	private static final String SAVED_IS_SEARCH_LAYOUT_SHOULD_VISIBLE = "aae";

	/**
	 * Passed to SearchView.setMaxWidth, which takes pixels, depending on the orientation when the
	 * menu is built.
	 */
	private static final int SEARCHVIEW_MAX_WIDTH_PORTRAIT = 280;
	private static final int SEARCHVIEW_MAX_WIDTH_LANDSCAPE = 320;

	/**
	 * Used both as an extra padding value for the search text and as the top and bottom padding
	 * passed to SidePanelAndAnimationManager.
	 */
	private static final int VERTICAL_PADDING_IN_XML_IN_DP = 10;

	private TextWatcher mTextWatcherForSearch = null;

	// UI elements for tablets
	ViewGroup mLeft = null;
	ViewGroup mContent = null;
	ViewGroup mRight = null;
	/**
	 * Forwards touches on the side spaces to the list view. It exists only when at least one side
	 * space is in the layout, and onDestroyView cleans it up.
	 */
	TouchEventDispatcher mTouchEventDispatcher = null;

	ExpandableListView mListView = null;
	/**
	 * Created with the fragment; posts the group expansion in onResume and the delayed load in
	 * onFocusReceived.
	 */
	Handler mHandler = new Handler();

	/**
	 * Pane weights for left, content and right; each set of three sums to 100. With details open
	 * the left pane gets 0 and the right pane, which holds the details, gets 40.
	 */
	private static final float LEFT_WEIGHT_DETAILS_OPENED = 0;
	private static final float CENTER_WEIGHT_DETAILS_OPENED = 60;
	private static final float RIGHT_WEIGHT_DETAILS_OPENED = 40;

	/**
	 * With details closed, the content keeps 60 and the two sides share the rest equally, in
	 * portrait.
	 */
	private static final float LEFT_WEIGHT_DETAILS_CLOSED_PORTRAIT = 20;
	private static final float CENTER_WEIGHT_DETAILS_CLOSED_PORTRAIT = 60;
	private static final float RIGHT_WEIGHT_DETAILS_CLOSED_PORTRAIT = 20;

	/**
	 * Same split as portrait, so closing the panel looks the same in both orientations.
	 */
	private static final float LEFT_WEIGHT_DETAILS_CLOSED_LANDSCAPE = 20;
	private static final float CENTER_WEIGHT_DETAILS_CLOSED_LANDSCAPE = 60;
	private static final float RIGHT_WEIGHT_DETAILS_CLOSED_LANDSCAPE = 20;

	/**
	 * Focus sink; onFocusReceived moves focus here so the filter field does not take it when no
	 * search is active.
	 */
	private LinearLayout dummyLinearLayoutToCatchInitialFocus = null;
	
	/**
	 * Menu from the last onCreateOptionsMenu call. It is cleared before invalidation on Android
	 * versions below JELLY_BEAN_MR1.
	 */
	private Menu menu;

	@Override
	@SuppressLint( "NewApi" )
	public void onAttach( Activity activity )
	{
		// The reduced-screen flag is computed at attach time so it is ready before the options
		// menu is created.
		super.onAttach( activity );
		Configuration configuration = activity.getResources().getConfiguration();
		mHasReducedScreen = hasReducedScreen( configuration );
	}

	/**
	 * Returns true unless the screen-size class is xlarge or above, or is large with a density of
	 * at least 210 dpi. For example, a large screen at 160 dpi gives true and a large screen at
	 * 240 dpi gives false.
	 */
	private boolean hasReducedScreen( Configuration configuration )
	{
		boolean hasReducedScreen = true;
		int screenSize = ScreenUtil.getScreenSize( getActivity() );
		int screenDensity = ScreenUtil.getDensityDpi( getActivity() );
		if( screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE || ( screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE && screenDensity >= 210 ) )
		{
			hasReducedScreen = false;
		}
		return hasReducedScreen;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "onCreate()" );

		super.onCreate( savedInstanceState );

		// Copies the library-loaded flag into the computer-list flag, which onResume checks before
		// using the fragment.
		if( Controller.getInstance().isLibraryLoadedFlag() )
			Controller.getInstance().setComputerListLibraryLoadedFlag();

		// Restores the adapter, with its hosts and filter, and the menu and search flags. If there
		// is no saved state, or the adapter is missing from it, a new adapter is created below.
		if( savedInstanceState != null )
		{
			mHostAdapter = savedInstanceState.getParcelable( SAVED_HOST_ADAPTER );
			mDisableProfilesMenu = savedInstanceState.getBoolean( SAVED_DISABLE_PROFILE_MENU );
			mSearchLayoutShouldVisible = savedInstanceState.getBoolean( SAVED_IS_SEARCH_LAYOUT_SHOULD_VISIBLE );
		}
		if( mHostAdapter == null )
			mHostAdapter = new HostAdapterTemp( getActivity(), getTagOrPageID() );

		// Applies the filter after each edit, then expands every group again so the filtered list
		// stays fully open.
		mTextWatcherForSearch = new TextWatcher()
		{
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
			}

			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
			}

			public void afterTextChanged( Editable s )
			{
				mHostAdapter.setHostFilter( s.toString() );
				expandAllGroup();
			}
		};

		// The adapter reports taps on a host back to onHostSelected, as either a detail request or
		// a remote-control request.
		mHostAdapter.setOnHostSelectionListener( this );

		// Reloads the host list for the profile ID carried in the broadcast; Bundle.getLong gives
		// 0 if the extra is absent. The receiver is registered on the activity here and
		// unregistered in onDestroy, so the two calls must stay paired.
		mProfileSelectionReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive( Context context, Intent intent )
			{
				long profile_id = intent.getExtras().getLong( "profileID" );
				loadHostList( profile_id, "Profile selection broadcast message." );
			}
		};

		IntentFilter filter = new IntentFilter( "com.mivilin.ignition.android.PROFILE_SELECTED" );
		getActivity().registerReceiver( mProfileSelectionReceiver, filter );

		setHasOptionsMenu( true );
	}

	@SuppressLint( "NewApi" )
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "onCreateView()" );

		// Inflate the layout for this fragment
		View v = inflater.inflate( R.layout.screen_host_list_temp, container, false );
		
		// Keyboard handling from the base class, set to leave the soft keyboard alone for this
		// layout.
		setupKeyboardHandling( v, KEYBOARD_RULE_DO_NOTHING );
		
		// The side spaces exist only in some layouts. Where they are absent the fields stay null,
		// which turns off the side-panel code paths later.
		View leftSpaceView = v.findViewById( R.id.hostlistLeftSpace );
		if( leftSpaceView != null )
			mLeft = (ViewGroup) leftSpaceView;

		View contentView = v.findViewById( R.id.hostlistContent );
		if( contentView != null )
			mContent = (ViewGroup) contentView;

		// getting and setting listview
		mListView = (ExpandableListView) v.findViewById( R.id.list_of_computers );
		// setOverscrollFooter needs an API level above FROYO.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO )
			mListView.setOverscrollFooter( null );

		mListView.setAdapter( mHostAdapter );
		mListView.setOnChildClickListener( mHostAdapter );
		// Groups are never allowed to stay collapsed: any collapse is undone at once.
		mListView.setOnGroupCollapseListener( new ExpandableListView.OnGroupCollapseListener()
		{
			public void onGroupCollapse( int groupPosition )
			{
				mListView.expandGroup( groupPosition );
			}
		} );

		// create a dummy view to catch the focus
		dummyLinearLayoutToCatchInitialFocus = (LinearLayout) v.findViewById( R.id.dummyLayoutToCatchFocus );

		// if we have filtering text (or the search bar was open) and no room for the search widget in the action bar, activate the search bar
		if( ( mHostAdapter.getHostFilter().length() > 0 || mSearchLayoutShouldVisible ) && !Controller.getInstance().hasEnoughSpaceForSearchWidgetInActionBar() )
		{

			// The in-layout bar is reopened only when the action bar has no room for the search
			// widget. performClick and requestFocus bring it into focus.
			View searchBarView = v.findViewById( R.id.searchBar );
			searchBarView.setVisibility( View.VISIBLE );

			EditText searchEditText = (EditText) searchBarView.findViewById( R.id.hostFilterText );

			if( searchEditText != null )
				searchEditText.setHint( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_SEARCH ) );

			searchBarView.performClick();
			searchBarView.requestFocus();
		}

		View rightSpaceView = v.findViewById( R.id.hostlistRightSpace );
		if( rightSpaceView != null )
			mRight = (ViewGroup) rightSpaceView;

		// The dispatcher is given the list view and both side spaces; either side may be null.
		if( mLeft != null || mRight != null )
			mTouchEventDispatcher = new TouchEventDispatcher( mListView, true, new View[] { mLeft, mRight } );

		// The delete icon is handled in onClick, which clears the filter and hides the bar.
		View btnDelete = v.findViewById( R.id.imgHostSearchInputDelete );
		if( btnDelete != null )
			btnDelete.setOnClickListener( this );

		// setting the search text field
		EditText hostFilterEditText = (EditText) v.findViewById( R.id.hostFilterText );
		if( hostFilterEditText != null )
			hostFilterEditText.addTextChangedListener( mTextWatcherForSearch );

		// Applies the pane weights and invalidates the menu for the current configuration as soon
		// as the view exists.
		updateToConfiguration( getResources().getConfiguration() );

		return v;
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated( savedInstanceState );
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "onActivityCreated()" );

		// Only the list position is restored here; it is applied in onResume after the hosts have
		// been set.
		if( savedInstanceState != null )
		{
			mListState = savedInstanceState.getParcelable( LIST_STATE_KEY );
			mListPosition = savedInstanceState.getInt( LIST_POSITION_KEY );
			mItemPosition = savedInstanceState.getInt( ITEM_POSITION_KEY );
		}
	}

	@Override
	public void onStart()
	{

		super.onStart();

		// if the library is unloaded or not loaded then unload our hosts fragment, as it is not valid after library unloading
		if( !Controller.getInstance().isLibraryLoadedFlag() )
			Controller.getInstance().removeFragment( this );
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "onResume()" );

		// Uses the computer-list flag set in onCreate plus the server URL state. If either is
		// missing, the fragment removes itself and skips the rest of onResume.
		if( !Controller.getInstance().isComputerListLibraryLoadedFlag() || !Controller.getInstance().getConnectionController().isServerURLInited() )
		{
			Controller.getInstance().removeFragment( this );
			return;
		}

		ConnectionController connectionController = Controller.getInstance().getConnectionController();

		// A missing preference counts as invalid, which forces a reload.
		Boolean is_host_list_invalid = (Boolean) Controller.getInstance().getPreference( "IsHostListInvalid" );
		if( is_host_list_invalid == null )
			is_host_list_invalid = true;

		// The last valid profile comes from preferences; it falls back to INVALID_PROFILE_ID when
		// none is stored.
		long last_valid_profile_id = Constants.INVALID_PROFILE_ID;
		Long temp_lastValidProfileID = (Long) LMIPrefs.getInstance().getParameter( "LastValidProfile" );
		if( temp_lastValidProfileID != null )
			last_valid_profile_id = temp_lastValidProfileID;

		long last_loaded_profile_id = connectionController.getActualProfileId();

		// The cached list is reused only if it is marked valid and either no valid profile is
		// recorded or the loaded profile matches it. Example: valid list, last valid 5, loaded 5
		// reuses the list; loaded 7 queues a reload of profile 5.
		if( !is_host_list_invalid && ( last_valid_profile_id == Constants.INVALID_PROFILE_ID || last_loaded_profile_id == last_valid_profile_id ) )
		{
			ComputerList list = connectionController.getCurrentComputerList();
			logger.d( "We don't have to reload a host list, native side have one." );
			// When no profile is loaded, an empty list shows the "no active profile" placeholder
			// instead of "no computers".
			updateHostList( list, last_loaded_profile_id == Constants.INVALID_PROFILE_ID );
			// Expansion is posted, so it runs after onResume returns and the adapter change has
			// been applied.
			mHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					expandAllGroup(); 
				}
			} );
			reload_hosts = false;
		}
		else
		{
			// The load is deferred until onFocusReceived, which runs it only while this page has
			// focus.
			profile_id_to_load_when_receive_focus = last_valid_profile_id;
			reload_hosts = true;
			logger.d( "It's obvious. We have to load a host list." );
		}

		// The saved list state is restored first, then the list scrolls to the saved row and
		// offset.
		if( mListState != null )
		{
			mListView.onRestoreInstanceState( mListState );
		}

		if( null != mListView )
		{
			mListView.setSelectionFromTop( mListPosition, mItemPosition );
		}

		// Reattaches the details fragment that onPause detached, so the panel returns with its
		// previous host.
		Fragment fragment = SidePanelAndAnimationManager.getFragment( getTagForDetailsPanel() );
		if( fragment != null )
		{
			if( fragment.isDetached() )
			{
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.attach( fragment );
				ft.commit();
			}
		}
	}

	/**
	 * Runs the base focus handling and returns its result. It also moves focus off the filter
	 * field and may start the load that onResume deferred.
	 */
	public boolean onFocusReceived( String source )
	{
		boolean result = super.onFocusReceived( source );

		if( ( mHostAdapter == null || mHostAdapter.getHostFilter() == null || mHostAdapter.getHostFilter().length() == 0) && !mSearchLayoutShouldVisible )
		{
			// Only done when no filter text exists and the search bar is closed, so an active
			// search keeps the focus.
			dummyLinearLayoutToCatchInitialFocus.requestFocus();
		}
		
		if( reload_hosts )
		{
			// After 500 ms the load runs only if the page still has focus. Otherwise reload_hosts
			// stays true and the next focus tries again.
			mHandler.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					if( isFocused() )
					{
						loadHostList( profile_id_to_load_when_receive_focus, false, false, "onFocusReceived() restore last_valid_profile" );
						reload_hosts = false;
					}
				}
			}, 500 );
		}

		return result;
	}

	@Override
	public void onPause()
	{
		// Detaches the details fragment while the fragment is paused; onResume attaches it again.
		Fragment fragment = SidePanelAndAnimationManager.getFragment( getTagForDetailsPanel() );
		if( fragment != null && !fragment.isDetached() )
		{
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.detach( fragment );
			ft.commit();
		}
		super.onPause();

	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		// Releases the dispatcher's hold on the side views before the view hierarchy goes away.
		if( mTouchEventDispatcher != null )
		{
			mTouchEventDispatcher.clean();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the adapter and unregisters the receiver registered in onCreate.
		if( mHostAdapter != null )
			mHostAdapter.release();
		getActivity().unregisterReceiver( mProfileSelectionReceiver );
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "onSaveInstanceState()" );

		// Saves the adapter and flags. It also marks the host list invalid, so onResume after
		// recreation queues a reload instead of reusing the cached list.
		outState.putParcelable( SAVED_HOST_ADAPTER, mHostAdapter );
		outState.putBoolean( SAVED_DISABLE_PROFILE_MENU, mDisableProfilesMenu );
		outState.putBoolean( SAVED_IS_SEARCH_LAYOUT_SHOULD_VISIBLE, mSearchLayoutShouldVisible );

		Controller.getInstance().setPreference( "IsHostListInvalid", true );

		if( mListView != null )
		{
			mListState = mListView.onSaveInstanceState();
			outState.putParcelable( LIST_STATE_KEY, mListState );

			mListPosition = mListView.getFirstVisiblePosition();
			outState.putInt( LIST_POSITION_KEY, mListPosition );

			// Stores the absolute distance of the first child's top edge; a child scrolled 35 px
			// above the top gives 35. With no children it stores 0.
			View itemView = mListView.getChildAt( 0 );
			mItemPosition = itemView == null ? 0 : Math.abs( itemView.getTop() );
			outState.putInt( ITEM_POSITION_KEY, mItemPosition );
		}

		super.onSaveInstanceState( outState );

	}

	/**
	 * Looks up the list view from the current root view instead of mListView, so it does nothing
	 * before the view exists or after it is destroyed. It expands each group the adapter reports.
	 */
	private void expandAllGroup()
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "expandAllGroup()" );

		final View view = getView();
		if( view != null )
		{
			final ExpandableListView lv = (ExpandableListView) view.findViewById( R.id.list_of_computers );
			if( lv != null )
			{
				for( int i = 0; i < mHostAdapter.getGroupCount(); i++ )
				{
					lv.expandGroup( i );
				}
			}
		}
	}

	/** Loads Hosts from a LoadHostList asynctask
	 * 
	 * @param profileid
	 *           Profile ID whose Hosts are aimed to list
	 * @param source
	 *           text which will be written in debug log. */
	public void loadHostList( long profileid, String source )
	{
		// Convenience overload: not forced and not silent.
		loadHostList( profileid, false, false, source );
	}

	/** Loads Hosts from a LoadHostList asynctask
	 * 
	 * @param _profileid
	 *           Profile ID whose Hosts are aimed to list
	 * @param _forced
	 *           if this we force to load of the host list, we don't use previous shown one in native side
	 * @param _isSilent
	 * @param source
	 *           text which will be written in debug log. */
	public void loadHostList( long _profileid, boolean _forced, boolean _isSilent, String source )
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "loadHostList(" + _profileid + ") from " + source );

		ConnectionController cc = Controller.getInstance().getConnectionController();

		// Keeps the reference ID of this load. onProgressCancel compares against it to tell
		// whether the cancelled task was this list load and to show the fetch-failed placeholder.
		tempReferenceIdAtProfileChange = cc.startLoadHostList( _profileid, getTagOrPageID(), _forced, _isSilent );
	}

	/**
	 * Returns the fragment tag if it is non-empty. Otherwise it returns the "FragmentLayerID"
	 * argument as a decimal string, or null when that argument is 0 or missing. Example: no tag
	 * and argument 42 give "42".
	 */
	private String getTagOrPageID()
	{
		String result = null;

		String tag = ( getTag() == null ) ? null : getTag().toString();

		if( tag != null && tag.length() > 0 )
		{
			result = tag;
		}
		else
		{
			// Compatible mode:
			Bundle args = getArguments();
			if( args != null )
			{
				long pageID = args.getLong( "FragmentLayerID", 0 );

				if( pageID != 0 )
				{
					result = "" + pageID;
				}
			}
		}

		return result;
	}
	
	/**
	 * Clears the adapter and sorts the list from getComputers with HostComplexComparator. It then
	 * adds each host, or a single placeholder host when the list is empty, and refreshes the view.
	 * Nothing happens to the adapter when it is null.
	 */
	public void updateHostList( ComputerList _computerList, boolean no_profile )
	{
		final List<Host> hosts = _computerList.getComputers();
		if( FileLogger.FULL_LOG_ENABLED )
		{
			logger.d( "Computer list is updating locally (updateHostList)" );
			logger.d( "hosts size:" + hosts.size() );
		}
		if( mHostAdapter != null )
		{
			mHostAdapter.clearHosts();

			Collections.sort( hosts, new HostComplexComparator() );

			// The placeholder is chosen by no_profile: true gives the no-active-profile group,
			// false gives the empty-profile group.
			if( hosts.size() == 0 )
			{
				if( no_profile )
				{
					Host h = new Host();
					h.groupId = HostAdapterTemp.GROUP_NO_ACTIVE_PROFILE;
					h.hostDescription = Controller.getInstance().getRawMessage( Messages.LMSG_NO_ACTIVE_PROFILE );
					mHostAdapter.addHost( h );
				}
				else
				{
					Host h = new Host();
					h.groupId = HostAdapterTemp.GROUP_NO_COMPUTER_IN_PROFILE;
					h.hostDescription = Controller.getInstance().getRawMessage( Messages.LMSG_NO_COMPUTERS_IN_PROFILE );
					mHostAdapter.addHost( h );
				}
			}
			else
			{
				for( Host h : hosts )
					mHostAdapter.addHost( h );
			}

			mHostAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onHostSelected( int selectType, Host selectedHost )
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "onHostSelected(" + selectType + "," + selectedHost.toString() + ")" );

		// SELECTION_TYPE_HOST_DETAILS toggles the details panel.
		// SELECTION_TYPE_HOST_REMOTE_CONTROLL starts a login to an online host.
		switch( selectType )
		{
			// Tapping the host already shown in the side panel closes the panel and resets the
			// adapter's detail ID and progress flag. Any other tap marks the host as loading and
			// starts a details fetch, whose result is handled in the LoadHostDetails branch of
			// onTaskSuccess.
			case HostAdapterTemp.SELECTION_TYPE_HOST_DETAILS:
				boolean closed = false;
				if( SidePanelAndAnimationManager.isDeviceOKForPanels() )
				{
					Fragment fragment = SidePanelAndAnimationManager.getFragment( getTagForDetailsPanel() );
					if( fragment != null && fragment instanceof FragmentComputerDetails )
					{
						Host hostThere = ( (FragmentComputerDetails) fragment ).getHost();
						if( selectedHost.equals( hostThere ) )
						{
							// selection of the same host which we already shown, should be closed
							closed = closeHostDetailsPanel();
							if( mHostAdapter != null )
							{
								mHostAdapter.setActualHostDetailId( HostAdapterTemp.DEFAULT_HOST_DETAILS_ID );
								mHostAdapter.setWorkingDetailProgress( false );
							}
						}
					}
				}

				if( !closed )
				{
					boolean show_progressbar = false;
					if( mHostAdapter != null )
					{
						mHostAdapter.setActualHostDetailId( selectedHost.getHostId() );
						mHostAdapter.setWorkingDetailProgress( true );
						mHostAdapter.notifyDataSetChanged();
					}

					// show_progressbar is false on this path, so the detail fetch shows no
					// progress bar.
					Controller.getInstance().getConnectionController().startLoadHostDetails( selectedHost, getTag(), show_progressbar );
				}
				break;
			// The selected host is always stored in preferences. A login starts only when the host
			// status is HOST_ONLINE, and the remaining arguments mark it as a remote-control
			// request.
			case HostAdapterTemp.SELECTION_TYPE_HOST_REMOTE_CONTROLL:
				if( selectedHost != null )
				{
					LMIPrefs.getInstance().setSelectedHost( selectedHost );

					if( selectedHost != null )
					{
						if( FileLogger.FULL_LOG_ENABLED )
							logger.d( "GridView ItemClick() Host from grid: " + selectedHost.hostId + " - " + selectedHost.hostName );

						if( selectedHost.hostStatus == Constants.HOST_ONLINE )
						{
							//Login button pressed
							Controller.getInstance().getLoginTypeAndStartLogin( getActivity(), selectedHost.hostId, Constants.LMIIGNTRACKING_TYPE_RC, true, getTagOrPageID() );
						}
					}
				}
				break;
		}
	}

	// ////////////////////////
	//
	// Menu
	//
	// ////////////////////////

	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "onCreateOptionsMenu()" );

		// Kept so that updateToConfiguration and onTaskSuccess can clear it before invalidating
		// the menu.
		this.menu = menu;
		// The action-bar menu with the search widget is used only when an action bar exists and
		// the screen is not reduced; otherwise the plain menu with a search button is inflated.
		if( Controller.getInstance().hasActionBar() && !mHasReducedScreen )
		{
			inflater.inflate( R.menu.hostlistmenu_actionbar, menu );
			initSearchView( menu );
		}
		else
			inflater.inflate( R.menu.hostlistmenu, menu );

		// Item titles are localized at runtime from the localization handler instead of the menu
		// resource.
		MenuItem mi = menu.findItem( R.id.host_list_menu_item_profiles );
		if( mi != null )
			mi.setTitle( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_PROFILE ) );

		mi = menu.findItem( R.id.host_list_menu_item_refresh );
		if( mi != null )
			mi.setTitle( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_REFRESH ) );

		mi = menu.findItem( R.id.host_list_menu_item_settings );
		if( mi != null )
			mi.setTitle( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_SETTINGS ) );

		mi = menu.findItem( R.id.host_list_menu_item_search_button );
		if( mi != null )
			mi.setTitle( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_SEARCH ) );

		mi = menu.findItem( R.id.host_list_menu_item_logout );
		if( mi != null )
			mi.setTitle( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_LOGOUT ) );
	}

	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "onPrepareOptionsMenu()" );

		// When logging is enabled, the feedback item is titled as a send-logs action.
		MenuItem mi = menu.findItem( R.id.host_list_menu_item_feedback );
		if( mi != null )
		{
			if( FileLogger.LOG_ENABLED || FileLogger.FULL_LOG_ENABLED )
				mi.setTitle( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_SEND_LOGS ) );
			else
				mi.setTitle( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_FEEDBACK ) );
		}

		mi = menu.findItem( R.id.host_list_menu_item_profiles );
		if( mi != null )
		{
			// Profiles are hidden once a load reported no profile. On reduced screens the item is
			// first set never to show as an action; the flags set below override this.
			if( mDisableProfilesMenu )
				mi.setVisible( false );
			else
				mi.setVisible( true );

			if( mHasReducedScreen )
				MenuItemCompat.setShowAsAction( mi, MenuItem.SHOW_AS_ACTION_NEVER );
		}

		// showAsAction is IF_ROOM on reduced screens and ALWAYS otherwise, and landscape adds
		// WITH_TEXT. Example: a tablet in landscape gets ALWAYS | WITH_TEXT for both profiles and
		// refresh.
		int orientation = Configuration.ORIENTATION_PORTRAIT;
		if( getActivity() != null )
			orientation = getActivity().getResources().getConfiguration().orientation;

		int showAsAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
		if( !mHasReducedScreen )
		{
			showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
		}

		if( orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			showAsAction |= MenuItem.SHOW_AS_ACTION_WITH_TEXT;
		}

		mi = menu.findItem( R.id.host_list_menu_item_profiles );
		// Set show as action mode explicitely in case of portrait / tablet
		if( mi != null )
			MenuItemCompat.setShowAsAction( mi, showAsAction );

		mi = menu.findItem( R.id.host_list_menu_item_refresh );
		if( mi != null )
			MenuItemCompat.setShowAsAction( mi, showAsAction );

		mi = menu.findItem( R.id.host_list_menu_item_search_widget );
		MenuItem miSearchBtn = menu.findItem( R.id.host_list_menu_item_search_button );

		// The search widget is preferred when the menu has it, and the search button is then
		// hidden. The button is used when there is no widget.
		if( mi == null && mHasReducedScreen && miSearchBtn != null )
		{
			miSearchBtn.setVisible( true );
			mi = miSearchBtn;
		}
		else if( mi != null )
		{
			mi.setVisible( true );
			if( miSearchBtn != null )
				miSearchBtn.setVisible( false );
		}
		else if( miSearchBtn != null )
		{
			miSearchBtn.setVisible( true );
			mi = miSearchBtn;
		}

		// With no profile, the chosen search item is hidden as well.
		if( mDisableProfilesMenu )
			mi.setVisible( false );

		if( mi != null )
		{
			String hint = Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_SEARCH );
			mi.setTitle( hint );
			// SearchView is available only from HONEYCOMB on, so the query hint is set only there.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			{
				SearchView searchView = (SearchView) mi.getActionView();
				if( searchView != null )
				{
					searchView.setQueryHint( hint );
				}
			}
		}
	}

	/**
	 * Copies the adapter's filter into the action-bar SearchView, sizes it by orientation and
	 * routes its text to the adapter. Because the listener is attached after setQuery, restoring
	 * the text does not call setHostFilter again.
	 */
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	private void initSearchView( Menu menu )
	{

		SearchView searchView = (SearchView) menu.findItem( R.id.host_list_menu_item_search_widget ).getActionView();

		// If we can not get the SearchView - this is a problem
		if( searchView != null )
		{
			String searchText = "";
			if( mHostAdapter != null )
				searchText = mHostAdapter.getHostFilter();

			searchView.setQuery( searchText, true );

			int orientation = Configuration.ORIENTATION_PORTRAIT;
			if( getActivity() != null )
				orientation = getActivity().getResources().getConfiguration().orientation;

			if( orientation == Configuration.ORIENTATION_PORTRAIT )
				searchView.setMaxWidth( SEARCHVIEW_MAX_WIDTH_PORTRAIT );
			else
				searchView.setMaxWidth( SEARCHVIEW_MAX_WIDTH_LANDSCAPE );

			// On reduced screens the widget starts as an icon; otherwise it starts expanded.
			searchView.setIconifiedByDefault( mHasReducedScreen ? true : false );

			// Submitting and typing have the same effect: the filter is applied and all groups are
			// expanded.
			searchView.setOnQueryTextListener( new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextSubmit( String query )
				{
					mHostAdapter.setHostFilter( query );
					expandAllGroup();
					return true;
				}

				@Override
				public boolean onQueryTextChange( String newText )
				{
					mHostAdapter.setHostFilter( newText );
					expandAllGroup();
					return true;
				}
			} );
		}
		else
		{
			// can not initialize the SerachView on action bar
			if( FileLogger.FULL_LOG_ENABLED )
				logger.e( "Can not initialize the SerachView on action bar !" );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "onOptionsItemSelected: " + item.toString() );

		// Returns true for each handled item id and false for any other, so unhandled items fall
		// through to other handlers.
		boolean result = false;
		FragmentActivity act = getActivity();

		switch( item.getItemId() )
		{
			// The home button calls the real screen's debug-log handler when the activity is a
			// MainPagerProxy.
			case android.R.id.home:
				if( act != null )
					if( act instanceof MainPagerProxy )
						( (MainPagerProxy) getActivity() ).getRealScreen().onClickForEnableDebugLog();
				result = true;
				break;
			case R.id.host_list_menu_item_search_button:
				mSearchLayoutShouldVisible = true;
				showSearchBar();
				result = true;
				break;
			// Refresh reloads the profile stored as "SelectedProfile", not "LastValidProfile";
			// nothing happens when none is stored.
			case R.id.host_list_menu_item_refresh:
				// load last selected profile host list
				Long last_loaded_profile_id = (Long) LMIPrefs.getInstance().getParameter( "SelectedProfile" );
				if( last_loaded_profile_id != null )
					loadHostList( last_loaded_profile_id.longValue(), "refresh menu item selected" );
				result = true;
				break;
			// Logout returns to the site login page, clears the search filter, then logs out
			// through ConnectionController.
			case R.id.host_list_menu_item_logout:
				if( act != null )
					if( act instanceof MainPagerProxy )
						Controller.getInstance().replaceSiteLoginFragment( true, getTag() );

				mHostAdapter.clearHostFilter();
				Controller.getInstance().getConnectionController().logout( false, true );

				result = true;
				break;
			// Starts a profile list load; the result opens DialogFragmentProfileSelect in
			// onTaskSuccess.
			case R.id.host_list_menu_item_profiles:
				ConnectionController cc = Controller.getInstance().getConnectionController();
				cc.startLoadProfileList( getTagOrPageID() );

				result = true;
				break;
			case R.id.host_list_menu_item_feedback:
				NetUtil.sendFeedbackEmail();
				result = true;
				break;
			case R.id.host_list_menu_item_settings:
				// Any existing settings dialog is dismissed first, so only one instance with this
				// tag is shown.
				Fragment dlgMainSettings = getActivity().getSupportFragmentManager().findFragmentByTag( "dlgMainSettings" );
				if( dlgMainSettings != null )
					( (DialogFragment) dlgMainSettings ).dismiss();

				new DialogFragmentMainSettings().show( getActivity().getSupportFragmentManager(), "dlgMainSettings" );
				result = true;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Opens the in-layout search bar, focuses its text field and opens the keyboard. It then pads
	 * the text so it clears the delete icon.
	 */
	public void showSearchBar()
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "showSearchBar()" );

		RelativeLayout searchBar = (RelativeLayout) getView().findViewById( R.id.searchBar );

		if( searchBar != null )
		{
			searchBar.setVisibility( View.VISIBLE );

			EditText et = (EditText) getView().findViewById( R.id.hostFilterText );

			et.setHint( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_SEARCH ) );

			InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
			// The keyboard is hidden and then toggled, which leaves it open for the focused field.
			imm.hideSoftInputFromWindow( et.getWindowToken(), 0, null );
			imm.toggleSoftInputFromWindow( et.getWindowToken(), 0, 0 );
			et.requestFocus();
			et.performClick();
		}

		EditText searchText = (EditText) getView().findViewById( R.id.hostFilterText );
		ImageView searchDelete = (ImageView) getView().findViewById( R.id.imgHostSearchInputDelete );
		// Padding is the delete icon's width minus its right padding, plus 10. Example: width 48
		// and right padding 8 give 50. It is only ever raised, never lowered. Before layout the
		// width is 0, which gives 10 minus the padding.
		int neededTextPadding = searchDelete.getWidth() - searchDelete.getPaddingRight() + VERTICAL_PADDING_IN_XML_IN_DP;
		if( searchText.getCompoundDrawablePadding() < neededTextPadding )
			searchText.setCompoundDrawablePadding( neededTextPadding );

		searchText.setHint( Controller.getInstance().getLocalizationHandler().getRawMessage( Messages.LMSG_SEARCH ) );
	}

	@Override
	public void onClick( View v )
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "onClick()" );

		switch( v.getId() )
		{
			// Clearing the text also fires the watcher. The filter is then cleared explicitly, the
			// bar hidden and the keyboard closed.
			case R.id.imgHostSearchInputDelete:
				EditText et = (EditText) getView().findViewById( R.id.hostFilterText );
				if( et != null )
				{
					et.setText( "" );
					mHostAdapter.clearHostFilter();
					expandAllGroup();

					View searchBar = getView().findViewById( R.id.searchBar );
					if( searchBar != null )
					{
						searchBar.setVisibility( View.GONE );
						mSearchLayoutShouldVisible = false;
					}
					InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.hideSoftInputFromWindow( et.getWindowToken(), 0, null );
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Consumes the back key only while a details fetch is pending. Clearing the flag means the
	 * later LoadHostDetails result in onTaskSuccess no longer opens the panel.
	 */
	public boolean handleBackKeyPress()
	{
		boolean handled = false;

		if( mHostAdapter != null && mHostAdapter.isWorkingDetailProgress() )
		{
			handled = true;
			mHostAdapter.setWorkingDetailProgress( false );
		}
		return handled;
	}

	/**
	 * Hides the progress bar for the reference, then cancels the task. If no task is registered
	 * but a remote-controller task exists, the host connection is stopped instead.
	 */
	@Override
	public void onProgressCancel( long _referenceID )
	{
		Controller controller = Controller.getInstance();
		ConnectionController cc = controller.getConnectionController();
		BaseAsyncTask task = cc.getActiveTask( _referenceID );

		// cancel the async task belonging to the referenceID and hide the progress bar
		controller.hideLocalProgressBar( getTagOrPageID(), _referenceID );
		if( task != null )
			task.performCancel( true );
		else if( controller.getRemoteControllerTask() != null )
			controller.stopHostConnection( true /* comes from user action */);

		cc.removeActiveTask( task );
		// If the cancelled reference is the last list load started here, the list is replaced with
		// a single fetch-failed placeholder.
		if( _referenceID == tempReferenceIdAtProfileChange && mHostAdapter != null )
		{
			mHostAdapter.clearHosts();
			Host h = new Host();
			h.groupId = HostAdapterTemp.GROUP_ERROR_FETCH_FAILED;
			h.hostDescription = Controller.getInstance().getRawMessage( Messages.LMSG_ERROR_FETCHFAILED );
			mHostAdapter.addHost( h );
			mHostAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onTaskUpdate( long referenceID, int progress )
	{
		// Forwards progress to the progress bar owned by this fragment's tag or page ID.
		Controller.getInstance().updateLocalProgressBarValue( getTagOrPageID(), referenceID, progress );
	}

	/**
	 * Finds the task by reference ID and dispatches on its type and parameter count. Results that
	 * match no branch only remove the task.
	 */
	@Override
	public void onTaskSuccess( long referenceID, Object... params )
	{
		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( "onTaskSuccess(" + referenceID + ", " + params + ")" );

		Controller controller = Controller.getInstance();
		ConnectionController cc = controller.getConnectionController();
		BaseAsyncTask task = cc.getActiveTask( referenceID );

		// The list result carries the ComputerList at index 0 and the Long profile ID at index 1.
		// It may end with a Boolean silent flag. Example: {list, 5L, true} keeps the progress bar
		// shown.
		if( task instanceof LoadHostList && params != null && params.length >= 2 )
		{
			boolean hide_progress = true;
			if( params[params.length - 1] instanceof Boolean && ( (Boolean) params[params.length - 1] ) == true )
				hide_progress = false; // don't hide the progress in case of only silent update
			if( hide_progress )
				controller.hideLocalProgressBar( getTagOrPageID(), referenceID );

			// Reset, so a later cancel is no longer matched to this finished load.
			tempReferenceIdAtProfileChange = 0;

			ComputerList list = (ComputerList) params[0];
			Long profileID = (Long) params[1];

			// A null profile with no hosts only marks the list invalid; the UI keeps its current
			// content.
			if( profileID == null && ( list == null || list.getComputers() == null || list.getComputers().size() <= 0 ) )
			{
				controller.setPreference( "IsHostListInvalid", true );
			}
			else
			{
				// The Long profile ID is unboxed for this comparison.
				if( profileID == Constants.INVALID_PROFILE_ID )
				{
					// hide the profiles menu item in case of no profile
					mDisableProfilesMenu = true;
					// The menu is cleared before invalidation on versions below JELLY_BEAN_MR1,
					// the same as in updateToConfiguration.
					if( controller.getAndroidVersion() >= Build.VERSION_CODES.HONEYCOMB )
					{
						if( menu != null && controller.getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1 )
							menu.clear();
						( (MainPagerProxy) getActivity() ).invalidateOptionsMenu();
					}
				}
				else
				{
					// Switching to a profile other than the last valid one closes any open details
					// panel before the new profile is stored.
					Long lastValidProfile = (Long) LMIPrefs.getInstance().getParameter( "LastValidProfile" );
					if( lastValidProfile == null || !profileID.equals( lastValidProfile ) )
					{
						closeHostDetailsPanel();
					}
					LMIPrefs.getInstance().addParameter( "LastValidProfile", profileID );
				}
				updateHostList( list, ( profileID == Constants.INVALID_PROFILE_ID ) );
				expandAllGroup();
				// Scrolls to the top only when the profile differs from the previous successful
				// load. Example: previous 5 and new 5 keep the scroll; new 7 resets it to the
				// first row.
				boolean profileChanged = profileID != last_loaded_profile_id_for_recognize_we_have_to_scroll_up;
				last_loaded_profile_id_for_recognize_we_have_to_scroll_up = profileID;
				if( profileChanged )
				{
					if( mListView != null )
						mListView.setSelectionFromTop( 0, 0 );
				}
				// Marking the list valid lets onResume reuse it instead of reloading.
				controller.setPreference( "IsHostListInvalid", false );
				cc.removeActiveTask( task );
			}
		}
		else if( task instanceof LoadHostDetails && params != null && params.length == 1 )
		{
			controller.hideLocalProgressBar( getTagOrPageID(), referenceID );
			Host host = ( Host ) params[0];

			if( mHostAdapter != null )
			{
				if( mHostAdapter.isWorkingDetailProgress() )
				{
					// Without side spaces, a content pane or device support for panels, details
					// open as a separate page through the UI-thread message. Otherwise the
					// existing panel is updated, or a new one is added with the opened weights.
					if( ( mLeft == null && mRight == null ) || mContent == null || !SidePanelAndAnimationManager.isDeviceOKForPanels() )
					{
						Bundle prms = new Bundle();
						prms.putSerializable( "HOST", host );
						prms.putString( "parentFragmentTag", getTag() );
						controller.messageToUIThread( Constants.TASK_ADD_COMPUTERDETAILS, prms );
					}
					else
					{
						Fragment fragment = SidePanelAndAnimationManager.getFragment( getTagForDetailsPanel() );
						if( fragment != null )
						{
							// there is a fragment already, only update its content
							( (FragmentComputerDetails) fragment ).setHost( host );
						}
						else
						{
							// create a new fragment for compatible mode
							FragmentComputerDetails fragmentComputerDetails = FragmentComputerDetails.newInstance( host );

							SidePanelAndAnimationManager.addSidePanelFragment( getView(), mLeft, mContent, mRight, LEFT_WEIGHT_DETAILS_OPENED, CENTER_WEIGHT_DETAILS_OPENED, RIGHT_WEIGHT_DETAILS_OPENED,
									VERTICAL_PADDING_IN_XML_IN_DP, VERTICAL_PADDING_IN_XML_IN_DP, fragmentComputerDetails, getTagForDetailsPanel() );
						}
					}
				}

				mHostAdapter.setWorkingDetailProgress( false );
				cc.removeActiveTask( task );
			}
		}
		else if( task instanceof LoadProfileList && params != null && params.length == 1 )
		{
			// Opens the profile chooser with the fetched list, marking the profile stored as
			// "SelectedProfile".
			controller.hideLocalProgressBar( getTagOrPageID(), referenceID );
			ProfileList list = (ProfileList) params[0];
			long lastSelectedProfileId = ( (Long) LMIPrefs.getInstance().getParameter( "SelectedProfile" ) ).longValue();

			DialogFragmentProfileSelect dlgFrgmtProfileSelect = DialogFragmentProfileSelect.newInstance( list, lastSelectedProfileId );
			dlgFrgmtProfileSelect.show( getFragmentManager(), "" );
			cc.removeActiveTask( task );
		}
		else if( task instanceof HostLoginTask && params != null && params.length == 1 )
		{
			// For remembered logins that were not cancelled, this may create and store encrypted
			// credentials before the task is removed.
			HostLoginTask hostLoginTask = (HostLoginTask) task;

			if( hostLoginTask.isHostLoginRemembered() && !hostLoginTask.isCancelled() )
			{
				String devID = (String) Controller.getInstance().getPreference( "logindeviceid" );
				String hostCryptedCredential = hostLoginTask.getHostCryptedCredential();
				long host_id = hostLoginTask.getHost().getHostId();
				String username = hostLoginTask.getHostUserName();
				String password = hostLoginTask.getHostPassword();
				String domain = hostLoginTask.getHostDomain();

				byte[] localKey = controller.getDeviceKeyLocale();

				// Credentials are created only for a non-zero host ID with a non-empty user name
				// and password, and only when no encrypted credential or no device ID is stored
				// yet.
				if( host_id != 0 && username.length() > 0 && password.length() > 0 && ( hostCryptedCredential == null || hostCryptedCredential.length() == 0 || devID == null || devID.length() == 0 ) )
				{
					if( FileLogger.FULL_LOG_ENABLED )
						logger.d( "Create cryptedCredentials." );

					// One-element array that the native call fills with the encrypted result.
					String[] resultCryptedCredentials = new String[] { "" };
					int errorCode = IgnitionLib.generateCryptedHostCredentialsForAutologin( controller.getConnectionController().getNativeCCNptr(), host_id, username, password, domain, devID,
							localKey, resultCryptedCredentials );

					// A non-zero code is reported here only when it is not a global error code; only
					// when the code is zero is the result stored and the plain password preference
					// removed.
					if( errorCode != 0 )
					{
						if( !ConnectionController.isGlobalErrorCode( errorCode ) )
							controller.handleError( String.format( "Error while encrypting credentials: 0x%X", errorCode ) );
					}
					else
					{
						if( FileLogger.FULL_LOG_ENABLED )
							logger.d( "Encryption was successful." );

						hostCryptedCredential = resultCryptedCredentials[0];
						controller.setPreference( "hostlogincryptedcred", hostCryptedCredential );
						controller.setPreference( "hostloginname", hostLoginTask.getHostUserName() );
						controller.setPreference( "hostdomain", hostLoginTask.getHostDomain() );
						// clear the non-crypted password field
						controller.removePreference( "hostloginpassword" );
						// clear also RSA keys if noone used it normally
						Preferences.getInstance( getActivity() ).clearRSAKeysIfNotNeed();

						if( FileLogger.FULL_LOG_ENABLED )
							logger.d( "New CryptedCredential is stored." );

					}
				}
			}

			cc.removeActiveTask( task );

			// For remote-control logins, the host list is marked invalid. The RC parameters, the
			// selected host ID and the task ID are then sent to the main screen to start the
			// connection.
			if( hostLoginTask.getTrackingType() == Constants.LMIIGNTRACKING_TYPE_RC )
			{
				controller.setPreference( "IsHostListInvalid", true );
				FragmentActivity act = getActivity();

				if( act != null )
					if( act instanceof MainPagerProxy )
					{
						HashMap<String, String> rcParams = hostLoginTask.getRCParams();
						rcParams.put( "SelectedHost", hostLoginTask.getHost().hostId );
						logger.d( "Send message to MPA, to start an RC. hostID=" + hostLoginTask.getHost().hostId );

						Bundle bundleParams = new Bundle();
						bundleParams.putString( "parentFragmentTag", getTag() );
						bundleParams.putSerializable( "rc_params_to_start_rc_asynctask", rcParams );
						bundleParams.putLong( "referenceID", hostLoginTask.getTaskID() );
						( (MainPagerProxy) act ).getRealScreen().messageToUIThread( Constants.TASK_START_RC_CONNECTION, bundleParams );
					}
			}

		}
		else
			cc.removeActiveTask( task );

	}

	/**
	 * Tag of this fragment's details panel. Example: tag "hosts" gives "hosts:ComputerDetails", so
	 * each list fragment has its own panel.
	 */
	private String getTagForDetailsPanel()
	{
		return getTag() + ":ComputerDetails";
	}

	// reference id of the host list loading started by the last profile change
	private long tempReferenceIdAtProfileChange;

	@Override
	public void onTaskFailed( long referenceID, Object... params )
	{
		// The error code is read from params[0] as a Long and stays 0 when no parameters are
		// given.
		long errorCode=0;

		if( params != null && params.length > 0 )
		{
			errorCode = (Long) params[0];
		}

		if( FileLogger.FULL_LOG_ENABLED )
			logger.d( String.format( "onTaskFailed(" + referenceID + ", 0x%X)", errorCode ) );

		Controller controller = Controller.getInstance();
		ConnectionController cc = controller.getConnectionController();

		BaseAsyncTask task = cc.getActiveTask( referenceID );
		boolean hide_progress = true;

		// A silent list load keeps its progress bar on failure, the same as on success.
		if( task instanceof LoadHostList && params != null && params.length > 0 && params[params.length - 1] instanceof Boolean && ( (Boolean) params[params.length - 1] ) == true )
			hide_progress = false; // don't hide the progress in case of only silent update
		if( hide_progress )
			controller.hideLocalProgressBar( getTagOrPageID(), referenceID );

		boolean remove_task = true;

		// For list loads, one specific code reloads the last valid profile as a forced load. Two
		// other codes are ignored, and any other code is reported unless it is a global error
		// code.
		if( task instanceof LoadHostList )
		{
			switch( (int) errorCode )
			{
				case -1073741821:
					if( FileLogger.FULL_LOG_ENABLED )
						logger.d( "The error is dismissed because the user has just cancelled Profile change with Extra Security" );
					// reload the last valid profile
					Long last_valid_profile_id = (Long) LMIPrefs.getInstance().getParameter( "LastValidProfile" );
					if( last_valid_profile_id != null )
						loadHostList( last_valid_profile_id.longValue(), true, false, "LoadHostList task failed because user cancelled it" );
					break;
				case -1073741819:
				case 6:
					break;

				default:

					if( !ConnectionController.isGlobalErrorCode( (int) errorCode ) )
						controller.handleError( String.format( "errorCode: 0x%X", errorCode ) );
			}
		}
		else if( task instanceof LoadHostDetails )
		{
			if( FileLogger.FULL_LOG_ENABLED )
				logger.d( "onLoadHostDetailsFailure (" + errorCode + " - " + IgnitionLib.getErrorDetails( Controller.getInstance().getConnectionController().getNativeCCNptr() ) + ")" );

			// Detail failures are reported unless the code is the one handled below for all tasks,
			// or a global error code. The pending flag is cleared so the back key is no longer
			// consumed.
			if( (int) errorCode != -1073741819 && !ConnectionController.isGlobalErrorCode( (int) errorCode ) )
				Controller.getInstance().handleError( String.format( "errorCode: 0x%X", errorCode ) );
			mHostAdapter.setWorkingDetailProgress( false );
		}
		else if( task instanceof LoadProfileList )
		{
			// nothing specific to do for a failed profile list loading
		}
		else if( task instanceof HostLoginTask )
		{
			if( params != null && params.length == 2 )
			{
				HostLoginTask hostLoginTask = (HostLoginTask) task;
				// The literal 0xFFFFFFFF is the int -1, which widens to a long with every bit set.
				// The mask therefore keeps the value, and the cast keeps its low 32 bits.
				int errCode = (int) ( errorCode & 0xFFFFFFFF ); // just to make sure

				switch( errCode )
				{
					case -1073741821:
						break;
					// For this code, the host login page is dismissed if it is the current page
					// before the task handles the error.
					case -1073741819:
						// close the host login page if it is the current one
						MainPagerActivity mainPagerAct = ( (MainPagerProxy) getActivity() ).getRealScreen();
						Fragment currentPageFragment = mainPagerAct.getCurrentPageFragment();
						if( currentPageFragment instanceof FragmentHostLogin )
						{
							( (FragmentHostLogin) currentPageFragment ).dismiss();
						}

						hostLoginTask.handleError( errCode, null );

						break;
					default:
						hostLoginTask.handleError( errCode, null );
						break;
				}
			}
		}

		// For tasks other than host login, this code shows the network error message. Tasks other
		// than details loads also return to the site login page and hide their progress bar first.
		if( (int) errorCode == -1073741819 && !( task instanceof HostLoginTask ) )
		{
			if( !( task instanceof LoadHostDetails ) )
			{
				controller.replaceSiteLoginFragment( false, getTag() );
				controller.hideLocalProgressBar( getTag(), task.getTaskID() );
			}
			String message = controller.getLocalizationHandler().getRawMessage( Messages.LMSG_ERROR_NETWORK );
			Controller.getInstance().handleError( message );
		}


		if( remove_task )
		{
			cc.removeActiveTask( task );
		}
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		updateToConfiguration( newConfig );
	}

	/**
	 * Recomputes the reduced-screen flag and rebuilds the menu, then sets the pane weights. Large
	 * portrait gives content the full width with no padding, and large landscape uses the closed
	 * weights. Xlarge uses the opened weights only when dual panel is enabled and a details
	 * fragment exists. Other size classes keep their weights.
	 */
	private void updateToConfiguration( Configuration configuration )
	{
		mHasReducedScreen = hasReducedScreen( configuration );

		if( Controller.getInstance().hasActionBar() )
		{
			if( menu != null && Controller.getInstance().getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1 )
				menu.clear();
			getActivity().invalidateOptionsMenu();
		}

		int screenSize = ScreenUtil.getScreenSize( getActivity() );

		switch( screenSize )
		{
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				if( configuration.orientation == Configuration.ORIENTATION_PORTRAIT )
				{
					SidePanelAndAnimationManager.updatePositionsOrWeights( mLeft, mContent, mRight, 0, 100, 0, 0, 0, true );
				}
				else
				{
					SidePanelAndAnimationManager.updatePositionsOrWeights( mLeft, mContent, mRight, getLeftWeightWhenDetailsClosed( configuration ), getCenterWeightWhenDetailsClosed( configuration ),
							getRightWeightWhenDetailsClosed( configuration ), VERTICAL_PADDING_IN_XML_IN_DP, VERTICAL_PADDING_IN_XML_IN_DP, true );
				}
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:

				boolean details_opened = false;

				if( ( mLeft != null || mRight != null ) && Controller.getInstance().isDualPanelEnabled() )
				{
					// the details panel is open if its fragment exists
					Fragment fragment = SidePanelAndAnimationManager.getFragment( getTagForDetailsPanel() );
					if( fragment != null )
						details_opened = true;
					else
						details_opened = false;
				}

				if( details_opened )
					SidePanelAndAnimationManager.updatePositionsOrWeights( mLeft, mContent, mRight, LEFT_WEIGHT_DETAILS_OPENED, CENTER_WEIGHT_DETAILS_OPENED, RIGHT_WEIGHT_DETAILS_OPENED, VERTICAL_PADDING_IN_XML_IN_DP, VERTICAL_PADDING_IN_XML_IN_DP, true );
				else
				{
					SidePanelAndAnimationManager.updatePositionsOrWeights( mLeft, mContent, mRight, getLeftWeightWhenDetailsClosed( configuration ), getCenterWeightWhenDetailsClosed( configuration ),
							getRightWeightWhenDetailsClosed( configuration ), VERTICAL_PADDING_IN_XML_IN_DP, VERTICAL_PADDING_IN_XML_IN_DP, true );
				}

				break;
		}
	}

	/**
	 * Returns the closed-panel weight for the orientation, or 0 when the orientation is neither
	 * landscape nor portrait; the two getters below work the same way.
	 */
	private float getLeftWeightWhenDetailsClosed( Configuration configuration )
	{
		float result = 0;
		if( configuration.orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			result = LEFT_WEIGHT_DETAILS_CLOSED_LANDSCAPE;
		}
		else if( configuration.orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			result = LEFT_WEIGHT_DETAILS_CLOSED_PORTRAIT;
		}
		return result;
	}

	private float getCenterWeightWhenDetailsClosed( Configuration configuration )
	{
		float result = 0;
		if( configuration.orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			result = CENTER_WEIGHT_DETAILS_CLOSED_LANDSCAPE;
		}
		else if( configuration.orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			result = CENTER_WEIGHT_DETAILS_CLOSED_PORTRAIT;
		}
		return result;
	}

	private float getRightWeightWhenDetailsClosed( Configuration configuration )
	{
		float result = 0;
		if( configuration.orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			result = RIGHT_WEIGHT_DETAILS_CLOSED_LANDSCAPE;
		}
		else if( configuration.orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			result = RIGHT_WEIGHT_DETAILS_CLOSED_PORTRAIT;
		}
		return result;
	}

	/**
	 * Removes the details fragment and restores the closed weights, but only when side spaces, a
	 * content pane and panel support all exist. Returns true only if a fragment was found and
	 * removed.
	 */
	private boolean closeHostDetailsPanel()
	{
		boolean closed = false;
		if( ( mLeft != null || mRight != null ) && mContent != null && SidePanelAndAnimationManager.isDeviceOKForPanels() )
		{
			// close the details panel if its fragment exists
			Fragment fragment = SidePanelAndAnimationManager.getFragment( getTagForDetailsPanel() );
			if( fragment != null )
			{
				// The fragment's state flags are collected only for the debug log line.
				boolean visible = fragment.isVisible();
				boolean added = fragment.isAdded();
				boolean detached = fragment.isDetached();
				boolean inLayout = fragment.isInLayout();
				boolean hidden = fragment.isHidden();
				logger.d( "visible:" + visible + " added:" + added + " attached:" + ( !detached ) + " layout:" + inLayout + " shown:" + ( !hidden ) );

				FragmentComputerDetails fragmentComputerDetails = (FragmentComputerDetails) fragment;
				Configuration configuration = getResources().getConfiguration();
				SidePanelAndAnimationManager.removeSidePanelFragment( getView(), mLeft, mContent, mRight, getLeftWeightWhenDetailsClosed( configuration ), getCenterWeightWhenDetailsClosed( configuration ),
						getRightWeightWhenDetailsClosed( configuration ), VERTICAL_PADDING_IN_XML_IN_DP, VERTICAL_PADDING_IN_XML_IN_DP, fragmentComputerDetails );

				closed = true;
			}
		}
		return closed;
	}

}
