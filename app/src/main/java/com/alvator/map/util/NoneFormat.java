/*
 * Formats a value by appending it as-is, so null appends the text null; parsing always throws.
 */
package com.alvator.map.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class NoneFormat extends Format
{
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
		   	FieldPosition field)
	{
		return toAppendTo.append(obj);
	}

	@Override
	public Object parseObject(String source, ParsePosition pos)
	{
		throw new UnsupportedOperationException();
	}
}
