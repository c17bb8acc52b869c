/*
 * Chart exception that keeps its cause in its own field and prints a short report: the message,
 * then up to four lines of the cause's stack trace.
 */
package com.alvator.chart2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

@SuppressWarnings("serial")
public class 
ChartException extends Exception
{
	public
	ChartException(String reason)
	{
		this(reason, null);
	}
	
	public
	ChartException(String reason,  Throwable thr)
	{
		// The cause is not passed to the superclass, so getCause does not return it; only toString
		// uses it.
		super(reason);
		
		m_Throwable = thr;
	}
	
	public String
	toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(getMessage());
		sb.append('\n');
		
		if (m_Throwable != null)
		{
			StringWriter trace = new StringWriter();
			
			m_Throwable.printStackTrace(new PrintWriter(trace));
			
			BufferedReader rdr = new BufferedReader(
														new StringReader(trace.toString()));
			
			try
			{
				// Four lines are the cause's own summary line plus, typically, three frames.
				for (int i = 0; i < 4; ++i)
				{
					String line = rdr.readLine();
					
					if (line == null) break;
					
					sb.append(line);
					sb.append('\n');
				}
			}
			catch (IOException exc)
			{
				sb.append("Exception building stack trace: ");
				sb.append(exc);
				sb.append('\n');
			}
		}
		
		return sb.toString();
	}
	
	private Throwable				m_Throwable;
}
