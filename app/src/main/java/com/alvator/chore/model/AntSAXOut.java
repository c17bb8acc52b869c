/*
 * Writes an ant element: attributes from buildAttributes, then the task's children from
 * outputChild and outputChildren, between the start and end tags.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes an Ant task: the target attribute (left out when null), then the ant-file child.
 */
public class AntSAXOut extends TaskSAXOut
{
	public String getTagName()
	{
		return "ant";
	}
	public void output(ISAXOut saxout, IBean bean)
	{
		output(saxout, bean, bean.getTagName());
	}
	public void output(ISAXOut saxout, IBean bean, String name)
	{
		Ant obj = (Ant) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(name, attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(name);
	}
	public void buildAttributes(Ant obj, AttributesImpl attrs)
	{
		String target = obj.getTarget();
		// A null target writes no attribute, so reading the element back with AntSAX gives null
		// again.
		if (target != null)
			attrs.addAttribute("", "target", "target", "CDATA", target);
		// The target attribute comes before those added by TaskSAXOut.
		super.buildAttributes(obj, attrs);
	}
	public void outputChild(ISAXOut saxout, Ant obj)
	{
		super.outputChild(saxout, obj);
		// The build file is written after TaskSAXOut's own child output, under the ant-file tag
		// that AntSAX hands to AntFileSAX.
		saxout.output(obj.getAntFile(), "ant-file");
	}
}
