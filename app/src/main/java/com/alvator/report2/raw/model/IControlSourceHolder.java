/*
 * Gets and replaces the ControlSource attached to an element.
 */
package com.alvator.report2.raw.model;

public interface IControlSourceHolder {

	public ControlSource getControlSource();
	public void setControlSource(ControlSource csrc);
}
