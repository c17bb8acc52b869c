/*
 * Scans a string for ${...} markers one at a time. Each find resumes after the previous match,
 * records its bounds and splits the inner text into name, type and default.
 */
package com.alvator.data2;

import com.alvator.arch.util.StringStepper;

/**
 * <p>Overview: Encapsulate parsing of ${...} instructions
 */
public class ParamMatcher
{
	private final String m_String;
	private final int m_Length;
	private int m_Start; // start of match
	private int m_End; // end of match (exclusive)
	private String m_Name;
	private String m_Type;
	private String m_Default;

	public ParamMatcher(String str)
	{
		m_String = str;
		m_Length = m_String.length();
	}
	
	
	public boolean find()
	{
		// Starting at m_End, which is 0 before any match, makes repeated calls walk through
		// successive markers.
		for(int i = m_End; i < m_Length; i++)
		{
			if (charAt(i) != '$') continue;
			if (charAt(i + 1) != '{') continue;
			for (int j = i + 2; ; j++)
			{
				char c = charAt(j);
				if (c == '}')
				{
					m_Start = i;
					m_End = j + 1;
					return buildMatch();
				}
				if (c == 0) return false;
				// A backslash skips the next character, so an escaped brace does not close the
				// marker. Reaching the end of the string without a closing brace makes find return
				// false.
				if (c == '\\') j++;
			}
		}
		return false;
	}

	public String getName()
	{
		return m_Name;
	}
	
	public String getType()
	{
		return m_Type;
	}

	public String getDefault()
	{
		return m_Default;
	}

	public int getStart()
	{
		return m_Start;
	}
	
	public int getEnd()
	{
		return m_End;
	}
	
// impl
	
	private boolean buildMatch()
	{
		StringBuilder name = new StringBuilder();
		StringBuilder type = new StringBuilder();
		StringBuilder def = new StringBuilder();
		
		String match = m_String.substring(m_Start + 2, m_End - 1);
		StringStepper stepper = new StringStepper(match);
		StringBuilder[] sbs = new StringBuilder[]{ name, type, def };
		int sbIndex = 0;
		while (! stepper.atEnd())
		{
			char c = stepper.getChar();
			if (c == '\\')
			{
				stepper.advance();
				if (! stepper.atEnd()) sbs[sbIndex].append(stepper.getChar());
			}
			else if (c == '#')
			{
				// Unescaped # separates name, type and default, and a third # ends parsing.
				// ${count#int#5} gives name count, type int and default 5. ${count} gives an empty
				// type and a null default, because the default is kept only after two #.
				sbIndex++;
				if (sbIndex == sbs.length) break;
			}
			else sbs[sbIndex].append(c);
			stepper.advance();
		}
		
		m_Name = name.toString().trim();
		m_Type = type.toString().trim();
		if (sbIndex > 1) m_Default = def.toString(); else m_Default = null;
		
		return true;
	}

	private char charAt(int index)
	{ 
		return index >= m_Length ? 0 : m_String.charAt(index);
	}
}
