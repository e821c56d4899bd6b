/*
 * Runs a playback thread that pulls decoded PCM from an OggVorbisDecoder into a fixed byte array
 * and writes it to a streaming AudioTrack. The decoder calls setFormat, registered in the
 * constructor, to create or replace the track. Playback starts only after AUDIOTRACK_BUFFER_SIZE
 * bytes have been queued. A notification marker kept MARGIN_FRAMES frames before the end of the
 * written data pauses the track when it nears running dry, so it rebuffers before playing again.
 * The marker callback only sets a flag, which the worker thread handles under the audioTrack lock
 * around writes; stopWork makes run exit, release the track and dispose of the decoder.
 */
package com.mivilin.ignition.android.rc.sound.playback;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.mivilin.ignition.android.rc.ui.RemoteScreenController;
import com.mivilin.ignition.android.util.FileLogger;

import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicInteger;

final class PlaybackWorker implements Runnable, OggVorbisDecoder.FormatSetter, AudioTrack.OnPlaybackPositionUpdateListener
{
    private static final FileLogger.Logger logger = FileLogger.getLogger( PlaybackWorker.class.getSimpleName() );

    private static final int WORKER_BUFFER_SIZE = 8192;
    static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    private static final int MARGIN_FRAMES = 256;

    private static final int STEREO;
    private static final int MONO;

    private static final int AUDIOTRACK_BUFFER_SIZE;

    static
    {
        int stereo;
        int mono;

        // Looks up the CHANNEL_OUT_* constants by reflection and falls back to the
        // CHANNEL_CONFIGURATION_* constants if the lookup throws.
        try
        {
            stereo = AudioFormat.class.getField( "CHANNEL_OUT_STEREO" ).getInt( null );
            mono = AudioFormat.class.getField( "CHANNEL_OUT_MONO" ).getInt( null );
        }
        catch( final Exception ex )
        {
            stereo = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            mono = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        }

        STEREO = stereo;
        MONO = mono;
        // getMinBufferSize returns a negative error code on failure, so the floor of 17640 bytes
        // also keeps the size valid.
        AUDIOTRACK_BUFFER_SIZE = Math.max( 17640, AudioTrack.getMinBufferSize( 44100, STEREO,
                        AudioFormat.ENCODING_PCM_16BIT ) );
    }

    private Thread thread = null;

    private AudioTrack audioTrack = null;
    private OggVorbisDecoder decoder = null;

    private byte[] stereoArray;

    private int frameSize;

    /**
     * Bytes written since the track was created or last paused for an underrun; play starts once
     * this reaches AUDIOTRACK_BUFFER_SIZE.
     */
    private AtomicInteger audioTrackFilled = new AtomicInteger( 0 );

    private volatile boolean audioTrackPlaying = false;

    private volatile boolean stopping = false;
    private volatile boolean markerReached;

    private volatile boolean markerSet;

    /**
     * setMarker is the marker position last armed on the track; stopMarker is where it should be
     * now.
     */
    private int setMarker;
    private int stopMarker;

    /**
     * Total frames written to the current track, which is the head position at which it would run
     * out of data.
     */
    private volatile int endPosition;

    private volatile boolean paused;

    public PlaybackWorker( OggVorbisDecoder decoder )
    {
        this.decoder = decoder;
        decoder.setFormatSetter( this );

        stereoArray = new byte[WORKER_BUFFER_SIZE];
    }

    @Override
    public void run()
    {
        try
        {
            Thread.currentThread().setPriority( Thread.MAX_PRIORITY );

            while( stopping == false )
            {
                if( paused )
                {
                    try
                    {
                        Thread.sleep( 50 );
                    }
                    catch( InterruptedException e )
                    {
                        // woken by stopWork; the loop condition checks stopping
                    }
                }
                else
                {
                    int length = 0;
                    try
                    {
                        // length is in bytes, up to the array size; 0 means nothing is decoded yet
                        // and the loop tries again.
                        length = decoder.streamPCM( stereoArray, 1 );
                    }
                    catch( OggDecodingException e )
                    {
                        // an exception said an error happened.
                        if( stopping == false )
                        {
                            // A decoding error while running reaches the outer catch, which shuts
                            // sound down; during shutdown it is expected and ignored.
                            throw e;
                        }
                    }
                    
                    // do not use audio track if we should close anyway
                    if( stopping )
                    {
                        break;
                    }

                    if( length == 0 )
                    {
                        continue;
                    }
    
                    final int filled = audioTrackFilled.addAndGet( length );
    
                    if( audioTrack == null )
                    {
                        // With no format set yet there is no track, so the decoded bytes are
                        // dropped.
                        continue;
                    }

                    synchronized( audioTrack )
                    {
                        // stopping may have been requested by another thread meanwhile
                        if( stopping )
                        {
                            break;
                        }
                        
                        int head = audioTrack.getPlaybackHeadPosition();
                        // e.g. 8192 bytes of 16-bit stereo (frame size 4) adds 2048 frames; at
                        // endPosition 10000 the stop marker becomes 9744.
                        endPosition = endPosition + length / frameSize;
    
                        stopMarker = endPosition - MARGIN_FRAMES;
                        // At most one marker is pending: it is moved only when none is set or the
                        // head has already passed the previous one.
                        if( audioTrackPlaying && ( !markerSet || head >= setMarker ) )
                        {
                            audioTrack.setNotificationMarkerPosition( stopMarker );
                            setMarker = stopMarker;
                            markerSet = true;
                        }
    
                        if( !audioTrackPlaying && filled >= AUDIOTRACK_BUFFER_SIZE
                                        && audioTrack.getState() == AudioTrack.STATE_INITIALIZED )
                        {
                            audioTrackPlaying = true;
                            audioTrack.play();
                        }
    
                        // Checked both before and after the write, because write can block while
                        // the track drains and the callback may fire during it.
                        if( markerReached )
                        {
                            markerReached = false;
                            doMarkerReached();
                        }
    
                        audioTrack.write( stereoArray, 0, length );
    
                        if( markerReached )
                        {
                            markerReached = false;
                            doMarkerReached();
                        }
                    }
                }
            }

            if( audioTrack != null )
            {
                synchronized( audioTrack )
                {
                    if( FileLogger.FULL_LOG_ENABLED )
                        logger.i( "releasing audio" );
                    audioTrack.release();
                    audioTrack = null;
                }
            }

            if( decoder != null )
            {
                decoder.dispose();
                decoder = null;
            }

        }
        catch( Exception e )
        {
            stopping = true;
            if( audioTrack != null )
            {
                synchronized( audioTrack )
                {
                    audioTrack.release();
                    audioTrack = null;
                }
            }
            if( FileLogger.LOG_ENABLED )
                logger.e( "error in sound decoding. possibly old host version with wrong sound input selected", e );
            RemoteScreenController.getInstance( 0 ).getSoundClient().stop();
        }
    }

    public void stopWork()
    {
        if( audioTrack != null )
        {
            // Silences output at once, before the worker thread notices the flag.
            audioTrack.setStereoVolume( 0, 0 );
        }

        stopping = true;

        if( thread != null )
        {
            // Wakes the thread from its paused sleep so it rechecks stopping promptly.
            thread.interrupt();
        }

    }

    @Override
    public void setFormat( int aSamplesPerSecond, int aBitsPerSample, int aChannelCount ) throws InvalidParameterException
    {
        final int configuration;
        switch( aChannelCount )
        {
        case 1:
            configuration = MONO;
            break;
        case 2:
            configuration = STEREO;
            break;
        default:
            // Only mono or stereo, and only 8- or 16-bit samples, are accepted.
            throw new InvalidParameterException();
        }
        final int encoding;
        switch( aBitsPerSample )
        {
        case 8:
            encoding = AudioFormat.ENCODING_PCM_8BIT;
            break;
        case 16:
            encoding = AudioFormat.ENCODING_PCM_16BIT;
            break;
        default:
            throw new InvalidParameterException();
        }

        // A format change replaces any existing track, stopping it first if it was initialized.
        if( audioTrack != null )
        {
            if( audioTrack.getState() == AudioTrack.STATE_INITIALIZED )
            {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
        }

        audioTrack = new AudioTrack( STREAM_TYPE, aSamplesPerSecond, configuration, encoding, AUDIOTRACK_BUFFER_SIZE,
                        AudioTrack.MODE_STREAM );
        audioTrackFilled.set( 0 );
        audioTrackPlaying = false;
        // Bytes per frame, e.g. 16 / 8 * 2 = 4 for 16-bit stereo; run divides by it to count
        // frames.
        frameSize = aBitsPerSample / 8 * aChannelCount;

        audioTrack.setPlaybackPositionUpdateListener( this, null );
        markerSet = false;
        // A new track's playback head starts at 0, so the count of written frames restarts too.
        endPosition = 0;

        paused = false;

        if( FileLogger.FULL_LOG_ENABLED )
            logger.i( "format set: " + aSamplesPerSecond + "/" + configuration + "/" + encoding );
    }

    @Override
    public void onMarkerReached( AudioTrack track )
    {
        // Only records the event; doMarkerReached acts on it from run while holding the track
        // lock.
        markerReached = true;
    }

    public void doMarkerReached()
    {
        if( audioTrack == null )
        {
            return;
        }

        synchronized( audioTrack )
        {
            if( audioTrackPlaying )
            {
                final int head;
                try
                {
                    head = audioTrack.getPlaybackHeadPosition();
                }
                catch( IllegalStateException ex )
                {
                    // If the head cannot be read, the marker is treated as reached and the track
                    // is paused.
                    try
                    {
                        markerReached();
                    }
                    catch( IllegalStateException e )
                    {
                        // ignored
                    }

                    return;
                }

                // Past the stop point the track is about to run dry, so it is paused; otherwise
                // more data arrived since arming and the marker moves forward.
                if( head >= stopMarker )
                {
                    markerReached();
                }
                else
                {
                    audioTrack.setNotificationMarkerPosition( stopMarker );
                    setMarker = stopMarker;
                }
            }
        }
    }

    private void markerReached()
    {
        if( audioTrack != null )
        {
            if( audioTrack.getState() == AudioTrack.STATE_INITIALIZED )
            {
                audioTrack.pause();
            }
            audioTrackPlaying = false;
            // Resetting the count makes run queue a full AUDIOTRACK_BUFFER_SIZE again before
            // calling play.
            audioTrackFilled.set( 0 );
            markerSet = false;
        }
    }

    @Override
    public void onPeriodicNotification( AudioTrack track )
    {
    }

    public void startWork()
    {
        // run executes on this new thread and raises its own priority to maximum.
        thread = new Thread( this );
        thread.start();
    }

    public void setPaused( boolean b )
    {
        // While paused, run sleeps in 50 ms steps and neither decodes nor writes.
        paused = b;
    }

}
