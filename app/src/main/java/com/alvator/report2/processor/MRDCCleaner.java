/*
 * Converts a model whose Class_Name is the multi-row data cache viewer class into a multirow-data
 * element. The comma-separated Properties attribute is parsed into key/value pairs, then the class
 * and Properties attributes are removed. Selected pairs are written back as named attributes, so
 * getProperties must run before Properties is removed.
 */
package com.alvator.report2.processor;

import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;

import java.util.Properties;

public class MRDCCleaner
	extends DocumentProcessor
	implements RenderConstants
{
	public void processElement(
		Element	element
		)
	{
	//
	// Only handle models of the multi-row data cache viewer class
	//
		if (!element.getName().equals("model"))
		{
			return;
		}

		if (!MRDC_CLASS.equals(element.getAttributeValue("Class_Name")))
		{
			return;
		}

	//
	// Migrate props
	//
		Properties	props		= getProperties(element);

	//
	// Rename the element
	//
		element.setName("multirow-data");
		element.removeAttribute("Class_Name");
		element.removeAttribute("Properties");

	//
	// Set the font name
	//
		element.setAttribute("Font_Name", props.getProperty(FONT_NAME));
		element.setAttribute("Font_SIZE", props.getProperty(FONT_SIZE));

	//
	// Set the styles & weight properly
	//
		String		sStyle		= (String)props.get(FONT_STYLE);

		element.setAttribute("Font_Weight", (sStyle.equals("bold") || sStyle.equals("bold+italic")) ? "Bold" : "Plain");
		element.setAttribute("Font_Italic", (sStyle.equals("italic") || sStyle.equals("bold+italic")) ? "Yes" : "No");

	//
	// Set the box count
	//
		element.setAttribute("Box_Count", props.getProperty(BOX_COUNT));
		element.setAttribute("Cache", props.getProperty(CACHE));
		element.setAttribute("Color", props.getProperty(COLOR));

		element.setAttribute("XOffset", props.getProperty(OFFSET_POSITON_X));
		element.setAttribute("YOffset", props.getProperty(OFFSET_POSITON_Y));

		element.setAttribute("SideHeight", props.getProperty(HEIGHT_RATIO));

	//
	// Set the borders properly
	//
		element.setAttribute("TopBorder", "t".equals(props.get(TOP_SHOW)) ? "Yes" : "No");
		element.setAttribute("BottomBorder", "t".equals(props.get(BOTTOM_SHOW)) ? "Yes" : "No");
		element.setAttribute("SideBorder", "t".equals(props.get(SIDE_SHOW)) ? "Yes" : "No");
	}

//
// Internal
//
	protected static Properties getProperties(
		Element	element
		)
	{
		Properties	props		= new Properties();
		// The list alternates key and value, e.g. "FN,Arial,FS,10,FSS,bold" gives FN=Arial, FS=10
		// and FSS=bold. A trailing key without a value is dropped, values can't contain commas,
		// and a missing Properties attribute throws.
		String[]	elems		= element.getAttributeValue("Properties").split(",");

		for (int i = 0; i < elems.length; i += 2)
		{
			if (i + 1 < elems.length)
			{
				props.put(elems[i], elems[i+1]);
			}
		}

		return props;
	}

//
// Statics
//
	public static final String	MRDC_CLASS	= "com.alvator.report.customplugin.cacheview.MultiRowDataCacheViewer";

	/**
	 * Short keys as they appear in the Properties string.
	 */
	public static final String	FONT_NAME	= "FN";
	public static final String	FONT_SIZE	= "FS";
	public static final String	FONT_STYLE	= "FSS";
	public static final String	COLOR		= "CL";

	public static final String	OFFSET_POSITON_X= "OPX";
	public static final String	OFFSET_POSITON_Y= "OPY";

	public static final String	BOX_COUNT	= "BdInCt";

	public static final String	TOP_SHOW	= "TS";
	public static final String	BOTTOM_SHOW	= "BS";
	public static final String	SIDE_SHOW	= "SS";

	public static final String	HEIGHT_RATIO	= "HR";
	public static final String	CACHE		= "CA";

	public static final char	BAR		= '|';

	public static final String	LEFT		= "L";
	public static final String	CENTER		= "C";
	public static final String	RIGHT		= "R";
}
