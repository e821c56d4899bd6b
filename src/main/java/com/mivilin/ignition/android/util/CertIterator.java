package com.mivilin.ignition.android.util;

import com.mivilin.ignition.android.Controller;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class implements a simple iterator construct for certificate extraction from
 * a raw resource.
 */
public class CertIterator {

	private static FileLogger.Logger logger = FileLogger.getLogger(CertIterator.class.getSimpleName());

	/** this is the resource to read on initialization of this object */
	int resID = 0;

	/** this is the reader built from the raw resource */
	InputStreamReader reader = null;

	/** this is the internal, in-memory buffer for the resource content */
	StringBuffer buffer = null;

	/** this is the number of calls already made to the #next() method */
	int callnum = 0;

	/** this is the character offset to the internal buffer */
	int offset = 0;

	/** this constant is the length of a single chunk read from the reader */
	private static final int CHUNK_LEN = 131072;

	/** this is the internal array to copy chunks into */
	final char[] chunk = new char[CHUNK_LEN];

	/**
	 * The constructor of the object. Takes the resource id as argument.
	 *
	 * @param resource The resource ID int he R class to open the reader on.
	 */
	public CertIterator(int resource) {
		resID = resource;
		init();
	}

	/**
	 * This method reinitializes the object for processing from the very beginning.
	 */
	public void init() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				// ignored
			}
		}
		reader = new InputStreamReader(
				Controller.getInstance().getContext().getResources().openRawResource(resID));
		buffer = new StringBuffer("");
		callnum = 0;
		offset = 0;
	}

	/**
	 * This method reads the next certificate from the resource content.
	 *
	 * @return The content of the next certificate, or null if the end is reached.
	 */
	public String next() {
		String result = null;
		int begin = -1;
		int end = -1;

		callnum++;
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("Loading " + callnum + ". certificate started.");
		}
		try {
			while (true) {

				begin = buffer.indexOf("-----BEGIN CERTIFICATE-----", offset);
				if (begin != -1) {
					end = buffer.indexOf("-----END CERTIFICATE-----", begin);
				}

				if (end != -1) {
					result = buffer.substring(begin + "-----BEGIN CERTIFICATE-----".length(), end);
					offset = end + "-----END CERTIFICATE-----".length();
					if (offset > 512 * 1024) {
						buffer.delete(0, offset);
						offset = 0;
					}
					break;
				}

				int len = reader.read(chunk, 0, CHUNK_LEN);
				if (len <= 0) {
					reader.close();
					break;
				}
				buffer.append(chunk, 0, len);
			}
		} catch (Exception e) {
			// ignored
		}
		if (FileLogger.FULL_LOG_ENABLED) {
			logger.d("Loading " + callnum + ". certificate finished.");
		}

		return result;
	}

}
