/*
 * Holds the line settings of a stroke: width, cap, join and miter limit, as four primitive fields
 * with defaults 1.0, 2, 0 and 10.0, so every property always has a value. shallowCopy and deepCopy
 * copy the same four fields. shallowCopy builds the copy with getClass().newInstance(), keeping
 * the runtime class, while deepCopy always builds a plain Stroke. m_IsLoaded becomes true once
 * loaded is called, and dispose does nothing.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Stroke
implements IBean
{
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Stroke.class);

	protected static void logError(String s) {
		m_Log.error(s);
	}

	protected static void logError(String s, Throwable t) {
		m_Log.error(s, t);
	}

	protected static void logInfo(String s) {
		m_Log.info(s);
	}

	protected boolean m_IsLoaded;

	public static boolean isHidden(String propertyName) {
		return false;
	}
	protected float m_Width = 1.0F;
	protected int m_Cap = 2;
	protected int m_Join = 0;
	protected float m_MiterLimit = 10.0F;

	public String getTagName() {
		return "Stroke";
	}

	public void loaded() {
		m_IsLoaded = true;
	}

	public void dispose() {
	}

	public void copyAttrs(Element element) {
		element.setAttribute("width", Float.toString(m_Width));
		element.setAttribute("cap", Integer.toString(m_Cap));
		// The join value travels under the attribute name "type", the same name StrokeSAX reads
		// and StrokeSAXOut writes.
		element.setAttribute("type", Integer.toString(m_Join));
		element.setAttribute("miter-limit", Float.toString(m_MiterLimit));
	}

	public Object shallowCopy()
	throws InstantiationException, IllegalAccessException {
		Stroke rc = (Stroke) getClass().newInstance();
		rc.m_Width = m_Width;
		rc.m_Cap = m_Cap;
		rc.m_Join = m_Join;
		rc.m_MiterLimit = m_MiterLimit;
		return rc;
	}
	public float getWidth() {
		return m_Width;
	}

	public void setWidth(float value) {
		this.m_Width = value;
	}
	public int getCap() {
		return m_Cap;
	}

	public void setCap(int value) {
		this.m_Cap = value;
	}
	public int getJoin() {
		return m_Join;
	}

	public void setJoin(int value) {
		this.m_Join = value;
	}
	public float getMiterLimit() {
		return m_MiterLimit;
	}

	public void setMiterLimit(float value) {
		this.m_MiterLimit = value;
	}

	public Stroke deepCopy() {
		Stroke rc = new Stroke();
		copyInto(rc);
		return rc;
	}

	protected void copyInto(Stroke d) {
		d.m_Width = m_Width;
		d.m_Cap = m_Cap;
		d.m_Join = m_Join;
		d.m_MiterLimit = m_MiterLimit;
	}
}
