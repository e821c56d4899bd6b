package com.mivilin.ignition.android.guardian;

import org.apache.http.Header;

/**
 * Class gathering information about the next step of the Guardian process:
 * - redirect to different host
 * - repeat the request
 * - finish with gathered information
 */
class GuardianNextStep
{

	/**
	 * Both flags are independent: redirect comes from the caller, while isRequest depends only on
	 * sessionHeader.
	 */
	private boolean redirect;
	private String host;
	private Header sessionHeader;

	GuardianNextStep(String host, boolean redirect, Header sessionHeader)
	{
		this.redirect = redirect;
		this.host = host;
		this.sessionHeader = sessionHeader;
	}

	// host of the backend
	String getHost()
	{
		return host;
	}

	// true if redirection to a new server is needed
	boolean isRedirection()
	{
		return this.redirect;
	}

	// session header for the next request
	Header getSessionHeader()
	{
		return this.sessionHeader;
	}

	// true if a request to the same host is needed
	boolean isRequest()
	{
		// True whenever there is no session header, even when isRedirection is also true.
		return this.sessionHeader == null;
	}

}
