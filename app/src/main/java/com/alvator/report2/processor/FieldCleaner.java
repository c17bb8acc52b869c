/*
 * Rewrites an RML field element into its newer form. The element text becomes a control-source
 * child, holding either a script or a field reference, and font-weight becomes font-bold. A
 * pipe-separated format attribute becomes a format child, and legacy attributes are then removed.
 * Attributes are read before the final cleanup removes them, and the control-source child is
 * appended last, after any format child.
 */
package com.alvator.report2.processor;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.jdom.Element;
import com.alvator.jdom.Namespace;
import com.alvator.report2.RenderConstants;
import com.alvator.scm.Scheme;

public class FieldCleaner
	extends DocumentProcessor
	implements RenderConstants
{
	public void processElement(
		Element	element
		)
	{
		if (!element.getName().equals("field") || !element.getNamespace().equals(NS_RML))
		{
			return;
		}

	//
	// Migrate the source
	//
		String		source		= element.getText();
		Element		control		= new Element("control-source");

		control.setAttribute("space", "preserve", Namespace.XML_NAMESPACE);

		// A leading "=" marks an expression, which is passed through Scheme.convert and stored as
		// a Script. Any other text is taken as a field name and stored both in the field attribute
		// and as the text.
		if (source.startsWith("="))
		{
			control.setAttribute("type", "Script");
			source = Scheme.convert(source);
		}
		else
		{
			control.setAttribute("type", "Field");
			control.setAttribute("field", source);
		}

		// running-sum has to be read here because it is removed from the element further down.
		control.setAttribute("running-value", element.getAttributeValue("running-sum"));
		control.setText(source);

	//
	// Migrate the font-bold (was font-weight)
	//
		element.setAttribute("font-bold", "Bold".equals(element.getAttributeValue("font-weight")) ? "Yes" : "No");
		element.removeAttribute("font-weight");

	//
	// Migrate the data-format
	//
		try
		{
			String format = element.getAttributeValue("format");

			if (StringUtil.notEmpty(format) && !"None".equals(format))
			{
				Element	eFormat		= new Element("format");
				// Parts are split on "|": part 0 is the type, and part 1 says whether part 2 is a
				// custom pattern. For example "Number|false|1|3|0|2|true|3|false" gives integer
				// digits 1–3, fraction digits 0–2, grouping Yes with size 3 and decimal separator
				// No. Too few parts throw an index error, which the catch logs, and then no format
				// child is added.
				String	attributes[]	= format.split("\\|");
				String	exportType	= attributes[0];

			//
			// Determine the format type
			//
				if ("Date".equals(exportType))
				{
					exportType = "Date/Time";
				}
				else if ("Time".equals(exportType))
				{
					exportType = "Date/Time";
				}
				else if ("Date/Time".equals(exportType))
				{
					exportType = "Date/Time";
				}

				eFormat.setAttribute("type", exportType);

				if ("true".equals(attributes[1]))
				{
					eFormat.setAttribute("custom-pattern", attributes[2]);
				}
				else
				{
					if ("Currency".equals(exportType) || "Number".equals(exportType) || "Percent".equals(exportType))
					{
						eFormat.setAttribute("min-integer-digits",		attributes[2]);
						eFormat.setAttribute("max-integer-digits",		attributes[3]);
						eFormat.setAttribute("min-fraction-digits",		attributes[4]);
						eFormat.setAttribute("max-fraction-digits",		attributes[5]);
						eFormat.setAttribute("grouping-used",			"true".equals(attributes[6]) ? "Yes" : "No");
						eFormat.setAttribute("grouping-size",			attributes[7]);
						eFormat.setAttribute("decimal-separator-always-shown",	"true".equals(attributes[8]) ? "Yes" : "No");
					}
					else if ("Date".equals(attributes[0]))
					{
						eFormat.setAttribute("date-format",			attributes[2]);
						eFormat.setAttribute("time-format",			"None");
					}
					else if ("Time".equals(attributes[0]))
					{
						eFormat.setAttribute("date-format",			"None");
						eFormat.setAttribute("time-format",			attributes[2]);
					}
					else if ("Date/Time".equals(attributes[0]))
					{
						eFormat.setAttribute("date-format",			attributes[2]);
						eFormat.setAttribute("time-format",			attributes[3]);
					}
				}
	
				element.addContent(eFormat);
			}
		}
		catch (Exception xx)
		{
			m_Log.error("Can't migrate format: " + xx, xx);
		}

	//
	// Migrate locale
	//
		String		sLocale		= element.getAttributeValue("locale");

		// Only the "Template Locale" value is dropped; any other locale is kept.
		if ("Template Locale".equals(sLocale))
		{
			element.removeAttribute("locale");
		}

	//
	// Add the control-source element
	//
		element.removeAttribute("control-source");
		element.removeAttribute("running-sum");
		element.removeAttribute("space", Namespace.XML_NAMESPACE);
		element.addContent(control);
	}

//
// Statics
//
	private static final ElxLoggerJ	m_Log		= ElxLoggerJ.getLogger(FieldCleaner.class);
}
