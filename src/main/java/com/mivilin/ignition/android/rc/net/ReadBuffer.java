/*
 * Accumulates bytes read from an InputStream in a growable direct ByteBuffer, with unread data
 * between head (the next byte to consume) and tail (the end of written data). readEnsure calls
 * readAvailable until enough bytes are unread, and ensureCapacity grows the buffer, sliding unread
 * bytes to the front. Peek and read methods decode little-endian values at offsets from head,
 * while skip, setStart, compact and moveToBuffer consume them. The buffer is allocated on first
 * growth, so peeks, getBuffer and compact need an earlier ensureCapacity or read. Packet id, size,
 * channel and last-read time are kept alongside for the caller.
 */
package com.mivilin.ignition.android.rc.net;

import com.mivilin.ignition.android.nativeif.NativeInterface;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class ReadBuffer {
    private static FileLogger.Logger logger = FileLogger.getLogger(ReadBuffer.class.getSimpleName());
    /**
     * receiveBuffer is sized from this at construction and each read asks for RCVBUFFER bytes, so
     * it must not grow once instances exist.
     */
    public static int RCVBUFFER = 8192;

    private int tail;
    private int head;
    private ByteBuffer buffer;
    private byte [] copyArray;

    private int channelId;
    private int packetId;
    private int packetSize;
    private long time;
    private int bufferStep;
    private byte receiveBuffer[];
    private boolean nativeEnabled;

    public ReadBuffer(int step, boolean nativeEnabled) {
        // step is a power-of-two exponent, so 12 gives a 4096-byte growth step; time -1 means
        // nothing has been read yet.
        bufferStep = 1 << step;
        time = -1;
        receiveBuffer = new byte[RCVBUFFER];
        this.nativeEnabled = nativeEnabled;
    }

    public ReadBuffer(int step) {
        this(step, false);
    }

    public void release() {
        if (nativeEnabled) {
            NativeInterface.freeDirect(buffer);
            buffer = null;
        }
    }

    public int getCount() {
        return tail-head;
    }

    public void setCount(int value) {
        tail = head + value;
    }

    public int getStart() {
        return head;
    }

    public byte[] getArray() {
        if (buffer == null) return null;
        // Copies from index 0, not head, into a reused array that only grows, so the result may be
        // longer than tail; index it with getStart and getCount.
        if (copyArray == null || copyArray.length < tail) {
            copyArray = new byte[tail];
        }
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(tail);
        buffer.get(copyArray, 0, tail);
        ((Buffer) buffer).clear();
        return copyArray;
    }

    public ByteBuffer getBuffer() {
        ((Buffer) buffer).position(head);
        ((Buffer) buffer).limit(tail);
        return buffer;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int value) {
        channelId = value;
    }

    public int getPacketId() {
        return packetId;
    }

    public void setPacketId(int value) {
        packetId = value;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int value) {
        packetSize = value;
    }

    public final void setLastDataTime(long value) {
        time = value;
    }

    public final long getLastDataTime() {
        return time;
    }

    public void setStart(int value) {
        if (value >= tail) {
            head = tail = 0;
            return;
        }
        head = value;
    }

    public void skip(int count) {
        if (count >= tail - head) {
            head = tail = 0;
        } else {
            head += count;
        }
    }

    public void reset() {
        head = tail = 0;
        packetId = 0;
        packetSize = 0;
        time = -1;
    }

    public void ensureCapacity(int capacity) {
        // Grows when fewer than capacity + 1 bytes remain after tail. The new size rounds up to
        // the step: with step 4096, tail 100 and capacity 8192, (100 + 8192 + 4096) & ~4095 is
        // 12288.
        if ((buffer == null) || (tail + capacity >= buffer.capacity())) {
            ByteBuffer newBuffer;
            // size is rounded up to a multiple of bufferStep
            if (nativeEnabled) {
                newBuffer = NativeInterface.allocateDirect((tail + capacity + bufferStep) & ~(bufferStep - 1));
            }
            else {
                newBuffer = ByteBuffer.allocateDirect((tail + capacity + bufferStep) & ~(bufferStep - 1));
            }
            newBuffer.order(ByteOrder.LITTLE_ENDIAN);
            if (buffer != null) {
                long starttime = System.currentTimeMillis();
                ((Buffer) buffer).position(head);
                ((Buffer) buffer).limit(tail);
                newBuffer.put(buffer);
                if (FileLogger.FULL_LOG_ENABLED) logger.d("arraycopy time: " + (System.currentTimeMillis()-starttime));
                tail -= head;
                head = 0;
            }
            // The old native buffer is freed only after its bytes were copied out.
            release();
            buffer = newBuffer;
        }
    }

    private int readAvailable(InputStream is) throws IOException
    {
        int nread = 0;
        // A zero-byte read is retried; -1 at end of stream becomes an IOException.
        while (nread == 0) {
            nread = is.read(receiveBuffer, 0, RCVBUFFER);
        }
        if (nread <= 0)
            throw new IOException("Socket has been closed");
        ensureCapacity(nread);
        ((Buffer) buffer).position(tail);
        ((Buffer) buffer).limit(tail + nread);
        buffer.put(receiveBuffer, 0, nread);
        tail += nread;
        time = System.currentTimeMillis();
        return nread;
    }

    public void readEnsure(InputStream is, int toRead) throws IOException
    {
        // May read more than asked, up to RCVBUFFER per call, and blocks while the stream does.
        while (tail - head < toRead) {
            readAvailable(is);
        }
    }

    public String flushToString() throws UnsupportedEncodingException {
        ((Buffer) buffer).position(head);
        ((Buffer) buffer).limit(tail);
        Charset charset = Charset.forName("UTF-8");
        // Marks everything consumed; the limit was already set, so decoding still sees the bytes.
        tail = head;
        return charset.decode(buffer).toString();
    }

    public void compact() {
        if (head == 0) return;
        if (head >= tail) {
            head = tail = 0;
            return;
        }
        ((Buffer) buffer).clear();
        // A read-only view is used as the source because ByteBuffer.put rejects the buffer itself
        // as its own source.
        ByteBuffer src = buffer.asReadOnlyBuffer();
        ((Buffer) src).position(head);
        ((Buffer) src).limit(tail);
        buffer.put(src);
        tail -= head;
        head = 0;
    }

    public void moveToBuffer(ReadBuffer dst, int bytes) {
        // bytes must not exceed getCount(); unlike skip, head is not reset to 0 when this empties
        // the buffer.
        dst.ensureCapacity(bytes);
        ((Buffer) buffer).clear();
        ((Buffer) buffer).position(head);
        ((Buffer) buffer).limit(head + bytes);
        ((Buffer) dst.buffer).position(dst.tail);
        ((Buffer) dst.buffer).limit(dst.tail + bytes);
        dst.buffer.put(buffer);
        dst.tail += bytes;

        head += bytes;
    }

    public int readInt() {
        // With fewer than 4 bytes this returns 0 without consuming anything, which looks the same
        // as a stored 0, so check getCount first.
        if (tail-head < 4) return 0;
        ((Buffer) buffer).clear();
        int result = buffer.getInt(head);
        head += 4;
        return result;
    }

    /**
     * No check against tail: offsets past the unread data return stale bytes, or throw past
     * capacity.
     */
    public int peekInt(int offset) {
        ((Buffer) buffer).clear();
        return buffer.getInt(head + offset);
    }

    public long peekLong(int offset) {
        ((Buffer) buffer).clear();
        return buffer.getLong(head + offset);
    }

    public short peekShort(int offset) {
        ((Buffer) buffer).clear();
        return buffer.getShort(head + offset);
    }

    public char peekChar(int offset) {
        ((Buffer) buffer).clear();
        return buffer.getChar(head + offset);
    }

    public String peekUnicodeString(int offset, int length) {
        ((Buffer) buffer).clear();
        return Util.byteBufferToUnicodeString(buffer, head + offset, length);
    }

    public String peekAnsiString(int offset, int length) {
        ((Buffer) buffer).clear();
        return Util.byteBufferToAnsiString(buffer, head + offset, length);
    }
}
