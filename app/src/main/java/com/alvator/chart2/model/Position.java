/*
 * Plain bean for a "position" element: a position string, anchor, pivot and an integer angle.
 * copyAttrs, shallowCopy and copyInto each move all four values. PositionSAX reads the element and
 * PositionSAXOut writes it. A loaded flag records that the bean was marked as loaded.
 */
package com.alvator.chart2.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class Position implements IBean {
	public static boolean isHidden(String propName) {
		return false;
	}

	/**
	 * A single logger shared by all instances, used by the static log helpers below.
	 */
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Position.class);

	protected static void logError(String msg) {
		m_Log.error(msg);
	}

	protected static void logError(String msg, Throwable ex) {
		m_Log.error(msg, ex);
	}

	protected static void logInfo(String msg) {
		m_Log.info(msg);
	}

	public String getTagName() {
		return "position";
	}

	/**
	 * Only sets the flag. There are no parts to pass the call on to.
	 */
	public void loaded() {
		m_IsLoaded = true;
	}

	public void dispose() {
	}

	/**
	 * The three strings are written only when set. The angle is always written as a decimal
	 * integer, so an unset angle comes out as "0".
	 */
	public void copyAttrs(Element element) {
        if (m_Position != null) element.setAttribute("pos",m_Position);
        if (m_Anchor != null) element.setAttribute("anchor",m_Anchor);
        if (m_Pivot != null) element.setAttribute("pivot",m_Pivot);
        element.setAttribute("angle",Integer.toString(m_Angle));
	}

	/**
	 * Builds the result with getClass().newInstance(), so a subclass gets a copy of its own class.
	 * That class needs an accessible no-argument constructor, or this method throws.
	 */
	public Object shallowCopy() throws InstantiationException,IllegalAccessException {
	   Position result = (Position)this.getClass().newInstance();
      result.m_Position = m_Position;
      result.m_Anchor = m_Anchor;
      result.m_Pivot = m_Pivot;
      result.m_Angle = m_Angle;
      return result;
	}

  public String getPosition() {
    return m_Position;
  }

  public void setPosition(String path) {
    m_Position = path;
  }

  public String getAnchor() {
    return m_Anchor;
  }

  public void setAnchor(String value) {
    m_Anchor = value;
  }

  public String getPivot() {
    return m_Pivot;
  }

  public void setPivot(String value) {
    m_Pivot = value;
  }

  public int getAngle() {
    return m_Angle;
  }

  public void setAngle(int value) {
    m_Angle = value;
  }

	/**
	 * Unlike shallowCopy, this always makes a plain Position, even when called on a subclass.
	 */
	public Position deepCopy() {
		Position result = new Position();
		copyInto(result);
		return result;
	}

	protected void copyInto(Position result) {
      result.m_Position = m_Position;
      result.m_Anchor = m_Anchor;
      result.m_Pivot = m_Pivot;
      result.m_Angle = m_Angle;
	}

	/**
	 * Set by loaded(). Neither copy method carries it over, so a copy starts with it false.
	 */
	protected boolean m_IsLoaded;
	protected String m_Position;
  protected String m_Anchor;
  protected String m_Pivot;
  protected int m_Angle;
}
