/*
 * Lazily created singleton front for sound playback. getInstance builds a PlaybackImplementation
 * and resets it once, and clearInstance closes it so the next call builds a fresh one. Subclasses
 * receive Ogg data as ByteBuffers and report preferred output parameters, which default to mono
 * and 16-bit.
 */
package com.mivilin.ignition.android.rc.sound.playback;

import java.nio.ByteBuffer;

public abstract class PlaybackController
{
    private static PlaybackController instance;
    
    public static PlaybackController getInstance()
    {
        if( instance == null )
        {
            instance = new PlaybackImplementation();
            instance.init();
        }
        
        return instance;
    }

    protected PlaybackController()
    {
    }
    
    private void init()
    {
        reset();
    }
    
    public static void clearInstance()
    {
        if( instance != null )
        {
            instance.close();
        }
        instance = null;
    }

    private ByteBuffer copyBuffer;
    
    /**
     * Copies the array slice into a reused direct buffer, reallocated only when too small.
     * Capacity 4096 with length 100 keeps the buffer and sets limit 100. The method is
     * synchronized because copyBuffer is shared.
     */
    public synchronized void streamOgg( byte[] buffer, int offset, int length )
    {
        if( copyBuffer == null || copyBuffer.capacity() < length )
        {
            copyBuffer = ByteBuffer.allocateDirect( length );
        }
        copyBuffer.rewind();
        copyBuffer.limit( length );
        copyBuffer.put( buffer, offset, length );
        copyBuffer.rewind();
        streamOgg( copyBuffer );
    }

    public abstract void streamOgg(ByteBuffer buffer);
    public abstract void reset();
    public abstract int getPreferredSamplerate();
    public int getPreferredNumberOfChannels() { return 1; }
    public int getPreferredBitDepth() { return 16; }
    public abstract void close();
    public void setPaused( boolean paused ) {}
}
