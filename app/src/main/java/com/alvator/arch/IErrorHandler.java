package com.alvator.arch;

/**
 * Told of the progress of a long piece of work (a report being rendered), e.g. to show it.
 */
public interface IErrorHandler {
	void setProgress(String message);
}
