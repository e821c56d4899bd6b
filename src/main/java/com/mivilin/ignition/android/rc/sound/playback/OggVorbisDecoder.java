/*
 * Bridges a native Ogg Vorbis decoder, identified by an int handle, to Java. Compressed bytes
 * pushed through streamOgg land in a CircularBuffer, and the native side pulls them through
 * readCallback, which blocks until enough data arrives. Decoded PCM is fetched with streamPCM.
 * Stream format reports go through setFormatCallback to the registered FormatSetter. A decoding
 * thread therefore waits inside readCallback while another thread feeds streamOgg.
 */
package com.mivilin.ignition.android.rc.sound.playback;

import com.mivilin.ignition.android.util.FileLogger;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;

final class OggVorbisDecoder
{
    static private final FileLogger.Logger logger = FileLogger.getLogger( OggVorbisDecoder.class.getSimpleName() );

    /**
     * Initial ring size; CircularBuffer grows beyond it when a put does not fit.
     */
    private static final int MAX_BUFFER_SIZE = 65536;
    /**
     * Upper bound on bytes handed to the native reader per callback, which caps how much it waits
     * for.
     */
    private static final int MAX_BYTES_TO_READ_AT_ONCE = 256;
    
    private CircularBuffer buffer;
    
    private volatile ByteBuffer callbackBuffer = null;
    
    interface FormatSetter
    {
        public void setFormat( int sampleRate, int bitDepth, int channelCount ) throws InvalidParameterException;
    }

    private FormatSetter formatSetter;
    
    public OggVorbisDecoder()
    {
        oggBuffer = new OggBuffer();
        buffer = new CircularBuffer( MAX_BUFFER_SIZE );
        nativeHandle = create();
    }
    
    private OggBuffer oggBuffer;

    /**
     * Write cursor over a native memory block: ptr is its address, pos counts the bytes written,
     * and limit is the usable size.
     */
    class OggBuffer
    {
        private int ptr = 0;
        private int pos = 0;
        private int limit = 0;
        
        private OggBuffer()
        {
        }
        
        public void limit( int limit )
        {
            this.limit = limit;
        }

        public void rewind()
        {
            pos = 0;
        }
        
        private void setNativePtr( int ptr, int size )
        {
            this.ptr = ptr;
            this.pos = 0;
            this.limit = size;
        }

        public boolean hasRemaining()
        {
            return pos < limit;
        }
        
        public int remaining()
        {
            return limit - pos;
        }
        
        public void put( ByteBuffer from )
        {
            final int numBytes = from.remaining();
            final int srcPosition = from.position();
            
            // The whole source must fit between pos and limit.
            if( from.remaining() > remaining() )
            {
                throw new BufferOverflowException();
            }
            
            if( !from.isDirect() )
            {
                if (FileLogger.FULL_LOG_ENABLED)
                    logger.e( "not direct buffer" );
            }
            else
            {
                // Copies from the source's position, then advances both the source and pos by the
                // same count.
                memcpy( ptr + pos, from, srcPosition, numBytes );
                from.position( srcPosition + numBytes );
                pos += numBytes;
            }
        }
        
        public int position()
        {
            return pos;
        }
        
        public int limit()
        {
            return limit;
        }
    }
    
    /**
     * Decodes Ogg stream from buffer into PCM
     * @param buffer ByteBuffer to store PCM chunk
     * @return number of bytes stored in buffer
     * @throws OggDecodingException
     */
    public int streamPCM( ByteBuffer buffer, int onlyAvailable ) throws OggDecodingException
    {
        return streamPCM( nativeHandle, buffer, onlyAvailable );
    }
    
    public int streamPCM( byte[] buffer, int onlyAvailable ) throws OggDecodingException
    {
        return streamPCMArray( nativeHandle, buffer, onlyAvailable );
    }

    /**
     * Stores the bytes in the ring or hands them straight to a native read waiting in
     * readCallback, advancing the caller's buffer past them.
     */
    public void streamOgg(ByteBuffer buffer)
    {
        this.buffer.put( buffer );
    }

    public void dispose()
    {
        try
        {
            // A close failure is rethrown unchecked.
            close( nativeHandle );
        }
        catch( OggDecodingException e )
        {
            throw new RuntimeException( e );
        }
        buffer = null;
    }
    
    /**
     * Points the cursor at the native destination of size * nmemb bytes and returns how many whole
     * items of size bytes were filled. Requests over 256 bytes are cut to a multiple of size: size
     * 1 with nmemb 4096 gives 256, and size 3 gives 255. forwardInto blocks until that many bytes
     * are copied; an interrupt returns 0.
     */
    private int readCallback( int ptr, int size, int nmemb )
    {
        oggBuffer.setNativePtr( ptr, size * nmemb );
        oggBuffer.rewind();
        if( oggBuffer.limit() > MAX_BYTES_TO_READ_AT_ONCE )
        {
            oggBuffer.limit( ( MAX_BYTES_TO_READ_AT_ONCE / size ) * size );
        }
        try
        {
            buffer.forwardInto( oggBuffer );
        }
        catch( InterruptedException e )
        {
            return 0;
        }
        return oggBuffer.position() / size;
    }

    public void setFormatSetter( FormatSetter formatSetter )
    {
        this.formatSetter = formatSetter;
    }

    /**
     * Requires setFormatSetter to have been called first, as the PlaybackWorker constructor does.
     */
    public void setFormatCallback( int sampleRate, int bitDepth, int channelCount ) throws InvalidParameterException
    {
        if( FileLogger.LOG_ENABLED )
            logger.i( "audio stream format: sampleRate: " + sampleRate + " bitDepth: " + bitDepth + " channels: " + channelCount );
        formatSetter.setFormat( sampleRate, bitDepth, channelCount );
    }
    
    public void clearBuffer()
    {
        buffer.clear();
    }

    /**
     * Handle from create(), passed to each native call.
     */
    private final int nativeHandle;

    private native int create();
    private native int streamPCM( int nativeHandle, ByteBuffer buffer, int onlyAvailable ) throws OggDecodingException;
    private native int streamPCMArray( int nativeHandle, byte[] buffer, int onlyAvailable ) throws OggDecodingException;
    private native void close( int nativeHandle ) throws OggDecodingException;
    private native void memcpy( final int dst, final ByteBuffer src, final int srcOffset, final int size );
}
