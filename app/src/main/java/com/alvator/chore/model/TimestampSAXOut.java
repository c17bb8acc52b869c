/*
 * Writes a Timestamp as one element whose six attributes match the ones TimestampSAX reads back,
 * with the month still zero-based. Both output methods build the attributes, open the element,
 * call the two child hooks and close it. They differ only in where the element name comes from.
 */
package com.alvator.chore.model;

import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.ISAXOut;

import org.xml.sax.helpers.AttributesImpl;

public class TimestampSAXOut implements IBeanSAXOut {
	public String getTagName() { 
		// The three element names TimestampSAX.doStart accepts, joined by '|'.
		return "timestamp|start|stop"; 
	}
	
	public void output(ISAXOut out, IBean obj) {
		// Throws ClassCastException if obj is not a Timestamp.
		Timestamp timestamp = (Timestamp)obj;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(timestamp, attrs);
		// The name comes from the bean's getTagName, so a Timestamp whose setTagName was never
		// called passes null here.
		out.startElement(obj.getTagName(), attrs);
		
		outputChild(out, timestamp);
		outputChildren(out, timestamp);
		out.endElement(obj.getTagName());
	}

	/**
	 * The caller picks the element name, for example "start" or "stop".
	 */
	public void output(ISAXOut out, IBean obj, String tagName) {
		Timestamp timestamp = (Timestamp)obj;

		AttributesImpl attrs = new AttributesImpl();
		buildAttributes(timestamp, attrs);
		out.startElement(tagName, attrs);
		
		outputChild(out, timestamp);
		outputChildren(out, timestamp);
		out.endElement(tagName);
	}

	public void buildAttributes(Timestamp timestamp, AttributesImpl attrs) {
		String name = "year";
		// Empty namespace URI, with local and qualified names equal and the standard SAX CDATA
		// type.
		attrs.addAttribute("", name, name, "CDATA", 
				Integer.toString(timestamp.getYear()));

		name = "month";
		attrs.addAttribute("", name, name, "CDATA", 
				Integer.toString(timestamp.getMonth()));

		name = "day";
		attrs.addAttribute("", name, name, "CDATA", 
				Integer.toString(timestamp.getDay()));

		name = "hour";
		attrs.addAttribute("", name, name, "CDATA", 
				Integer.toString(timestamp.getHour()));

		name = "minute";
		attrs.addAttribute("", name, name, "CDATA", 
				Integer.toString(timestamp.getMinute()));

		name = "second";
		attrs.addAttribute("", name, name, "CDATA", 
				Integer.toString(timestamp.getSecond()));

	}
	
	/**
	 * Empty hooks called between the start and end tags, so a subclass can write nested content.
	 */
	public void outputChild(ISAXOut out, Timestamp timestamp) {		
	}

	public void outputChildren(ISAXOut out, Timestamp timestamp) {
	}	
}
