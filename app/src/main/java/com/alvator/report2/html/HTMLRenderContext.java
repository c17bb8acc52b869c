/*
 * Render context for HTML output, built by passing null to RenderContext.
 */
package com.alvator.report2.html;

import com.alvator.report2.RenderContext;

public class HTMLRenderContext extends RenderContext {
	
	public HTMLRenderContext() {
		super(null);
	}

}
