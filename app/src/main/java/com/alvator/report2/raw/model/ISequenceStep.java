/*
 * A step that has a text description and can produce a deep copy of itself.
 */
package com.alvator.report2.raw.model;

public interface ISequenceStep {
	public String getDescription();
	public ISequenceStep deepCopy();
}
