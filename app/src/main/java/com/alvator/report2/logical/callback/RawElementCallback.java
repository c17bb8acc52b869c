/*
 * A callback whose render needs only the context.
 */
package com.alvator.report2.logical.callback;

import com.alvator.report2.RenderException;

public interface RawElementCallback extends Callback
 	{

 	void render(CallbackContext context) throws RenderException;

 	}
