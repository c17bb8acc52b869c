/*
 * Gives an element's style, its resource provider, the parent styled element and a property value
 * looked up by Name.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.property.IStyle;

public interface IStyledElement {

	public IStyle getStyle();
	public IResourceProvider getResourceProvider();
	public IStyledElement getParentStyledElement();
	public Object getPropertyValue(Name propName);
}
