package com.alvator.report2.processor;

import com.alvator.arch.StringUtil;
import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;

public class ParameterCleaner
	extends DocumentProcessor
	implements RenderConstants
{
	public void processElement(
		Element	element
		)
	{
		// Moves an RML param's default value into element text and drops old naming attributes.
		if (!element.getName().equals("param") || !element.getNamespace().equals(NS_RML))
		{
			return;
		}

	//
	// Move a non-empty default value from the attribute into the text
	//
		String		value		= element.getAttributeValue("value");

		// An empty value attribute is left in place rather than moved into the text.
		if (StringUtil.notEmpty(value))
		{
			element.removeAttribute("value");
			element.setText(value);
		}

	// Remove old overhead
		element.removeAttribute("model-name");
		element.removeAttribute("name");
	}
}
