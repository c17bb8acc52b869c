/*
 * A mutable parameter description made of a name, a type, a default value and dependency names. It
 * converts to and from com.alvator.arch.param.Parameter and renders back into the
 * ${name#type#default} form that ParamMatcher parses.
 */
package com.alvator.data2;

import com.alvator.arch.StringUtil;

public class Parameter implements Comparable<Parameter>
{
	public static final Parameter[] EMPTY_ARRAY = new Parameter[0];
	
	private String m_Name;
	private String m_Type;
	private String m_DefaultValue;
	private String[] m_Dependencies;


	public Parameter()
	{
		this("", "", "");
	}

	public Parameter(com.alvator.arch.param.Parameter p)
	{
		m_Name = p.name();
		m_Type = p.paramType();
		m_DefaultValue = p.defaultValue();
		// The constructors without a dependency argument use StringUtil.EMPTY_ARRAY instead.
		m_Dependencies = p.dependenciesArray();
	}

	public Parameter(String name, String type, String defaultValue)
	{
		m_Name = name;
		m_Type = type;
		m_DefaultValue = defaultValue;
		m_Dependencies = StringUtil.EMPTY_ARRAY;
	}

	public Parameter(String name, String type, String defaultValue, String[] dependencies)
	{
		m_Name = name;
		m_Type = type;
		m_DefaultValue = defaultValue;
		m_Dependencies = dependencies;
	}
	
	public com.alvator.arch.param.Parameter toV2()
	{
		return com.alvator.arch.param.Parameter.apply(m_Name, m_Type, m_DefaultValue, m_Dependencies);
	}
	

	public String getName()
	{
		return m_Name;
	}

	public void setName(String name)
	{
		m_Name = name;
	}

	public String getType()
	{
		return m_Type;
	}

	public void setType(String type)
	{
		m_Type = type;
	}

	public String getDefaultValue()
	{
		return m_DefaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		m_DefaultValue = defaultValue;
	}
	
	public int compareTo(Parameter p)
	{
		// Ordering is by name alone, so two parameters with the same name compare as equal.
		return m_Name.compareTo(p.m_Name);
	}
	
	public String getDollarSubstitution()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("${");
		sb.append(m_Name);
		if (StringUtil.notEmpty(m_Type))
		{
			sb.append("#");
			sb.append(m_Type);
		}
		if (StringUtil.notEmpty(m_DefaultValue))
		{
			// An empty type still needs its # so that the default lands in the third slot. Name n
			// with default 5 and no type gives ${n##5}, while type int alone gives ${n#int}.
			if (StringUtil.isEmpty(m_Type)) sb.append("#");
			sb.append("#");
			sb.append(m_DefaultValue);
		}
		sb.append("}");
		return sb.toString();
	}
	
	public String[] getDependencies()
	{
		return m_Dependencies;
	}

}
