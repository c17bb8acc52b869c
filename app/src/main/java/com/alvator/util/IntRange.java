package com.alvator.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of whole numbers given as a list of ranges, e.g. "1-3, 5, 8-": commas (or semicolons)
 * separate the items, "a-b" is a to b inclusive, "a-" is a and up, "-b" is up to b.
 */
public class IntRange {

	public IntRange(String spec) {
		if (spec == null) {
			return;
		}
		for (String item : spec.split("[,;]")) {
			item = item.trim();
			if (item.length() == 0) {
				continue;
			}
			int dash = item.indexOf('-', 1);
			if (item.startsWith("-")) {
				m_Ranges.add(new int[] { Integer.MIN_VALUE, Integer.parseInt(item.substring(1).trim()) });
			} else if (dash < 0) {
				int n = Integer.parseInt(item);
				m_Ranges.add(new int[] { n, n });
			} else {
				String high = item.substring(dash + 1).trim();
				m_Ranges.add(new int[] { Integer.parseInt(item.substring(0, dash).trim()),
						high.length() == 0 ? Integer.MAX_VALUE : Integer.parseInt(high) });
			}
		}
	}

	public boolean contains(int n) {
		for (int[] range : m_Ranges) {
			if (n >= range[0] && n <= range[1]) {
				return true;
			}
		}
		return false;
	}

	private final List<int[]> m_Ranges = new ArrayList<int[]>();
}
