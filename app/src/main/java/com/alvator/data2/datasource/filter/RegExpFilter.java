/*
 * Keeps records whose column value, turned into text, contains a match for a regular expression.
 * The expression is stored raw; setSchema substitutes parameters through the parent context,
 * compiles it and looks up the column, so it must run before accept, which relies on the compiled
 * pattern and the cached index and type.
 */
package com.alvator.data2.datasource.filter;

import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.PushContext;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Accepts a record if the value of a specified column matches a regular expression.
 */
public class RegExpFilter implements Filter {
	public final static String TYPE = "RegExp";
	public final static String TYPE2 = "Matches";
	
	protected final String m_Name;
	protected final String m_RegExp;
	protected Pattern m_Pattern;
	protected DataSchema m_Schema;
	protected DataType m_DataType;
	protected int m_Index;

	/**
	 * Create a regular-expression filter.
	 */
	public RegExpFilter(String columnName, String regExp) {
		assert columnName!=null;
		assert regExp!=null;
		this.m_Name = columnName;
		this.m_RegExp = regExp;
	}

	public String getName() {
		return m_Name;
	}
	
	public String getType() {
		return TYPE;
	}

	public String getValue() {
		return m_RegExp;
	}
	
	public void buildParameters(ArgumentMap defaults) {
		// Passes the expression as written, before any substitution.
		defaults.extractParameters(m_RegExp);
	}

	public void setSchema(PushContext parent, DataSchema schema) {
		m_Schema = schema;
		m_Index = m_Schema.getColumnIndex(m_Name);
		if (m_Index >= 0) {
			m_DataType = m_Schema.getColumnType(m_Index);
		}
		String regExp = parent.substitute(m_RegExp);
		try {
			m_Pattern = Pattern.compile(regExp);
		} catch (PatternSyntaxException e) {
			// The message shows the substituted text, which can differ from what getValue returns.
			throw new RuntimeException("Error parsing pattern: " + regExp, e);
		}
	}

	public boolean accept(DataRecord record) {
		if (m_Index < 0) return true;
		Object data = record.getData(m_Index);
		// Unlike a missing column, a null value is rejected.
		if (data == null) return false;
		String text = m_Schema.format(this.m_DataType, data);
        // find looks for a match anywhere in the text, so "ab" accepts "cab"; anchors are needed
        // to test the whole value.
        return m_Pattern.matcher(text).find();
    }
}
