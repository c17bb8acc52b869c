/*
 * Keeps a static registry of named colour maps, each holding key-to-Color entries, with one map
 * marked current. Constructing a map registers it by name and makes it current if none is set yet.
 * getColor resolves dotted keys against the current map only, falling back to shorter parent keys.
 * translateTriple turns "r,g,b" text into a Color.
 */
package com.alvator.ui;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ColorMap {
	private static ColorMap m_CurrentMap;
	private static Map<String, ColorMap> m_Maps = new HashMap<>();

	private String m_Name;

	public static ColorMap current() {
		return m_CurrentMap;
	}

	public static void setCurrent(ColorMap map) {
		m_CurrentMap = map;
	}

	public static String[] getMapNames() {
		Set set = m_Maps.keySet();
		String[] result = new String[set.size()];
		set.toArray(result);
		return result;
	}

	public static ColorMap lookup(String name) {
		return m_Maps.get(name);
	}

	public static void reset() {
		m_Maps.clear();
		m_CurrentMap = null;
	}

	public static Color translateTriple(String triple) {
		String[] strings = StringUtil.arrayOfSubstrings(triple.trim(), ',');
		if (strings.length != 3)
			return null;
		try {
			// Each component is masked to its low 8 bits so the Color constructor never sees an
			// out-of-range value, e.g. 256 becomes 0 and -1 becomes 255.
			int r = (Integer.parseInt(strings[0])) & 255;
			int g = (Integer.parseInt(strings[1])) & 255;
			int b = (Integer.parseInt(strings[2])) & 255;
			return new Color(r, g, b);
		} catch (Exception e) {
			ElxLoggerJ.getLogger(ColorMap.class).warn("ColorMap: Can't parse " + triple);
		}
		return null;
	}

	public static Color getColor(String key) {
		if (m_CurrentMap == null || key == null)
			return null;

		Color color = m_CurrentMap.m_Colors.get(key);
		if (color != null)
			return color;

		// Drops the last dotted segment and retries, so "a.b.c" tries "a.b", then "a", then null,
		// which returns null.
		return getColor(parent(key));
	}

	private static String parent(String key) {
		int index = key.lastIndexOf('.');
		if (index >= 0)
			return key.substring(0, index);
		return null;
	}

	private Map<String, Color> m_Colors = new HashMap<>();

	public ColorMap(String name) {
		m_Name = name;
		// A map with a name already registered replaces the earlier one in the registry.
		m_Maps.put(m_Name, this);
		if (m_CurrentMap == null)
			m_CurrentMap = this;
	}

	public String getName() {
		return m_Name;
	}

	public void setColor(String key, Color color) {
		m_Colors.put(key, color);
	}
}
