/*
 * Checked exception raised by the native Ogg decoding calls, with or without a message.
 */
package com.mivilin.ignition.android.rc.sound.playback;

public class OggDecodingException extends Exception
{
    private static final long serialVersionUID = -6141790938348677088L;
    
    public OggDecodingException()
    {
        super();
    }
    
    public OggDecodingException( String msg )
    {
        super( msg );
    }
}
