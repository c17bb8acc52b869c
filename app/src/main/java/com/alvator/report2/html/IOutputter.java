/*
 * Contract for writing HTML pages or single elements to a byte stream or a Writer; HTMLOutputter
 * encodes streams as UTF-8 and reports a base URL.
 */
package com.alvator.report2.html;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public interface IOutputter {
	public void output(HTMLPage page, OutputStream out) throws IOException;
	public void output(HTMLPage page, Writer out) throws IOException;
	public void output(HTMLElement element, OutputStream out) throws IOException;
	public void output(HTMLElement element, Writer out) throws IOException;
	public String getBaseURL();
}
