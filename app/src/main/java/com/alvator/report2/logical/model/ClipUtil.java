/*
 * Removes or shortens the elements of a logical holder so they fit its content area, which is the
 * holder's box less its top and bottom border and padding. Border widths count only for a
 * Rectangle whose side is enabled and whose style is not "None". Padding comes from the raw model
 * element behind a Rectangle, or, for bottom padding only, behind a LogicalElementHolder. All
 * other cases give zero.
 */
package com.alvator.report2.logical.model;

import com.alvator.report2.raw.model.RawElement;
import com.alvator.report2.raw.model.RawElementHolder;
import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClipUtil {

	public static void clipHolder(ILogicalElementHolder holder) {

		// Example: top 100, top border 2 and top padding 3 give clipTop 105. With height 50,
		// bottom border 2 and bottom padding 3, clipBottom is 145.
		int clipTop = holder.getTop()
			+ getBorderWidthTop(holder)
			+ getPaddingTop(holder);

		int clipBottom = holder.getTop()
			+ holder.getHeight()
			- getBorderWidthBottom(holder)
			- getPaddingBottom(holder);

		List goAways = new ArrayList();
		Iterator itor = holder.getLogicalElementList().iterator();
		while (itor.hasNext()) {
			LogicalElement elem = (LogicalElement) itor.next();
			int top = elem.getTop();
			// An element is judged by its top only, so one that starts above clipTop is dropped
			// even if it reaches into the visible area.
			if (top < clipTop) {
				goAways.add(elem);
				// above visible range
				continue;
			}
			if (top >= clipBottom) {
				goAways.add(elem);
				// below visible range
				continue;
			}
			// An element that starts inside the area but ends past clipBottom is cut to the space
			// left. For example, with clipBottom 145 and top 130, clip(15) is called. If the clip
			// leaves zero height, the element is removed as well.
			if (top + elem.getHeight() > clipBottom) {
				elem.clip(clipBottom - top);
				if (elem.getHeight() == 0) {
					goAways.add(elem);
				}
			}
		}

		// Removal waits until after the loop, so the list is not changed while its iterator is in
		// use.
		holder.getLogicalElementList().removeAll(goAways);
	}
	public static int getBorderWidth(IBean element) {
		if (element instanceof Rectangle) {
			Rectangle r = (Rectangle) element;
			// A border style of "None" means no border, whatever width is stored.
			if ("None".equals(r.getBorderStyle())) {
				return 0;
			}
			return r.getBorderWidth();
		}
		return 0;
	}
	public static int getBorderWidthTop(IBean element) {
		if (element instanceof Rectangle) {
			Rectangle r = (Rectangle) element;
			if (!r.isBorderTop() || "None".equals(r.getBorderStyle())) {
				return 0;
			}
			return r.getBorderWidth();
		}
		return 0;
	}
	public static int getBorderWidthBottom(IBean element) {
		if (element instanceof Rectangle) {
			Rectangle r = (Rectangle) element;
			if (!r.isBorderBottom() || "None".equals(r.getBorderStyle())) {
				return 0;
			}
			return r.getBorderWidth();
		}
		return 0;
	}
	public static int getPaddingTop(IBean element) {
		if (element instanceof Rectangle) {
			Rectangle r = (Rectangle) element;
			RawModelElement raw = r.getRaw();
			if (raw instanceof RawElement) {
				return ((RawElement) raw).getPaddingTop();
			}
			return 0;
		}
		return 0;
	}
	public static int getPaddingBottom(IBean element) {
		if (element instanceof Rectangle) {
			Rectangle r = (Rectangle) element;
			RawModelElement raw = r.getRaw();
			if (raw instanceof RawElement) {
				return ((RawElement) raw).getPaddingBottom();
			}
			return 0;
		}
		if (element instanceof LogicalElementHolder) {
			LogicalElementHolder h = (LogicalElementHolder) element;
			// Casts the holder's raw element to RawElementHolder; a null raw element gives zero
			// bottom padding.
			RawElementHolder e = (RawElementHolder) h.getRaw();
			if (e != null) {
				return e.getPaddingBottom();
			}
		}
		return 0;
	}
}
