/*
 * Thin AbstractUi subclass that gives the wind-rose chart its own tag, wind-rose-ui, and otherwise
 * reuses the base loading, attribute copying and shallow copy.
 */
package com.alvator.chart2.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

public class WindRoseUi extends AbstractUi implements IBean
{
	static public boolean isHidden(String attrName) { return false; }
	
	public String getTagName() { return "wind-rose-ui"; }

	public void loaded() { super.loaded(); }	

	public void dispose() { }

	public void copyAttrs(Element elem)
	{
		super.copyAttrs(elem);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		return (WindRoseUi) super.shallowCopy();
	}

	/**
	 * The new WindRoseUi receives whatever AbstractUi.copyInto copies.
	 */
	public WindRoseUi deepCopy()
	{
		WindRoseUi clone = new WindRoseUi();
		copyInto(clone);
		return clone;
	}

	protected void copyInto(WindRoseUi clone)
	{
		super.copyInto(clone);
	}
}
