package com.alvator.repository;

/**
 * Converts URLs between absolute form and form relative to the current repository.
 */
public interface IRelativeResolver 
{
	/**
	 * Resolve the URL relatively to the current repository
	 * 
	 * @param url
	 *            The URL to resolved.
	 * @return The resolved URL.
	 */
	public String resolveRepositoryURL(String url);
	
	/**
	 * Return the relative URL relatively to the current repository.
	 * 
	 * @param url
	 *            The URL to be resolved.
	 * @return The resolved URL.
	 */
	public String getRelativeRepositoryURL(String url);
}
