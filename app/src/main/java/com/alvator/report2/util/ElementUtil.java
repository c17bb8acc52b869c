/*
 * Reads and writes integer, boolean and rectangle attributes on XML elements, mapping a rectangle
 * to the "Left", "Top", "Width" and "Height" attributes. Missing or unparseable integers come back
 * as 0, with or without a logged error depending on the getter used.
 */
package com.alvator.report2.util;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Attribute;
import com.alvator.jdom.Element;
import com.alvator.report2.raw.model.RawModelElement;

import java.awt.Rectangle;

public class ElementUtil
{
	/**
	 * Returns 0 both when the attribute is absent and when its value is not an integer, logging an
	 * error in each case, so a stored 0 cannot be told apart from a failure.
	 */
	public static int getIntAttr(Element e, String name) {
		Attribute a = e.getAttribute(name);

		try {
			if (a != null) return a.getIntValue();
			m_Log.error("Element " + e.getName () +
				" has no attribute " + name);
			return 0;
		}
		catch(Exception x) {
			String value = (a != null) ? a.getValue() : "<unknown>";
			m_Log.error("Element " + e.getName () +
				" can't get int value for " + name +
				"(" + value + ")");
		}
		return 0;
	} /* getIntAttr */

	/**
	 * Silent form of getIntAttr: absence or a bad value gives 0 with nothing logged; getLeft,
	 * getTop, getWidth and getHeight use it.
	 */
	public static int getIntAttrOrZero(Element e, String name) {
		Attribute a = e.getAttribute(name);
		try {
			return (a == null) ? 0 : a.getIntValue();
		}
		catch(Exception x) { 
		}
		return 0;
	} /* getIntAttrOrZero */

	/**
	 * Only the exact value "Yes" is true; "yes", "true" or a missing attribute all give false.
	 */
	public static boolean getBoolean(Element e, String name) {
		return ("Yes".equals(e.getAttributeValue(name)));
	} /* getBoolean */

	public static void setIntAttr(Element e, String name, int val) {
		e.setAttribute(name, Integer.toString(val));
	} /* setIntAttr */

	public static void copyAttr(Element src, Element dst, String name) {
		Attribute a = src.getAttribute(name);

		// The attribute is cloned before it is set on dst; nothing is done when src lacks it.
		if (a != null) dst.setAttribute((Attribute) a.clone());
	} /* copyAttr */

	/**
	 * Uses the logging getIntAttr, so each missing coordinate is logged and left at 0.
	 */
	public static Rectangle getRect(Element e) {
		Rectangle r = new Rectangle();

		try {
			r.x = getIntAttr(e, "Left");
			r.y = getIntAttr(e, "Top");
			r.width = getIntAttr(e, "Width");
			r.height = getIntAttr(e, "Height");
		}
		catch(Exception x) {
			m_Log.error("Error in getRect: " + x);
		}
		return r;
	} /* getRect */

	public static Rectangle getRect(RawModelElement e) {
		Rectangle r = new Rectangle();

		try {
			r.x = e.getLeft();
			r.y = e.getTop();
			r.width = e.getWidth();
			r.height = e.getHeight();
		}
		catch(Exception x) {
			m_Log.error("Error in getRect: " + x);
		}
		return r;
	} /* getRect */

	public static void setRect(Element e, Rectangle r) {
		setIntAttr(e, "Left",   r.x);
		setIntAttr(e, "Top",    r.y);
		setIntAttr(e, "Width",  r.width);
		setIntAttr(e, "Height", r.height);
	} /* setRect */

	public static String getId(Element e) {
		return e.getAttributeValue("Id");
	} /* getId */

	public static int getLeft(Element e) {
		return getIntAttrOrZero(e, "Left");
	} /* getLeft */

	public static int getTop(Element e) {
		return getIntAttrOrZero(e, "Top");
	} /* getTop */

	public static int getWidth(Element e) {
		return getIntAttrOrZero(e, "Width");
	} /* getWidth */

	public static int getHeight(Element e) {
		return getIntAttrOrZero(e, "Height");
	} /* getHeight */

	public static void setLeft(Element e, int left) {
		setIntAttr(e, "Left", left);
	} /* setLeft */

	public static void setTop(Element e, int top) {
		setIntAttr(e, "Top", top);
	} /* setTop */

	public static void setWidth(Element e, int width) {
		// A negative value is logged but still written.
		if (width < 0) m_Log.error("Negative width: " + width);
		setIntAttr(e, "Width", width);
	} /* setWidth */

	public static void setHeight(Element e, int height) {
		if (height < 0) m_Log.error("Negative height: " + height);
		setIntAttr(e, "Height", height);
	} /* setHeight */

	public static void deepCopy(Element src, Element dst) {
		// Appends a clone of src as a child of dst rather than src itself.
		dst.addContent((Element) src.clone());
	} /* deepCopy */

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ElementUtil.class);

}
