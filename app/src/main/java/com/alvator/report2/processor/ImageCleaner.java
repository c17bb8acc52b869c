package com.alvator.report2.processor;

import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;
import com.alvator.report2.RenderConstants;

/**
 * Moves an RML image's picture attribute into a control-source child.
 */
public class ImageCleaner
	extends DocumentProcessor
	implements RenderConstants
{
	public void processElement(
		Element	element
		)
	{
		if (!element.getName().equals("image") || !element.getNamespace().equals(NS_RML))
		{
			return;
		}

	//
	// Migrate the control source for the image
	//
		String		source		= element.getAttributeValue("picture");
		// An image without a picture attribute has no source to migrate and is left as it is.
		if (source == null)
		{
			return;
		}
		Element		control		= new Element("control-source");

		control.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);

		// An "=" value is kept as script text without conversion, unlike fields. Anything else is
		// treated as a URL.
		if (source.startsWith("="))
		{
			control.setAttribute("type", "Script");
			control.setText(source);
		}
		else
		{
			control.setAttribute("type", "URL");
			control.setAttribute("url", source);
		}

	//
	// Remove old attribute and add control source info into image element
	//
		element.removeAttribute("picture");
		element.addContent(control);
	}
}
