/*
 * Runs the main paged screen: a ViewPager whose pages, each a stack of fragment layers, are kept
 * by a CustomFragmentPagerAdapter, while view, window and fragment-manager calls are forwarded to
 * the MainPagerProxy given to the constructor. Its lifecycle-style methods set up the native
 * runtime on create and may clean it up on state save, running LMIInit again on restore or resume.
 * LMIInit first writes the bundled root CA certificates to a private file and passes its path, and
 * streams them through a CertIterator when that fails. Worker threads reach the UI through
 * mainHandler via handleError, messageToUIThread and their delayed variants. onDestroy stops that
 * handler for this instance and, five seconds later, detaches it from the Controller unless a
 * newer instance has taken its place.
 */
package com.mivilin.ignition.android.ui.screen;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.nativeif.NativeInterface;
import com.mivilin.ignition.android.net.ConnectionController;
import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.net.NetUtil;
import com.mivilin.ignition.android.ui.AppStartSequence;
import com.mivilin.ignition.android.ui.adapter.CustomFragmentPagerAdapter;
import com.mivilin.ignition.android.ui.dialog.IGNAProgressDialog;
import com.mivilin.ignition.android.ui.dialog.NotificationData;
import com.mivilin.ignition.android.ui.dialog.NotificationErrorData;
import com.mivilin.ignition.android.ui.dialog.NotificationHandler;
import com.mivilin.ignition.android.ui.fragment.FragmentCLS;
import com.mivilin.ignition.android.ui.fragment.FragmentComputerList;
import com.mivilin.ignition.android.util.CertIterator;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.DebugConfigurationProxy;
import com.mivilin.ignitioneu.android.FirstTimeUserFlowProxy;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.HashMap;

public class MainPagerActivity extends ActivityBase implements ViewPager.OnPageChangeListener {
	
    /**
     * Counts taps on the home icon toward enabling logs. It increments only while at or below
     * TAPS_NEEDED_TO_ENABLE_DETAILED_LOG, so it stops one above that value and is not reset here.
     */
    private int mDebugClickCounter = 0;
    /**
     * Wall-clock millis when basic logging was switched on. Detailed logging is accepted only
     * within TIME_FOR_ENABLE_DETAILED_LOG_AFTER_LOG of this time.
     */
    private long mLastDebugLevelChangeTime = 0;

	/**
	 * Copy of the Controller's library-loaded flag, taken in onCreate. onPostCreate reads it to
	 * choose between restoring the parcelled NotificationHandler and building a new one.
	 */
	private boolean isLibraryLoadedFlag = false;
	/**
	 * Set when onSaveInstanceState calls LMICleanup, so that onResume on the same instance knows
	 * to run LMIInit again.
	 */
	private boolean isRuntimeLibraryCleaned = false;

	public IGNAProgressDialog progressBarDialog = null;
	
	public long firstFragmentPageID;
	
	/**
	 * Delay in milliseconds used by sleepInThreadAndSendTaskToUIThread before the task reaches the
	 * UI thread.
	 */
	private static final int GUI_BUILD_TIME = 500 ;

    /**
     * Bundle keys for the saved notification handler, the waiting-for-result flag and the flag
     * asking for a native runtime reinit.
     */
    private static String KEY_NOTIFICATIONHANDLER;
    private static String KEY_WEAREWAITINGFORRESULT;
    private static String KEY_REINITLMIRUNTIME;

    static {
        // Runs once when the class loads, before any instance exists. The native library must be
        // loaded before IgnitionLib.initialize can reach native code, and the Controller flag set
        // here is read back by onCreate.
        System.loadLibrary("ignition");
        IgnitionLib.initialize();
        Controller.getInstance().setLibraryLoadedFlag();
        KEY_NOTIFICATIONHANDLER = "MainPagerActivity:aaa";
        KEY_WEAREWAITINGFORRESULT = "MainPagerActivity:aab";
        KEY_REINITLMIRUNTIME = "MainPagerActivity:aac";
    }

    /**
     * The FragmentActivity that every view, window, menu and fragment-manager call is forwarded
     * to; it is set only in the constructor.
     */
    MainPagerProxy mainPagerProxy;

    /**
     * True while a result from a started activity, such as the debug configuration screen, is
     * pending. It is saved across recreation and stops onDestroy from detaching this instance and
     * onSaveInstanceState from cleaning the native runtime.
     */
    private boolean we_are_waiting_for_result = false;
    
    /**
     * Read and written only under synchronized(this) through isWindowFocused and setWindowFocused.
     */
    private boolean window_focused = false;
    
    /**
     * Created as a field initializer, so it already exists when the constructor body passes it on
     * through getHandler().
     */
    private MainPagerActivityHandler mainHandler = new MainPagerActivityHandler();

    //	abstracts "what to do when a dialog is opened"
	private AbstractDialogHandler dialogInterface;

	CustomFragmentPagerAdapter mPageAdapter;
	
	ViewPager mViewPager;

	/**
	 * Dialog name passed to dialogInterface.showDialog by showAbout.
	 */
	private static final String DIALOG_ABOUT = "dlgabout";
	
	private static FileLogger.Logger logger = FileLogger.getLogger(MainPagerActivity.class.getSimpleName());

    /**
     * The NotificationHandler built here uses mainHandler, which is already initialized.
     * onPostCreate replaces it with a restored or fresh handler.
     */
    public MainPagerActivity(MainPagerProxy proxy) {
        mainPagerProxy = proxy;
        notificationHandler = new NotificationHandler(mainPagerProxy, getHandler());
    }

    public FragmentActivity getActivity() {
        return mainPagerProxy;
    }

    public FragmentManager getSupportFragmentManager() {
        return mainPagerProxy.getSupportFragmentManager();
    }

    public Object getSystemService(String serviceName) {
        return mainPagerProxy.getSystemService(serviceName);
    }

	public void setWaitingForResult(boolean value) {
		we_are_waiting_for_result = value;
	}
	public boolean isWaitingForResult() {
		return we_are_waiting_for_result;
	}

	public void setContentView(int resourceID) {
		mainPagerProxy.setContentView(resourceID);
	}

	public View findViewById(int resourceID) {
		return mainPagerProxy.findViewById(resourceID);
	}
	
	public void setCurrentPage(int pageNumber) {
		mViewPager.setCurrentItem(pageNumber, true); // the second arg is smooth scrolling to selected page
	}
	
	public void setCurrentPageByLayerID(long layerID) {
		int pageNum = mPageAdapter.getPositionByLayerID(layerID);
		mViewPager.setCurrentItem(pageNum, true); // the second arg is smooth scrolling to selected page
	}
	
    /**
     * Returns -1 until onCreate has created mViewPager.
     */
    public int getCurrentPage()
    {
    	int page = -1;
    	
    	if (mViewPager!=null) {
    	  page = mViewPager.getCurrentItem();
    	}
        return page;
    }

    /**
     * Picks the topmost layer of the current page, whose index is the layer count minus one, and
     * looks up the adapter's tag for that page and layer in the fragment manager. For example,
     * page 2 holding 3 layers looks up the tag for (2, 2). Returns null before the pager exists or
     * when no fragment carries that tag.
     */
    public Fragment getCurrentPageFragment()
    {
    	Fragment result = null;
    	
    	int currentPage = getCurrentPage();
    	if (currentPage>=0 && mViewPager!=null && mViewPager.getAdapter()!=null)
    	{
    		int currentLayer = mPageAdapter.getLayerCount(currentPage)-1;
    		String tag = mPageAdapter.getFragmentTag(currentPage, currentLayer);
    		
    		result = getSupportFragmentManager().findFragmentByTag(tag);
    	}
        return result;
    }
    
	/**
	 * Top layer index of the current page, or -1 when the adapter has not been created yet.
	 */
	public int getCurrentLayer()
	{
        int page = getCurrentPage();
        int layers = -1;
        if (mPageAdapter!=null) {
          layers = mPageAdapter.getLayerCount(page)-1;
        }
        return layers;
	}

    /**
     * Appends a new page and returns the long id the adapter assigns to it.
     */
    protected long addFragmentAsPage(String newFragmentClassName,Bundle args) {
    	return mPageAdapter.addPage(newFragmentClassName,args);
    }	

    /**
     * Stacks the fragment as a new layer on the given page instead of opening a page.
     */
    protected long addFragmentAsLayer(String newFragmentClassName,Bundle args, int target_page_index) {
    	return mPageAdapter.addPage(newFragmentClassName,args, target_page_index);
    }	

    /**
     * If args carry a non-empty "parentFragmentTag" that resolves to a live fragment, the new
     * fragment is stacked on that fragment's page. For example, a parent on page 1 gives
     * page_index 1 and addFragmentAsLayer(..., 1). Null args, a missing or empty tag, an unknown
     * tag or a negative adapter position all fall through to a new page.
     */
    protected long addFragment(String newFragmentClassName,Bundle args) {
    	int page_index = -1;
    	
    	if (args!=null) {
    	  String parent_fragment_tag = args.getString("parentFragmentTag");
    	  if (parent_fragment_tag!=null && parent_fragment_tag.length()>0) {
    		Fragment f = getSupportFragmentManager().findFragmentByTag(parent_fragment_tag);
    		if (f!=null) {
    		  page_index = mPageAdapter.getPositionOfFragment(f);
    		}
    	  } 
    	}
    	if (page_index>-1) {
    	  return addFragmentAsLayer(newFragmentClassName,args, page_index);
    	} else {
    	  return addFragmentAsPage(newFragmentClassName,args);
    	}
    }
    
    /**
     * Same lookup as in addFragment, without adding anything. Returns -1 for a null or empty tag
     * or when no fragment has that tag.
     */
    protected int getPositionOfFragment(String parentFragmentTag) {
    	int pageNum = -1;
    	
		if (parentFragmentTag!=null && parentFragmentTag.length()>0) {
		  Fragment f = getSupportFragmentManager().findFragmentByTag(parentFragmentTag);
		  if (f!=null) {
			pageNum = mPageAdapter.getPositionOfFragment(f);
		  }
		} 
    	return pageNum;
    }
    
    protected boolean replaceFragmentWithLayerID(long layerID, String newFragmentClassName, Bundle args) {
    	return mPageAdapter.replacePage(layerID, newFragmentClassName,args);
    }
    
    protected boolean replaceLastFragmentAtPosition(int pageNum, String newFragmentClassName, Bundle args) {
    	return mPageAdapter.replaceLastPage(pageNum, newFragmentClassName,args);
    }
    
    protected int getPositionOfAFragment(Fragment fragment) {
    	return mPageAdapter.getPositionOfFragment(fragment);
    }

    /**
     * Returns the adapter's removal result. When the last page goes, a site login fragment is
     * added so the pager does not stay empty.
     */
    protected boolean removeLayerOrPageWithFragment(Fragment fragment) {
    	boolean result = mPageAdapter.removeFragment(fragment);
    	
    	if (mPageAdapter.getCount()==0)
    	{
    		// if there were no layers - pages at all, then let's open up a site login dialog
    		
    		if (mainPagerProxy!=null)
    		{
    		  Controller.getInstance().addSiteLoginFragment(false);
    		}
    	}
    	
    	return result; 
    }
    
    /**
	 * Dialog Helper
	 *  
	 */
	abstract static class AbstractDialogHandler {
		/**
		 * Activity the dialogs are shown in; activity may be null, because onCreate passes null.
		 */
		protected FragmentActivity context;
		protected ActivityBase activity;


		AbstractDialogHandler(FragmentActivity context, ActivityBase activity) {
			this.context = context;
			this.activity = activity;					
		}
	   /**
	    * Displays a dialog
	    * @param dialogName Name of the dialog.
	    */
		abstract void showDialog(String dialogName);
		
	   /**
	    * Dismiss a (possibly) shown dialog.
	    * @param dialogName Name of the dialog.
	    */
		abstract void dismissDialog(String dialogName);

      /**
       * Creates a bundle for the current dialogHandler
       */
		Bundle serialize() {return null;}

		/**
		 * Reviving the dialogs
		 */
		void deserialize(Bundle bundle) {}
		
		/**
		 * Hook for subclasses; it does nothing by default.
		 */
		public void onActivityResume(){}
	}
	
    protected volatile HashMap<String, Bundle> savedProgressDialogs ;

	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this title removal on
		// pre-Honeycomb devices has to come first. Tablet layouts keep the title.
		if (Integer.parseInt(Build.VERSION.SDK)  < Build.VERSION_CODES.HONEYCOMB) {
			if (!Controller.getInstance().isTabletLayoutEnabled()) getActivity().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
		
		setContentView(R.layout.main_pager);
		
		// The adapter is attached to the pager before anything below adds fragments to it, such as
		// addSiteLoginFragment.
		mPageAdapter = new CustomFragmentPagerAdapter(mainPagerProxy);
		
		mViewPager = (ViewPager)findViewById(R.id.viewPager);
		
		mViewPager.setAdapter(mPageAdapter);
		
		mViewPager.setOnPageChangeListener(this);
		
		if (FileLogger.LOG_ENABLED) {
			Controller.getPublicLogger().i(" onCreate pid: " + android.os.Process.myPid());  
		}
		
		if (!Controller.getInstance().isLibraryLoadedFlag()) { 
			isLibraryLoadedFlag = false;
		} else {
			isLibraryLoadedFlag = true;
		}
		
		// Registered before the rest of onCreate, so Controller.getMainPagerActivity returns this
		// instance. onDestroy's delayed thread compares against that reference.
		Controller.getInstance().setConnectedProxy(mainPagerProxy);
		Controller.getInstance().setConnectedActivity(MainPagerActivity.this);
		dialogInterface = new MainFragmentHandler(getActivity(), null);
		
	  // Runs on every create, fresh or restored, and clears any earlier cleanup mark.
	  LMIInit();
	  isRuntimeLibraryCleaned = false;
	  logger.d("LMI Runtime lib (re)inited.");
	  
		boolean freshStart = (savedInstanceState==null);
	  
	  // The start sequence runs on a fresh start, or on a restore when the Controller did not
	  // report the library as loaded.
	  if( freshStart || !isLibraryLoadedFlag) 
	  {
	    Controller.getInstance().logMemory();
	
	    if ((Boolean)Controller.getInstance().getPreference("DebugLogEnabled")) {
	      FileLogger.setFullLogEnabled(true);
	    }
	    Controller.getInstance().determineScreenSize();

	    CookieSyncManager.createInstance(getActivity().getApplicationContext());
	    new AppStartSequence().run();
	  }
	  
	  // Screen density is worked out on every create, including restores, unlike the screen size
	  // above.
	  DisplayMetrics mDisplayMetrics = Controller.getInstance().getDisplayMetrics();
	  
	  Controller.getInstance().determineScreenDensity( mDisplayMetrics );					

	  // Only on a fresh start is the site login page added. The first-time flow preference is set
	  // to true before the flow starts, so later fresh starts skip it.
	  if(freshStart)
	  {
	    Controller ctrl = Controller.getInstance();
	    if (null != mainPagerProxy) {
	      ctrl.addSiteLoginFragment(false);
	      boolean isFirstTimeFlowon = ctrl.firstTimeUserFlowEnabled();
	      if( isFirstTimeFlowon && !((Boolean)ctrl.getPreference("FirstTimeFlowShown")).booleanValue() ) {
	        Controller.getInstance().setPreference("FirstTimeFlowShown",true);
	        ctrl.startFirstTimeUserFlow();
	      }
	    }
	
	    // Screen width and height are read here only for the log output below.
	    Display display = Controller.getInstance().getDisplay();
	    int localScrWidth = display.getWidth();
	    int localScrHeight = display.getHeight();
		
	    if (FileLogger.LOG_ENABLED) {
	      Controller.getPublicLogger().i( "\nScreen width: " + localScrWidth + 
	          "\nScreen height: " + localScrHeight +
	          "\ndensity: " + mDisplayMetrics.density + 
	          "\ndensityDpi: " + Controller.getInstance().getDensityDpi() + 
	          "\nscaledDensity: " + mDisplayMetrics.scaledDensity +
	          "\nxdpi: " + mDisplayMetrics.xdpi + 
	          "\nydpi: " + mDisplayMetrics.ydpi + 
	          "\nwidthPixels: " + mDisplayMetrics.widthPixels + 
	          "\nheightPixels: " + mDisplayMetrics.heightPixels);
	      logCpu();
	
	    }
	  }
	  // ActionBar exists only from Honeycomb on, hence the version check before initActionBar.
	  if (Controller.getInstance().getAndroidVersion()>=Build.VERSION_CODES.HONEYCOMB) {
	    initActionBar(getActivity());	
	  }	
    }
	
	/**
	 * The version name is expected to hold at least three dot-separated integers; for example,
	 * "3.1.7" gives parts 3, 1 and 7.
	 */
	private void LMIInit() {
		logger.d("Loading SSL ROOT CA certificates.");
		// Stays true unless the certificate file step completes without throwing; any exception
		// leaves the slow CertIterator path selected.
		boolean use_slow_loading_method = true;
		
		String version = Controller.getInstance().getVersionName();
		String[] versionParts = version.split("\\.");

		File cacertsFile = null;
		try {
			String dirPath = Controller.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
			
			// A trailing slash is added so the file name can be appended directly.
			if (!dirPath.endsWith("/")) {
				dirPath = dirPath + "/";
			}
			
			cacertsFile = new File(dirPath + "cacerts.db");
			
			boolean force_writing_out = false;
			
			 
			// An existing file is rewritten when the recorded version differs from the current one
			// or was never recorded, so a null preference also forces a rewrite.
			if (cacertsFile.exists()) {
				String lastVersion = (String)Controller.getInstance().getPreference("versionWhenSslCertsWereWrittenOut");
				if (lastVersion!=null && lastVersion.equals(version))
				{
					force_writing_out=false;
				} else {
					force_writing_out=true;
				}
				
				if (force_writing_out) {
					// the file was written out by another version, so it gets replaced
					cacertsFile.delete();
				}
			}
			
			// The resource is copied when a rewrite is forced, the file is absent, or the file has
			// zero length.
			boolean cacert_file_doesnt_exist = force_writing_out || !cacertsFile.exists() || cacertsFile.length()==0;
			
			if (cacert_file_doesnt_exist) {
                // openFileOutput with MODE_PRIVATE replaces the file contents. The nested
                // try/finally closes the input stream first and then the output stream, even if
                // the copy throws.
                FileOutputStream fos = Controller.getInstance().getApplicationContext().openFileOutput("cacerts.db", Context.MODE_PRIVATE);
                try {
              	InputStream is = Controller.getInstance().getContext().getResources().openRawResource(com.mivilin.ignitioneu.android.R.raw.cacerts);
                try {
                
                int read_bytes;
                // Copies in 64 KiB chunks until read returns -1. A read of 0 writes nothing and
                // the loop continues.
                byte[] buffer = new byte[65536];
                
                do {
                	read_bytes=is.read(buffer, 0, buffer.length);
                    if (read_bytes>0)
                    {
                    	fos.write(buffer,0,read_bytes);	
                    }	
                } while (read_bytes>-1);
                } finally {
                	is.close();
                }
                } finally {
                	fos.close();
                }
             
        		// The version is recorded only after both streams closed without an exception.
        		// After a failed copy the recorded version does not match, so the next run deletes
        		// and rewrites the file.
        		Controller.getInstance().setPreference("versionWhenSslCertsWereWrittenOut",version);
			}
			use_slow_loading_method = false;
		} catch (Exception e) {
			logger.e(e.toString());
		}
		
		if (!use_slow_loading_method && cacertsFile!=null) {
			String path = cacertsFile.getAbsolutePath();
            // Arguments are the first part, the second part, a fixed 0, the third part and the
            // file path; for "3.1.7" that is (3, 1, 0, 7, path). A false return switches to the
            // slow path below.
            if (!NativeInterface.LMIInitWithCertDBPath(Integer.parseInt(versionParts[0]), Integer.parseInt(versionParts[1]), 0, Integer.parseInt(versionParts[2]), path)) {
            	use_slow_loading_method = true;
            }
		}
		
		if (use_slow_loading_method || cacertsFile==null) {
			// Slow path: the native side is given an iterator over the same raw certificate
			// resource instead of a file path.
			CertIterator certIter = new CertIterator(com.mivilin.ignitioneu.android.R.raw.cacerts);
		      if(!NativeInterface.LMIInit(Integer.parseInt(versionParts[0]), Integer.parseInt(versionParts[1]), 0, Integer.parseInt(versionParts[2]), certIter)) {
		    }
		}
		logger.d("Loading SSL ROOT CA finished.");
	}
	  /**
	   * Init Action bar
	   *
	   * @param _act activity
	   */
	  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	  private void initActionBar(Activity _act) {
	    // Hides the title, shows the logo and enables home-as-up, so tapping the icon delivers
	    // android.R.id.home to onOptionsItemSelected, which counts debug taps.
	    if (null != _act) {
	      ActionBar bar = _act.getActionBar();
	      if (null != bar) {
	        bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
	        bar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);
	        bar.setDisplayHomeAsUpEnabled(true);
	      }
	    }
	  }	

	/**
	 * Focus changes go to the top layer of the current page. The focus flag is stored only once
	 * the adapter exists.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (mPageAdapter!=null)
		{
			if (hasFocus)
			{
				mPageAdapter.notifyLastLayerOnPageAboutFocusReceived(getCurrentPage(),false,"MainPagerActivity.onWindowFocusChanged("+hasFocus+")");
			} else {
				mPageAdapter.notifyLastLayerOnPageAboutFocusLost(getCurrentPage(),false,"MainPagerActivity.onWindowFocusChanged("+hasFocus+")");
			}
			setWindowFocused(hasFocus);
		}
	}
	/**
	 * Synchronized so that threads other than the UI thread see the latest value set by
	 * setWindowFocused.
	 */
	public boolean isWindowFocused()
	{
		synchronized(this)
		{
			return window_focused;
		}
	}
	public void setWindowFocused(boolean _window_focused)
	{
		synchronized(this)
		{
			window_focused = _window_focused;
		}
	}
 
	public void onStart() {
		super.onStart();
	}

	public void onStop() {
	}

	/**
	 * Clears the captcha preference, releases view drawables, stops message handling for this
	 * instance, and schedules the delayed detach below.
	 */
	public void onDestroy() {
		Controller.getInstance().setPreference("CLSForceCaptcha", false);
		long membefore=0, memafter=0;
		if (!FileLogger.FULL_LOG_ENABLED)
		{
		} else 
		{
			membefore = Runtime.getRuntime().freeMemory();
			logger.d("Free heap before onDestroy: " + membefore);
		}
		View rootView = findViewById(R.id.viewPager);
		unbindDrawables(rootView);
		// Captured now because the delayed thread compares it against the Controller's current
		// instance after this object has been destroyed.
		final int hash_code = hashCode();
		
		// From here on mainHandler ignores messages tagged with this instance's hash.
		mainHandler.doNotHandleMessagesAnymoreForThisActivityHash(hash_code);
		
		// Read now, because the waiting flag may change before the thread checks it.
		final boolean disconnectIfNotReplaced = !isWaitingForResult();				
		// After 5 seconds, if the Controller still holds this instance and no result was pending,
		// it is detached and mainHandler is cleared. handleError and messageToUIThread then send
		// nothing. A recreated screen will have registered a new instance, so nothing is cleared.
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(5000);
				} catch (Exception e) {
				}
				MainPagerActivity mpa = Controller.getInstance().getMainPagerActivity();
				if (mpa!=null && mpa.hashCode()==hash_code && disconnectIfNotReplaced)
				{
					if (FileLogger.FULL_LOG_ENABLED) System.out.println("Controller has the old activity, need to be null.");
					Controller.getInstance().setConnectedActivity(null,null);
					mainHandler = null;
				} else {
					if (FileLogger.FULL_LOG_ENABLED) System.out.println("Controller has a new activity or we are waiting for result (eg. from RC), no need to set to null. Will be recreated. We hope...");
				}
			}
		}.start();
		
		// Requests a collection so that the free-heap figures logged before and after reflect the
		// released views.
		System.gc();
		
		if (!FileLogger.FULL_LOG_ENABLED)
		{
		} else 
		{
			memafter = Runtime.getRuntime().freeMemory();
			logger.d("Free heap after onDestroy: " + memafter);
			logger.d("Freed memory: " + (membefore-memafter));
		}

	}

	/**
	 * Walks the tree depth first, clearing each background's callback, and then removes a group's
	 * children once they have been visited.
	 */
	private void unbindDrawables(View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}
	@Override
	public void onPause() {
		if (FileLogger.LOG_ENABLED) {
		  Controller.getPublicLogger().i(" onPause()");
		}
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (FileLogger.LOG_ENABLED) {
		  Controller.getPublicLogger().i(" onResume()");
		}
		
		super.onResume();
		
		// Set by onSaveInstanceState when the native runtime was cleaned while this instance
		// stayed alive; the runtime is brought back before the screen is used.
		if(isRuntimeLibraryCleaned)
		{
      isRuntimeLibraryCleaned = false;
      LMIInit();
      logger.d("LMI Runtime lib (re)inited.");
		}
		
		// A crash flag left by an earlier run is reported once and then removed, so it is not
		// shown again.
		Boolean didCrash = (Boolean)Controller.getInstance().getPreference("previous_rc_outofmem_crash");
		
		if( didCrash !=null && didCrash != false )
		{
      Controller.getInstance().handleError(Messages.LMSG_NOTIFICATION_RESTORED_FROM_OUT_OF_MEMORY);
      Controller.getInstance().removePreference("previous_rc_outofmem_crash");
		}
	}
	
	/**
	 * When the library flag is false, the parcelled NotificationHandler is restored and rebound to
	 * the proxy and mainHandler; otherwise a new one is built. The waiting flag is restored in
	 * both cases.
	 */
	public void onPostCreate(Bundle savedInstanceState) {
		if(savedInstanceState != null)
		{
		  boolean do_not_restore_notifications = isLibraryLoadedFlag;
		  if(! do_not_restore_notifications)
		  {
			notificationHandler = savedInstanceState.getParcelable(KEY_NOTIFICATIONHANDLER);
			notificationHandler.initResources(mainPagerProxy, mainHandler);
		  }
		  else
		    notificationHandler = new NotificationHandler(mainPagerProxy, mainHandler);
		  
	      setWaitingForResult(savedInstanceState.getBoolean(KEY_WEAREWAITINGFORRESULT));
		}
		else 
		{
			notificationHandler = new NotificationHandler(mainPagerProxy, mainHandler);
			setWaitingForResult(false);
		}
	}
	
	/**
	 * Configuration changes are ignored here, so no state is rebuilt.
	 */
	public void onConfigurationChanged(Configuration conf) {
		return;
	}

	/**
	 * The waiting flag is cleared first, because a pending result has now arrived. Requests are
	 * told apart only by resultCode.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		setWaitingForResult(false);
		switch(resultCode) {
		case Constants.ACTIVITY_RESULT_EXIT:
			mainPagerProxy.finish();
			break;
		case Constants.ACTIVITY_RESULT_DEBUGCONF_CHANGED:
			Bundle extras;
			if (data!=null) extras = data.getExtras(); else extras=null;
			if (extras!=null)
			{
				// A changed debug server URL reinitializes any existing connection controller,
				// drops the stored login ticket and remember flag, and resets the pages to a
				// single login.
				if (extras.containsKey("DebugConnectionURL") || extras.containsKey("DebugCLSConnectionURL"))
				{
					ConnectionController connectionController = Controller.getInstance().getConnectionController(false, false);
					if (connectionController!=null)
					  connectionController.reInitialize();
					Controller.getInstance().removePreference("loginpassticket");
					Controller.getInstance().removePreference("loginremember");
					restoreStartupEnvironmentWithOneSiteLoginOrCLSFragment();
				}
			}
			break;
		default:
			// Any other result resets to the login page when there is no network, unless the state
			// is already saved.
			if (!NetUtil.checkNetworkConnection(mainPagerProxy) && !isInSavedState())
				restoreStartupEnvironmentWithOneSiteLoginOrCLSFragment();
			break;
		}
		return;
	}
	
	/**
	 * Posted to mainHandler so that it runs after the current work. It removes page 0, layer 0
	 * until the adapter is empty, and then adds a fresh site login fragment.
	 */
	public void restoreStartupEnvironmentWithOneSiteLoginOrCLSFragment()
	{
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				while (mPageAdapter.getCount()>0)
				{
					mPageAdapter.removePage(0, 0);
				}
				Controller.getInstance().addSiteLoginFragment(false);
			}
		});
	}

	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * options menu events
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (FileLogger.FULL_LOG_ENABLED) {
		  logger.d("onCreateOptionsMenu()");
		}
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.generalmenu, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The debug configuration entry is shown only while full logging is on. Enabling it
		// through taps calls invalidateOptionsMenu, which refreshes this visibility.
		MenuItem mi = menu.findItem(R.id.host_list_menu_item_debugconf);
		if (mi!=null) {
			if (FileLogger.FULL_LOG_ENABLED) {
				 mi.setVisible(true);
			} else {
				mi.setVisible(false);
			}
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    if (FileLogger.FULL_LOG_ENABLED) {
	      logger.d("onOptionsItemSelected: " + item.toString());
	    }
		boolean result = false;

		FragmentActivity act = getActivity();
		
		switch (item.getItemId()) {
		case android.R.id.home: // the home icon, when running on Android 3.x
			onClickForEnableDebugLog();
			result = true;
			break;
		case R.id.host_list_menu_item_debugconf:
			// Set before the activity starts so that state saving and onDestroy treat this
			// instance as awaiting a result.
			setWaitingForResult(true);
			 
			act.startActivityForResult(new Intent(act, DebugConfigurationProxy.class), 0);				
			result = true;
			break;
		}
		return result;
	}

	public boolean onMenuOpened(int featureId, Menu menu) {
		return true;
	}

	public void onOptionsMenuClosed(Menu menu) {
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The notification handler and the waiting flag are saved for onPostCreate.
		outState.putParcelable(KEY_NOTIFICATIONHANDLER, notificationHandler);
    outState.putBoolean(KEY_WEAREWAITINGFORRESULT,isWaitingForResult());
    // With a live connection controller and no pending result, the native runtime is cleaned. Both
    // the bundle flag, read by onRestoreInstanceState, and isRuntimeLibraryCleaned, read by
    // onResume, are set so LMIInit runs again.
    if(Controller.getInstance().getConnectionController(false) != null &&  !isWaitingForResult())
    {
      outState.putBoolean(KEY_REINITLMIRUNTIME, true);
      isRuntimeLibraryCleaned =  true;
      NativeInterface.LMICleanup();
      logger.d("LMI Runtime lib cleaned.");
    }
    else 
      outState.putBoolean(KEY_REINITLMIRUNTIME, false);
  }
	
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Reinitializes the native runtime only when onSaveInstanceState recorded that it cleaned it.
    if(null != savedInstanceState && savedInstanceState.getBoolean(KEY_REINITLMIRUNTIME))
    {
      LMIInit();
      logger.d("LMI Runtime lib reinited.");
    }
  }
	
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handle = false;
		try {
			switch (keyCode) {
			// The current fragment handles Back first. If it does not, the top layer or page is
			// removed; for example, page 0 with two layers gives layer 1 and removePage(0, 1).
			// Only at page 0, layer 0 is the proxy finished, after stopping any CLS page load.
			case KeyEvent.KEYCODE_BACK:
				Fragment currentFragment = getCurrentPageFragment();
				if (currentFragment instanceof FragmentComputerList)
				{
					 handle = ((FragmentComputerList)currentFragment).handleBackKeyPress(); // returns 'handled'
				} else if (currentFragment instanceof FragmentCLS)
				{
					handle = ((FragmentCLS)currentFragment).onKey(null, keyCode, event);
				}
				if (!handle)
				{
					int position = getCurrentPage();
					int layer = getCurrentLayer();
					if (position>0 || layer>0) {
						// current page is not first
						mPageAdapter.removePage(position, layer);
					} else {
						if (currentFragment instanceof FragmentCLS)
						{
							((FragmentCLS)currentFragment).stopLoading();
						}
						mainPagerProxy.finish();  // no back key handling by fragments, finish eg. site selection, CLS-based login activity
					}
					// Back is always reported as handled once it reaches this branch.
					handle = true;
				}
				break;
			case KeyEvent.KEYCODE_CAMERA:
				Intent callCamera;
				callCamera = new Intent(Intent.ACTION_VIEW);
				// Starts an explicit camera component. An exception here, for example when that
				// component is absent, goes to the catch below.
				callCamera.setComponent(new ComponentName("com.motorola.Camera", "com.motorola.Camera.Camera"));
				getActivity().startActivity(callCamera);
				handle = true;
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			// Exceptions go to GuardianInterface, and whatever handle was set before the failure
			// is returned.
			GuardianInterface.handleException(ex);
		}
		return handle; 
	}

	public boolean onTrackballEvent(MotionEvent event) {
		return false;
	}

	@Deprecated
	public Dialog onCreateDialog(int id) {
		return null;
	}
    
    public void OnIGNAEvent(final int eventID, Object obj, int arg1, int arg2) {}
    
	/**
	 * Print out the CPU related information
	 */
	private void logCpu() {
		// Logs the native ABI and each line of /proc/cpuinfo. The inner catch closes the reader
		// before rethrowing, and any failure ends in a single "not available" line.
		try {
			Controller.getPublicLogger().i("CPU native ABI: " + NativeInterface.getAbi());	
		    BufferedReader reader = null;
		    String line;
		    try {	
		        reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
		        while ((line = reader.readLine()) != null) {
		        	Controller.getPublicLogger().i("CPU info: " + line);
		        }
		        reader.close();
		    }
		    catch (Exception e) {
		    	if (reader != null)
		    		reader.close();
		    	throw e;
		    }
		} catch (Exception e) {
			Controller.getPublicLogger().i("CPU info not available");	
		}
	}
	
	/**
	 * Shows an error notification
	 * @param msg Message to display
	 */
	public void showError(String msg){
		// Wraps the text as an error notification.
		showNotification(new NotificationErrorData(msg));		
	}
	
	protected void showNotification(NotificationData data) {
		// The progress dialog is hidden first so that it does not cover the notification.
		if(null != progressBarDialog)
			progressBarDialog.hide();
		notificationHandler.addNotification(data);
	}
	
	public void showAbout() {
		// When the first-time user flow is enabled, it replaces the about dialog.
		if (Controller.getInstance().firstTimeUserFlowEnabled()) {
			startFirstTimeUserFlow();
		} else {
			dialogInterface.showDialog(DIALOG_ABOUT);
		}
	}
	
	@Override
	public void startFirstTimeUserFlow() {
    mainPagerProxy.startActivity(new Intent(mainPagerProxy, FirstTimeUserFlowProxy.class));
  }
	
	/**
	 * Sends a callback to UI thread.
	 */
	@Override
	public void handleError(String strMessage) {
		// Delivers TASK_SHOW_ERROR with the text to mainHandler. Nothing is sent once the delayed
		// detach in onDestroy has cleared mainHandler.
		if (mainHandler!=null)
		{
		  Message m = Message.obtain(mainHandler, Constants.TASK_SHOW_ERROR,strMessage);
		  m.sendToTarget();
		}
	}
	
	
	/**
	 * Sends a callback to UI thread.
	 */
	@Override
	public void messageToUIThread(final int messageID, final Object messageContent) {
		// The message is obtained before the null check. Its obj is left unset when there is no
		// content.
		final Message message = Message.obtain();
		if (mainHandler!=null)
		{
			message.setTarget(mainHandler);
			message.what=messageID;
			
			if (messageContent!=null) {
			 message.obj=messageContent;
			}
			message.sendToTarget();
		}
	}	
	
	/**
	 * Sends a callback to UI thread.
	 */
	public void sleepInThreadAndMessageToUIThread(final int messageID, final Object messageContent, final long sleep_time) {
		// Starts a new thread for each call. An interrupted sleep only shortens the delay, and the
		// message is still sent.
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(sleep_time);
				} catch (Exception e){
					if (FileLogger.FULL_LOG_ENABLED) logger.w("Sleep interrupted: " + e.toString());
				}
				messageToUIThread(messageID, messageContent);
			}
		
		}.start();
	}	
	
	
	/**
	 * Sends a task to UI thread. After the GUI_BUILD_TIME miliseconds
	 * @param taskID Task to send.
	 * @param v view that is sent along with the task.
	 */
	@Override
	public void sleepInThreadAndSendTaskToUIThread(final int taskID, final View v) {
		// Delays by GUI_BUILD_TIME, 500 ms, before delivering the view to the UI thread.
		sleepInThreadAndMessageToUIThread(taskID, v, GUI_BUILD_TIME);
	}	
	
	@Deprecated
	@Override
	protected Handler getHandler() {
		return mainHandler;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		// The adapter is marked as swiped only while the user drags. Both idle and settling clear
		// it.
		switch (state) {
		case ViewPager.SCROLL_STATE_IDLE:
			mPageAdapter.setSwiped(false,"MainPagerActivity.onPageScrollStateChanged(SCROLL_STATE_IDLE)");
			break;
		case ViewPager.SCROLL_STATE_DRAGGING:
			mPageAdapter.setSwiped(true, "MainPagerActivity.onPageScrollStateChanged(SCROLL_STATE_DRAGGING)");
			break;		
		case ViewPager.SCROLL_STATE_SETTLING:
			mPageAdapter.setSwiped(false, "MainPagerActivity.onPageScrollStateChanged(SCROLL_STATE_SETTLING)");
			break;
		default: 
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Only movement of the current page matters. An offset of 0 px means it has come to rest,
		// so its top layer gets focus; any other offset, such as 120 px, takes focus away and
		// marks the page swiped.
		if (position == this.getCurrentPage()) {
			if (positionOffsetPixels==0)
			{
				mPageAdapter.notifyLastLayerOnPageAboutFocusReceived(getCurrentPage(), false,"MainPagerActivity.onPageScrolled("+position+",0)");
				mPageAdapter.setSwiped(false,"MainPagerActivity.onPageScrolled("+position+",0)");
			} else {
				mPageAdapter.notifyLastLayerOnPageAboutFocusLost(getCurrentPage(), false,"MainPagerActivity.onPageScrolled("+position+","+positionOffsetPixels+")");
				mPageAdapter.setSwiped(true,"MainPagerActivity.onPageScrolled("+position+","+positionOffsetPixels+")");
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
	}

	public void onDialogsHidden() {
	}

	public void onDialogsShown() {
	}
	
    public void onClickForEnableDebugLog() {
      // On the tap where the counter reaches TAPS_NEEDED_TO_ENABLE_LOG, basic logging starts and
      // the time is stored. On the tap reaching TAPS_NEEDED_TO_ENABLE_DETAILED_LOG, full logging
      // starts only inside the time window; a late tap moves the counter past that value and
      // cannot trigger it again.
      if (mDebugClickCounter<=Constants.TAPS_NEEDED_TO_ENABLE_DETAILED_LOG)
        mDebugClickCounter++;
      if (mDebugClickCounter == Constants.TAPS_NEEDED_TO_ENABLE_LOG) {	
        FileLogger.setLogEnabled(true);
        showError(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_LOG_ENABLED));
        mLastDebugLevelChangeTime = System.currentTimeMillis();				
      } else if (mDebugClickCounter == Constants.TAPS_NEEDED_TO_ENABLE_DETAILED_LOG && System.currentTimeMillis() < mLastDebugLevelChangeTime + Constants.TIME_FOR_ENABLE_DETAILED_LOG_AFTER_LOG) {
        FileLogger.setFullLogEnabled(true);
        if (Controller.getInstance().getAndroidVersion()>=Build.VERSION_CODES.HONEYCOMB)
          invalidateOptionsMenu();
        handleError(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_DETAILED_LOG_ENABLED));			
      }
    }
    
    /**
     * Refreshes the menu only when the Controller reports an action bar; the caller has already
     * checked for Honeycomb.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void invalidateOptionsMenu() {
      if (Controller.getInstance().hasActionBar()) {
        getActivity().invalidateOptionsMenu();
      }
    }
}
