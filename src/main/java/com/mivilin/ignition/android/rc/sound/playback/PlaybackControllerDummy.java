/*
 * Controller that performs no playback: reset, close and streamOgg only log. The preferred sample
 * rate is the platform's native output rate for the music stream.
 */
package com.mivilin.ignition.android.rc.sound.playback;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.mivilin.ignition.android.util.FileLogger;

import java.nio.ByteBuffer;

public class PlaybackControllerDummy extends PlaybackController
{
    private static final FileLogger.Logger logger = FileLogger.getLogger( PlaybackControllerDummy.class.getSimpleName() );
    
    @Override
    public void reset()
    {
        logger.i( "reset" );
    }

    @Override
    public void close()
    {
        logger.i( "close" );
    }

    @Override
    public void streamOgg( ByteBuffer buffer )
    {
        // Only the limit and capacity are logged; the bytes are not read or consumed.
        logger.d( "streamOgg. buffer limit: " + buffer.limit() + " capacity: "+ buffer.capacity() );
    }

    @Override
    public int getPreferredSamplerate()
    {
        final int ret = AudioTrack.getNativeOutputSampleRate( AudioManager.STREAM_MUSIC );
        logger.i( "getPreferredSampleRate() returns: " + ret );
        return ret;
    }

}
