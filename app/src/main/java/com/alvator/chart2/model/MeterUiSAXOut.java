package com.alvator.chart2.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Implementation of {@link IBeanSAXOut} for class {@link MeterUi}.
 */
public class MeterUiSAXOut extends AbstractUiSAXOut {

	/**
	 * Implement {@link IBeanSAXOut#getTagName}.
	 * 
	 * @return <code>"meter-ui"</code>.
	 */
	@Override
	public String getTagName() { return "meter-ui"; }

	/**
	 * Implement {@link IBeanSAXOut#output(ISAXOut, IBean)}.
	 * 
	 * This will call {@link #buildAttributes}, {@link #outputChild} and
	 * {@link #outputChildren}.
	 */
	@Override
	public void output(ISAXOut saxOut, IBean bean) {
		MeterUi b = (MeterUi) bean;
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
		MeterUi b = (MeterUi) bean;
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
	public void buildAttributes(MeterUi obj, AttributesImpl attr)  {
		{
			String name = "range-min";
			// The range is always written, even at its default values; unit and colours are
			// written only when they are not null.
			attr.addAttribute("", name, name, "CDATA", Double.toString(obj.getRangeMin()));
		}
		{
			String name = "range-max";
			attr.addAttribute("", name, name, "CDATA", Double.toString(obj.getRangeMax()));
		}
		{
			String value =obj.getUnit();
			if (value != null)
			{
				String name = "unit";
				attr.addAttribute("", name, name, "CDATA",value);

			}
		}
		{
			String value =obj.getValueColor();
			if (value != null)
			{
				String name = "value-color";
				attr.addAttribute("", name, name, "CDATA",value);

			}
		}
		{
			String value =obj.getNeedleColor();
			if (value != null)
			{
				String name = "needle-color";
				attr.addAttribute("", name, name, "CDATA",value);

			}
		}
		// Attributes of the base class are added after this class's own attributes.
		super.buildAttributes(obj, attr);
	};

    /**
     * Output the single contained child for an object.
     * 
     * @param saxOut The SAX output stream.
     * @param obj The object to be emitted.
     */
	public void outputChild(ISAXOut saxOut, MeterUi obj)  {
		super.outputChild(saxOut, obj);
	};

    /**
     * Output any contained child in a list of children for an object.
     * 
     * @param saxOut The SAX output stream.
     * @param obj The object to be emitted.
     */
	public void outputChildren(ISAXOut saxOut, MeterUi obj)  {
		super.outputChildren(saxOut, obj);
		// Intervals come after any base-class list children, in list order.
		saxOut.output(obj.getIntervalIterator());
	};
}
