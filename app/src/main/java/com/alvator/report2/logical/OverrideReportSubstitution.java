package com.alvator.report2.logical;

import com.alvator.data2.ArgumentMap;

import java.util.Map;

/**
  OverrideReportSubstitution.java Substitution callback that looks in the
  given map first, then in the current render stack. Names starting with
  "=" are evaluated as JavaScript.
 */
public class OverrideReportSubstitution implements ArgumentMap.ICallback
{
	private Map<String, String> m_Properties;


	public OverrideReportSubstitution(Map<String, String> value)
	{
		m_Properties = value;
	}

	@Override
    public String getValue(String name, String defval)
	{
		// The render stack is read even for map lookups, so a current RenderStack must exist.
		RenderStack     rs     = RenderStack.current();
		String          value;

		// For example, "=1+2" evaluates "1+2" as JavaScript. A null result falls through and
		// returns null; defval is never used.
		if (name.startsWith("="))
		{
			String          script = name.substring(1);
		
			Object result = rs.getScriptEngine().evaluate("javascript", "ReportSubstitution", script);

			if (result != null)
				return String.valueOf(result);

			value = null;
		}
	
		else
		{
			value = (m_Properties != null) ? m_Properties.get(name) : null;
			
			// Values in the map take priority over the render stack.
			if (value == null)
				value = rs.getProperty(name);
		}	
		
       	return value;    
    }
}
