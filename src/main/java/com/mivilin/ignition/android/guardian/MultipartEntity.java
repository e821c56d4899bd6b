/*
 * Builds an HTTP entity whose body is multipart/form-data. addPart collects identifier, content
 * and filename triples, and writeTo emits each one as a form part behind a fixed boundary, then
 * writes the closing boundary. getContent exposes the same bytes as an input stream by running
 * writeTo on a background thread that feeds a pipe. The length is reported as unknown and the
 * entity as chunked. After consumeContent drops the part list, writeTo writes nothing.
 */
package com.mivilin.ignition.android.guardian;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * Class for handling multipart entities which is required to serialize the Guardian
 * RequestInfo into the body of an HTTP request.
 */
public class MultipartEntity implements HttpEntity
{

	private static final String BOUNDARY = "separator";
	private ArrayList<Part> parts;
	private static final boolean DEBUG = Guardian.DEBUG;

	public MultipartEntity()
	{
		parts = new ArrayList<Part>();
	}

	public Header getContentEncoding()
	{
		return null;
	}

	public long getContentLength()
	{
		// The body size is never computed in advance, so -1 (unknown) is returned, which is
		// consistent with isChunked returning true.
		return -1;
	}

	public Header getContentType()
	{
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
	}

	public boolean isChunked()
	{
		return true;
	}

	public boolean isRepeatable()
	{
		return false;
	}

	public boolean isStreaming()
	{
		return false;
	}

	public void writeTo(OutputStream os) throws IOException
	{
		if (parts != null)
		{
			if (DEBUG)
				System.out.println("writeTo()");
			
			// write each part into the OutputStream
			for (Part part : parts)
			{	
				os.write(("--" + BOUNDARY + "\r\n").getBytes());
				// Every part is sent as a binary octet-stream file upload, with the identifier and
				// filename inserted between quotes exactly as given.
				os.write(("Content-Disposition: form-data; " + "name=\"" + part.getIdentifier() + "\";").getBytes());
				os.write((" filename=\"" + part.getFilename() + "\"\r\n").getBytes());
				os.write(("Content-Type: application/octet-stream\r\n").getBytes());
				os.write(("Content-Transfer-Encoding: binary\r\n\r\n").getBytes());
				os.write(part.getContent().getBytes());
				os.write("\r\n".getBytes());
			}
			// The trailing "--" after the boundary marks the end of the whole body; with no parts,
			// only this closing line is written.
			os.write(("--" + BOUNDARY + "--\r\n").getBytes());
		}
	}

	public void consumeContent() throws IOException
	{
		parts = null;
	}

	public InputStream getContent() throws IOException, IllegalStateException
	{
		if (DEBUG)
			System.out.println("getContent()");
		
		// create thread for writing the content into the OutputStream
		final PipedOutputStream output = new PipedOutputStream();
		// The writer runs on its own thread because writing on the caller's thread would block
		// once the pipe's buffer filled with nobody reading.
		PipedInputStream ret = new PipedInputStream(output);
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					writeTo(output);
				} catch (IOException e)
				{
					if (DEBUG)
						e.printStackTrace();
				} finally
				{
					try
					{
						// Closing in finally lets the reader see end of stream even when writeTo
						// fails partway.
						output.close();
					} catch (IOException e)
					{
						if (DEBUG)
							e.printStackTrace();
					}
				}
			}
		};
		t.start();
		return ret;
	}

	public void addPart(String identifier, String content, String filename)
	{
		parts.add(new Part(identifier, content, filename));
	}

}
