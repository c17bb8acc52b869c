/*
 * Writes a Loop as the loop element LoopSAX reads: attributes, then outputChild and
 * outputChildren, between the start and end tags. The repeat count written here is the one LoopSAX
 * reads back.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes a Loop with its repeat-count attribute (left out when null) and its tasks.
 */
public class LoopSAXOut extends CompositeTaskSAXOut
{
	public String getTagName()
	{
		return "loop";
	}
	public void output(ISAXOut saxout, IBean bean)
	{
		// Uses the bean's tag name; the three-argument form has the same body but lets the caller
		// set the element name.
		Loop obj = (Loop) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(bean.getTagName(), attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(bean.getTagName());
	}
	public void output(ISAXOut saxout, IBean bean, String name)
	{
		Loop obj = (Loop) bean;
		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(obj, attrs);
		saxout.startElement(name, attrs);
		outputChild(saxout, obj);
		outputChildren(saxout, obj);
		saxout.endElement(name);
	}
	public void buildAttributes(Loop obj, AttributesImpl attrs)
	{
		String repeatCount = obj.getRepeatCount();
		// A null count writes no attribute, so LoopSAX reads null back.
		if (repeatCount != null)
			attrs.addAttribute("", "repeat-count", "repeat-count", "CDATA", repeatCount);
		// The repeat-count attribute comes before those added by CompositeTaskSAXOut.
		super.buildAttributes(obj, attrs);
	}
	/**
	 * Adds no children of its own; the loop's tasks are written by the superclass.
	 */
	public void outputChild(ISAXOut saxout, Loop obj)
	{
		super.outputChild(saxout, obj);
	}
	public void outputChildren(ISAXOut saxout, Loop obj)
	{
		super.outputChildren(saxout, obj);
	}
}
