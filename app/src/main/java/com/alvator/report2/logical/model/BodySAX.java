/*
 * Parses a body element into a Body. Its own start tag sets its attributes, and each section start
 * tag creates a fresh child parser for that kind of section. The matching end tag takes the
 * finished section from that parser and appends it, so sections end up in the body's list in
 * document order.
 */
package com.alvator.report2.logical.model;

import org.xml.sax.Attributes;

public class BodySAX extends LogicalModelElementSAX {

public BodySAX()
{
	this("body");
}

public BodySAX(String name)
{
	m_Tag = name;
	setBody(new Body());
}

public String
getTag()
{
	return m_Tag;
}

protected void
setBody(Body head)
{
	m_Body = head;
	setLogicalModelElement(m_Body);
}

public Object
getObject()
{
	return m_Body;
}

protected void
doStart(String tag, Attributes att)
{
	// Six section tags are handled here, and each replaces m_Delegate with a new parser; any other
	// tag goes to the superclass.
	if (!m_AttributesInitialized && tag.equals(m_Tag)) {
		initAttributes(att);
	} else if (tag.equals("report-header")) {
		m_Delegate = new ReportHeaderSAX("report-header");
	} else if (tag.equals("report-footer")) {
		m_Delegate = new ReportFooterSAX("report-footer");
	} else if (tag.equals("group-header")) {
		m_Delegate = new GroupHeaderSAX("group-header");
	} else if (tag.equals("group-footer")) {
		m_Delegate = new GroupFooterSAX("group-footer");
	} else if (tag.equals("detail")) {
		m_Delegate = new DetailSAX("detail");
	} else if (tag.equals("columns")) {
		m_Delegate = new ColumnsSAX("columns");
	} else {
		super.doStart(tag, att);
	}
}

protected void
initAttributes(Attributes a)
{
	super.initAttributes(a);
}

protected void
doEnd(String name)
{
	// Each cast matches the parser that doStart created for the same tag, so "detail" pairs
	// DetailSAX with Detail. The section is appended to the end of the body's list.
	if (name.equals("report-header")) {
		ReportHeader part = (ReportHeader) m_Delegate.getObject();
		m_Body.addBodyPart(part);
	} else if (name.equals("report-footer")) {
		ReportFooter part = (ReportFooter) m_Delegate.getObject();
		m_Body.addBodyPart(part);
	} else if (name.equals("group-header")) {
		GroupHeader part = (GroupHeader) m_Delegate.getObject();
		m_Body.addBodyPart(part);
	} else if (name.equals("group-footer")) {
		GroupFooter part = (GroupFooter) m_Delegate.getObject();
		m_Body.addBodyPart(part);
	} else if (name.equals("detail")) {
		Detail part = (Detail) m_Delegate.getObject();
		m_Body.addBodyPart(part);
	} else if (name.equals("columns")) {
		Columns part = (Columns) m_Delegate.getObject();
		m_Body.addBodyPart(part);
	} else {
		super.doEnd(name);
	}
}

protected Body m_Body;
private String m_Tag;
}
