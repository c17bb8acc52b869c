/*
 * Unchecked rendering failure that keeps its optional cause in a private field rather than the
 * standard cause chain, so getCause stays null. toString prints that cause's stack trace in
 * shortened form.
 */
package com.alvator.report2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

public class RenderException extends RuntimeException
{
	public RenderException(String msg)
	{
		this(msg, null);
	}

	public RenderException(String msg, Throwable ex)
	{
		super(msg);
		m_Throwable = ex;
	}

	public String toString()
	{
		StringBuffer message = new StringBuffer();
		message.append(getMessage());
		message.append('\n');
		if (m_Throwable != null)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			m_Throwable.printStackTrace(pw);
			BufferedReader reader = new BufferedReader(new StringReader(sw.toString()));
			try
			{
				// Appends at most six lines of the cause's trace. For example, that is the
				// exception line plus its first five frames. The loop stops early when readLine
				// returns null on a shorter trace.
				for (int i=0; i<6; i++)
				{
					String line = reader.readLine();
					if (line == null)
					{
						break;
					}
					message.append(line);
					message.append('\n');
				}
			}
			catch (IOException ex)
			{
				message.append("Exception building stack trace: ");
				message.append(ex);
				message.append('\n');
			}
		}
		return message.toString();
	}

	private Throwable m_Throwable;
}
