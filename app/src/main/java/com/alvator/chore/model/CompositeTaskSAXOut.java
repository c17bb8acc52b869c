/*
 * Writes a CompositeTask as one element: Task attributes, then Task children, then every subtask
 * in list order.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * CompositeTaskSAXOut.java
 *
 */


public class CompositeTaskSAXOut extends TaskSAXOut
{
	public String getTagName()
	{
		return "composite-task";
	}

	public void output(ISAXOut out, IBean input)
	{
		CompositeTask bean = (CompositeTask)input;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(bean,attrs);
		// The attributes are built first because they have to go with startElement.
		out.startElement(input.getTagName(),attrs);

			outputChild(out,bean);
			outputChildren(out,bean);

		out.endElement(input.getTagName());
	}

	public void output(ISAXOut out, IBean input, String tagName)
	{
		CompositeTask bean = (CompositeTask)input;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(bean,attrs);
		out.startElement(tagName,attrs);

			outputChild(out,bean);
			outputChildren(out,bean);

		out.endElement(tagName);
	}

	public void buildAttributes(CompositeTask bean, AttributesImpl attrs)
	{
		super.buildAttributes(bean,attrs);
	}

	public void outputChild(ISAXOut out, CompositeTask bean)
	{
		super.outputChild(out,bean);
	}

	public void outputChildren(ISAXOut out, CompositeTask bean)
	{
		super.outputChildren(out,bean);
		// The iterator hands each child task to ISAXOut in list order. CompositeTaskSAX appends
		// children as it reads them, so reading the output back restores the same order.
		out.output(bean.getTaskIterator());
	}

}
