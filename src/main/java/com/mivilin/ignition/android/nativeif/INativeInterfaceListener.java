package com.mivilin.ignition.android.nativeif;

/**
 * 
 * Interface listener to react on all NativeInterface events and exceptions.
 * 
 */
public interface INativeInterfaceListener extends INativeInterfaceErrorListener
{
    /**
     * Provides the login parameters to the native code.
     * 
     * @return the login parameters.
     */
    public String getLoginParams();


    /**
     * Implementers must also provide both onError overloads inherited from
     * INativeInterfaceErrorListener.
     */
    public boolean Phase( int n );


    public void QueryWillStart();


    public void QueryDidFinish();


    public void UnexpectedResponse( String s );


    /**
     * Receives the session as a raw long value rather than as a Java object.
     */
    public void updateDeviceSettings( long session );

    /**
     * Sets the device credential in the device settings.
     * @param id Device Id
     * @param password Device password
     */
    public void setDeviceCredentials(String id, String password);

    /**
     * Takes a long credential id, while deleteTicket takes no argument.
     */
    public void deleteCredential( long credID );


    public void deleteTicket();


    public String getEmailCode();


    public String getPrintedCode();


    public String getSiteUserName();


    public String getSiteUserPassword();


    public String getSiteSessionId();


    public String getSitePasswordTicket();


    public String getDeviceID();


    public String getDevicePassword();

}
