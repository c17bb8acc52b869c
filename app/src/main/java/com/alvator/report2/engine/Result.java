package com.alvator.report2.engine;

import com.alvator.arch.MimeType;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A facility with which to pass report data fragment to
 * an output. The object is specialized according to the type
 * of result selected. 
 * 
 * Features are used to configure the result.
 */
public interface Result {
	// Result types
	String RESULT_TYPE = "Result.Type";
	/**
	 * Values of the RESULT_TYPE feature, plus the filter type.
	 */
	String RESULT_OBJECT = "Result.Object";
	String RESULT_STREAM = "Result.Stream";
	String RESULT_NONE = "Result.None";
	String RESULT_FILTER = "Result.Filter";
	// Retrieve the format of the report produced
	MimeType getMimeType();
	/**
	 * Provide an indication of the percentage of refresh
	 * action complete.
	 * 
	 * @param percent Percentage complete
	 * @param detail Feedback from the action pipeline
	 */
	void progress(int percent, String detail);
	/**
	 * Provide the result object.  Only required for result
	 * type RESULT_NONE
	 * 
	 * @param result Result from the action pipeline
	 */	
	void setResult(Object result);
	// Retrieve the output stream
	OutputStream getOutputStream() throws IOException;
	// Assign a feature/value pair
	void setFeature(String feature, String value);
	// Retrieve the value of a feature
	String getFeature(String feature);
}
