package com.alvator.report2.engine;

import com.alvator.arch.MimeType;
import com.alvator.arch.MimeTypes;

import java.io.OutputStream;

/**
 * A PrintResult is a result object which sends output to a printer
 */
public class PrintResult extends AbstractResult {
	// Build a result which sends results to a stream
	public PrintResult(final OutputStream outputStream) {
		// Rejected here so that a stream result always has a stream to write to.
		if (outputStream == null) {
			throw new IllegalArgumentException("Null output stream");
		}
		m_OutputStream = outputStream;
		// Stream results record their type directly in the feature map.
		m_Features.put(Result.RESULT_TYPE, Result.RESULT_STREAM);
	}
	// Build a result which sends results nowhere
	public PrintResult() {
		// No stream is set, so getOutputStream returns null for this kind of result.
		setFeature(Result.RESULT_TYPE, Result.RESULT_NONE);
	}
	// Retrieve the format of the output
	@Override
	public MimeType getMimeType() {
		return MimeTypes.PRINT();
	}
	// Retrieve the output stream to use 
	@Override
	public OutputStream getOutputStream() {
		return m_OutputStream;
	}
	// Provide the result when the type is RESULT_NONE 
	@Override
	public void setResult(Object result) {
		// Meaningless for us
	}

	// The output stream to use
	protected OutputStream m_OutputStream;
}
