/*
 * Holds one file-filter condition as three strings: which property to test, how to compare it, and
 * the value to compare against. The constants give the supported property and comparison names,
 * and copyAttrs writes the non-null fields onto an Element. The two copy methods duplicate those
 * three fields, and the logging helpers share one static logger for the class.
 */
package com.alvator.chore.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class FileCriteria implements IBean
{
	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(FileCriteria.class);
	protected static void logError(String msg)
	{
		m_Log.error(msg);
	}
	protected static void logError(String msg, Throwable t)
	{
		m_Log.error(msg, t);
	}
	protected static void logInfo(String msg)
	{
		m_Log.info(msg);
	}
	public static boolean isHidden(String name)
	{
		return false;
	}
	public String getTagName()
	{
		return "file-criteria";
	}
	/**
	 * Only sets the loaded flag; nothing shown here reads it.
	 */
	public void loaded()
	{
		m_IsLoaded = true;
	}
	public void dispose()
	{
	}
	/**
	 * The test is written under the attribute name type, which matches FileCriteriaSAX and
	 * FileCriteriaSAXOut; null fields are skipped.
	 */
	public void copyAttrs(Element elem)
	{
		if (m_Test != null)
			elem.setAttribute("type", m_Test);
		if (m_When != null)
			elem.setAttribute("when", m_When);
		if (m_Value != null)
			elem.setAttribute("value", m_Value);
	}
	/**
	 * Instantiating through getClass keeps a subclass's runtime type, unlike deepCopy, which
	 * always builds a plain FileCriteria; neither copy method copies the loaded flag.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		FileCriteria copy = (FileCriteria) getClass().newInstance();
		copy.m_Test = m_Test;
		copy.m_When = m_When;
		copy.m_Value = m_Value;
		return copy;
	}
	public static final String TEST_NAME = "Name";
	public static final String TEST_EXTENSION = "Extension";
	public static final String TEST_PATH = "Path";
	public static final String TEST_LAST_MODIFIED = "LastModified";
	/**
	 * Builds a new array on each call, so a caller may change it without affecting other callers.
	 */
	public static String[] getAllTests()
	{
		String[] list = new String[]
		{
			TEST_NAME, TEST_EXTENSION, TEST_PATH, TEST_LAST_MODIFIED
		};
		return list;
	}
	public static final String WHEN_EQUALS = "Equals";
	public static final String WHEN_NOT_EQUALS = "Not Equals";
	public static final String WHEN_STARTS_WITH = "StartsWith";
	public static final String WHEN_ENDS_WITH = "EndsWith";
	public static final String WHEN_MATCHES = "Matches";
	public static final String WHEN_NOT_MATCHES = "Not Matches";
	public static final String WHEN_BEFORE = "Before";
	public static final String WHEN_AFTER = "After";
	/**
	 * Lists the six comparisons from Equals to Not Matches; Before and After are not included.
	 */
	public static String[] getAllWhens()
	{
		String[] list = new String[]
		{
			WHEN_EQUALS, WHEN_NOT_EQUALS, WHEN_STARTS_WITH, WHEN_ENDS_WITH, WHEN_MATCHES, WHEN_NOT_MATCHES
		};
		return list;
	}
	public String getTest()
	{
		return m_Test;
	}
	public void setTest(String test)
	{
		m_Test = test;
	}
	public String getWhen()
	{
		return m_When;
	}
	public void setWhen(String when)
	{
		m_When = when;
	}
	public String getValue()
	{
		return m_Value;
	}
	public void setValue(String value)
	{
		m_Value = value;
	}
	public FileCriteria deepCopy()
	{
		FileCriteria copy = new FileCriteria();
		copyInto(copy);
		return copy;
	}
	protected void copyInto(FileCriteria copy)
	{
		copy.m_Test = m_Test;
		copy.m_When = m_When;
		copy.m_Value = m_Value;
	}
	protected boolean m_IsLoaded;
	/**
	 * Compared against the TEST_ names and serialized as the type attribute.
	 */
	protected String m_Test;
	/**
	 * Starts empty rather than null, so criteria that were never parsed still write a when
	 * attribute; parsing replaces it with null when the attribute is absent.
	 */
	protected String m_When = "";
	protected String m_Value;
}
