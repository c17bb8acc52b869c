/*
 * Loads the attributes of column-header, column-body and column-footer start tags into a
 * ColumnElement. The constructor creates the element and hands it to setColumnElement, so this
 * class and the parent class fill the same object. doStart sends those three tag names to
 * initAttributes and any other name to the parent class. getObject returns the filled element.
 */
package com.alvator.report2.raw.model;

import org.xml.sax.Attributes;

/**
 * Loads a ColumnElement.
 */
public class ColumnElementSAX extends RawElementHolderSAX {
	protected ColumnElement m_ColumnElement;
	private String m_Tag;

	/**
	 * Constructor with an empty element tag
	 */
	public ColumnElementSAX() {
		this("");
	}

	/**
	 * Constructor
	 * <br><br>
	 *
	 * @param tag element tag
	 */
	public ColumnElementSAX(String tag) {
		m_Tag = tag;
		// Keeps m_ColumnElement and the holder passed to setRawElementHolder as one object, so
		// attributes read here and by the parent class land together.
		setColumnElement(new ColumnElement());
	}

	/**
	 * get element tag
	 */
	public String getTag() {
		return m_Tag;
	}

	/**
	 * set ColumnElement
	 */
	protected void setColumnElement(ColumnElement columnElement) {
		m_ColumnElement = columnElement;
		setRawElementHolder(columnElement);
	}

	/**
	 * Returns ColumnElement
	 * <br><br>
	 * 
	 * return ColumnElement object
	 */
	public Object getObject() {
		return m_ColumnElement;
	}

	/**
	 * Processes a starting element, sub-classes override this.
	 */
	protected void doStart(String localName, Attributes attrs) {
		if(localName.equals("column-header") ||
						localName.equals("column-body") || localName.equals("column-footer"))
			initAttributes(attrs);
		else
			super.doStart(localName, attrs);
	}

	/**
	 * Inits attributes
	 */
	protected void initAttributes(Attributes attrs) {
		// Attributes.getValue returns null for a missing attribute, which leaves the property
		// unset, so the getter falls back to the default.
		m_ColumnElement.setBackgroundStyle(attrs.getValue("background-style"));
		m_ColumnElement.setBorderColor(attrs.getValue("border-color"));

		String borderWidthValue = attrs.getValue("border-width");
		if (borderWidthValue != null) {
			// Integer.valueOf throws NumberFormatException on text that is not a plain integer;
			// "3" stores 3, while "3px" fails.
			m_ColumnElement.setBorderWidth(Integer.valueOf(borderWidthValue));
		}

		String lbVal = attrs.getValue("border-left");
		if (lbVal != null) {
			// Only the exact text "Yes" gives true, so "yes" or "No" both store false; an absent
			// attribute leaves the flag unset.
			m_ColumnElement.setLB("Yes".equals(lbVal) ? Boolean.TRUE : Boolean.FALSE);
		}

		String tbVal = attrs.getValue("border-top");
		if (tbVal != null) {
			m_ColumnElement.setTB("Yes".equals(tbVal) ? Boolean.TRUE : Boolean.FALSE);
		}

		String rbVal = attrs.getValue("border-right");
		if (rbVal != null) {
			m_ColumnElement.setRB("Yes".equals(rbVal) ? Boolean.TRUE : Boolean.FALSE);
		}

		String bbVal = attrs.getValue("border-bottom");
		if (bbVal != null) {
			m_ColumnElement.setBB("Yes".equals(bbVal) ? Boolean.TRUE : Boolean.FALSE);
		}

		// Parent attributes are read after this class's own.
		super.initAttributes(attrs);
	}

	/**
	 * Processes the ending of last element.
	 */
	protected void doEnd(String localName) {
		super.doEnd(localName);
	}

}
