/*
 * Turns an RML label into a field whose control-source child is a Literal holding the label's
 * text, and drops the caption and xml:space attributes. font-weight Bold becomes font-bold Yes,
 * and anything else, including absent, becomes No. The result has the name and namespace that
 * FieldCleaner tests for.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;
import com.alvator.report2.RenderConstants;

public class LabelCleaner
	extends DocumentProcessor
	implements RenderConstants
{
	public void processElement(
		Element	element
		)
	{
		if (!element.getName().equals("label") || !element.getNamespace().equals(NS_RML))
		{
			return;
		}

	//
	// Set correct name
	//
		element.setName("field");

	//
	// Create control-source element
	//
		Element		eSource		= new Element("control-source");

		eSource.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);
		eSource.setAttribute("type", "Literal");
		eSource.setText(element.getText());

		element.removeAttribute("caption");
		element.removeAttribute("space", Namespace.XML_NAMESPACE);

		element.addContent(eSource);		

	//
	// Migrate the font-bold (was font-weight)
	//
		element.setAttribute("font-bold", "Bold".equals(element.getAttributeValue("font-weight")) ? "Yes" : "No");
		element.removeAttribute("font-weight");
	}
}
