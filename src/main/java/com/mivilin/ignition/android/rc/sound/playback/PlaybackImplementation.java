/*
 * Plays the Ogg stream by pairing one OggVorbisDecoder with one PlaybackWorker thread. reset
 * replaces both, streamOgg feeds the decoder, and setPaused suspends the worker.
 */
package com.mivilin.ignition.android.rc.sound.playback;

import android.media.AudioTrack;

import com.mivilin.ignition.android.util.FileLogger;

import java.nio.ByteBuffer;

final class PlaybackImplementation extends PlaybackController
{
    static private final FileLogger.Logger logger = FileLogger.getLogger( PlaybackImplementation.class.getSimpleName() );

    private PlaybackWorker streamWorker;

    private OggVorbisDecoder decoder = null;

    @Override
    public void reset()
    {
        // The old worker is told to stop before a new one starts.
        close();

        try
        {
            decoder = new OggVorbisDecoder();
            streamWorker = new PlaybackWorker( decoder );
            streamWorker.startWork();
        }
        catch( OutOfMemoryError mem )
        {
            // If allocation fails, both stay null and streamOgg drops incoming data.
            if( FileLogger.FULL_LOG_ENABLED )
                logger.e( "not enough memory for sound" );
            decoder = null;
            streamWorker = null;
        }
    }

    @Override
    public void streamOgg( ByteBuffer buffer )
    {
        if( decoder != null )
        {
            decoder.streamOgg( buffer );
        }
    }

    @Override
    public int getPreferredSamplerate()
    {
        return AudioTrack.getNativeOutputSampleRate( PlaybackWorker.STREAM_TYPE );
    }

    @Override
    public void close()
    {
        if( streamWorker != null )
        {
            // stopWork only signals the thread; the worker releases its AudioTrack and disposes
            // the decoder itself when its loop ends.
            streamWorker.stopWork();
            streamWorker = null;
        }
        if( decoder != null )
        {
            decoder = null;
        }
    }

    @Override
    public void setPaused( boolean paused )
    {
        if( streamWorker != null )
        {
            streamWorker.setPaused( paused );
            if( true == paused )
            {
                // Pausing also drops buffered compressed data, so resuming starts from newly
                // streamed bytes.
                decoder.clearBuffer();
            }
        }
    }
}
