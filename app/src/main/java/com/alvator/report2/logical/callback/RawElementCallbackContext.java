/*
 * Extends the callback context with get and set access to a raw element, plus a data cache
 * manager.
 */
package com.alvator.report2.logical.callback;

import com.alvator.report2.data.IDataCacheManager;
import com.alvator.report2.raw.model.RawElement;

public interface RawElementCallbackContext extends CallbackContext
 	{

	RawElement getRawElement();
	void setRawElement(RawElement rawElement);

	IDataCacheManager getCache();

 	}
