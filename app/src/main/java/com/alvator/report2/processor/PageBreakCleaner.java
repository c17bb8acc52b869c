/*
 * Copies a page-break's non-empty top into a Position attribute as a whole number clamped at 0.
 * For example "-5" and "12.5" both give 0, and "40" gives 40. Without top no Position is added,
 * and top itself stays.
 */
package com.alvator.report2.processor;

import com.alvator.arch.StringUtil;
import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;

public class PageBreakCleaner
	extends DocumentProcessor
{
	public void processElement(
		Element	element
		)
	{
		if (!element.getName().equals("page-break") || element.getNamespace() != RenderConstants.NS_RML)
		{
			return;
		}

		String		top		= element.getAttributeValue("top");

		if (StringUtil.notEmpty(top))
		{
			int		pos		= 0;

			try
			{
				pos = Integer.parseInt(top);

				if (pos < 0)
				{
					pos = 0;
				}
			}
			catch (NumberFormatException xx)
			{
				// Unparsable positions fall back to 0
			}

			element.setAttribute("Position", String.valueOf(pos));
		}
	}
}
