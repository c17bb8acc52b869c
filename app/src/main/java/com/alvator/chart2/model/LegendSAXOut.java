package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Implementation of {@link IBeanSAXOut} for class {@link Legend}.
 */
public class LegendSAXOut implements IBeanSAXOut {

	/**
	 * Implement {@link IBeanSAXOut#getTagName}.
	 * 
	 * @return <code>"legend"</code>.
	 */
	@Override
	public String getTagName() { return "legend"; }

	/**
	 * Implement {@link IBeanSAXOut#output(ISAXOut, IBean)}.
	 * 
	 * This will call {@link #buildAttributes}, {@link #outputChild} and
	 * {@link #outputChildren}.
	 */
	@Override
	public void output(ISAXOut saxOut, IBean bean) {
		// The cast assumes this writer is only registered for Legend beans; any other bean type
		// throws ClassCastException.
		Legend b = (Legend) bean;
		AttributesImpl a = new AttributesImpl();
		buildAttributes(b, a);
		// The element name comes from the bean, not from getTagName() here, so a subclass bean's
		// own tag is the one written.
		saxOut.startElement(bean.getTagName(), a);
		// Single children are written before list children, and both go inside the start/end pair
		// so they nest under this element.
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
		Legend b = (Legend) bean;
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
	public void buildAttributes(Legend obj, AttributesImpl attr)  {
		{
			// A null anchor writes no attribute, so a reader sees the attribute as absent rather
			// than empty.
			String value =obj.getAnchor();
			if (value != null)
			{
				String name = "anchor";
				attr.addAttribute("", name, name, "CDATA",value);

			}
		}
		{
			String name = "custom-paint";
			Boolean value =obj.isCustomPaint();
			if (value != null)
			{
				// Booleans are written as "Yes"/"No", not "true"/"false"; a null Boolean writes no
				// attribute.
				attr.addAttribute("", name, name, "CDATA", (value) ? "Yes" : "No");
			}
		}
	};

    /**
     * Output the single contained child for an object.
     * 
     * @param saxOut The SAX output stream.
     * @param obj The object to be emitted.
     */
	public void outputChild(ISAXOut saxOut, Legend obj)  {
		// Font comes before control-source, which fixes the child order in the output.
		saxOut.output(obj.getFont(), "font");
		saxOut.output(obj.getControlSource(), "control-source");
	};

    /**
     * Output any contained child in a list of children for an object.
     * 
     * @param saxOut The SAX output stream.
     * @param obj The object to be emitted.
     */
	public void outputChildren(ISAXOut saxOut, Legend obj)  {
		saxOut.output(obj.getPainterIterator());
	};
}
