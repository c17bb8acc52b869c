package com.alvator.data2;

import java.util.Map;

/**
 * 
 *       <p>
 *       Overview: Processing context during push operations
 * 
 */
public interface PushContext extends ArgumentMap.ICallback
{
	/**
	 * Get whether this push has been aborted. 
	 * If so, then a source should do its best to end its push operation at the earliest opportunity
	 * while leaving all resources in a consistent state.
	 *
	 * @return true if the the push operation has been aborted.
	 */
	boolean isAborted();
	
	/**
	 * Notify the source that it is still alive, to prevent it being killed.
	 * Operations that take unbounded time or are waiting on external processes/connections should call throb
	 * regularly to prevent being terminated when the push lock is not released regularly. 
	 */
	void throb();
	
	/**
	 * Check if this push contains the parameter p
	 * @param p name of parameter
	 * @return true if it exists
	 */
	boolean containsParameter(String p);

	/**
	 * Get the value of a param from a push operation
	 * @param param required parameter
	 * @return value of parameter
	 */
	String getParameter(String param);

	/**
	 * Get all of the parameters in this context
	 * @return map of all parameters used in current context
	 */
	Map<String, String> getParameters();

	/**
	 * Create a child context
	 * @param params to override
	 * @return new context
	 */
	PushContext subContext(Map<String, String> params);
	
	/**
	 * Substitute ${...} elements using the parameters in this context
	 * @param source any string
	 * @return formatted string
	 */
	String substitute(String source);
	
}
