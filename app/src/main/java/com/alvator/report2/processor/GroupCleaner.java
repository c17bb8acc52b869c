/*
 * Migrates group elements: the header and footer visibility attributes are renamed, and a missing
 * or empty group-on defaults to Each Value. A group-header's Table_of_Contents is defaulted to No
 * and copied onto the group-footer.
 */
package com.alvator.report2.processor;

import com.alvator.arch.StringUtil;
import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;

public class GroupCleaner
	extends DocumentProcessor
	implements RenderConstants
{
	public void processElement(
		Element	element
		)
	{
		if (!element.getName().equals("group"))
		{
			return;
		}

	//
	// Map header/footer visible
	//
		rename(element, "group-header", "group-header-visible");
		rename(element, "group-footer", "group-footer-visible");

		if (StringUtil.isEmpty(element.getAttributeValue("group-on")))
		{
			element.setAttribute("group-on", "Each Value");
		}

	//
	// Map TOC
	//
		Element		eHeader		= element.getChild("group-header", NS_RML);

		if (eHeader != null)
		{
			String		toc		= eHeader.getAttributeValue(TOC);

			if (toc == null)
			{
				toc = "No";
				eHeader.setAttribute(TOC, toc);
			}

			// A missing footer is created with height 0, so a group with a header always ends with
			// a footer carrying the same TOC value.
			Element		eFooter		= element.getChild("group-footer", NS_RML);

			if (eFooter == null)
			{
				eFooter = new Element("group-footer", NS_RML);
				eFooter.setAttribute("Height", "0");
				element.addContent(eFooter);
			}

			eFooter.setAttribute(TOC, toc);
		}
	}

//
// Constants
//
	public static final String	TOC		= "Table_of_Contents";
}
