/*
 * Base for shapefile shapes, holding a string attribute map that DBF columns fill; the tooltip is
 * the attribute keyed ToolTip.
 */
package com.alvator.map.shapefile;

import com.alvator.map.IShape;

import java.util.HashMap;
import java.util.Map;

public abstract class SHPShape implements IShape {

	@Override
	public String getAttribute(String key) {
		return m_Attributes.get(key);
	}

	/**
	 * A repeated key replaces the earlier value.
	 */
	public void addAttribute(String key, String value) {
		m_Attributes.put(key, value);
	}

	@Override
	public String getToolTip() {
		return m_Attributes.get("ToolTip");
	}

	protected final Map<String, String> m_Attributes = new HashMap<>();

}
