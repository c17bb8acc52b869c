/*
 * Cleans up every element it is given, with no name or namespace check. It drops lock everywhere
 * and grid and version attributes from sections, and converts position and size attributes. It
 * turns "Page Break" models into page-break elements at left 0 with width 0, and fills a blank
 * image resolution.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Element;
import com.alvator.report2.util.ElementUtil;

public class GeneralCleaner
	extends DocumentProcessor
{
	public void processElement(
		Element	element
		)
	{
	// For all elements
		element.removeAttribute("lock");

	// For sections
		if (element.getName().equals("section"))
		{
			element.removeAttribute("grid-on");
			element.removeAttribute("snap-to-grid");
			element.removeAttribute("grid-x");
			element.removeAttribute("grid-y");

			element.removeAttribute("version");
			element.removeAttribute("last-modified");
		}

	// Convert float numbers to integers
		convertToInt(element, "left");
		convertToInt(element, "top");
		convertToInt(element, "width");
		convertToInt(element, "height");

	// Adjust model names
		if (element.getName().equals("model"))
		{
		//
		// Is this a page break?
		//
			String name	= element.getAttributeValue("model-name");

			if ((name != null) && name.equals("Page Break"))
			{
				element.setName("page-break");
				ElementUtil.setLeft(element, 0);
				ElementUtil.setWidth(element, 0);
				element.removeAttribute("model-name");
			}

		//
		// Does this have resolution?
		//
			String resolution	= element.getAttributeValue("image-resolution");

			if (resolution != null)
			{
				// Only a present but blank image-resolution becomes 72; an absent one stays
				// absent.
				if (resolution.trim().length() == 0)
				{
					element.setAttribute("image-resolution", "72");
				}
			}
		}
	}
}
