/*
 * Resolves ArgumentMap substitution keys: a key starting with "=" is run as JavaScript in the
 * current RenderStack's engine, with null results giving null; other keys are read as RenderStack
 * properties.
 */
package com.alvator.report2.logical;

import com.alvator.data2.ArgumentMap;

public class ReportSubstitution
	implements ArgumentMap.ICallback
{
	@Override
	public String getValue(String script, String df)
	{
		RenderStack rs = RenderStack.current();

		if (script.startsWith("="))
		{
			script = script.substring(1);

			Object result = rs.getScriptEngine().evaluate("javascript", "ReportSubstitution", script);
			if (result != null) return String.valueOf(result);

			return null;
		}
		else
		{
			return rs.getProperty(script);
		}
	}
}
