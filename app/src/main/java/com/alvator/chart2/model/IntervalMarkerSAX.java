/*
 * Builds an IntervalMarker while a SAX stream is parsed. The marker's own start tag sets its
 * scalar attributes, and each outline-stroke, stroke or label child is handed to its own delegate
 * parser. The delegate's finished object is stored when that child's end tag arrives. Tags it does
 * not recognise go to the base class.
 */
package com.alvator.chart2.model;

import org.xml.sax.Attributes;

public class IntervalMarkerSAX extends AbstractUiSAX
{
	protected IntervalMarker m_IntervalMarker;
	private String m_Tag;

	public IntervalMarkerSAX() { this("interval-marker"); }

	/**
	 * The tag name is a parameter, so the same parser can read a marker stored under another
	 * element name; the result object is created up front and registered with the base class as
	 * well.
	 */
	public IntervalMarkerSAX(String tag)
	{
		m_Tag = tag;
		setIntervalMarker(new IntervalMarker());
	}

	public String getTag() { return m_Tag; }
	
	protected void setIntervalMarker(IntervalMarker obj)
	{
		m_IntervalMarker = obj;
		setAbstractUi(m_IntervalMarker);
	}

	public Object getObject() { return m_IntervalMarker; }

	protected void doStart(String qname, Attributes atts)
	{
		// Element's attrs
		if(!m_AttributesInitialized && qname.equals(m_Tag)) initAttributes(atts);
		else if(qname.equals("outline-stroke")) m_Delegate = new StrokeSAX("outline-stroke");
		else if(qname.equals("stroke")) m_Delegate = new StrokeSAX("stroke");
		else if(qname.equals("label")) m_Delegate = new LabelSAX("label");
		else super.doStart(qname, atts);
	}

	/**
	 * An absent string attribute is stored as null, replacing the constructor default, while
	 * absent numbers and an absent flag keep theirs. A malformed number makes Float.parseFloat
	 * throw NumberFormatException. Only the exact text "Yes" enables the marker, so "yes" yields
	 * false.
	 */
	protected void initAttributes(Attributes atts)
	{
		// outline-paint = string
		m_IntervalMarker.setOutLinePaint(atts.getValue("outline-paint"));
		// paint = string
		m_IntervalMarker.setPaint(atts.getValue("paint"));
		// alpha = float
		String alphaStr = atts.getValue("alpha");
		if(alphaStr != null) m_IntervalMarker.setAlpha(Float.parseFloat(alphaStr));
		// label-anchor = string
		m_IntervalMarker.setLabelAnchor(atts.getValue("label-anchor"));
		// start = float
		String startStr = atts.getValue("start");
		if(startStr != null) m_IntervalMarker.setStart(Float.parseFloat(startStr));
		// end = float
		String endStr = atts.getValue("end");
		if(endStr != null) m_IntervalMarker.setEnd(Float.parseFloat(endStr));
		// enabled = YesNo
		String enabledStr = atts.getValue("enabled");
		if(enabledStr != null) m_IntervalMarker.setEnabled("Yes".equals(enabledStr));
		super.initAttributes(atts);
	}

	protected void doEnd(String qname)
	{
		// Stores the delegate's finished object once the child element closes.
		if(qname.equals("outline-stroke")) m_IntervalMarker.setOutLineStroke((Stroke) m_Delegate.getObject());
		else if(qname.equals("stroke")) m_IntervalMarker.setStroke((Stroke) m_Delegate.getObject());
		else if(qname.equals("label")) m_IntervalMarker.setLabel((Label) m_Delegate.getObject());
		else super.doEnd(qname);

	}
}
