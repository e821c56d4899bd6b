package com.mivilin.ignition.android.ui.input;

import android.content.Context;
import android.text.ClipboardManager;

import com.mivilin.ignition.android.Controller;
import com.mivilin.ignition.android.rc.net.ReadBuffer;
import com.mivilin.ignition.android.rc.net.Sender;
import com.mivilin.ignition.android.util.FileLogger;
import com.mivilin.ignition.android.util.Util;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.util.Arrays;

/**
 * Controller class to handle the clipboard management.
 */
public class ClipboardController {
	
	private static final FileLogger.Logger logger = FileLogger.getLogger(ClipboardController.class.getSimpleName());
	
	private final static String CHAR_ENCODING_IN = "UTF-16LE";
	private final static String CHAR_ENCODING_OUT = "UTF-8";
	/**
	 * Used both as the size announced to the host and as the upper limit on incoming uncompressed
	 * data.
	 */
	private final static int CLIPBOARD_SIZE = 65536;
	@SuppressWarnings("deprecation")
	private ClipboardManager manager = (ClipboardManager) Controller.getInstance().getContext().getSystemService(Context.CLIPBOARD_SERVICE);
	private static final int CF_UNICODETEXT = 13;

	public void init() {
		Sender.sendWantAutoClipboard(CLIPBOARD_SIZE);					
		sampleClipboard();
	}

	/**
	 * Sample the content of the local clipboard and send it to the host
	 */
	public void sampleClipboard() {
		// A clipboard without text sends nothing.
		if (manager != null && manager.getText() != null) {
			CharSequence text = manager.getText();
			setClipboard(text.toString());
		}
	}
	
	/**
	 * Sends the given text to the host as clipboard content
	 * @param text the text of the local clipboard
	 */
	@SuppressWarnings("deprecation") private void setClipboard(String text) {
		byte[] buffer = null;
		try {
			// Every Java platform supports UTF-8, so in practice buffer is set; if it were null,
			// sendClipboard would skip it.
			buffer = text.getBytes(CHAR_ENCODING_OUT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		sendClipboard(buffer);
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("sending CLIPBOARD data" + " (" + text.length() + " bytes" + ")");
		}
	}
	
	/**
	 * Sends content of the local clipboard to the host
	 * @param buffer the content of the clipboard
	 */
	private void sendClipboard(byte[] buffer) {
		if (buffer != null) {
			try {
				// Data too large for the network buffer is dropped, and only a log entry records
				// it.
				Sender.sendClipboard(buffer.length, buffer.length, 0, CF_UNICODETEXT, buffer);
			} catch (BufferOverflowException e)  {
				if (FileLogger.FULL_LOG_ENABLED) {
					logger.e("clipboard data is too large to fit in network buffer: " + buffer.length + " bytes" );
				}
			}
		}
	}
	
	/**
	 * Handlers for AUTOCLIPBOARD
	 * @param buffer network data buffer
	 */
	@SuppressWarnings("deprecation") public void handlePacketAUTOCLIPBOARD(ReadBuffer buffer) {
		// The header fields sit at byte offsets 8, 12, 16 and 20, and the clipboard data starts at
		// offset 24.
		final int compressedSize = buffer.peekInt(8);
		final int uncompressedSize = buffer.peekInt(12);
		final boolean isCompressed = (buffer.peekInt(16) != 0);
		final int clipFormat = buffer.peekInt(20);
			
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("AUTOCLIPBOARD - compressedsize:" + compressedSize + " uncompressedSize:" + uncompressedSize + " isCompressed:" + isCompressed + " clipFormat:" + clipFormat + " packet size: " + buffer.getPacketSize());
		}

		if (clipFormat == CF_UNICODETEXT) {
			try {
				String utf16LEString = null;

				try {

					// clipboard data starts after the 24 byte packet header
					if (isCompressed) {

						// The allocation size comes from the peer, so it is bounded to 0..65536
						// bytes before the array is created.
						if (uncompressedSize < 0 || uncompressedSize > CLIPBOARD_SIZE) {
							if (FileLogger.FULL_LOG_ENABLED) {
								logger.e("incoming clipboard data size out of range: " + uncompressedSize + " bytes");
							}
							return;
						}

						byte[] aUnzippedBuffer = new byte[uncompressedSize];

						Util.unzip(buffer.getArray(), buffer.getStart() + 24, compressedSize, aUnzippedBuffer, uncompressedSize);
						// The decoded text is cut at the first UTF-16 NUL (two zero bytes on an
						// even offset).
						byte[] trimmedByteArray = getDoubleZeroEndedByteArray(aUnzippedBuffer, 0);
						utf16LEString = new String(trimmedByteArray, 0, trimmedByteArray.length, CHAR_ENCODING_IN);

					} else {

						int dataStart = buffer.getStart() + 24;
						byte[] packetData = Arrays.copyOfRange(buffer.getArray(), dataStart, Math.max(dataStart, buffer.getStart() + buffer.getPacketSize()));
						byte[] trimmedByteArray = getDoubleZeroEndedByteArray(packetData, 0);
						utf16LEString = new String(trimmedByteArray, 0, trimmedByteArray.length, CHAR_ENCODING_IN);
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return;
				}

				if (manager != null) {
		
					if (manager.hasText()) {
						manager.setText("");
					}
					
					if (utf16LEString != null) 	manager.setText(utf16LEString);
				}
			} catch (java.lang.OutOfMemoryError e) {
				if (FileLogger.FULL_LOG_ENABLED) {
					logger.e("Not enough memory for processing incoming clipboard data.");
				}
			} catch (Exception e) {
				if (FileLogger.FULL_LOG_ENABLED) {
					logger.e("Unexpected error while processing incoming clipboard data.");
				}
			}
		}
	}

	/**
	 * Trims the given byte array at its terminator.
	 * The end is considered by two consequent byte zero value.
	 * 
	 * @param array The byte array to process
	 * @param startPos The start position to process
	 * 
	 * @return The trimmed array.
	 */
	private byte[] getDoubleZeroEndedByteArray(byte[] array, int startPos) {
		byte[] trimmedByteArray = null;
		// Arrays of at most 2 bytes are returned whole, without startPos applied.
		if (array.length > 2) {
			// Scans in 2-byte steps from startPos; e.g. bytes 41 00 42 00 00 00 from 0 stop at pos
			// 4 and give 41 00 42 00.
			int pos = startPos;
			while ((pos <  array.length - 1) && (array[pos] != 0 || array[pos+1] != 0)) {pos+=2;};

			// If the scan reaches exactly the end without a terminator and startPos is 0, the input
			// array itself is returned; when the remaining length is odd, the last single byte is
			// left out of the copy.
			if (pos == array.length && startPos == 0){
				trimmedByteArray = array;
			} else {
				trimmedByteArray = new byte[pos - startPos];
				System.arraycopy(array, startPos, trimmedByteArray, 0, pos - startPos);
			}
		} else {
			trimmedByteArray = array;
		}
		return trimmedByteArray;
	}
}
