/*
 * A keep-together flag, read as a primitive and set from either a primitive or a boxed value.
 */
package com.alvator.report2.raw.model;

public interface ISplittableElement {

	public boolean isKeepTogether();
	public void setKeepTogether(boolean b);
	public void setKeepTogether(Boolean b);
}
