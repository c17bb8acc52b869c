package com.alvator.arch.util;

/**
 * Steps through a string one character at a time. getChar gives 0 once past the end, so callers
 * can scan without bounds checks.
 */
public class StringStepper
{
	private final String m_String;
	private int m_Index;

	public StringStepper(String s)
	{
		m_String = s == null ? "" : s;
	}

	public boolean atEnd()
	{
		return m_Index >= m_String.length();
	}

	public char getChar()
	{
		return atEnd() ? 0 : m_String.charAt(m_Index);
	}

	public void advance()
	{
		if (!atEnd()) m_Index++;
	}

	public int getIndex()
	{
		return m_Index;
	}

	/**
	 * Advances until the current character is c, or to the end.
	 */
	public void skipTo(char c)
	{
		while (!atEnd() && getChar() != c) m_Index++;
	}

	/**
	 * The text from the current character up to, not including, c; the stepper is left on c (or at
	 * the end).
	 */
	public String upTo(char c)
	{
		int start = m_Index;
		skipTo(c);
		return m_String.substring(start, m_Index);
	}

	/**
	 * The text from the current character to the end.
	 */
	public String remainder()
	{
		return atEnd() ? "" : m_String.substring(m_Index);
	}
}
