/*
 * Holds the field name, text content and filename of one multipart section, which
 * MultipartEntity.writeTo reads when writing the body.
 */
package com.mivilin.ignition.android.guardian;

class Part
{

	private String identifier;
	private String content;
	private String filename;

	Part(String identifier, String content, String filename)
	{
		this.identifier = identifier;
		this.content = content;
		this.filename = filename;
	}

	String getIdentifier()
	{
		return identifier;
	}

	String getContent()
	{
		return content;
	}

	String getFilename()
	{
		return filename;
	}

}
