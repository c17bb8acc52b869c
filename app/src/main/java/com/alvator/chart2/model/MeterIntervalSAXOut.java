package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;
import com.alvator.ui.StandardColor;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Implementation of {@link IBeanSAXOut} for class {@link MeterInterval}.
 */
public class MeterIntervalSAXOut implements IBeanSAXOut {

	/**
	 * Implement {@link IBeanSAXOut#getTagName}.
	 * 
	 * @return <code>"meter-interval"</code>.
	 */
	@Override
	public String getTagName() { return "meter-interval"; }

	/**
	 * Implement {@link IBeanSAXOut#output(ISAXOut, IBean)}.
	 * 
	 * This will call {@link #buildAttributes}, {@link #outputChild} and
	 * {@link #outputChildren}.
	 */
	@Override
	public void output(ISAXOut saxOut, IBean bean) {
		MeterInterval b = (MeterInterval) bean;
		AttributesImpl a = new AttributesImpl();
		buildAttributes(b, a);
		saxOut.startElement(bean.getTagName(), a);
		outputChild(saxOut, b);
		outputChildren(saxOut, b);
		saxOut.endElement(bean.getTagName());
	}

	/**
	 * Implement {@link IBeanSAXOut#output(ISAXOut, IBean, String)} by overriding
	 * the tag.
	 */
	@Override
	public void output(ISAXOut saxOut, IBean bean, String tagName) {
		MeterInterval b = (MeterInterval) bean;
		AttributesImpl a = new AttributesImpl();
		buildAttributes(b, a);
		saxOut.startElement(tagName, a);
		outputChild(saxOut, b);
		outputChildren(saxOut, b);
		saxOut.endElement(tagName);
	}

    /**
     * Build the attributes required from the supplied bean.
     * Super classes will override this method as required.
     * 
     * @param obj The object containing the attribute values.
     * @param attr The attribute list to contain the values.
     */
	public void buildAttributes(MeterInterval obj, AttributesImpl attr)  {
		{
			String value =obj.getName();
			if (value != null)
			{
				String name = "name";
				attr.addAttribute("", name, name, "CDATA",value);

			}
		}
		{
			String name = "min";
			attr.addAttribute("", name, name, "CDATA", Double.toString(obj.getMin()));
		}
		{
			String name = "max";
			attr.addAttribute("", name, name, "CDATA", Double.toString(obj.getMax()));
		}
		{
			String name = "fill-color";
			java.awt.Color value =obj.getFillColor();
			// A colour with no name, or a null colour, writes no attribute, so on reload that
			// field keeps its default.
			String colorName = StandardColor.getColorName(value);
			if (colorName != null)
			{
				attr.addAttribute("", name, name, "CDATA", colorName);
			}
		}
		{
			String name = "line-color";
			java.awt.Color value =obj.getLineColor();
			String colorName = StandardColor.getColorName(value);
			if (colorName != null)
			{
				attr.addAttribute("", name, name, "CDATA", colorName);
			}
		}
		{
			String name = "line-width";
			// The width is always written as a plain integer without "pt", so it reloads with no
			// scaling.
			attr.addAttribute("", name, name, "CDATA", Integer.toString(obj.getLineWidth()));
		}
	};

    /**
     * Output the single contained child for an object.
     * 
     * @param saxOut The SAX output stream.
     * @param obj The object to be emitted.
     */
	public void outputChild(ISAXOut saxOut, MeterInterval obj)  {
	};

    /**
     * Output any contained child in a list of children for an object.
     * 
     * @param saxOut The SAX output stream.
     * @param obj The object to be emitted.
     */
	public void outputChildren(ISAXOut saxOut, MeterInterval obj)  {
	};
}
