package com.alvator.report2.engine;

import com.alvator.glint.EyeWriter;
import com.alvator.report2.logical.model.LogicalReport;

import java.io.IOException;
import java.io.OutputStream;

/**
* Generates Glint rendering.
* <P>This is based on EyeRenderer, but renders to an OutputStream.
*/
public class GlintRenderer extends EyeRenderer
{
	/**
	* Output stream.
	*/
	protected OutputStream		m_OutputStream;

	/**
	* Returns an instance of this renderer.
	* @param out Output stream
	* @param normalise flag passed to the renderer and the Glint writer
	*/
	public GlintRenderer (OutputStream out, boolean normalise)
	{
		super (normalise);
		m_OutputStream = out;
	}

	/**
	* Initialises the Glint engine.
	*/
	protected void initEye (LogicalReport logicalReport, boolean normalise) throws IOException
	{
		// The Glint writer takes the report caption and writes straight to the stream given at
		// construction, so this must run after the constructor has stored it.
		m_Eye = new EyeWriter (logicalReport.getCaption (), m_OutputStream, normalise);
	}
}
