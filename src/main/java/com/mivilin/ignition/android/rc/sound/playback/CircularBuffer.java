/*
 * A growable ring buffer of bytes: a producer calls put, and a consumer drains it with get or
 * blocks in forwardInto. writePosition and readPosition index the backing ByteBuffer, and flipped
 * records that the writer has wrapped past the end, so unread data runs from readPosition to the
 * end and then from 0. When put finds too little free space, it swaps in a larger buffer that
 * starts with the unread bytes. put and forwardInto coordinate through the instance monitor, so
 * data can pass straight into a waiting reader's OggBuffer.
 */
package com.mivilin.ignition.android.rc.sound.playback;

import com.mivilin.ignition.android.util.FileLogger;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

// stores the bytes streamed
class CircularBuffer
{
    private static final FileLogger.Logger logger = FileLogger.getLogger(OggVorbisDecoder.class.getSimpleName());
    
    private int writePosition;
    private int readPosition;
    private ByteBuffer buffer;
    
    /**
     * Destination registered by a blocked forwardInto call; while set, put writes into it before
     * storing anything in the ring.
     */
    private volatile OggVorbisDecoder.OggBuffer forwardPtr = null;
    
    /**
     * True while the writer has wrapped to the start and the reader has not yet followed it.
     */
    boolean flipped;
    
    public CircularBuffer( ByteBuffer buffer )
    {
        this.buffer = buffer;
        this.writePosition = 0;
        this.readPosition = 0;
        flipped = false;
    }
    
    public CircularBuffer( int size )
    {
        this( ByteBuffer.allocateDirect( size ) );
    }
    
    public int remainingFreeSpace()
    {
        return buffer.capacity() - remainingData();
    }
    
    public int remainingData()
    {
        // When wrapped, unread data spans the end of the buffer; e.g. capacity 10, read 7, write 3
        // gives 3 - 7 + 10 = 6 bytes.
        return !flipped ? writePosition - readPosition : writePosition - readPosition + buffer.capacity();
    }
    
    public void useNewBuffer( int size )
    {
        useNewBuffer( ByteBuffer.allocateDirect( size ) );
    }
    
    public void useNewBuffer( ByteBuffer newBuffer )
    {
        printState();
        
        // The new buffer must hold every unread byte, since they are copied into it from index 0.
        if( newBuffer.capacity() < remainingData() )
        {
            throw new BufferOverflowException();
        }
        
        newBuffer.clear();
        // carry the unread data over into the new buffer
        get( newBuffer );
        
        this.buffer = newBuffer;
        
        if( buffer.position() == buffer.capacity() )
        {
            flipped = true;
        }
        else
        {
            flipped = false;
        }
        
        // After the copy the unread bytes sit at 0..position-1, so reading restarts at 0 and
        // writing continues right after them.
        readPosition = 0;
        writePosition = buffer.position();
        
        // Only the index fields track data; the ByteBuffer's own position and limit are reset
        // before each use.
        buffer.clear();
    }
    
    public void put( ByteBuffer in )
    {
        while( true )
        {
            synchronized( this )
            {
                if( forwardPtr != null )
                {
                    final int inLimit = in.limit();
                    // If the waiting reader can take all of the input, nothing goes into the ring
                    // and the reader is woken once its buffer is full.
                    if( forwardPtr.remaining() >= in.remaining() )
                    {
                        forwardPtr.put( in );
                        if( forwardPtr.hasRemaining() == false )
                        {
                            forwardPtr = null;
                            notify();
                        }
                        return;
                    }
                    else
                    {
                        // Otherwise the input limit is cut so that exactly the reader's free space
                        // is copied; the reader is released, and the rest goes into the ring
                        // below.
                        in.limit( in.position() + forwardPtr.remaining() );
                        forwardPtr.put( in );
                        forwardPtr = null;
                        notify();
                        in.limit( inLimit );
                    }
                }
            }
            
            final int spaceLeft = remainingFreeSpace();
            final int inRemaining = in.remaining();
            
            if( inRemaining > spaceLeft )
            {
                // Grows by exactly the shortfall; e.g. capacity 8192 with 1000 free and 3000
                // incoming gives 10192, just enough.
                final int newSize = buffer.capacity() + inRemaining - spaceLeft;
                if( FileLogger.LOG_ENABLED )
                {
                    logger.e( "ogg sound buffer too small. enlarging: " + capacity() + "=>" + newSize );
                }
                
                synchronized( this )
                {
                    if( forwardPtr != null )
                    {
                        // A reader registered meanwhile; looping lets the input go to it directly.
                        // Because forwardInto only registers after draining the ring, byte order
                        // is kept.
                        continue;
                    }
                    useNewBuffer( newSize );
                }
            }
            
            synchronized( this )
            {
                if( forwardPtr != null )
                {
                    continue;
                }
                
                putReal( in );
            }
            return;
        }
    }
    
    private void putReal( ByteBuffer in ) throws BufferOverflowException
    {
        buffer.clear();
        
        if( in.remaining() > remainingFreeSpace() )
        {
            throw new BufferOverflowException();
        }
        
        final int limit = in.limit();
        // Writes first up to the end of the backing array; e.g. capacity 10, write 8, 5 incoming:
        // 2 bytes go to 8..9.
        final int toWrite = Math.min( buffer.capacity() - writePosition, in.remaining() );
        
        in.limit( in.position() + toWrite );
        
        buffer.position( writePosition );
        
        buffer.put( in );
        
        in.limit( limit );
        
        // Hitting the end wraps the write to index 0 for the rest, here 3 bytes at 0..2, leaving
        // writePosition 3.
        if( !buffer.hasRemaining() )
        {
            flipped = true;
            buffer.position( 0 );
            buffer.put( in );
        }
        writePosition = buffer.position();
    }
    
    public void get( ByteBuffer ptr )
    {
        buffer.clear();
        final int toRead = Math.min( remainingData(), ptr.remaining() );
        // A wrapped read takes readPosition..end and then 0..(readPosition + toRead - capacity);
        // e.g. read 7, 6 bytes, capacity 10 reads 7..9 and then 0..2.
        if( flipped && readPosition + toRead >= buffer.capacity() )
        {
            buffer.position( readPosition );
            ptr.put( buffer );
            
            buffer.clear();
            buffer.limit( readPosition + toRead - buffer.capacity() );
            ptr.put( buffer );
            
            flipped = false;
        }
        else
        {
            buffer.position( readPosition );
            buffer.limit( readPosition + toRead );
            ptr.put( buffer );
        }
        
        // The ByteBuffer's position after the copy is the new read index, in both branches.
        readPosition = buffer.position();
    }
    
    public void get( OggVorbisDecoder.OggBuffer ptr )
    {
        buffer.clear();
        final int toRead = Math.min( remainingData(), ptr.remaining() );
        if( flipped && readPosition + toRead >= buffer.capacity() )
        {
            buffer.position( readPosition );
            ptr.put( buffer );
            
            buffer.clear();
            buffer.limit( readPosition + toRead - buffer.capacity() );
            ptr.put( buffer );
            
            flipped = false;
        }
        else
        {
            buffer.position( readPosition );
            buffer.limit( readPosition + toRead );
            ptr.put( buffer );
        }
        
        readPosition = buffer.position();
    }
    
    private void printState()
    {
    }
    
    public int capacity()
    {
        return buffer.capacity();
    }
    
    private void setForwarding( OggVorbisDecoder.OggBuffer ptr )
    {
        this.forwardPtr = ptr;
    }
    
    /**
     * Whatever is available is copied at once; if the destination is still not full, it is
     * registered for put and the thread waits, releasing the monitor so put can run.
     */
    synchronized public void forwardInto( OggVorbisDecoder.OggBuffer ptr ) throws InterruptedException
    {
        get( ptr );
        if( ptr.hasRemaining() )
        {
            setForwarding( ptr );
            try
            {
                while( forwardPtr == ptr )
                {
                    wait();
                }
            }
            finally
            {
                // If the wait is interrupted, the registration is removed so put no longer writes
                // into a buffer nobody is waiting on.
                if( forwardPtr == ptr )
                {
                    setForwarding( null );
                }
            }
        }
    }
    
    /**
     * Discards all stored data; a registered forwarding destination is left as it is.
     */
    public synchronized void clear()
    {
        flipped = false;
        readPosition = 0;
        writePosition = 0;
        buffer.clear();
    }
}
