/*
 * Serializes an HTMLPage as UTF-8 XHTML text, walking the head and body elements recursively.
 * Attribute values and string children are escaped, and strings also pass through HTMLOutputter's
 * delayed substitutions. A Content-Type meta tag is put first in the head. The base URL is only
 * stored and returned; writing never reads it.
 */
package com.alvator.report2.html;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes pages as XHTML 1.0: an XML declaration and doctype, the html element in the XHTML
 * namespace, every element closed (empty ones as &lt;x/&gt;) and attribute values escaped.
 */
public class XHTMLOutputter implements IOutputter {

	public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	public static final String DOCTYPE =
		"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">";
	public static final String META =
		"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />";

	public void setBaseURL(String url) {
		m_BaseURL = url;
	}

	@Override
	public String getBaseURL() {
		return m_BaseURL;
	}

	@Override
	public void output(HTMLPage page, OutputStream out) throws IOException {
		// The page method flushes this writer but never closes it, so the caller's stream stays
		// open.
		output(page, new OutputStreamWriter(out, "UTF-8"));
	}

	@Override
	public void output(HTMLPage page, Writer writer) throws IOException {
		writer.write(XML_DECLARATION);
		writer.write(NL);
		writer.write(DOCTYPE);
		writer.write(NL);
		writer.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
		writer.write(NL);
		output(page.getHead(), writer);
		writer.write(NL);
		output(page.getBody(), writer);
		writer.write(NL);
		writer.write("</html>");
		writer.flush();
	}

	@Override
	public void output(HTMLElement element, OutputStream out) throws IOException {
		// Flushed here because the element writer never flushes, so the bytes would otherwise stay
		// buffered in the OutputStreamWriter.
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		output(element, writer);
		writer.flush();
	}

	@Override
	public void output(HTMLElement element, Writer writer) throws IOException {
		String tag = element.getName();
		writer.write("<" + tag);
		for (Map.Entry<String, String> entry : element.getAttributes().entrySet()) {
			// Values are escaped with double quotes turned into &quot;, and a null value is
			// written as an empty string.
			writer.write(" " + entry.getKey() + "=\"" + escape(entry.getValue(), true) + "\"");
		}
		Iterator<Object> children = element.getChildren();
		// The head never takes the empty-element path, even without children, so the meta tag is
		// always written inside it.
		boolean head = "head".equals(tag);
		if (!children.hasNext() && !head) {
			// script and the like need an end tag for browsers; the rest close themselves
			if ("script".equals(tag) || "div".equals(tag) || "span".equals(tag) || "td".equals(tag) || "a".equals(tag)) {
				writer.write("></" + tag + ">");
			} else {
				writer.write(" />");
			}
			return;
		}
		writer.write(">");
		if (head) {
			writer.write(NL);
			writer.write(META);
		}
		while (children.hasNext()) {
			Object object = children.next();
			writer.write(NL);
			if (object instanceof String) {
				// Escaping runs before the delayed substitutions, so whatever they insert is not
				// escaped.
				writer.write(HTMLOutputter.delayedSubstitutions(escape((String) object, false)));
			} else {
				output((HTMLElement) object, writer);
			}
		}
		// Every child starts on a new line, and the end tag follows one more line break.
		writer.write(NL);
		writer.write("</" + tag + ">");
	}

	/**
	 * Only <, > and &, plus the double quote in attributes, are replaced. For example, a"b<c
	 * becomes a&quot;b&lt;c in an attribute and a"b&lt;c in text.
	 */
	private static String escape(String s, boolean attribute) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '&': b.append("&amp;"); break;
				case '"': b.append(attribute ? "&quot;" : "\""); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	private String m_BaseURL;

	/**
	 * The platform's line separator, so line endings in the output differ between systems.
	 */
	protected static final String NL = System.getProperty("line.separator");
}
