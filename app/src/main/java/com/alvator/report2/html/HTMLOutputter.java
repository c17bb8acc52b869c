/*
 * Serializes an HTMLPage or an HTMLElement tree to HTML text. A page is written either as a full
 * document (DOCTYPE, html, head, body) or, with skipHeaders, as only the current body's children.
 * Elements are written recursively by output(HTMLElement, Writer), and every String child passes
 * through safeOutput, which escapes markup characters and then turns page-total markers into
 * scripts.
 */
package com.alvator.report2.html;

import com.alvator.arch.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLOutputter 
implements IOutputter {
	
	public static final String DOCTYPE = 
		"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Strict//EN\">";
	public static final String META = 
		"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">";
	public static final String AUTHOR = 
		"<meta name=\"author\" content=\"Elixir Report\">"; 
	
	//
	// Constructors
	//
	
	public HTMLOutputter(boolean skipHeaders) {
		m_SkipHeaders = skipHeaders;
	}

	//
	// Methods
	//
	
	public void addHeaders(String headers) {
		// Raw text written unescaped inside head, after its children and just before the end tag.
		m_ExtraHeaders = headers;
	}
	
	public void setBaseURL(String url) {
		m_BaseURL = url;
	}
	
	@Override
	public String getBaseURL() {
		return m_BaseURL;
	}
	
	//
	// IOutputter Overrides
	//
	
	@Override
	public void output(HTMLPage page, OutputStream out) 
	throws IOException {
		assert page != null;
		// The delegate flushes the writer but never closes it, so the caller still owns out.
		output(page, new OutputStreamWriter(out, "UTF-8"));
	}
	
	@Override
	public void output(HTMLPage page, Writer writer) 
	throws IOException {
		assert page != null;
		if (m_SkipHeaders) {
			// getBody returns the page's current body, which is the innermost element pushed by
			// HTMLPage.pushBody if one is still pushed, so only that element's children are
			// written.
			Iterator<Object> iter = page.getBody().getChildren();
			while (iter.hasNext()) {
				Object object = iter.next();
				if (object instanceof String) {
					writer.write(safeOutput((String) object));
				}
				else {
					output((HTMLElement) object, writer);
				}
				writer.write(NL);
			}
		}
		else {
			writer.write(DOCTYPE);
			writer.write(NL);
			writer.write("<html>");
			writer.write(NL);
			
			output(page.getHead(), writer);
			writer.write(NL);
			output(page.getBody(), writer);
			writer.write("</html>");
		}
		writer.flush();
	}

	@Override
	public void output(HTMLElement element, OutputStream out) 
	throws IOException {
		assert element != null;
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		output(element, writer);
		writer.flush();
	}

	@Override
	public void output(HTMLElement element, Writer writer) 
	throws IOException {
		String tag = element.getName();
		// p and br are written as bare start tags; their attributes and children are not written.
		if ("p".equals(tag)) {
			writer.write("<p>");
		}
		else if ("br".equals(tag)) {
			writer.write("<br>");
		}
		else {
			
			// Print the beginning tag.
			writer.write("<" + tag + " ");
			// Attributes come in the map's iteration order, each followed by a space, giving for
			// example <img src="a" >. HTMLImage adds its src and size attributes inside
			// getAttributes, so they exist by this point.
			Iterator<Map.Entry<String,String>> iter = element.getAttributes().entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,String> entry = iter.next();
				// Attribute values are escaped so a quote in a value cannot end the attribute
				// early.
				writer.write(entry.getKey() + "=\""
						+ escapeElementEntities(String.valueOf(entry.getValue())).replace("\"", "&quot;")
						+ "\" ");
			}
			writer.write(">");
			writer.write(NL);
			
			// Special case META for head.
			// Should be a better place to put this.
			if ("head".equals(tag)) {
				// The charset and author metas come first in head, ahead of the title and any
				// links or scripts added by HTMLPage.
				writer.write(META);
				writer.write(NL);
				writer.write(AUTHOR);
				writer.write(NL);
			}
	
			// Now the children.
			Iterator<Object> children = element.getChildren();
			while (children.hasNext()) {
				Object object = children.next();
				if (object instanceof String) {
					writer.write(safeOutput((String) object));
				}
				else {
					output((HTMLElement) object, writer);
				}
				writer.write(NL);
			}
			if ("head".equals(tag) && StringUtil.notEmpty(m_ExtraHeaders)) {
				writer.write(m_ExtraHeaders);
				writer.write(NL);
			}
			
			// Print the end tag.
			writer.write("</" + tag + ">");
		}
	}

	//
	// Public Static Methods
	//
	
	public static String safeOutput(String text) {
		// Escaping runs before marker substitution so the inserted script tags keep their angle
		// brackets; the reverse order would turn them into &lt;script&gt;.
		text = escapeElementEntities(text);
		text = delayedSubstitutions(text);
		return text;
	}
	
	private static String escapeElementEntities(String str) {
    	// The buffer is created only at the first character needing replacement, copying the
    	// untouched prefix: for "a<b", "a" is copied, then "&lt;", then "b". With nothing to
    	// replace, the input string itself is returned.
    	StringBuffer buff = null;
    	for (int i = 0; i < str.length(); i++) {
    		char ch = str.charAt(i);
    		String newString = null;
    		switch (ch) {
    		case '<' :
    			newString = "&lt;";
    			break;
    		case '>' :
    			newString = "&gt;";
    			break;
    		case '&' :
    			newString = "&amp;";
    			break;
    		}
    		if (buff == null) {
    			if (newString != null) {
    				buff = new StringBuffer(str.length() + 20);
    				buff.append(str.substring(0, i));
    				buff.append(newString);
    			}
    		}
    		else {
    			if (newString == null) {
    				buff.append(ch);
    			}
    			else {
    				buff.append(newString);
    			}
    		}
    	}
        return (buff == null) ? str : buff.toString();
    }
	
	
	/**
	 * Replaces ${##1234} with <script>document.write(totals[1234]);</script>
	 */
	public static String delayedSubstitutions(String str) {
		// Skips the regex when no marker is present.
		if (str.indexOf("${##") < 0) {
			return str;
		}
		Matcher matcher = DELAYED.matcher(str);
		// Every marker in the text is replaced, wherever it appears.
		return matcher.replaceAll("<script type=\"text/javascript\">"
				+ "document.write(totals[$1]);"
				+ "</script>");
	}
	
	//
	// Data Memebers
	//
	
	private boolean m_SkipHeaders;
	private String m_BaseURL;
	private String m_ExtraHeaders = "";
	/**
	 * Captures the digits of a ${##n} marker; the replacement uses group 1, so ${##3} becomes a
	 * script writing totals[3], the array HTMLNavigator.genPageList writes to pageList.js.
	 */
	private static final Pattern DELAYED = Pattern.compile("\\$\\{\\#\\#([0-9]+)\\}");
	
	protected static final String NL = System.getProperty("line.separator");
}
