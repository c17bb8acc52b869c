/*
 * Fills a Timestamp from SAX attributes, acting as a BasicSAXDelegate. The constructor creates an
 * empty Timestamp. doStart hands the attributes of a timestamp, start or stop element to
 * initAttributes, which parses each of the six date fields into it, and getObject returns the
 * bean. Any other element goes to the superclass.
 */
package com.alvator.chore.model;

import com.alvator.sax.BasicSAXDelegate;

import org.xml.sax.Attributes;

public class TimestampSAX extends BasicSAXDelegate {
	
	/**
	 * The bean being filled; setTimestamp lets a subclass swap in its own instance.
	 */
	protected Timestamp m_Timestamp;
	private String m_Tag;
	
	public TimestampSAX() {
		// m_Tag is only returned by getTag; doStart matches fixed element names instead.
		this("");
	}

	public TimestampSAX(String tag) {
		m_Tag = tag;
		setTimestamp(new Timestamp());
	}

	// public Methods
	public String getTag() {
		return m_Tag;
	}
	
	protected void setTimestamp(Timestamp timestamp)
	{
		m_Timestamp = timestamp;
	}
		
	public Object getObject() {
		return m_Timestamp;
	}
	
	
	// BasicSAXDelegate Methods
	protected void doStart(String localName, Attributes attrs) {
		// Runs for every matching element with no once-only guard. A later start or stop element
		// therefore overwrites any field it also carries.
		if (localName.equals("timestamp")||localName.equals("start")
				||localName.equals("stop"))
			initAttributes(attrs);
		else
		super.doStart(localName, attrs);
	}
	
	protected void initAttributes(Attributes attrs) {
		// Each of the six fields follows the same steps. An absent attribute leaves the field
		// untouched, and a plain integer is stored as is. A value ending in "pt" has the suffix
		// removed, is trimmed and multiplied by 20, so "3pt" gives 60. Any other unparsable value
		// stores 0 without logging.
		String value = attrs.getValue("year");
		if (value != null) {
			int intValue = 0;
			try {
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				if (value.endsWith("pt")) {
					value = value.substring(0, value.length() - 2).trim();
					try {
					intValue = Integer.parseInt(value) * 20;
					}catch (NumberFormatException nfe) {
					m_Log.error("Can't process Year : " + 
					attrs.getValue("year"));
					}
				}
			}
			// Also reached after both parses fail, so a bad value replaces the field with 0.
			m_Timestamp.setYear(intValue);
		}

		// Read as zero-based, the same form TimestampSAXOut writes, so month="0" is January.
		value = attrs.getValue("month");
		if (value != null) {
			int intValue = 0;
			try {
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				if (value.endsWith("pt")) {
					value = value.substring(0, value.length() - 2).trim();
					try {
					intValue = Integer.parseInt(value) * 20;
					}catch (NumberFormatException nfe) {
					m_Log.error("Can't process Month : " + 
					attrs.getValue("month"));
					}
				}
			}
			m_Timestamp.setMonth(intValue);
		}

		value = attrs.getValue("day");
		if (value != null) {
			int intValue = 0;
			try {
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				if (value.endsWith("pt")) {
					value = value.substring(0, value.length() - 2).trim();
					try {
					intValue = Integer.parseInt(value) * 20;
					}catch (NumberFormatException nfe) {
					m_Log.error("Can't process Day : " + 
					attrs.getValue("day"));
					}
				}
			}
			m_Timestamp.setDay(intValue);
		}

		value = attrs.getValue("hour");
		if (value != null) {
			int intValue = 0;
			try {
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				if (value.endsWith("pt")) {
					value = value.substring(0, value.length() - 2).trim();
					try {
					intValue = Integer.parseInt(value) * 20;
					}catch (NumberFormatException nfe) {
					m_Log.error("Can't process Hour : " + 
					attrs.getValue("hour"));
					}
				}
			}
			m_Timestamp.setHour(intValue);
		}

		value = attrs.getValue("minute");
		if (value != null) {
			int intValue = 0;
			try {
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				if (value.endsWith("pt")) {
					value = value.substring(0, value.length() - 2).trim();
					try {
					intValue = Integer.parseInt(value) * 20;
					}catch (NumberFormatException nfe) {
					m_Log.error("Can't process Minute : " + 
					attrs.getValue("minute"));
					}
				}
			}
			m_Timestamp.setMinute(intValue);
		}

		value = attrs.getValue("second");
		if (value != null) {
			int intValue = 0;
			try {
				intValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				if (value.endsWith("pt")) {
					value = value.substring(0, value.length() - 2).trim();
					try {
					intValue = Integer.parseInt(value) * 20;
					}catch (NumberFormatException nfe) {
					m_Log.error("Can't process Second : " + 
					attrs.getValue("second"));
					}
				}
			}
			m_Timestamp.setSecond(intValue);
		}
		// The superclass sees the attributes only after the six fields are set.
		super.initAttributes(attrs);

	}
	
	/**
	 * Adds nothing; all end-of-element handling stays in the superclass.
	 */
	protected void doEnd(String localName) {
		super.doEnd(localName);
	}
	// BasicSAXDelegate Methods	
}
