package com.alvator.data2.datasource.filter;

import com.alvator.data2.DataRecord;

/**
 * Accepts a record if <i>any</i> of its subordinate filters accept it.
 */
public class OrFilter extends CompositeFilter {
	public String getName() {
		return "Or";
	}
	
	public String getType() {
		return "Or";
	}

	/**
	 * Stops at the first filter that accepts; with no filters, every record is rejected.
	 */
	public boolean accept(DataRecord record) {
		for (Filter filter: m_Filters) {
			if (filter.accept(record)) return true;
		}
		return false;
    }

}
