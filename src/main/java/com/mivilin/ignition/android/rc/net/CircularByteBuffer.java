package com.mivilin.ignition.android.rc.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Byte buffer implemented as a circular buffer.
 * T1 thread write the buffer.
 * T2 thread read the buffer.
 * T2 thread also possibly write the buffer.
 * T3 thread may also write the buffer.
 *
 * T2 thread: read
 * T1/T3 threads: write
 *
 * REMARK: Currently we protect writing with Locks.
 * 
 * Implementation: 
 * Bytes reserved for writing are flagged as marked for write, so the reader
 * does not read them until they are written. Only complete packets are
 * reported as available.
 */
public class CircularByteBuffer {
	/** Sleep interval in milliseconds while blocking */
	private static final int BLOCKING_TIMEOUT = 50;

	/** Flag used to mark a byte which is reserved but not written yet */
	private static byte FLAG_MARKED_FOR_WRITE = 0x01;
	/** Flag used to mark the packet end byte */
	private static byte FLAG_END_OF_PACKET = 0x02;
	
	/**
	 * writeLock serialises range reservations between writer threads; readLock serialises readers
	 * and is public.
	 */
	private final Lock writeLock = new ReentrantLock();
	public final Object readLock = new Object();
	
	/**
	 * the preallocated-one-time buffer to hold the data
	 */
	private volatile byte[] buffer;
	
	/*
	 * Flags for buffer.
	 * It's used for to mark safely the end of data block. 
	 * it's needed for getAvailable(boolean)
	 */
	private volatile byte[] flags;

	/**
	 * Position of oldest byte
	 */
	private volatile int readPosition;
	
	/**
	 * Position at which the next byte should be written
	 */
	private volatile int writePosition;

	/**
	 * Write position stored by mark()
	 */
	private volatile int markPosition;

	/** flag to interrupt the read operation */
	private volatile boolean interruptRead;

	private volatile boolean interruptWrite;

	/**
	 * Flag that mark of markPosition usage.
	 */
	private volatile boolean markEnabled;

	/**
	 * Set when writePosition wraps past the end ahead of the reader, and cleared when the reader
	 * wraps. It tells a full ring from an empty one when both positions are equal.
	 */
	private volatile boolean writeInTurn; 

	/**
	 * Construct a CircularByteBuffer with the given capacity
	 * @param size the size of the buffer
	 */
	public CircularByteBuffer(int size) {
		// Zero is rejected here; a negative size fails in the array allocation below.
		if(size == 0) {
			throw new IllegalArgumentException();
		}
		buffer = new byte[size];
		flags = new byte[size];
		// reset() also clears the flags and writeInTurn.
		reset();
	}

	/**
	 * Call it only if thread T2 is not in the reading method.
	 */
	public void reset() {
		readPosition = 0; 
		writePosition = 0;
		markPosition = 0;
		writeInTurn = false;
		Arrays.fill(flags, (byte) 0);
	}

	/**
	 * Return the number of bytes available for reading.
	 * Only bytes up to the last complete packet end are counted.
	 * @param clearPacketEnds true - To clear the packet end flags of the available bytes. 
	 * @return the number of readable bytes
	 */
	public int getAvailable(boolean clearPacketEnds) {
		// With marking enabled, bytes written after markPosition are not reported.
		int lastAvailablePosition = markEnabled ? markPosition : writePosition;
		// Equal positions without writeInTurn mean empty. Otherwise the count wraps; for example,
		// size 10 with read 7 and write 3 gives 6.
		int max = readPosition <= lastAvailablePosition && !writeInTurn ? lastAvailablePosition - readPosition : getSize() - readPosition + lastAvailablePosition;
		int size = getSize();
		int availableend = readPosition;
		int available = 0;
		int greatestavailablewithclosedpacketend = 0;

		// Scanning stops at the first reserved but unwritten byte. Only bytes up to the last
		// packet end seen are returned; for example, 6 written bytes with an end flag on the 4th
		// give 4.
		while (available != max) {
			// checking block flag states
			final byte flag = flags[availableend];

			if ((flag & FLAG_MARKED_FOR_WRITE) != 0) {
				break;
			}
			if ((flag & FLAG_END_OF_PACKET) != 0) {
				greatestavailablewithclosedpacketend = ++available;
				if (clearPacketEnds) {
					// A caller passing true must consume exactly these bytes.
					flags[availableend] &= ~FLAG_END_OF_PACKET;					
				}
			} else {
				++available;
			}
			if (++availableend == size) {
				availableend = 0;
			}
		}
		return greatestavailablewithclosedpacketend;
	}

	/**
	 * Return the number of bytes untill the read position (the cursor on the circle).
	 * @return the free space in bytes
	 */
	int getSpaceLeft() {
		return readPosition <= writePosition && !writeInTurn ? readPosition + getSize() - writePosition : readPosition - writePosition;
     }

	/**
	 * Return the length of the buffer.
	 */
	public int getSize() {
		return buffer.length;
	}

	/**
	 * Set the MarkEnabled flag.
	 * @param markEnabled value to set
	 */
	public void setMarkEnabled(boolean markEnabled) {
		this.markEnabled = markEnabled;
	}

	/**
	 * Return the MarkEnabled flag value.
	 */
	public boolean isMarkEnabled() {
		return this.markEnabled;
	}

	/**
	 * Read the first single byte from the buffer.
	 * If no bytes are available, this method blocks until at least one byte is available.
	 * This method is a blocking operation.
	 */
	public byte read() {
		byte[] buffer;

		synchronized (readLock) {
			// Polls every BLOCKING_TIMEOUT ms while holding readLock, so other readers wait as
			// well.
			for (;;) {
				if (interruptRead) {
					interruptRead = false;
					// Interrupted internal, so let the caller methode know it.
					return -1;
				} else if ((getAvailable(false) > 0)
						&& ((flags[readPosition] & FLAG_MARKED_FOR_WRITE) == 0)) {
					buffer = this.buffer;
					byte b = buffer[readPosition];
					flags[readPosition] &= ~FLAG_END_OF_PACKET;
					// Reader wrapped, so the writer is no longer a lap ahead.
					if (++readPosition == buffer.length) {
						writeInTurn = false;
						readPosition = 0;
					}
					
					return b;
				}
				try {
					Thread.sleep(BLOCKING_TIMEOUT);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return -1;
				}
			}
		}
	}

	/**
	 * Read bytes into the output stream.
	 * This method doesn't wait for new data.
	 * @param p_OutStream the output stream to write all the availabe data in internal buffer from potition.
	 * @return the number of bytes were read from the stream, at least 0. 
	 * @throws IOException Error on copy data from the internal buffer to output stream.
	 */
	public int readIntoStream(OutputStream p_OutStream) throws IOException {
		int totalWritten = 0;
		synchronized (readLock) {
			int numberRead = getAvailable(false);
			if (numberRead > 0) {
				// A wrapped region goes out as two writes. For example, size 10, read 8 and 5
				// bytes gives 8..9, then 0..2.
				if (readPosition + numberRead <= getSize()) {
					p_OutStream.write(buffer, readPosition, numberRead);
				}
				else {
					p_OutStream.write(buffer, readPosition, getSize() - readPosition);
					p_OutStream.write(buffer, 0, readPosition + numberRead - getSize());
				}
				for (int i = 0; i < numberRead; i++) {
					flags[(readPosition + i) % getSize()] &= ~FLAG_END_OF_PACKET;
				}
				readPosition += numberRead;
				totalWritten += numberRead;
				if (readPosition >= getSize()) {
					writeInTurn = false;
					readPosition -= getSize();
				}
			}
		}
		return totalWritten;
	}

	/**
	 * Write a byte to the exact position.
	 * @param byteToWrite a byte to write.
	 * @param position the start position for the byte.
	 * @param offset the offset of the byte in the position.
	 * @param size packet size.
	 */
	protected void write(byte byteToWrite, int position, int offset, int size) {
		if (position >= 0) {
			// position + offset wraps around the ring; offset must be below size.
			int writeTo = (position + offset) % getSize();
			// Flags the next byte of the packet as pending before this one is released. Bytes must
			// therefore be written in ascending offset order: writing k after k+1 would leave k+1
			// flagged and stall the reader.
			if (offset < size - 1) {
				if (writeTo == getSize() - 1) {
					flags[0] |= FLAG_MARKED_FOR_WRITE;
				}
				else {
					flags[writeTo + 1] |= FLAG_MARKED_FOR_WRITE;
				}
			}
			else if (offset >= size) {
				throw new RuntimeException();
			}
			buffer[writeTo] = byteToWrite;
			// Releases this byte to the reader only after it has been stored.
			flags[writeTo] &= ~FLAG_MARKED_FOR_WRITE;
		}
	}

	/**
	 * Write an int to exact position.
	 * @param intToWrite an int to write.
	 * @param position the start position for the data.
	 * @param offset the offset of the int in the position.
	 * @param size packet size.
	 */
	protected void writeInt(int intToWrite, int position, int offset, int size) {
		if (position >= 0) {
			// Little-endian: the low byte goes to the lowest offset.
			write((byte)(intToWrite & 0xFF), position, offset, size); 
			write((byte)((intToWrite & 0xFF00) >>> 8), position, offset + 1, size); 
			write((byte)((intToWrite & 0xFF0000) >>> 16), position, offset + 2, size); 
			write((byte)((intToWrite & 0xFF000000) >>> 24), position, offset + 3, size); 
		}
	}

	/**
	 * Write a long to exact position.
	 * @param longToWrite a long to write.
	 * @param position the start position for the data.
	 * @param offset the offset of the long in the position.
	 * @param size packet size.
	 */
	protected void writeLong(long longToWrite, int position, int offset, int size) {
		if (position >= 0) {
			for (int bytesFilled = 0; bytesFilled < 8; bytesFilled++) {
				// Low byte first, so the long is stored little-endian like writeInt.
				long r_val = (longToWrite & 0xff);
				longToWrite >>= 8;
				write((byte)r_val, position, offset + bytesFilled, size);
			}
		}
	}

	/**
	 * Prepare buffer space to write the data of the size.
	 * 
	 * @param sizeOfRange - the max. size of space to write.
	 * @return position in the buffer to write, or -1 on timeout or interruption.
	 */
	protected int requestWriteRange(int sizeOfRange) {
		// A range larger than the whole ring can never become free.
		if (sizeOfRange > getSize()) {
			throw new BufferOverflowException();
		}
		try {
			final long waitBegins = System.currentTimeMillis();
			boolean timeOut = false;
			writeLock.lockInterruptibly();

			int position = writePosition;
			// Wait until there is enough free space for the range.
			while (getSpaceLeft() < sizeOfRange) {
				try {
					Thread.sleep(BLOCKING_TIMEOUT);
				} catch (Exception e) {
					Thread.currentThread().interrupt();
					timeOut = true;
					break;
				}
				if (System.currentTimeMillis() - waitBegins > 3000) {
					timeOut = true;
					break;
				}
			}
			if (!timeOut) {
				// Keeps the reader out of the range until write(...) at offset 0 stores the first
				// byte.
				flags[position] |= FLAG_MARKED_FOR_WRITE;
				// Wrapping past the end means the writer is now one lap ahead of the reader.
				writePosition += sizeOfRange;
				if (writePosition >= getSize()) {
					writePosition -= getSize();
					writeInTurn = true;
				}

				// interrupt write requested?
				if (interruptWrite) {
					interruptWrite = false;
				}

				// flag the last byte of the range as packet end
				if (writePosition != 0) {
					// The last byte of the reserved range becomes the packet end that getAvailable
					// reports up to.
					flags[writePosition - 1] |= FLAG_END_OF_PACKET;
				}
				else {
					flags[getSize() - 1] |= FLAG_END_OF_PACKET;
				}

				writeLock.unlock();
				return position;
			}
			writeLock.unlock();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return -1;
	}


	/**
	 * Mark position where to write a possible partial packet.
	 */
	public void mark() {
        markPosition = writePosition;
    }

    /**
     * Interrupt the read operation.
     * This method will unblock the read operation.
     */
    private void interruptRead() {
        synchronized (readLock) {
            interruptRead = true;
        }
    }

    /**
     * Interrupting the write operation is not supported.
     */
    private void interruptWrite() {
        throw new UnsupportedOperationException();
    }
}
