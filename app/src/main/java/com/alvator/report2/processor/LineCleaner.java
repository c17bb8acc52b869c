/*
 * Converts an RML line's slant into endpoint coordinates on a 0–100 scale with divisor 100, and
 * renames border attributes to line attributes. A box thinner than the line width is widened to
 * that width, and the line is flattened along that axis.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;

public class LineCleaner
	extends DocumentProcessor
	implements RenderConstants
{
	public void processElement(
		Element	element
		)
	{
		if (!element.getName().equals("line") || !element.getNamespace().equals(NS_RML))
		{
			return;
		}

	//
	// Add the appropriate co-ordinates
	//
		if ("\\".equals(element.getAttributeValue("line-slant")))
		{
			element.setAttribute("x1", "0");
			element.setAttribute("y1", "0");
			element.setAttribute("x2", "100");
			element.setAttribute("y2", "100");
		}
		else
		{
			element.setAttribute("x1", "100");
			element.setAttribute("y1", "0");
			element.setAttribute("x2", "0");
			element.setAttribute("y2", "100");

		}

		element.setAttribute("divisor", "100");
		element.setAttribute("version", "1");

	//
	// Migrate border-XXX to line-XXX
	//
		rename(element, "border-color", "line-color");
		rename(element, "border-style", "line-style");
		rename(element, "border-width", "line-width");

	//
	// Adjust height & width for thicker lines
	//
		String		sWidth		= element.getAttributeValue("width");
		String		sHeight		= element.getAttributeValue("height");
		String		sLineWidth	= element.getAttributeValue("line-width");

		element.removeAttribute("line-slant");

		// width and height must be integer strings, because a missing or decimal value throws an
		// uncaught NumberFormatException. For example, height 0 with line-width 2 sets height to 2
		// and y1 = y2 = 0, a horizontal line.
		int		nHeight		= Integer.parseInt(sHeight);
		int		nLineWidth	= getBorderWidth(sLineWidth);

		if (nHeight < nLineWidth)
		{
			element.setAttribute("height", Integer.toString(nLineWidth));
			element.setAttribute("y1", "0");
			element.setAttribute("y2", "0");
		}

		int		nWidth		= Integer.parseInt(sWidth);

		if (nWidth < nLineWidth)
		{
			element.setAttribute("width", Integer.toString(nLineWidth));
			element.setAttribute("x1", "0");
			element.setAttribute("x2", "0");
		}
	}

//
// Internal methods
//
	public static final int getBorderWidth(
		String	value
		)
	{
		if (value == null)
		{
			return 0;
		}

		return Integer.parseInt(value.trim());
	}

}
