/*
 * Writes a CallJob as a call-job element: Task attributes, then Task children, then the job
 * reference as its last child.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * CallJobSAXOut.java
 *
 */


public class CallJobSAXOut extends TaskSAXOut
{
	public String getTagName()
	{
		return "call-job";
	}

	public void output(ISAXOut out, IBean input)
	{
		CallJob bean = (CallJob)input;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(bean,attrs);
		// This overload uses the bean's own tag, while the one below lets a caller choose the
		// element name.
		out.startElement(input.getTagName(),attrs);

			outputChild(out,bean);
			outputChildren(out,bean);

		out.endElement(input.getTagName());
	}

	public void output(ISAXOut out, IBean input, String tagName)
	{
		CallJob bean = (CallJob)input;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(bean,attrs);
		out.startElement(tagName,attrs);

			outputChild(out,bean);
			outputChildren(out,bean);

		out.endElement(tagName);
	}

	public void buildAttributes(CallJob bean, AttributesImpl attrs)
	{
		super.buildAttributes(bean,attrs);
	}

	public void outputChild(ISAXOut out, CallJob bean)
	{
		super.outputChild(out,bean);
		// Always named job-ref through the tagged overload, which is the name CallJobSAX looks for
		// when it reads the element back.
		out.output(bean.getJobRef(),"job-ref");
	}

	public void outputChildren(ISAXOut out, CallJob bean)
	{
		super.outputChildren(out,bean);
	}

}
