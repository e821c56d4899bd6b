package com.mivilin.ignition.android.rc.net;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * This channel is able to copy a certain amount of data
 * from an input buffer.
 */
public class CopyChannel implements ReadableByteChannel {
	/** The input buffer the channel is reading. */
	protected ByteBuffer input;

	/** Instantiates the channel using a given buffer.
	 * @param input the buffer to use as input
	 */
	public CopyChannel(ByteBuffer input) {
		this.input = input;
	}

	/**
	 * Closes the channel.
	 * @throws IOException never thrown
	 */
	@Override
	public void close() throws IOException {
		this.input = null;
	}

	/**
	 * Checks if the channel is open.
	 * @return <code>true</code> if the input buffer is set
	 */
	@Override
	public boolean isOpen() {
		return this.input != null;
	}
	
	/**
	 * Writes the bytes to a given buffer instead of a channel.
	 * Either the buffer has no space remaining or the channel has no remaining bytes to write,
	 * thus the channel is closed if there are no bytes left.
	 * @return the number of bytes written to the buffer.
	 */
	@Override
	public int read(ByteBuffer buffer) throws IOException {
		final int written;

		if (!this.isOpen()) {
			written = 0;
		} else {
			// Copies as much as both buffers allow, possibly 0.
			written = Math.min(buffer.remaining(), this.input.remaining());
			
			int limit = this.input.limit();
			((Buffer) this.input).limit(this.input.position() + written);
			buffer.put(this.input);
			((Buffer) this.input).limit(limit);
			
			// Once the input is drained the channel closes itself, and later reads return 0.
			if (!this.input.hasRemaining()) {
				this.close();
			}
		}
		return written;
	}
	
	/**
	 * Skips bytes from the input buffer.
	 * @param length amount to skip
	 * @return the number of bytes skipped.
	 * If this channel has no bytes to skip this returns 0.
	 * If there are less bytes than requested, it closes the channel and return the bytes left 
	 */
	public int skip(int length) throws IOException {
		if (!this.isOpen()) {
			return 0;
		} else if (this.input.remaining() <= length) {
			length = this.input.remaining();
			close();
		} else {
			((Buffer) this.input).position(this.input.position() + length);
		}
		return length;
	}	
}
