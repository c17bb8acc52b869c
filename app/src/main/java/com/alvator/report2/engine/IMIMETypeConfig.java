package com.alvator.report2.engine;

import com.alvator.arch.MimeType;

/**
* Interfaces implemented by classes that can be configured to
* render to a specific MIME type.
*/
public interface IMIMETypeConfig
{
	/**
	* Set the MIME type.
	*/
	public void setMIMEType (MimeType mimeType);
}
