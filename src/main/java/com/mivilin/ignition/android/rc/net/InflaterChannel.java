package com.mivilin.ignition.android.rc.net;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * This input channel is able to copy and decompress
 * bytes from an input buffer.
 */
public class InflaterChannel extends CopyChannel {
	private Inflater inflater;

	/** Size of input buffer */
	private final static int BUFFERSIZE_INPUT = 4 * 1024;
	/** Size of copy output buffer */
	private final static int BUFFERSIZE_OUTPUT = 8 * 1024;

	/** The internal buffer to copy input data to */
	private byte inputArray[] = new byte[BUFFERSIZE_INPUT];
	/** The internal buffer to copy output data into */
	private byte outputArray[] = new byte[BUFFERSIZE_OUTPUT];

	/** Instantiates the channel using a given buffer.
	 * @param input the buffer to use as input
	 */
	public InflaterChannel(ByteBuffer input) {
		super(input);
		clear();
	}

	/**
	 * Instantiates the channel with an empty buffer.
	 */
	public InflaterChannel() {
		this(null);
	}
	
	/**
	 * Set input buffer.
	 *
	 * @param input new buffer to use
	 */
	public void setInputBuffer(ByteBuffer input) {
		this.input = input;
		clear();
	}
	
	/**
	 * Set input buffer with continuing reading.
	 *
	 * @param input new buffer to use
	 */
	public void setContinuedInputBuffer(ByteBuffer input) {
		((Buffer) input).position(input.position() + (int)inflater.getBytesRead());
		this.input = input;
	}

	/**
	 * Reset the inflater.
	 */
	final private void clear() {
		// The inflater is reused through reset(); after close() nulls it, a fresh one is created.
		if (this.inflater == null) {
			this.inflater = new Inflater();
		} else {
			this.inflater.reset();
		}
	}

	/**
	 * Writes the decompressed bytes from input buffer to the given buffer.
	 * Either the buffer has no space remaining or the channel has no remaining bytes to write,
	 * thus the channel is closed if there are no bytes left.
	 * @return the number of decompressed bytes written to the buffer.
	 */
	@Override
	public int read(ByteBuffer buffer) throws IOException {
		int totalExpanded = 0;
		if (this.isOpen()) {
			while (this.isOpen() && buffer.hasRemaining()) {
				feedInflater();

				try {
					// Output per round is capped by both outputArray and the space left in buffer.
					int written = this.inflater.inflate(this.outputArray, 0, Math.min(this.outputArray.length, buffer.remaining()));
					totalExpanded += written;
					buffer.put(this.outputArray, 0, written);
				} catch (final DataFormatException e) {
					// Corrupt compressed data surfaces as an IOException with no message or cause.
					throw new IOException();
				}
			}
		}
		return totalExpanded;
	}

	/**
	 * Checks if the channel is open.
	 * @return <code>true</code> if there are still bytes to read
	 */
	@Override
	public boolean isOpen() {
		// Open until the compressed stream ends, while the inflater holds unconsumed input, can
		// still produce output, or more compressed input remains.
		return this.input != null && !this.inflater.finished() && (this.inflater.getRemaining() != 0 || !this.inflater.needsInput() || this.input.hasRemaining());
	}
	
	/**
	 * Closes the channel.
	 */
	@Override
	public void close() {
		this.input = null;
		if (this.inflater != null) {
			// end() releases the inflater's native resources; it cannot be used afterwards.
			this.inflater.end();
			this.inflater = null;
		}	
	}
	
	/**
	 * Feeds the inflater with the next package of data.
	 */
	private void feedInflater() {
		// New input is supplied only when the previous chunk is fully consumed, at most 4 KiB at a
		// time.
		if (this.inflater.needsInput()) {
			int inputBytes = this.inputArray.length;
			if (inputBytes > this.input.remaining()) {
				inputBytes = this.input.remaining();
			}
			input.get(this.inputArray, 0, inputBytes);
			this.inflater.setInput(this.inputArray, 0, inputBytes);
		}
	}
	
	/**
	 * Checks whether the channel has data stored internally.
	 * @return <code>true</code> if there are still bytes to decompress
	 */
	public boolean hasRemaining() {
		// Requires an open channel, because close() nulls both the inflater and the input.
		return !this.inflater.finished() && (this.inflater.getRemaining() > 0 || this.input.hasRemaining());
	}
	
	/**
	 * Returns the total number of bytes produced by this decompressor.
	 */
	public int bytesRead() {
		// Counts decompressed output since the last reset, not compressed input.
		return this.inflater.getTotalOut();
	}
}
