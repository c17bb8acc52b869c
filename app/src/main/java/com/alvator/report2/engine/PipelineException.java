package com.alvator.report2.engine;

import com.alvator.report2.RenderException;

/**
 * This exception represents an error that occurred during processing of
 * a pipeline
 * */
public class PipelineException extends RenderException {

	public PipelineException(String message_) {
		// The cause is null when only a message is given.
		super(message_, null);
	}

	public PipelineException(String message_, Throwable cause_) {
		super(message_, cause_);
	}
}
