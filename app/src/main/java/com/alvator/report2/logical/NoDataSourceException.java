package com.alvator.report2.logical;

import com.alvator.report2.RenderException;

/**
  Signals that no data source is available where one is expected.
  */
public class NoDataSourceException extends RenderException
{
	public NoDataSourceException(String msg)
	{
		// Passes a null cause.
		super(msg, null);
	}

	public NoDataSourceException(String msg, Throwable nested)
	{
		super(msg, nested);
	}
}
