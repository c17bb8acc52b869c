/*
 * Registers Callback objects under string keys and returns them by key.
 */
package com.alvator.report2;

import com.alvator.report2.logical.callback.Callback;

public interface IRmlCallbackFactory
{
	Callback getCallback(String key);

	void registerCallback(String key, Callback callbackFactory);
}
