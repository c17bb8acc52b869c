/*
 * Gets and sets three Script slots: the render-if condition and the begin and end render handlers.
 */
package com.alvator.report2.raw.model;

public interface IRenderScriptHolder {
	public Script getRenderIf();
	public Script getOnRenderBegin();
	public Script getOnRenderEnd();
	public void setRenderIf(Script s);
	public void setOnRenderBegin(Script s);
	public void setOnRenderEnd(Script s);
}
