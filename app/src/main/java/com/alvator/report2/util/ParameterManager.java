/*
 * Keeps report parameters as string key/value pairs, filled from param child elements, from
 * Parameter objects or one at a time. They are then read back by key or handed to a data push
 * context. A later value for an existing key replaces the earlier one.
 */
package com.alvator.report2.util;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DefaultPushContext;
import com.alvator.jdom.Element;
import com.alvator.report2.RenderConstants;
import com.alvator.report2.raw.model.Parameter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ParameterManager
  implements RenderConstants {

	public void addToPushContext(DefaultPushContext pctx) {
		pctx.setParameters(m_Parameters);
	}
	public String  lookup(String  key) {
		return m_Parameters.get(key);
	}
	/**
	 * Returns defaultValue when no value is stored under key.
	 */
	public String  lookup(String  key, String  defaultValue) {
		String  val = m_Parameters.get(key);
		return (val == null) ? defaultValue : val;
	}
	public void addParameter(String key, String value) {
		m_Parameters.put(key, value);
	}
	public void addParameters(Element el) {
		if (el != null) {		
			List<Element> params = el.getChildren("param", NS_RML);
			for (Element param : params) {
				String key = param.getAttributeValue("Key");
				String value = param.getAttributeValue("Value");
				
				// Entries lacking either Key or Value are skipped rather than stored.
				if (key != null && value != null) {
					m_Parameters.put(key, value);
				}
			}
		} else {
			// A null element is only logged, and the existing parameters stay as they are.
			m_Log.error("No <parameters> element available");
		}
	}
	public void addParameters(Iterator params) {
		while (params.hasNext()) {
			// Every element must be a Parameter, or the cast throws ClassCastException.
			Parameter param = (Parameter) params.next();
			String key = param.getKey();
			String value = param.getValue();
			
			if (key != null && value != null) {
				m_Parameters.put(key, value);
			}
		}
	}

	private Map<String, String> m_Parameters = new HashMap<String, String>();

	private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ParameterManager.class);
}
