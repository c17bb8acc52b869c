/*
 * Migrates RML page-setup: sizes and margins are converted, then renamed to page- and margin-
 * names. The size name maps to a paper identifier, landscape swaps page width and height, and
 * column layout takes new wording.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;

public class PageSetupCleaner
	extends DocumentProcessor
	implements RenderConstants
{
	public void processElement(
		Element	element
		)
	{
		if (!element.getName().equals("page-setup") || !element.getNamespace().equals(NS_RML))
		{
			return;
		}

	// Convert to int
		convertToInt(element, "width");
		convertToInt(element, "height");

		convertToInt(element, "left");
		convertToInt(element, "right");
		convertToInt(element, "top");
		convertToInt(element, "bottom");

		convertToInt(element, "row-spacing");
		convertToInt(element, "column-spacing");

	// Rename
		rename(element, "width", "page-width");
		rename(element, "height", "page-height");

		element.setAttribute("horizontal-page-count", "1");

		rename(element, "top", "margin-top");
		rename(element, "left", "margin-left");
		rename(element, "bottom", "margin-bottom");
		rename(element, "right", "margin-right");

		rename(element, "number-of-columns", "column-count");

	// Set correct size
		String		size		= element.getAttributeValue("size");
		String		paper		= null;

		element.removeAttribute("size");

		// Any size missing or not in this list becomes "custom".
		if ("A4".equals(size))
		{
			paper = "iso-a4";
		}
		else if ("A3".equals(size))
		{
			paper = "iso-a3";
		}
		else if ("A5".equals(size))
		{
			paper = "iso-a5";
		}
		else if ("Letter".equals(size))
		{
			paper = "na-letter";
		}
		else if ("Legal".equals(size))
		{
			paper = "na-legal";
		}
		else if ("B5".equals(size))
		{
			paper = "iso-b5";
		}
		else
		{
			paper = "custom";
		}

		element.setAttribute("paper", paper);

	// Swap dimensions if landscape
		if ("Landscape".equals(element.getAttributeValue("orientation")))
		{
			String		pw		= element.getAttributeValue("page-width");

			element.setAttribute("page-width", element.getAttributeValue("page-height"));
			element.setAttribute("page-height", pw);
		}

	// Translate column layout to the new values
		if ("Across, then Down".equals(element.getAttributeValue("column-layout")))
		{
			element.setAttribute("column-layout", "Across Then Down");
		}
		else
		{
			element.setAttribute("column-layout", "Down Then Across");
		}
	}
}
