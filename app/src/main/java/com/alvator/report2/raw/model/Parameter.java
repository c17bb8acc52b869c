/*
 * Holds one keyed text parameter with an optional enabled flag, as read from and written to a
 * param element. The key orders parameters through compareTo, the text collects character data
 * piece by piece, and the enabled flag stays null until set, so it can mean yes, no or unset.
 */
package com.alvator.report2.raw.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public
class Parameter implements IBean, Comparable<Object> {

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Parameter.class);
	static protected void logError(String msg) {
		m_Log.error(msg);
	}

	static protected void logError(String msg, Throwable e) {
		m_Log.error(msg, e);
	}

	static protected void logInfo(String msg) {
		m_Log.info(msg);
	}

	static public boolean isHidden(String name) {
		return false;
	}

	public Parameter() {
		m_Key = "";
	}

	public String getTagName() {
		return "param";
	}

	public void loaded() {
		m_IsLoaded = true;
	}

	public void dispose() {
	}

	/**
	 * Writes enabled as Yes or No, the same words ParameterSAX reads; the text is not copied.
	 */
	public void copyAttrs(Element elm) {
		if (m_Key != null)
			elm.setAttribute("key", m_Key);
		if (m_Enabled != null)
			elm.setAttribute("enabled", m_Enabled ? "Yes" : "No");
	}

	/**
	 * Built by reflection, so a subclass gets a copy of its own type. Only the key and the enabled
	 * flag are carried over, not the text.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		Parameter o = (Parameter) this.getClass().newInstance();
		o.m_Key = m_Key;
		o.m_Enabled = m_Enabled;
		return o;
	}

	public Parameter(String key, String val) {
		m_Key = key;
		m_Text = val;
	}

	public String getValue() {
		return m_Text;
	}

	public void setValue(String value) {
		m_Text = value;
	}

	/**
	 * Orders by key, and any non-Parameter counts as smaller, so this one sorts after it. Both
	 * keys must be non-null.
	 */
	public int compareTo(Object obj) {
		if (obj instanceof Parameter)
			return m_Key.compareTo(((Parameter) obj).m_Key);
		else
			return 1;
	}

	public String toString() {
		return m_Key + "=" + m_Text;
	}

	public String getKey() {
		return m_Key;
	}

	/**
	 * Trims the key, so " a " becomes "a"; the two-argument constructor stores its key untrimmed.
	 */
	public void setKey(String key) {
		m_Key = key;
		if (m_Key != null)
			m_Key = m_Key.trim();
	}

	public Boolean isEnabled() {
		return m_Enabled;
	}

	public void setEnabled(Boolean enabled) {
		m_Enabled = enabled;
	}

	/**
	 * Appends each chunk, so "ab" then "cd" gives "abcd". The null branch applies only after
	 * setText(null), since the text starts empty.
	 */
	public void addText(String text) {
		if (m_Text == null) {
			m_Text = text;
		} else {
			m_Text = m_Text + text;
		}
	}
	public void setText(String text) {
		m_Text = text;
	}

	public String getText() {
		return m_Text;
	}

	protected String m_Key;
	protected String m_Text = "";
	protected Boolean m_Enabled;
	protected boolean m_IsLoaded;

	/**
	 * Always builds a plain Parameter, unlike shallowCopy, and copies the key, the enabled flag
	 * and the text.
	 */
	public Parameter deepCopy() {
		Parameter copy = new Parameter();
		copyInto(copy);
		return copy;
	}

	protected void copyInto(Parameter copy) {
		copy.m_Key = m_Key;
		copy.m_Enabled = m_Enabled;
		copy.m_Text = m_Text;
	}
}
