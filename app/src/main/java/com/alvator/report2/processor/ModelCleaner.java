/*
 * Renames RML model elements whose Model_Name is svg or Chart to svg or chart, and leaves other
 * names unchanged. Model_Name must be present, since equals is called on it.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;

public class ModelCleaner
	extends DocumentProcessor
	implements RenderConstants
{
	public void processElement(
		Element	element
		)
	{
		if (!element.getName().equals("model") || element.getNamespace() != NS_RML)
		{
			return;
		}

	//
	// Migrate the names
	//
		String		name		= element.getAttributeValue("Model_Name");

		if (name.equals("svg"))
		{
			element.setName("svg");
		}
		else if (name.equals("Chart"))
		{
			element.setName("chart");
		}
	}
}
