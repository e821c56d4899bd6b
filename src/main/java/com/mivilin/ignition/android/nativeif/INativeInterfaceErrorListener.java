package com.mivilin.ignition.android.nativeif;

/**
 * 
 * Interface listener to react on NativeInterface events for handling error cases in Java code.
 * 
 */
public interface INativeInterfaceErrorListener
{
    /**
     * General callback function for error handling from NativeInterface. One of the parameters is the error code, representing the
     * actual error to handle, the other is a string describing the error code informally.
     * 
     * @param errorCode the error code to handle
     * @param message a description of the error code
     */
    public void onError(int errorCode, String message);
    
    
    /**
     * General callback function for error handling from NativeInterface. One of the parameters is the error code, representing the
     * actual error to handle, the other is a string describing the error code informally (which are both redundant information, but
     * can be used by implementations). In addition an error message is sent, which contains additional detailed information about
     * the error to be handled.
     * 
     * @param errorCode the error code to handle
     * @param message a description of the error code
     * @param details specific details about the error
     */
    
    public void onError(int errorCode, String message, String details);
}
