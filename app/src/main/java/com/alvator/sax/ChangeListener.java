package com.alvator.sax;

/**
 * Interface implemented by classes which want to listen to changes in other classes.
 *
 * @see ChangeNotifier
 */
public interface ChangeListener
	{
	/**
	 * p_Event names the kind of change.
	 */
	void beanChanged(ChangeNotifier p_Bean, String p_Event);
	}
