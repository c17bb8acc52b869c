package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;
import com.alvator.glint.IEye;

import java.io.OutputStream;

/**
* Result encapsulating Glint output.
*/

public class GlintResult extends AbstractResult
{
	/**
	* Output stream.
	*/
	protected	OutputStream		m_OutputStream;

	/**
	* Glint eye.
	*/
	protected	IEye			m_Eye;

	/**
	* Returns a newly constructed <code>GlintResult</code>.
	* <P>Once the result is fully rendered, just call
	* getEye() to get rendered output.
	*/
	public GlintResult ()
	{
		// No stream is held in this mode; the renderer hands its eye back through setResult.
		m_Features.put ("Result.Type", "Result.Object");
	}

	/**
	* Returns a newly constructed <code>GlintResult</code>
	* which writes to the specified output stream.
	* @param out Output stream
	*/
	public GlintResult (OutputStream out)
	{
		// A stream result needs a destination up front, so a null stream is rejected here rather
		// than failing later during rendering.
		if (out == null)
			throw new IllegalArgumentException ("Null output stream");
		m_OutputStream = out;
		m_Features.put ("Result.Type", "Result.Stream");
	}

	/**
	* Returns the mimetype which this result encapsulates.
	*/
	public MimeType getMimeType ()
	{
		return MimeTypes.GLINT ();
	}

	/**
	* Set the result.
	*/
	public void setResult (Object r)
	{
		// The cast fails with ClassCastException if anything other than an IEye is passed.
		m_Eye = (IEye)r;
	}

	/**
	* Returns the output stream to which rendered
	* output will be written.
	*/
	public OutputStream getOutputStream ()
	{
		return m_OutputStream;
	}

	/**
	* Returns the rendered Glint Eye.
	*/
	public IEye getEye ()
	{
		return m_Eye;
	}
}
