/*
 * Replaces "${name}" markers in a string: plain names take their value from the context data, and
 * names starting with "=" are run as scripts.
 */
package com.alvator.report2.util;

import com.alvator.arch.StringUtil;
import com.alvator.report2.logical.LogicalRenderContext;
import com.alvator.report2.logical.RenderStack;

import java.util.HashSet;

public class ContextSubstitution
{
	public static String substitute(LogicalRenderContext context, String value) {
		return substitute(context, value, START, END);
	} /* substitute */

	public static String substitute(LogicalRenderContext context, String value, 
					String start, String end) {
		// Collects each distinct field once, so a name repeated in the text is looked up or
		// evaluated only once.
		HashSet<String> fieldSet = new HashSet<String>();
		int index = 0;
		while(true) {
			index = value.indexOf(start, index);
			if (index == -1) 
				break;
			int endIndex = value.indexOf(end, index);
			// A start marker with no later end marker stops the scan; fields found before it are
			// still replaced.
			if (endIndex < 0) break; // no end marker

			fieldSet.add(value.substring(index + start.length(), endIndex));
			index = endIndex;
		}

		String[] fields = fieldSet.toArray(new String[0]);
		String[] values = new String[fields.length];
		for (int i = 0; i < fields.length; ++i) {
			String fieldName = fields[i];
			// For "Sum ${=a+b}" the field "=a+b" goes to the script engine, and a null result
			// becomes the text "null" through String.valueOf.
			if (fieldName.startsWith("="))	// script
				values[i] = String.valueOf(RenderStack.current().
					getScriptEngine().evaluate(fieldName));
			else values[i] = context.getData().getString(fieldName);
		} /* for i */

		for (int i = 0; i < values.length; ++i)
			value = StringUtil.findAndReplace(value, 
				start + fields[i] + end, values[i]);
		return value;
	} /* substitute */

	public static final String START_RTF = "$\\{";
	public static final String END_RTF = "\\}";
	public static final String START = "${";
	public static final String END = "}";
	
} /* ContextSubstitution */
