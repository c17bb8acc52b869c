package com.alvator.report2.html;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class HTMLPage {
	
	//
	// Constructors
	//
	
	public HTMLPage(String title, String filename, String linkname) {
		this.m_Filename = filename;
		this.m_Linkname = linkname;
		m_Root = new HTMLElement("html");
		// Head is always added before body, so it is written first.
		m_Head = m_Root.addChild("head");
		HTMLElement tlElm = m_Head.addChild("title");
		tlElm.addText(title);
		m_Body = m_Root.addChild("body");
	}
	

	//
	// Methods
	//
	
	/** Adds a stylesheet to the head */
	public void addStylesheet(String href) {
		HTMLElement sheet = m_Head.addChild("link");
		sheet.addAttribute("href", href);
		sheet.addAttribute("rel", "stylesheet");
		sheet.addAttribute("type", "text/css");
	}
	

	/** Adds a style to the head */
	public void addStyle(String style, String content) {
		if (m_HeadStyle == null) {
			m_HeadStyle = m_Head.addChild("style");
			m_HeadStyle.addAttribute("type", "text/css");
		}
		StringBuilder buf = new StringBuilder();
		buf.append(style);
		buf.append("{");
		buf.append(content);
		buf.append("}");
		buf.append(NL);
		// Rules go through addText, so '<' in a rule becomes "&lt;".
		m_HeadStyle.addText(buf.toString());
	}


	/** Adds a script to the head */
	public void addJavaScript(String href) {
		HTMLElement sheet = m_Head.addChild("script");
		sheet.addAttribute("type", "text/javascript");
		sheet.addAttribute("src", href);
	}
	

	/** Returns a class for text span tags given a style object */
	public String getTextClass(Style style) {
		String key = style.toString();
		String name = m_TextStyles.get(key);
		if (name != null) {
			return name;
		}
		// Class names count up from 0, e.g. elx-text-0, and identical styles share one class.
		name = "elx-text-" + m_TextStyles.size();
		m_TextStyles.put(key, name);
		addStyle("." + name, key);
		return name;
	}

	/** Returns a class for rects given a style object */
	public String getRectClass(Style style) {
		String key = style.toString();
		String name = m_RectStyles.get(key);
		if (name != null) {
			return name;
		}
		name = "elx-rect-" + m_RectStyles.size();
		m_RectStyles.put(key, name);
		addStyle("." + name, key);
		return name;
	}
	
	
	/**
	 * Pushes the current body and makes new element
	 * the current body.
	 */
	public HTMLElement pushBody(String tag) {
		m_BodyStack.push(m_Body);
		// The new element goes inside the current body and becomes the target until popBody.
		m_Body = m_Body.addChild(tag);
		return m_Body;
	}
	
	
	/**
	 * Pops the last body that was pushed using pushBody.
	 */
	public void popBody() {
		// Throws EmptyStackException if called more often than pushBody.
		m_Body = m_BodyStack.pop();
	}


	/** Gets the filename for this page */
	public String getFilename() {
		return m_Filename;
	}
	
	/** Gets the link name for this page */
	public String getLinkname() {
		return m_Linkname;
	}


	/** Gets the head element */
	public HTMLElement getHead() {
		return m_Head;
	}


	/** Gets the body element */
	public HTMLElement getBody() {
		return m_Body;
	}


	/** Gets the x offset of the page */
	public int getX() {
		return m_X;
	}


	/** Gets the y offset of the page */
	public int getY() {
		return m_Y;
	}


	/** Offsets the x position */
	public void offsetX(int deltaX) {
		this.m_X += deltaX;
	}


	/** Offsets the y position */
	public void offsetY(int deltaY) {
		this.m_Y += deltaY;
	}
	

	//
	// Data Members
	//
	
	protected Stack<HTMLElement> m_BodyStack = new Stack<HTMLElement>();
	
	protected Map<String,String> m_TextStyles = new HashMap<String,String>();
	protected Map<String,String> m_RectStyles = new HashMap<String,String>();
	
	protected int m_X;
	protected int m_Y;
	protected HTMLElement m_Root;
	protected HTMLElement m_Head;
	protected HTMLElement m_HeadStyle;
	protected HTMLElement m_Body;
	protected String m_Filename;
	protected String m_Linkname;

    protected static final String NL = System.getProperty("line.separator");
}
