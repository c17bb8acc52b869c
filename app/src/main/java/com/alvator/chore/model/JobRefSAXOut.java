package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a JobRef as JobRefSAX reads it: the name attribute and the parameters.
 */
public class JobRefSAXOut extends IdentifierSAXOut
{
	public String getTagName()
	{
		return "job-ref";
	}
	public void output(ISAXOut out, IBean _bean)
	{
		output(out, _bean, _bean.getTagName());
	}
	public void output(ISAXOut out, IBean _bean, String tag)
	{
		JobRef bean = (JobRef) _bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(bean, attrs);
		out.startElement(tag, attrs);
		outputChild(out, bean);
		outputChildren(out, bean);
		out.endElement(tag);
	}
}
