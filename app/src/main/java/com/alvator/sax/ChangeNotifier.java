package com.alvator.sax;

/**
 * Interface implemented by classes which issue bean-change events.
 *
 * @see ChangeListener
 */
public interface ChangeNotifier
	{
	/**
	 * Registers a listener for bean-change events.
	 */
	void addChangeListener(ChangeListener p_Listener);
	void removeChangeListener(ChangeListener p_Listener);
	}
