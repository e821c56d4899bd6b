/*
 * Runs the login screen in one of two ways: it replays stored site credentials through a
 * background CLSTask, or it shows the login web page in an embedded WebView4CLS and hands the
 * resulting session id to that task. A single int state field, saved across recreation together
 * with the last orientation and locale string, decides whether focus or a reload starts a new
 * attempt. reload and load pick one of three login paths. The web view reports page events back
 * through handleLoadStart, handleLoadProgress and handleLoadResult, and the task reports back
 * through onTaskSuccess, onTaskFailed, onTaskUpdate and onProgressCancel; failures and cancels
 * return to the waiting state and reload. On tablet layouts updateToConfiguration sizes the web
 * view as a framed box instead of filling the screen.
 */
package com.mivilin.ignition.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivilin.ignition.android.Constants;
import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.guardian.GuardianInterface;
import com.mivilin.ignition.android.net.ConnectionController;
import com.mivilin.ignition.android.net.IgnitionLib;
import com.mivilin.ignition.android.net.NetUtil;
import com.mivilin.ignition.android.net.asynctask.BaseAsyncTask;
import com.mivilin.ignition.android.net.asynctask.CLSTask;
import com.mivilin.ignition.android.net.asynctask.ITaskListener;
import com.mivilin.ignition.android.preference.ComputerList;
import com.mivilin.ignition.android.preference.LMIPrefs;
import com.mivilin.ignition.android.ui.component.WebView4CLS;
import com.mivilin.ignition.android.ui.dialog.NotificationConfirmData;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import java.util.Locale;

/**
 * Acts as its own click, key, progress-cancel and task listener, so every callback works on the
 * same state field and lastCLSTask. The fragment's tag is handed to the web view, the task and the
 * progress bar calls as an identifier.
 */
public class FragmentCLS extends CustomFragmentWithAutoKeyboardHandling
        implements View.OnClickListener, IDialogFragmentProgressListener, ITaskListener, View.OnKeyListener {

    public static final boolean RELOAD_ON_CONFIG_CHANGE = false;

    /**
     * Debug and info lines below are written only when FileLogger.FULL_LOG_ENABLED is set; the
     * measuring error in updateToConfiguration is logged unconditionally.
     */
    private static FileLogger.Logger logger = FileLogger.getLogger(FragmentCLS.class.getSimpleName());

    /**
     * Bundle keys under which onSaveInstanceState stores state, last_orientation and
     * lastLocaleString, and onCreate reads them back; a missing key leaves the field at its
     * default.
     */
    private static final String KEYNAME_CLS_STATE = "cls_state";
    private static final String KEYNAME_CLS_LO = "cls_lastOrientation";
    private static final String KEYNAME_CLS_LLS = "cls_lastLocaleString";
    /**
     * The state values are ordered: onCreateView shows the web view for any state of
     * STATE_WAITING_FOR_CREDENTIALS or higher, and shows the retry layout only for this value.
     */
    private static final int STATE_NO_NET_ALERT = 0;
    /**
     * Set after a page without a session id loads, after errors, and after cancelled or failed
     * tasks; in this state onFocusReceived reloads only if the site host or the locale no longer
     * matches.
     */
    private static final int STATE_WAITING_FOR_CREDENTIALS = 1;
    /**
     * A login attempt is running; reload ignores every request in this state, so a second attempt
     * cannot start on top of the first. Callers that must reload set another state first.
     */
    private static final int STATE_LOGGING_IN_CLS_PART_ONLY = 2;
    /**
     * Reached once the web page delivered a session id; handleLoadResult checks it so the session
     * id is passed on only once.
     */
    private static final int STATE_LOGGED_IN_OR_WAITING_FOR_EXTRA_SECURITY_OR_PERSONAL_PASSWORD = 3;
    /**
     * Makes onFocusReceived post a full reload; onCreateView falls back to it for every state
     * except the two logging-in states.
     */
    private static final int STATE_UNKNOWN = -1;

    /**
     * Current step of the login flow, one of the STATE_ constants; it survives recreation through
     * KEYNAME_CLS_STATE.
     */
    private int state = STATE_UNKNOWN;
    private int last_orientation = -1;
    /**
     * Locale string the login page was last requested in; onFocusReceived reloads when
     * getLocaleString no longer equals it, and a null value always counts as different.
     */
    private String lastLocaleString = null;
    /**
     * When true, the reload posted for STATE_UNKNOWN also clears the remembered autologin, so the
     * login page is shown instead of stored credentials being replayed.
     */
    private boolean stay_on_site_login;
    /**
     * Kept from onCreateOptionsMenu so updateToConfiguration can clear it on older versions; null
     * until the menu is created.
     */
    private Menu menu;

    private FrameLayout clsContent = null;
    private LinearLayout clsWebPart = null;
    private WebView4CLS webView = null;
    private LinearLayout webViewBorder = null;
    private LinearLayout noNetLayout = null;
    private Button tryAgainButton = null;

    /**
     * The one login task, reused by the next load while it exists. Success, failure and cancel set
     * it to null, so the following load creates a fresh CLSTask with this fragment's tag.
     */
    private CLSTask lastCLSTask = null;

    /**
     * Created in onCreate on the thread running the fragment callbacks; used to defer reloads and
     * resizes until the current callback has returned.
     */
    Handler handler = null;
    
    /** the width of the webpage component on iPad (in dpi) */
    private static final int   WEBVIEW_WIDTH_ON_IPAD = 460;
    /** the minimum height of the webpage component on iPad (in dpi) */
    private static final int   WEBVIEW_MIN_HEIGHT_ON_IPAD = 405;
    /** The 80% rate of the display size for scaling down the size if that is bigger than it */
    private static final float WEBVIEW_MAX_FILL_RATE = 0.8f;
    /** Empirical scale factor value */
    private static final float WEBVIEW_EMPIRIC_SCALE = 0.8f;

    /** Marks whether the progress bar is suppressed while the next page of the login site is loading */
    private boolean suppress_progress_on_next_page_loading;

    /**
     * Reads the start options and the restored fields before any view exists; onCreateView relies
     * on state already being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stay_on_site_login = false;
        Bundle args = getArguments();
        if (args != null) {
            // With arguments present but no such key the flag defaults to true; without any
            // arguments it stays false.
            stay_on_site_login = args.getBoolean("isStayOnSiteLogin", true);    // true by default
        }
        // a cancelled progress bar is handled like a stay on site login
        boolean progress_bar_cancelled = false;
        if (savedInstanceState != null) {
            progress_bar_cancelled = savedInstanceState.getBoolean("isCancelledProgressBar", false);
        }
        // Example: the arguments say false but the saved bundle says the progress bar was
        // cancelled, so the flag becomes true and the next unknown-state reload clears autologin.
        if (stay_on_site_login || progress_bar_cancelled) {
            stay_on_site_login = true; //to cover case when the progress of the user login was cancelled
        }
        // A missing key means a fresh start, so state is STATE_UNKNOWN and the first accepted
        // focus loads the page.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEYNAME_CLS_STATE)) {
            state = savedInstanceState.getInt(KEYNAME_CLS_STATE);
        } else {
            state = STATE_UNKNOWN;
        }
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEYNAME_CLS_LO)) {
            last_orientation = savedInstanceState.getInt(KEYNAME_CLS_LO);
        }
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEYNAME_CLS_LLS)) {
            lastLocaleString = savedInstanceState.getString(KEYNAME_CLS_LLS);
        }

        // Without this, onCreateOptionsMenu is not called and the settings and help items never
        // appear.
        setHasOptionsMenu(true);
        handler = new Handler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Height of clsWebPart from the last layout change, or -1 before any change;
     * updateToConfiguration prefers it over clsContent.getHeight().
     */
    private volatile int last_layout_height = -1;

    /**
     * Binds the views, applies the restored state to their visibility and sizes the web view once.
     * It then resets any state that does not mean a running or finished login.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cls, container, false);

        clsContent = (FrameLayout) rootView.findViewById(R.id.cls_content);
        clsWebPart = (LinearLayout) rootView.findViewById(R.id.cls_webpart);
        // Layout-change listeners only exist from API 11; older devices are resized only from here
        // and from the delayed call in handleLoadResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {  // Android 3.0+
            clsWebPart.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    final int height = bottom - top;
                    // Only the height is compared, because that is the value updateToConfiguration
                    // reads. An equal height is ignored, so the relayout requested by the resize
                    // triggers another resize only if the height really changed.
                    if (last_layout_height != height) {
                        last_layout_height = height;
                        // Posted instead of called directly, so the new layout params are applied
                        // after the current layout pass finishes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateToConfiguration();
                            }
                        });
                    }
                }
            });
        }

        View header = rootView.findViewById(R.id.headerForNoActionBarDevices);
        // The header exists only in some layouts; on devices with an action bar it is hidden,
        // otherwise its help image and logo are wired to onClick.
        if (header != null) {
            //hide help as img on header when the help is at the up-right 
            //corner in Action Bar (ICS+ now) 
            if (Controller.getInstance().hasActionBar()) {
                header.setVisibility(View.GONE);
            } else {
                View imgHelp = rootView.findViewById(R.id.imgSiteLoginScreenHelp);
                imgHelp.setOnClickListener(this);
                View imgLogo = rootView.findViewById(R.id.imgSiteLoginScreenLmiLogo);
                imgLogo.setOnClickListener(this);
            }
        }

        webView = (WebView4CLS) rootView.findViewById(R.id.cls_webview);
        // The web view gets the same fragment tag that CLSTask receives in load.
        webView.setParentFragmentTag(this.getTag());
        // State was restored in onCreate: any state from STATE_WAITING_FOR_CREDENTIALS upward
        // shows the web view, lower ones hide it. The border then copies the web view's
        // visibility.
        webView.setVisibility(state >= STATE_WAITING_FOR_CREDENTIALS ? View.VISIBLE : View.INVISIBLE);
        webView.setOnKeyListener(this);
        webViewBorder = (LinearLayout) rootView.findViewById(R.id.cls_webview_border);
        webViewBorder.setVisibility(webView.getVisibility());

        noNetLayout = (LinearLayout) rootView.findViewById(R.id.cls_no_net_alert);
        // Retry layout with a localized message and button text; the button reloads without
        // clearing autologin.
        noNetLayout.setVisibility(state == STATE_NO_NET_ALERT ? View.VISIBLE : View.INVISIBLE);
        TextView noNetText = (TextView) rootView.findViewById(R.id.cls_no_net_text);
        noNetText.setText(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_UNREACHABLE_MESSAGE));
        tryAgainButton = (Button) rootView.findViewById(R.id.cls_retry_button);
        tryAgainButton.setOnClickListener(this);
        tryAgainButton.setText(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_UNREACHABLE_RETRY));

        // Sized once here; the layout listener and handleLoadResult resize again once the heights
        // and the page content are known.
        updateToConfiguration();

        // The page content is not restored, so any state other than a running or finished login is
        // reset to make onFocusReceived load the page again.
        if ((state != STATE_LOGGING_IN_CLS_PART_ONLY)
                && (state != STATE_LOGGED_IN_OR_WAITING_FOR_EXTRA_SECURITY_OR_PERSONAL_PASSWORD)) {
            //force reloading
            state = STATE_UNKNOWN;
        }

        return rootView;
    }

    /**
     * Inflates the action-bar or the classic menu variant, keeps the menu for
     * updateToConfiguration and localizes the settings and help titles; an item missing from a
     * variant is skipped. Any exception goes to GuardianInterface instead of breaking menu
     * creation.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        try {
            // Add the custom action bar menu items from here
            if (Controller.getInstance().hasActionBar()) {
                inflater.inflate(R.menu.siteloginmenu_actionbar, menu);
            } else {
                inflater.inflate(R.menu.siteloginmenu, menu);
            }
            this.menu = menu;
            MenuItem mi = menu.findItem(R.id.host_list_menu_item_settings);
            if (mi != null) {
                mi.setTitle(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_SETTINGS));
            }
            mi = menu.findItem(R.id.host_list_menu_item_help);
            if (mi != null) {
                mi.setTitle(Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_HELP));
            }
            super.onCreateOptionsMenu(menu, inflater);
        } catch (Exception e) {
            GuardianInterface.handleException(e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stores the three fields that onCreate reads back; lastLocaleString may be null and is then
     * restored as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEYNAME_CLS_STATE, state);
        outState.putInt(KEYNAME_CLS_LO, last_orientation);
        outState.putString(KEYNAME_CLS_LLS, lastLocaleString);
    }

    /**
     * Only records the new orientation in last_orientation; the web view is resized on height
     * changes through the layout-change listener.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int new_orientation = newConfig.orientation;
        if (last_orientation != new_orientation) {
            last_orientation = new_orientation;
            if (isInited()) {
            }
        }
    }

    /**
     * Overload that uses the fragment's current resource configuration.
     */
    public void updateToConfiguration() {
        updateToConfiguration(getResources().getConfiguration());
    }

    /**
     * Chooses between a full-screen web view and a centered, framed box of computed size, then
     * applies the layout params. Full screen is the default and is kept on non-tablet layouts,
     * when the screen is too narrow, or when an exception is thrown before that decision. Does
     * nothing until onCreateView has bound clsContent and webView.
     */
    @SuppressLint("NewApi")
    public void updateToConfiguration(Configuration newConfig) {
        if ((clsContent != null) && (webView != null)) {
            boolean use_full_screen_webview = true;
            int target_width = WEBVIEW_WIDTH_ON_IPAD;
            int target_height = WEBVIEW_MIN_HEIGHT_ON_IPAD;
            int border_padding = 5;

            // With an action bar the options menu is rebuilt on every resize; below JELLY_BEAN_MR1
            // the held menu is cleared before the rebuild.
            if (Controller.getInstance().hasActionBar()) {
                if (menu != null) {
                    //fix android version only for 4.2.2 and lowest
                    if (Controller.getInstance().getAndroidVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        menu.clear();
                    }
                }
                getActivity().invalidateOptionsMenu();
            }

            //we just have to calc the size of webview on a bigger screen device (iPad, tablet)
            if (Controller.getInstance().isTabletLayoutEnabled()) {
                try {
                    WindowManager wm = (WindowManager) Controller.getInstance()
                            .getMainPagerActivity().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    // Example: density 2.0 gives 2.0 * 160 / 130 * 0.8 ≈ 2.4615, so target_width =
                    // round(460 * 2.4615) = 1132 px and border_padding = round(5 * 2.0) = 10 px.
                    float scale_factor = metrics.density * 160f / 130f * WEBVIEW_EMPIRIC_SCALE;
                    target_width = Math.round(WEBVIEW_WIDTH_ON_IPAD * scale_factor);
                    border_padding = Math.round(border_padding * metrics.density);
                    // Width comes from the display. Height comes from the last layout of the web
                    // part, else from clsContent, else from the display when clsContent has no
                    // height yet.
                    int sw = display.getWidth();
                    int sh = (last_layout_height != -1) ? last_layout_height : clsContent.getHeight();
                    if (sh == 0) {  //if it calls during the layout is being created before onResume() is invoked
                        sh = display.getHeight();
                    }
                    // The box is used only if it fits into 80% of the display width. A 1600 px
                    // wide display gives 1280 >= 1132, so the framed box is chosen; 1280 px gives
                    // 1024 < 1132 and full screen.
                    use_full_screen_webview = (sw * WEBVIEW_MAX_FILL_RATE) < target_width;
                    if (!use_full_screen_webview) {
                        // Height range: min is the scaled 405 and max is 80% of the available
                        // height, raised to min if smaller. Example with scale 2.4615 and sh =
                        // 1200: min = 997, and max = 960 is raised to 997.
                        int min_height = Math.round(WEBVIEW_MIN_HEIGHT_ON_IPAD * scale_factor);
                        int max_height = Math.round(sh * WEBVIEW_MAX_FILL_RATE);
                        if (max_height < min_height) {
                            max_height = min_height;
                        }
                        // Content height is the larger of the view's own value and the
                        // script-measured one, converted to pixels with the density and padded;
                        // e.g. 300 * 2.0 + 0 padding = 600.
                        int content_height = Math.max(webView.getContentHeight(), webView.getContentHeightByJavaScript());
                        content_height = Math.round(content_height * metrics.density);
                        content_height += (webView.getPaddingTop() + webView.getPaddingBottom());
                        if (FileLogger.FULL_LOG_ENABLED) {
                            logger.d("Content height by the webview is: " + content_height);
                        }
                        // Clamps to [min, max]. Since max was already raised to at least min, the
                        // second condition holds whenever the first does. In the example, 600 <
                        // 997 gives target_height = 997.
                        if ((content_height < min_height) && (min_height <= max_height)) {
                            if (FileLogger.FULL_LOG_ENABLED) {
                                logger.d("We use the minimum height: " + min_height);
                            }
                            target_height = min_height;
                        } else if (content_height > max_height) {
                            if (FileLogger.FULL_LOG_ENABLED) {
                                logger.d("We use the maximum height: " + max_height);
                            }
                            target_height = max_height;
                        } else {
                            if (FileLogger.FULL_LOG_ENABLED) {
                                logger.d("We use this content height.");
                            }
                            target_height = content_height;
                        }
                    }
                } catch (Exception ex) {
                    // Measuring errors are only logged; the layout params below are still applied
                    // with whatever values were set before the exception.
                    logger.e("Error during measuring screen dimensions and calculate size for the webview: " + ex.toString());
                }
            }
            if (use_full_screen_webview) {
                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // A 0 x 0 border hides the frame while the web view fills its parent.
                webViewBorder.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            } else {
                // The border surrounds the web view by border_padding on every side; with the
                // worked numbers the web view is 1132 x 997 and the border 1152 x 1017.
                webView.setLayoutParams(new LinearLayout.LayoutParams(target_width, target_height));
                webViewBorder.setLayoutParams(new LinearLayout.LayoutParams(target_width + (2 * border_padding), target_height + (2 * border_padding)));
            }
            // Requests a new layout pass and a redraw so the new params take effect.
            clsContent.requestLayout();
            clsContent.invalidate();
        }
    }

    /**
     * Acts only when the superclass accepted the focus and the main pager activity exists and is
     * not finished. Reloads are posted, so they run after this callback returns.
     */
    @Override
    public boolean onFocusReceived(String reason) {
        boolean result = super.onFocusReceived(reason);
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("onFocusReceived - reason: " + reason + " STATE: " + state);
        }
        if (result && (Controller.getInstance().getMainPagerActivity() != null)
                && !Controller.getInstance().getMainPagerActivity().isFinished()) {
            if (state == STATE_UNKNOWN) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unknown state: full load with progress shown; stay_on_site_login decides
                        // whether autologin is cleared first.
                        reload(stay_on_site_login, true, false, "State is unknown.");
                    }
                });
            } else if (state == STATE_WAITING_FOR_CREDENTIALS) {
                String urlShouldStart = removeHttpOrHttps(getMainSiteHost());
                if (!urlShouldStart.endsWith("/") && !urlShouldStart.endsWith("\\")) {
                    urlShouldStart += "/";
                }
                urlShouldStart = filterUrlForTotalDebug(urlShouldStart);
                String lastUrlLoaded = removeHttpOrHttps(webView.getLastLoadedStartURL());
                String localeStringShouldBe = getLocaleString();
                // Reloads when the page came from another host or the language changed; a null
                // last URL alone does not trigger a reload.
                if (((lastUrlLoaded != null) && !lastUrlLoaded.startsWith(urlShouldStart)) // webpage is not matching with currently needed
                        || !localeStringShouldBe.equals(lastLocaleString) // if webpage language and expected language are not matching
                        ) {
                    // A page still loading is left alone. The locale is recorded before posting,
                    // so repeated focus events do not queue more reloads.
                    if (!webView.isLoading()) {
                        lastLocaleString = localeStringShouldBe;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clears autologin, so the page is shown again instead of stored
                                // credentials being replayed.
                                reload(true, true, false, "Locale changed.");
                            }
                        });
                    }
                }
            }
        }
        return result;
    }

    /**
     * Handles the home item (the real screen's debug-log click), settings and help. It returns
     * true only for these three ids; any other item returns false to the framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
        case android.R.id.home:
        	FragmentActivity act = getActivity();
        	// Only a MainPagerProxy host offers getRealScreen; with any other host nothing
        	// happens, but the item still counts as handled.
        	if (act instanceof MainPagerProxy){
	            ((MainPagerProxy)getActivity()).getRealScreen().onClickForEnableDebugLog();
        	}
            res = true;
            break;
        case R.id.host_list_menu_item_settings:
            showMainSettings();
            res = true;
            break;
        case R.id.host_list_menu_item_help:
            Controller.getInstance().getMainPagerActivity().showAbout();
            res = true;
            break;
        default:
            break;
        }
        return res;
    }

	/**
	 * Sends header image clicks to the real screen of a MainPagerProxy host and the retry button
	 * to reload; retry keeps the remembered autologin and shows progress.
	 */
	@Override
	public void onClick(View v) {
		FragmentActivity act = getActivity();
        switch (v.getId()) {
        case R.id.imgSiteLoginScreenHelp:
        	if (act instanceof MainPagerProxy) {
	            ((MainPagerProxy) act).getRealScreen().showAbout();
        	}
        	break;
        case R.id.imgSiteLoginScreenLmiLogo:
        	if (act instanceof MainPagerProxy){
	            ((MainPagerProxy)getActivity()).getRealScreen().onClickForEnableDebugLog();
        	}
        	break;
        case R.id.cls_retry_button:
            reload(false, true, false, "User pressed retry button.");
            break;
        default:
            break;
        }
	}

    /**
     * Only Back is handled, and only on events that are not ACTION_DOWN, so the down event always
     * passes through unhandled.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean result = false;
        boolean handled = false;
        // React only when the key is not being pressed down
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // If the webView can go back and it is not loading, and it has
                // no error screen,
                // we can make our own "go back" thing, OK)
                //
                // On the other hand, if it is loading or there are errors come
                // from recent activity, the key is left unhandled
                String lastFinallyLoadedURL = webView.getLastFinallyLoadedURL();
                // URL the web view ends on when starting from the URL a fresh load would request.
                // If it equals the current final URL (ignoring case and parameter order),
                // restarting would show the same page, so Back is left unhandled.
                String urlWillBeLoadedFinally = webView.getLastFinallyLoadedURLForStartURL(getURLWillBeLoaded());
                boolean same_content_expected = false;
                if ((lastFinallyLoadedURL != null) && (urlWillBeLoadedFinally != null)) {
                    same_content_expected
                            = NetUtil.areSameURLsWithParametersInDifferentOrder(
                                    lastFinallyLoadedURL.toLowerCase(),
                                    urlWillBeLoadedFinally.toLowerCase());
                }
                // Restarts the login page from scratch instead of moving back in history; reload
                // keeps autologin, and returning true consumes the key.
                if (!webView.isLoading() && webView.canGoBack() && !same_content_expected) {
                    webView.resetCLS(getMainSiteHost());
                    reload(false, true, false,
                            "User pressed Back.");
                    handled = true;
                }
                break;
            default:
                break;
            }
            result = handled;
        }
        return result;
    }

    /**
     * Does nothing before onCreateView has bound webView.
     */
    public void stopLoading() {
        if (webView != null) {
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.d("stopLoading()");
            }
            webView.stopLoading();
        }
    }

    /**
     * Dismisses the settings dialog registered under the tag dlgMainSettings, if there is one.
     */
    public void hideMainSettings() {
        Fragment dlgMainSettings = getActivity().getSupportFragmentManager().findFragmentByTag("dlgMainSettings");
        if (dlgMainSettings != null) {
            ((DialogFragment)dlgMainSettings).dismiss();
        }

    }
    
    /**
     * Dismisses any dialog under the same tag before showing a new one, so a repeated tap replaces
     * the open dialog instead of stacking a second one.
     */
    public void showMainSettings() {
        Fragment dlgMainSettings = getActivity().getSupportFragmentManager().findFragmentByTag("dlgMainSettings");
        if (dlgMainSettings != null) {
            ((DialogFragment)dlgMainSettings).dismiss();
        }
        new DialogFragmentMainSettings().show(getActivity().getSupportFragmentManager(), "dlgMainSettings");
    }

    /**
     * With loginremember off, load skips both the ticket path and the stored-password path and
     * shows the login page; the ticket itself is deleted as well.
     */
    private void clearAutologin() {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("ClearAutologin. Delete site password ticket.");
        }
        Controller.getInstance().setPreference("loginremember", false);
        Controller.getInstance().removePreference("loginpassticket");
    }

    /**
     * Entry point for every reload in this class. The whole request, including clearing of
     * autologin, is ignored while STATE_LOGGING_IN_CLS_PART_ONLY is set; reason is only logged.
     */
    public void reload(boolean _clear_autologin, boolean _show_progress, boolean _force_remove_webview, String reason) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("Reload - clearAoutoLogin: " + _clear_autologin + " showProgress: " + _show_progress
                    + " forceRemoveWebView: " + _force_remove_webview
                    + " reason: " + reason);
        }
        if (state != STATE_LOGGING_IN_CLS_PART_ONLY) {
            if (_clear_autologin) {
                clearAutologin();
            }
            load(_show_progress, _force_remove_webview, reason);
        }
    }

    /**
     * Rebuilds, from the current preferences, the same URL that load requests on the page path;
     * onKey compares against it.
     */
    private String getURLWillBeLoaded() {
        String email = (String) Controller.getInstance().getPreference("loginname");
        boolean force_captcha = (Boolean) Controller.getInstance().getPreference("CLSForceCaptcha");
        return buildServerQueryStringForLogin(email, force_captcha);
    }

    /**
     * Once the network check passes, picks one of three paths: replay the stored password ticket,
     * replay an in-memory password, or load the login page. The state becomes
     * STATE_LOGGING_IN_CLS_PART_ONLY before any of them, so reload is blocked until a result
     * arrives.
     */
    private void load(boolean _show_progress, boolean _force_remove_webview, String reason) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.i("(Re)loading CLS content. Reason: " + reason);
        }
        boolean is_network_available_now = NetUtil.checkNetworkConnectionAndShowSettings(Controller.getInstance().getApplicationContext());
        // A forced removal of the web view takes the same branch as having no network: the web
        // view is hidden and the retry layout shown.
        if (is_network_available_now && !_force_remove_webview) {
            noNetLayout.setVisibility(View.INVISIBLE);
            // Reuses a task left from an unfinished attempt; the task is registered with the
            // connection controller so the callbacks can look it up by ID.
            if (lastCLSTask == null) {
                lastCLSTask = new CLSTask(getTag());
            }
            Controller controller = Controller.getInstance();
            ConnectionController connectionController = controller.getConnectionController();
            connectionController.storeActiveTask(lastCLSTask);
            state = STATE_LOGGING_IN_CLS_PART_ONLY;
            boolean new_flow = true;
            boolean isSiteRemembered = (Boolean) Controller.getInstance().getPreference("loginremember");
            String passwordTicket = (String) Controller.getInstance().getPreference("loginpassticket");
            String email = (String) Controller.getInstance().getPreference("loginname");
            // The ticket path comes first and needs remember on plus a non-empty email and ticket.
            // Example: remember on, email set, empty ticket and an in-memory password present
            // leads to the password path instead.
            if (isSiteRemembered
                    && ((email != null) && (email.length() > 0))
                    && ((passwordTicket != null) && (passwordTicket.length() > 0))) {
                passEmailAndPasswordTicketToNativeLib(email, null, passwordTicket, _show_progress);
                new_flow = false;
            }
            if (new_flow && isSiteRemembered && ((email != null) && (email.length() > 0))) {
                // Have we already the password in memory?
                String siteLoginPass = (String) controller.getPreference("loginpassword");
                // A stored password starting with '!' is not replayed, and the flow falls through
                // to the page.
                if ((siteLoginPass != null)
                        && (siteLoginPass.length() > 0)
                        && (siteLoginPass.charAt(0) != '!')) {
                    passEmailAndPasswordTicketToNativeLib(email, siteLoginPass, null, _show_progress);
                    new_flow = false;
                }
            }
            // Page path: the web view is shown, the locale is recorded for onFocusReceived, and
            // page-load progress is suppressed when the caller asked for no progress.
            if (new_flow) {
                webView.setVisibility(View.VISIBLE);
                webViewBorder.setVisibility(View.VISIBLE);
                lastLocaleString = getLocaleString();
                // in stay-on-site the progress bar is shown as the progress of the login
                // not as the progress of loading the source code of the CLS website
                suppress_progress_on_next_page_loading = !_show_progress;
                connectionController.reInitializeConditionallyForCLSWS();
                //clear all cached resources in webview, reset WebView object state, clear any cookies
                webView.resetCLS(getMainSiteHost());
                boolean force_captcha = (Boolean) Controller.getInstance().getPreference("CLSForceCaptcha");
                webView.loadUrl(buildServerQueryStringForLogin(email, force_captcha));
            }
        } else {
            // Offline: the retry layout replaces the web view and the state ends at
            // STATE_WAITING_FOR_CREDENTIALS, so a later reload is not blocked.
            state = STATE_NO_NET_ALERT;
            webViewBorder.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.INVISIBLE);
            noNetLayout.setVisibility(View.VISIBLE);
            state = STATE_WAITING_FOR_CREDENTIALS;
            lastLocaleString = getLocaleString();
        }
    }

    /**
     * Called when a page starts loading; shows the please-wait bar keyed by the fragment tag and
     * the task ID, unless no task exists or progress is suppressed for this load.
     */
    public void handleLoadStart(String _url) {
        if ((lastCLSTask != null) && !suppress_progress_on_next_page_loading) {
            Controller.getInstance().showLocalProgressBar(false, Constants.DLG_PROGRESS_PLEASE_WAIT, this.getTag(), lastCLSTask.getTaskID());
        }
    }

    /**
     * Progress is set to a fixed 20, not to the page's real load percentage.
     */
    public void handleLoadProgress() {
        if ((lastCLSTask != null) && !suppress_progress_on_next_page_loading) {
            Controller.getInstance().updateLocalProgressBarValue(this.getTag(), lastCLSTask.getTaskID(), 20);
        }
    }

    /**
     * Interprets the result of a page load. The first success with a session id hands over to the
     * native login; a success without one means the page waits for input, unless a message came
     * with it; anything else is an error. Afterwards it may reload.
     */
    public void handleLoadResult(boolean _success, boolean _has_session_id, String _message, boolean _reload,
            final boolean _force_remove_webview) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.d("handleLoadResult - succes: " + _success + " hasSessionID: " + _has_session_id + " message: " + _message + " reload: "
                    + _reload);
        }
        boolean handle_as_error = true;
        // The state check makes the hand-over happen only once, even if further page loads report
        // the session id again.
        if (_success && _has_session_id && (state != STATE_LOGGED_IN_OR_WAITING_FOR_EXTRA_SECURITY_OR_PERSONAL_PASSWORD)) {
            state = STATE_LOGGED_IN_OR_WAITING_FOR_EXTRA_SECURITY_OR_PERSONAL_PASSWORD;
            String email = webView.getParameterOrCookie("email", true);
            String sessionId = webView.getParameterOrCookie("loginsessionid", true);
            String autologinValue = webView.getParameterOrCookie("autologin", true);
            // Autologin counts only for the exact value "1"; it is stored as remembered only when
            // both email and session id are non-empty, otherwise the preference is removed.
            boolean autologin = ((autologinValue != null) && autologinValue.equals("1"));
            String loginParams = webView.getParameterOrCookie("loginparams", false);

            if ((email != null) && (email.length() > 0)) {
                Controller.getInstance().setPreference("loginname", email);
            } else {
                Controller.getInstance().removePreference("loginname");
            }
            if (autologin && ((email != null) && (email.length() > 0)) && ((sessionId != null) && (sessionId.length() > 0))) {
                Controller.getInstance().setPreference("loginremember", autologin);
            } else {
                Controller.getInstance().removePreference("loginremember");
            }
            // The old ticket is dropped because the session id from the page replaces it.
            Controller.getInstance().removePreference("loginpassticket");
            webViewBorder.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.INVISIBLE);
            // Runs the task with the session id; its result arrives in onTaskSuccess or
            // onTaskFailed.
            passSessionIdToNativeLib(email, sessionId, autologin, loginParams, false);
            handle_as_error = false;
        } else if (_success) {
            state = STATE_WAITING_FOR_CREDENTIALS;
            // A page that loaded fine but carries a message is treated as an error and forces a
            // reload.
            handle_as_error = (_message != null) && (_message.length() > 0);
            if (!handle_as_error) {
                if (lastCLSTask != null) {
                    Controller.getInstance().hideLocalProgressBar(this.getTag(), lastCLSTask.getTaskID());
                }
                // This should be done in the next cycle because the WebView_fragment
                // size de-facto is not set up yet despite of this state sets
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateToConfiguration();
                    }
                }, 100);
            } else {
                _reload = true;
            }
            
            // without this the keyboard does not work while focusing edittexts on the webview on older devices
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
                webView.setFocusable(true);
                webView.requestFocus(View.FOCUS_BACKWARD);
            }
        }
        // Error path: the progress bar is hidden, the state goes back to waiting, and any
        // non-empty message is passed to Controller.handleError.
        if (handle_as_error) {
            state = STATE_WAITING_FOR_CREDENTIALS;
            if (lastCLSTask != null) {
                Controller.getInstance().hideLocalProgressBar(this.getTag(), lastCLSTask.getTaskID());
            }
            if ((_message != null) && (_message.length() > 0)) {
                Controller.getInstance().handleError(_message);
            }
        } else {
            // we`ve finished the CLSloading
            suppress_progress_on_next_page_loading = false;
        }
        if (_success) {
            // We don`t need to force again the captcha, so remove it from prefs
            Controller.getInstance().setPreference("CLSForceCaptcha", false);
        }
        // The reload clears autologin and shows no progress. If the web view has no history,
        // removal is forced, which shows the retry layout instead of loading the page again.
        if (_reload) {
            reload(true, false, _force_remove_webview || !webView.canGoBack(), "handleLoadResult() says we have to do it");
        }
    }

    /**
     * At each call in load exactly one of _password and _passwordTicket is non-null. It needs
     * lastCLSTask, which load sets just before, and fills the site credentials with no session id
     * and remember on before running the task.
     */
    private void passEmailAndPasswordTicketToNativeLib(String _email, String _password, String _passwordTicket, boolean _show_progress) {
        if (_show_progress) {
            Controller.getInstance().showLocalProgressBar(
                    false, Constants.DLG_PROGRESS_PLEASE_WAIT, this.getTag(), lastCLSTask.getTaskID());
        }
        Controller controller = Controller.getInstance();
        ConnectionController connectionController = controller.getConnectionController();
        connectionController.reInitializeConditionallyForCLSAPI();
        if (connectionController != null) {
            connectionController.setSiteUserName(_email);
            connectionController.setSiteSessionId(null);
            connectionController.setSiteUserPassword(_password);
            connectionController.setSitePasswordTicket(_passwordTicket);
            connectionController.setLoginRemember(true);
        }
        lastCLSTask.execute();
    }

    /**
     * Counterpart for the page path: password and ticket are cleared, and the session id,
     * autologin flag and login params from the page are set before lastCLSTask runs.
     */
    private void passSessionIdToNativeLib(String _email, String _sessionId, boolean _autologin, String _loginParams, boolean _show_progress) {
        if(FileLogger.FULL_LOG_ENABLED) {
            logger.i("Login session ID received: " + (_sessionId != null));
        }
        if (_show_progress) {
            Controller.getInstance().showLocalProgressBar(
                    false, Constants.DLG_PROGRESS_PLEASE_WAIT, this.getTag(), lastCLSTask.getTaskID());
        }
        Controller controller = Controller.getInstance();
        ConnectionController connectionController = controller.getConnectionController();
        connectionController.reInitializeConditionallyForCLSAPI();
        if (connectionController != null) {
            connectionController.setSiteUserName(_email);
            connectionController.setSiteSessionId(_sessionId);
            connectionController.setSiteUserPassword(null);
            connectionController.setSitePasswordTicket(null);
            connectionController.setLoginRemember(_autologin);
            connectionController.setLoginParams(_loginParams);
        }
        lastCLSTask.execute();
    }

    /**
     * Runs when the progress dialog is cancelled. The task is looked up by ID, falling back to
     * lastCLSTask when the IDs match, then cancelled, unregistered and forgotten. The state is set
     * first because reload would otherwise be ignored; nothing happens without a connection
     * controller.
     */
    @Override
    public void onProgressCancel(long _referenceID) {
        Controller controller = Controller.getInstance();
        ConnectionController cc = controller.getConnectionController();
        if (cc != null) {
            BaseAsyncTask task = cc.getActiveTask(_referenceID);
            if ((task == null) && (lastCLSTask != null) && (lastCLSTask.getTaskID() == _referenceID)) {
                task = lastCLSTask;
            }
            controller.hideLocalProgressBar(this.getTag(), _referenceID);
            if (task != null) {
                task.performCancel(true);
            }
            cc.removeActiveTask(task);
            lastCLSTask = null;
            state = STATE_WAITING_FOR_CREDENTIALS;
            reload(true, false, false, "Previous progress cancelled.");
        }
    }

    /**
     * Finishes a login when the params are [Long profileID, ComputerList]. Any other shape only
     * hides the progress bar and drops the task.
     */
    @Override
    public void onTaskSuccess(long _referenceID, Object... _params) {
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.i("onTaskSuccess(" + _referenceID + ", " + _params + ")");
        }
        Controller controller = Controller.getInstance();
        ConnectionController connectionController = (controller != null) ? controller.getConnectionController() : null;
        BaseAsyncTask activeTask = (connectionController != null) ? connectionController.getActiveTask(_referenceID) : null;
        if ((activeTask == null) && (lastCLSTask != null) && (lastCLSTask.getTaskID() == _referenceID)) {
            activeTask = lastCLSTask;
        }
        controller.hideLocalProgressBar(this.getTag(), _referenceID);
        // The casts below assume the first param is a Long and the second a ComputerList.
        if ((activeTask instanceof CLSTask) && (_params != null) && (_params.length == 2)) {
            long profileID = (Long) _params[0];
            ComputerList _computerList = (ComputerList) _params[1];
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.i("onSiteLoginSuccess(profileID: " + profileID + ", computerList:" + _computerList + ")");
            }
            // Marks the connection as connected, records the account email and profile ids, posts
            // TASK_REPLACE_COMPUTERLIST to the UI thread with this tag as parentFragmentTag, then
            // starts periodic pings.
            connectionController.setConnectionState(Constants.CONNECTION_STATE_CONNECTED);
            Controller.getInstance().setPreference("AccountEmail", connectionController.getSiteUserName());
            LMIPrefs.getInstance().addParameter("SelectedProfile", connectionController.getActualProfileId());
            LMIPrefs.getInstance().addParameter("LastValidProfile", profileID);
            FragmentActivity act = getActivity();
            if ((act != null) && (act instanceof MainPagerProxy)) {
                Bundle args = new Bundle();
                args.putString("parentFragmentTag", getTag());
                Controller.getInstance().messageToUIThread(Constants.TASK_REPLACE_COMPUTERLIST, args);
            }
            connectionController.startPeriodicPing();
        }
        // Runs for every result, so the next load creates a new task.
        connectionController.removeActiveTask(activeTask);
        lastCLSTask = null;
    }

    /**
     * Maps the error code in params[0] (0 when absent) to a message, shows it and logs out unless
     * connected. In every case it then returns to waiting and reloads with autologin cleared.
     */
    @Override
    public void onTaskFailed(long _referenceID, Object... _params) {
        // Example: a code of 50 is logged in hex as 0x32.
        long errorCode = ((_params != null) && (_params.length > 0)) ? (Long) _params[0] : 0L;
        if (FileLogger.FULL_LOG_ENABLED) {
            logger.i(String.format("onTaskFailed(" + _referenceID + ", 0x%X)", errorCode));
        }
        Controller controller = Controller.getInstance();
        ConnectionController connectionController = controller.getConnectionController();
        BaseAsyncTask task = (connectionController != null) ? connectionController.getActiveTask(_referenceID) : null;
        if ((task == null) && (lastCLSTask != null) && (lastCLSTask.getTaskID() == _referenceID)) {
            task = lastCLSTask;
        }
        controller.hideLocalProgressBar(this.getTag(), _referenceID);
        boolean remove_task = true;
        String message = null;
        // Code mapping only runs for a CLSTask with at least two params; in that case the stored
        // ticket is removed whatever the code.
        if ((task instanceof CLSTask) && (_params != null) && (_params.length >= 2)) {
            Controller.getInstance().removePreference("loginpassticket");
            String errorDetails = IgnitionLib.getErrorDetails(connectionController.getNativeCCNptr());
            if (FileLogger.FULL_LOG_ENABLED) {
                logger.i(String.format("site login failed with error code: 0x%X", errorCode));
            }
            if (errorDetails == null) {
                errorDetails = "";
            }
            // The cast to int keeps the low 32 bits of the long code, which the negative case
            // label below is matched against.
            switch ((int) errorCode) {
            case 31:
                message = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_INCORRECT_EMAIL_OR_PASSWORD);
                break;
            case 51:
                message = Controller.getInstance().getLocalizationHandler().getRawMessage(200);
                break;
            case 52:
                message = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_ACCOUNT_CLOSED);
                break;
            case 53:
                message = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_ACCOUNT_NOTACTIVE);
                break;
            case 54:
                message = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_ACCOUNT_LOCKED);
                break;
            case 62:
                message = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_INVALID_PASSWORD_TICKET);
                connectionController.clearSiteLoginCredentials();
                break;
            case 50:
                // the details hold the number of remaining attempts
                errorDetails = errorDetails.replace("DETAILS:", "");
                int tryLeft = 0;
                try {
                    tryLeft = Integer.valueOf(errorDetails);
                } catch (NumberFormatException ex) {
                    // NOP
                }
                if (tryLeft == 0) {
                    message = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_INCORRECT_EMAIL_OR_PASSWORD_LAST_TRY);
                } else {
                    message = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_INCORRECT_EMAIL_OR_PASSWORD_MORE_TRY);
                    message = message.replace("%s", "" + tryLeft);
                }
                break;
            case 72:
                message = "Invalid source.";
                break;
            case 55:
                message = "Ignition license required.";
                break;
            case 65:
                controller.showNotification(new NotificationConfirmData(
                        Messages.LMSG_ERROR_DEVICEAUTHFAILED, Constants.TASK_RESET_DEVICEPWTICKET, 
                        0, Messages.LMSG_ERROR_DEVICEAUTHFAILED_RESET, Messages.LMSG_ERROR_DEVICEAUTHFAILED_IGNORE));
                break;
            // These codes produce no message; the logout check below still runs.
            case -1073741821:
            case 56:
            case 57:
            case 61:
            case 500:
                // NO-OP, we dont show any message here
                break;
            // Any other code hides the web view, the border and the retry layout and reports a
            // network error.
            default:
                webViewBorder.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.INVISIBLE);
                noNetLayout.setVisibility(View.INVISIBLE);
                message = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_NETWORK);
                break;
            }
            if (message != null) {
                // A String third param is appended in parentheses, e.g. "message (detail)".
                if ((_params.length >= 3) && (_params[2] != null) && (_params[2] instanceof String)) {
                    message += " (" + _params[2] + ")";
                }
                Controller.getInstance().handleError(message);
            }
            if (connectionController.getConnectionState() != Constants.CONNECTION_STATE_CONNECTED) {
                connectionController.logout(false, true);
            }
        }
        if (remove_task) {
            connectionController.removeActiveTask(task);
            lastCLSTask = null;
        }
        // Set before reload, which would otherwise be ignored while STATE_LOGGING_IN_CLS_PART_ONLY
        // is set.
        state = STATE_WAITING_FOR_CREDENTIALS;
        reload(true, false, false,
                "Previous task failed.");
    }

    /**
     * Forwards task progress to the same progress bar, keyed by the fragment tag and the task ID.
     */
    @Override
    public void onTaskUpdate(long _referenceID, int _progress) {
        Controller.getInstance().updateLocalProgressBarValue(this.getTag(), _referenceID, _progress);
    }

    /* ** helper methods */
    private String getLocaleString() {
        // Detects a missing translation by comparing message 20 in English with the current
        // language; equal or missing text makes a non-English locale fall back. Example: de_DE
        // with equal texts gives en_US, en_GB stays en_GB, and a real translation keeps the device
        // locale.
        String enTestString = Controller.getInstance().getLocalizationHandler().getRawMessage(
                20, "en");
        String translatedTestString = Controller.getInstance().getLocalizationHandler().getRawMessage(
                20);
        String localeString = Locale.getDefault().toString();
        if ((enTestString == null) || (translatedTestString == null)
                || enTestString.equals(translatedTestString)) {
            // if there is no difference between the original and the translated message, the
            // translation is unsuccessful, so that the CLS site has to be in english
            if (!localeString.startsWith("en")) {
                localeString = "en_US";
            }
        }
        return localeString;
    }

    /**
     * Passes the locale in dash form, e.g. en_US becomes en-US, with the autologin option shown
     * and on by default, then filters the URL for debug logging.
     */
    private String buildServerQueryStringForLogin(String _email, boolean _force_captcha) {
        String lang = getLocaleString().replace('_', '-');
        String result = Controller.getInstance().getConnectionController()
                .getCLSLoginURL(_email, false, lang, ConnectionController.CLS_AUTOLOGIN_DISPLAYED_DEFAULTON, _force_captcha);
        return filterUrlForTotalDebug(result);
    }

    /** If total debug logging is enabled and the main site URL is replaced with a debug one,
     * the URL may contain the expression /// (or \\\), so the part starting there is cut off,
     * because that so-exploded URL would be used as a base URL of the loaded source code and
     * later on loading CSS, bundles, etc would be resolved with that base URL
     * @param url the URL to be filtered
     * @return the filtered URL, or the original one if no filtering is needed */
    private String filterUrlForTotalDebug(String url) {
        if (FileLogger.FULL_LOG_ENABLED && (url.contains("///") || url.contains("\\\\\\"))) {
            int index = url.indexOf("///");
            if (index == -1) {
                index = url.indexOf("\\\\\\");
            }
            if (index != -1) {
                url = url.substring(0, index);
            }
        }
        return url;
    }

    /**
     * Current host from the connection controller, used for the prefix check in onFocusReceived
     * and for resetting the web view.
     */
    private String getMainSiteHost() {
        return Controller.getInstance().getConnectionController().getMainSiteHost();
    }

    /** removes the protocol section from the full URL of the login site, returns with null if the
     * identifier String is null - useful to pass Strings possibly having null content
     * @param url the complete URL of the login site
     * @return the identifier String that identifies the site */
    private String removeHttpOrHttps(String url) {
        String result = url;
        if(url == null) {
            result = null;
        } else if (url.toLowerCase().startsWith("https://")) {
            result = url.substring(8);
        } else if (url.toLowerCase().startsWith("http://")) {
            result = url.substring(7);
        }
        return result;
    }

}
