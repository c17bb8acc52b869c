package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;

import java.awt.Frame;
import java.io.OutputStream;

/**
* Result which displays an interactive print dialog.
*/

public class InteractivePrintResult extends PrintResult
{
	/**
	* AWT frame to which print dialog is parented.
	*/
	protected Frame			m_AWTFrame;

	/**
	* Returns a newly constructed <code>InteractivePrintResult</code>.  The
	* frame passed as a parameter is used to parent the printer dialog.
	*
	* @param frame The AWT frame to parent the printer dialog
	*/
	public InteractivePrintResult (Frame frame)
	{
		// The frame is kept for parenting the print dialog; this result never produces a stream.
		m_AWTFrame = frame;
	}


	///////////////////////////////////////////////
	//  public properties
	///////////////////////////////////////////////

	/**
	* Returns the mimetype which this result encapsulates.
	*/
	public MimeType getMimeType ()
	{
		return MimeTypes.PRINT ();
	}


	///////////////////////////////////////////////
	//  api methods
	///////////////////////////////////////////////

	/**
	* Set the result.
	*/
	public void setResult (Object result)
	{
		// ignore
	}

	/**
	* Returns null as there is no output escaping
	* from an <code>InteractivePrintResult</code>.
	*/
	public OutputStream getOutputStream ()
	{
		// Listeners that write to getOutputStream cannot be used with this result.
		return null;
	}

	/**
	* Get the associated AWT frame.
	*
	* @return The AWT frame for parenting the printer dialog
	*/
	public Frame getFrame ()
	{
		return m_AWTFrame;
	}
}
