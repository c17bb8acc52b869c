/*
 * Converts between a LogicalElement's position and size and a java.awt.Rectangle in both
 * directions.
 */
package com.alvator.report2.util;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.report2.logical.model.LogicalElement;

import java.awt.Rectangle;

public class LogicalElementUtil
{
	public static Rectangle getRect(LogicalElement e) {
		Rectangle r = new Rectangle();

		// Any exception from the getters is logged, and the fields not yet set stay 0 in the
		// returned rectangle.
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

	public static void setRect(LogicalElement e, Rectangle r) {
		e.setLeft(r.x);
		e.setTop(r.y);
		e.setWidth(r.width);
		e.setHeight(r.height);
	} /* setRect */

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(LogicalElementUtil.class);

}
