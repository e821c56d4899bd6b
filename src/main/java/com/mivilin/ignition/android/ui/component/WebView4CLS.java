package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.ui.fragment.FragmentCLS;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.messages.Messages;

import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * A special WebView component with ability of catching and saving page loads
 * used by cross login sessions
 * 
 */
public class WebView4CLS extends WebView {

	// ========== constants ==========

	public static final String EMAIL_PARAM_NAME = "email";
	public static final String AUTOLOGIN_PARAM_NAME = "autologin";
	public static final String LOGINPARAMS_PARAM_NAME = "loginparams";
	public static final String ERROR_TICKET_PARAM_NAME = "lmierrorticket";
	public static final String SESSION_ID_PARAM_NAME = "loginsessionid";

	private static final String JAVASCRIPT_CONTENTHEIGHT_PREFIX = "IgnitionAndroidCLSContentHeight=";
	private static final boolean ENABLE_COOKIE_OPERATIONS = false;
	
	private static final String KEYNAME_WV4CLS_PFT = "wv4cls_parentFragmentTag";
	private static final String KEYNAME_WV4CLS_LSU = "wv4cls_lastStartedUrl";
	private static final String KEYNAME_WV4CLS_LSLU = "wv4cls_lastSuccessfullyLoadedUrl";
	private static final String KEYNAME_WV4CLS_L = "wv4cls_loading";
	private static final String KEYNAME_WV4CLS_CH = "wv4cls_contentHeight";
	
	// ========== members ==========

	private String parentFragmentTag = null;
	private String lastLoadedStartURL = null;
	private String lastStartedURL = null;
	private String lastFinallyLoadedURL = null;
	/**
	 * Keys are lower-cased start URLs; values are the URL where that load finally ended.
	 */
	private HashMap<String, String> finallyLoadedURLsForStartedURLs = null;
	/**
	 * Volatile so that isLoading sees the latest value written by the callbacks.
	 */
	private volatile boolean loading = false;
	private int content_height_by_javascript = -1;
	private HashMap<String, String> parsedParamsByIgnitionLib = null;
	
	/**
	 * Default logger object for this class
	 */
	private static FileLogger.Logger logger = FileLogger.getLogger(WebView4CLS.class.getSimpleName());

	// ========== available constructors for objects of this class ==========

	public WebView4CLS(Context _context) {
		super(_context);
		init();
	}

	public WebView4CLS(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
		init();
	}

	public WebView4CLS(Context _context, AttributeSet _attrs, int _defStyle) {
		super(_context, _attrs, _defStyle);
		init();
	}

	public WebView4CLS(Context _context, AttributeSet _attrs, int _defStyle, boolean _privateBrowsing) {
		super(_context, _attrs, _defStyle, _privateBrowsing);
		init();
	}

	// ========== custom internal methods ==========
	
	private void init() {
		
		finallyLoadedURLsForStartedURLs = new HashMap<String, String>();
		parsedParamsByIgnitionLib = new HashMap<String, String>();
		
		setWebViewClient(new WebViewClient4CLS());
		
		setWebChromeClient(new WebChromeClient4CLS());
		
		// CookieManager is a process-wide singleton, so this affects every WebView in the app.
		CookieManager.getInstance().setAcceptCookie(true);
		
		getSettings().setSavePassword(false);
		// Every page load goes to the network, so login redirects are not served from cache.
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setSupportMultipleWindows(false);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	}

	/**
	 * Inner class for logging JavaScript messages and handling popup windows.
	 */
	private class WebChromeClient4CLS extends WebChromeClient {
		
		/**
		 * If some console message comes from JavaScript and full log is enabled, we will log it 
		 */
		@Override
		public void onConsoleMessage(String _message, int _lineNumber, String _sourceID) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("JavaScript console message (line nr.: "+_lineNumber+", sourceID: "+_sourceID+") = "+_message);
		}
		
		/**
		 * If some alert comes from JavaScript and full log is enabled, we will show it 
		 */
		@Override
		public boolean onJsAlert(WebView _view, String _url, String _message, JsResult _result) {
			if(FileLogger.FULL_LOG_ENABLED) {
		    	logger.d("JavaScript alert (from "+_url+") = "+_message);
		    	Controller.getInstance().handleError("JavaScript alert: "+_message);
			}
			
			// The alert must be confirmed so the page's script does not stay blocked. Returning
			// true suppresses the default alert dialog.
			_result.confirm();
			return true;
		}
		
		/**
		 * If a page tries to create new window (popup),
		 * we do not allow it.
		 * But if this event is the result of a user gesture,
		 * then we manually create a temporary webview component
		 * and pass it to sendToTarget() of resultMsg.
		 * This temporary webview remains empty=without any url loaded.
		 */
		@Override
		public boolean onCreateWindow (WebView _view, boolean _dialog, boolean _userGesture, Message _resultMsg) {
			if(_userGesture) {
				WebView temporaryWebView = new WebView(getContext());
				// The request completes only after the transport is sent back. Without this the
				// page's window.open gets no window.
				WebView.WebViewTransport transport = (WebViewTransport) _resultMsg.obj;
				transport.setWebView(temporaryWebView);
				_resultMsg.sendToTarget();
				return true;
			}
			
			// Returning false refuses popups that a page opens without a user gesture.
			return false;
		}
	}

	/**
	 * Inner class for tracking page loads and notifying the parent fragment.
	 */
	private class WebViewClient4CLS extends WebViewClient {

		@Override
		public void doUpdateVisitedHistory(WebView _view, String _url, boolean _isReload) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("doUpdateVisitedHistory(...,"+_url+","+_isReload+")");
			
			super.doUpdateVisitedHistory(_view, _url, _isReload);
		}
		
		@Override
		public void onFormResubmission(WebView _view, Message _dontResend, Message _resend) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("doFormResubmission(...,"+_dontResend+","+_resend+")");
			
			super.onFormResubmission(_view, _dontResend, _resend);
		}

		@Override
		public void onLoadResource(WebView _view, String _url) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("onLoadResource(...,"+_url+")");
			
			super.onLoadResource(_view, _url);
		}
		
		@Override
		public void onPageStarted(WebView _view, String _url, Bitmap _favicon) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("onPageStarted(...,"+_url+",...)");

			// Only the first non-javascript: start of a load sets loading and reports a load
			// start. Redirect hops and script URLs that start while loading is already true only
			// report progress, so lastStartedURL keeps the URL that began the chain.
			if(!loading && !_url.toLowerCase().startsWith("javascript:")) {
				loading = true;
				lastStartedURL = _url;
				notifyParentFragmentAboutLoadStartIfVisible(_url);
			} else {
				notifyParentFragmentAboutLoadProgress();
			}

			super.onPageStarted(_view, _url, _favicon);
		}
		
		@Override
		public void onReceivedError(WebView _view, int _errorCode, String _description, String _failingUrl) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("onReceivedError(...,"+_errorCode+","+_description+","+_failingUrl+")");

			super.onReceivedError(_view, _errorCode, _description, _failingUrl);

			// Errors for script URLs or with no failing URL do not end the load. Other errors
			// report a failure and clear loading, so the following onPageFinished is ignored.
			if (_failingUrl != null && !_failingUrl.toLowerCase().startsWith("javascript:")) {

				String lmiErrorTicket = getParameterOrCookie(ERROR_TICKET_PARAM_NAME, true);
				String errorMsg = getDErrorMessage(lmiErrorTicket);
				notifyParentFragmentAboutResultIfVisible(false, false, errorMsg, true, false);
				loading = false;
			}
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView _view, HttpAuthHandler _handler, String _host, String _realm) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("onReceivedHttpAuthRequest(...,...,"+_host+","+_realm+")");
			
			super.onReceivedHttpAuthRequest(_view, _handler, _host, _realm);
		}
		
		@Override
		public void onReceivedLoginRequest(WebView _view, String _realm, String _account, String _args) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("onReceivedLoginRequest(...,...,"+_realm+","+_account+","+_args+")");
			
			super.onReceivedLoginRequest(_view,  _realm, _account, _args);
		}
		
		@Override
		public void onReceivedSslError(WebView _view, SslErrorHandler _handler, SslError _error) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("onReceivedSslError(...,...,"+_error.toString());
			
			// This reports only once per load, because loading is cleared right after. Unlike
			// other errors, it asks the fragment to remove the web view. The base implementation
			// then cancels the request.
			if (loading) {
				String errorMsg = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_INVALIDDATE_MESSAGE);
				notifyParentFragmentAboutResultIfVisible(false, false, errorMsg, true, true); //cancels the loading of the calling fragment
				loading = false;
			}
			
			super.onReceivedSslError(_view, _handler, _error);
		}

		@Override
		public void onPageFinished(WebView _view, String _url) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("onPageFinished(...,"+_url+")");

			super.onPageFinished(_view, _url);
			
			//if _url is received correctly, then we will try to finish the temporary login process
			if(loading && !_url.toLowerCase().startsWith("javascript:")) {
				try {
					URL url = new URL(_url);
					// the URL is valid resource locator
					
					if(FileLogger.FULL_LOG_ENABLED) logger.d(url.toString()+" is a valid URL.");
					
					lastFinallyLoadedURL = _url; 
					
					if(finallyLoadedURLsForStartedURLs!=null && lastStartedURL!=null) 
						finallyLoadedURLsForStartedURLs.put(lastStartedURL.toLowerCase(), lastFinallyLoadedURL);
					
					// Parsed parameters are replaced only when the URL matches the redirect
					// prefix. For any other URL, the values from an earlier redirect stay and are
					// read by the lookups below.
					boolean success = checkAndParseValidRedirectURL(_url);
					
					if(FileLogger.FULL_LOG_ENABLED) logger.d(url.toString()+" is a valid redirect URL.");

					//extract value of parameter for error ticket, if resource is the redirection URL after unsuccessful login
					String lmiErrorTicket = getParameterOrCookie(ERROR_TICKET_PARAM_NAME, true);
					String errorMsg = getDErrorMessage(lmiErrorTicket);

					//extract value of parameter for session id, if resource is the redirection URL after successful login
					String sessionId = getParameterOrCookie(SESSION_ID_PARAM_NAME, true);
					// Success needs both a redirect URL match and a non-empty session id. For
					// example, a matching URL whose session id is "" still counts as a failure.
					boolean success_and_has_session_id = success && (sessionId!=null) && sessionId.length()>0;

					notifyParentFragmentAboutResultIfVisible(true, success_and_has_session_id, errorMsg, false, false);
					
				} catch (Exception ex) { // the URL is not in a valid form
					logger.e("Exception in onPageFinished(): " + ex.toString());
					// A page URL that cannot be parsed is reported as finished but failed, with an
					// empty message and a reload request.
					notifyParentFragmentAboutResultIfVisible(true, false, "", true, false);
				}
				
				loading = false;
			}
		}
		
		@Override
		public void onScaleChanged(WebView _view, float _oldScale, float _newScale) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("onScaleChanged(...,"+_oldScale+","+_newScale);
			
			super.onScaleChanged(_view, _oldScale, _newScale);
		}
		
		@Override
	    public void onTooManyRedirects(WebView _view, Message _cancelMsg, Message _continueMsg) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("onTooManyRedirects(...,"+_cancelMsg+","+_continueMsg);

			super.onTooManyRedirects(_view, _cancelMsg, _continueMsg);
		}
		
		
		 @Override
		 public void onUnhandledKeyEvent(WebView _view, KeyEvent _event) {
				if(FileLogger.FULL_LOG_ENABLED) logger.d("onUnhandledKeyEvent(...,"+_event.getKeyCode());
			
			super.onUnhandledKeyEvent(_view, _event);
		 }
		 
		
		@Override
		public WebResourceResponse shouldInterceptRequest (WebView _view, String _url) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("shouldInterceptRequest(...,"+_url);
			
			return super.shouldInterceptRequest (_view, _url);
		}

		 @Override
		 public boolean shouldOverrideKeyEvent(WebView _view, KeyEvent _event) {
				if(FileLogger.FULL_LOG_ENABLED) logger.d("shouldOverrideKeyEvent(...,"+_event.getKeyCode());
			
			return super.shouldOverrideKeyEvent(_view, _event);
		 }		
		
		
		
		
		
		
		/**
		 * URLs with "action=openexternally" are opened in an external browser,
		 * without the action and trackingid parameters.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView _view, String url) {
			if(FileLogger.FULL_LOG_ENABLED) logger.d("shouldOverrideUrlLoading(...,"+url);
			
			try {
				URL pUrl = new URL(url);
				String query = pUrl.getQuery();
				if (query != null) {

					String[] params = query.split("&");
					String paramsToPass = "";
					boolean pass = false;
					for (int i=0; i < params.length; i++) {
						String param = params[i].toLowerCase();
						if (param.startsWith("action=")) {
							if (param.equals("action=openexternally")) {
								pass = true;
							}
						} 
						else if(param.startsWith("trackingid=")) {
							// ignore trackingid
						}
						else {
							// This keeps a single "&" between kept parameters even when an empty
							// parameter came from "&&".
							if(paramsToPass.length()>0 && !(paramsToPass.endsWith("&"))) paramsToPass += "&";
							paramsToPass += params[i];
						}
					}
					// Only action=openexternally leaves the web view. Other URLs, including those
					// with another action value, load unchanged through the default handling.
					if (pass) {
						String urlToOpen = url;
						int p = urlToOpen.indexOf("?");
						if (p > -1) {
							urlToOpen = urlToOpen.substring(0, p+1) + paramsToPass;
						}
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
						// Needed so the browser can be started when the view's context is not an
						// Activity.
						browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(browserIntent);
						return true;
					}
				}
			} catch (Exception ex) {
				// A URL that cannot be parsed falls back to the default handling.
				logger.d(ex.toString());
			}
			return super.shouldOverrideUrlLoading(_view, url);
		}

		
		
		
		

		
		
		private void notifyParentFragmentAboutResultIfVisible(boolean _success, boolean _has_session_id, String message, boolean _reload, boolean force_remove_webview) {
			// Events are dropped without notice while the view is not visible, or when no
			// FragmentCLS holds the parent tag.
			if (getVisibility() == VISIBLE) {
				Controller controller = Controller.getInstance();
				Fragment fragment = null;
				FragmentManager fragmentManager = null;
				if(controller!=null) fragmentManager = controller.getFragmentManager(); 
				if(fragmentManager!=null) fragment = fragmentManager.findFragmentByTag(parentFragmentTag);
				if ((fragment != null) && (fragment instanceof FragmentCLS)) {
					FragmentCLS frag = (FragmentCLS) fragment;
					frag.handleLoadResult(_success, _has_session_id, message, _reload, force_remove_webview);
				}
			}
		}
		
		private void notifyParentFragmentAboutLoadStartIfVisible(String _url) {
			if (getVisibility() == VISIBLE) {
				Controller controller = Controller.getInstance();
				Fragment fragment = null;
				FragmentManager fragmentManager = null;
				if(controller!=null) fragmentManager = controller.getFragmentManager(); 
				if(fragmentManager!=null) fragment = fragmentManager.findFragmentByTag(parentFragmentTag);
				if ((fragment != null) && (fragment instanceof FragmentCLS)) {
					FragmentCLS frag = (FragmentCLS) fragment;
					frag.handleLoadStart(_url);
				}
			}
		}
		
		private void notifyParentFragmentAboutLoadProgress() {
			if (getVisibility() == VISIBLE) {
				Controller controller = Controller.getInstance();
				FragmentManager fragmentManager = controller.getFragmentManager();
				Fragment fragment = fragmentManager.findFragmentByTag(parentFragmentTag);
				if ((fragment != null) && (fragment instanceof FragmentCLS)) {
					FragmentCLS frag = (FragmentCLS) fragment;
					frag.handleLoadProgress();
				}
			}
		}
		
		

		
		
		
		/**
		 * if _lmiErrorTicket is not null or empty string identifies some kind of login error,
		 * then we build error message with this code
		 * 
		 * @param _lmiErrorTicket the error ticket of the failed login
		 * @return the error message, or an empty string if there is no error ticket
		 */
		private String getDErrorMessage(String _lmiErrorTicket) {
			String message = "";
			// A null or empty ticket gives "". Otherwise the result starts with a newline, and
			// %ERRORCODE in the localized text is replaced by the ticket; for example, ticket "X1"
			// fills in "X1".
			if(_lmiErrorTicket!=null && _lmiErrorTicket.length()>0) {
				String generalError = Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_LOGINFAILED_INTERNALERROR_MESSAGE);
				message += "\n"+Controller.getInstance().getLocalizationHandler().getRawMessage(Messages.LMSG_ERROR_LOGINFAILED_ERRORCODE_MESSAGE);
				message = message.replace("%ERRORCODE", _lmiErrorTicket);
			}
			return message;
		}
		
		
		private boolean checkAndParseValidRedirectURL(String _url) {
			String clsRedirectUrl = Controller.getInstance().getConnectionController().getCLSRedirectURL();
			// This is a case-sensitive prefix match against the configured redirect URL.
			boolean result = _url.startsWith(clsRedirectUrl);
			if(result) {
				parsedParamsByIgnitionLib.clear();
				String[] strings = Controller.getInstance().getConnectionController().parseCLSLoginParameters(_url);
				if(strings!=null) {
					// strings holds key/value pairs one after the other
					for(int i=0; i<=strings.length-2; i+=2) {
						String  key = strings[i+0];
						String  value = strings[i+1];
						if((key!=null)&&(key.length()>0)) {
							parsedParamsByIgnitionLib.put(key, value);
						}
					}
				}
			}
			return result;
		}
		
	}		
	
	// ========== methods ==========

			
	
	/**
	 * Key down event handler.
	 */
	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _event) {
		
		return super.onKeyDown(_keyCode, _event);
	}
	
	
	/**
	 * Key up event handler.
	 */
	@Override
	public boolean onKeyUp(int _keyCode, KeyEvent _event) {
		return super.onKeyUp(_keyCode, _event);
	}
	
	@Override
	public WebBackForwardList saveState(Bundle _outState) {
		
		// Only these fields survive a save and restore. lastStartedURL, the start-to-final URL map
		// and the parsed parameters are lost.
		if(_outState!=null) {
			_outState.putString (KEYNAME_WV4CLS_PFT, parentFragmentTag);
			_outState.putString (KEYNAME_WV4CLS_LSU, lastLoadedStartURL);
			_outState.putString (KEYNAME_WV4CLS_LSLU, lastFinallyLoadedURL);
			_outState.putBoolean(KEYNAME_WV4CLS_L, loading);
			_outState.putInt(KEYNAME_WV4CLS_CH, content_height_by_javascript);
		}
		
		return super.saveState(_outState);
	}

	@Override
	public WebBackForwardList restoreState(Bundle _inState) {
		if(_inState!=null) {
			parentFragmentTag = _inState.getString (KEYNAME_WV4CLS_PFT);
			lastLoadedStartURL = _inState.getString    (KEYNAME_WV4CLS_LSU);
			lastFinallyLoadedURL = _inState.getString  (KEYNAME_WV4CLS_LSLU);
			// If a load was in progress at save time, the next non-script page finish after
			// restore is reported as its result.
			loading = _inState.getBoolean  (KEYNAME_WV4CLS_L);
			content_height_by_javascript = _inState.getInt  (KEYNAME_WV4CLS_CH);
		}
		
		return super.restoreState(_inState);
	}

	public void setParentFragmentTag(String _parentFragmentTag) {
		parentFragmentTag = _parentFragmentTag;
	}

	public String getLastFinallyLoadedURL() {
		return lastFinallyLoadedURL;
	}

	public String getLastLoadedStartURL() {
		return lastLoadedStartURL;
	}
	
	public String getLastFinallyLoadedURLForStartURL(String startURL) {
		return finallyLoadedURLsForStartedURLs!=null?finallyLoadedURLsForStartedURLs.get(startURL.toLowerCase()):null;
	}
	
	
	/**
	 * Whenever a new URL (not a javascript: one) is loaded, it is registered
	 * as the last loaded start URL.
	 */
	@Override
	public void loadUrl(String url) {
		// The start URL is recorded before loading, and script URLs are skipped so that injected
		// scripts do not overwrite it.
		if(!url.toLowerCase().startsWith("javascript:"))
			lastLoadedStartURL = url;
		super.loadUrl(url);
	}


	
	/**
	 * Cookie operations are disabled, so no cookie value is returned.
	 * 
	 * @param _name the name of the cookie
	 * @return always null
	 */
	public String getCookie(String _name) {
		return null;
	}

	
	
	/**
	 * Cookie operations are disabled, so no cookie value is returned.
	 *  
	 * @param _name the name of the cookie
	 * @param _hostUrl the URL the cookie belongs to
	 * @return always null
	 */
	public String getCookie(String _name, String _hostUrl) {
		return null;
	}


	/**
	 * Cookie operations are disabled, so nothing is removed.
	 * @param _name the name of the cookie
	 */
	public void removeCookie(String _name) {
	}


	/**
	 * Cookie operations are disabled, so nothing is removed.
	 * @param _name the name of the cookie
	 * @param _hostUrl the URL the cookie belongs to
	 */
	public void removeCookie(String _name, String _hostUrl) {
	}



	/**
	 * Removes all cookies, if _force_for_external_cookies is true. 
	 * @param _force_for_external_cookies True if also cookies of external webpages should be removed
	 */	
	@SuppressWarnings("deprecation")
	public static void removeAllCookies(boolean _force_for_external_cookies) {
		// With false this does nothing. With true it removes all cookies of every site, for all
		// web views.
		if (_force_for_external_cookies) {
			CookieManager.getInstance().removeAllCookie();
		}
	}
	
	
	public void resetHistory() {
		clearHistory();
	}

	public void resetCLS(String _serverUrl) {
		resetHistory();
		clearView();
		// true also deletes the disk cache, not only memory.
		clearCache(true);
		clearFormData();
		removeCookie(_serverUrl, ERROR_TICKET_PARAM_NAME);
		removeCookie(_serverUrl, SESSION_ID_PARAM_NAME);
	}
	
	
	/**
	 * Returns the value of the given query parameter of lastFinallyLoadedURL.
	 * 
	 * @param _name - the name of the wanted parameter
	 * @return the decoded value, or null if not found
	 */
	private String getParameter(String _name) {
		return getParameter(_name, lastFinallyLoadedURL);
	}
	

	/**
	 * Parses the query string of the given url and returns the decoded value
	 * of the first parameter with the given name that has a value, or null.
	 */
	private String getParameter(String _name, String _url) {
		String result = null;
		try {
			if(_url!=null && _url.indexOf("?")>-1) {
				String queryString = _url.substring(_url.indexOf("?")+1);
				String[] params = queryString.split("&");

				for(String param : params)
				{
				    String [] p = param.split("=");
				    String name = p[0];
				    // The name match is case-sensitive, and only the first occurrence that has a
				    // value is used. Because the parameter is split on "=", "a=b=c" yields "b" for
				    // "a".
				    if(name.equals(_name) && p.length>1) {
				    	result = URLDecoder.decode(p[1]);
				    	break;
				    }
				}
			}
		} catch (Exception ex) {
			logger.e("getParameter("+_name+","+_url+") "+ex.toString());
		}
	    
	    return result;
	}
	
	
	/**
	 * Returns the value of the parameter parsed from the last valid redirect URL.
	 * If it is not found and _get_cookie_too is true,
	 * then we try to find it in the query string of lastFinallyLoadedURL
	 * and then as a cookie.
	 * 
	 * @param _name - the name of the wanted parameter
	 * @return the value, or null if not found
	 */
	public  String getParameterOrCookie(String _name, boolean _get_cookie_too) {
		// Lookup order: parameters parsed from the last redirect URL, then the query of
		// lastFinallyLoadedURL, then a cookie, and getCookie always returns null. With
		// _get_cookie_too false, only the parsed parameters are consulted.
		String  result = parsedParamsByIgnitionLib.get(_name);
		if(result==null && _get_cookie_too) result = getParameter(_name);
		if(result==null && _get_cookie_too) result = getCookie(_name);
		return result;
	}


	public boolean isLoading() {
		return loading;
	}


	public int getContentHeightByJavaScript() {
		return content_height_by_javascript;
	}
	

};
