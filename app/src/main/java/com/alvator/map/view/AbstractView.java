/*
 * Places a view as a strip along one edge of the layout rectangle, chosen by getLocation, keeps
 * the strip in m_Rect for painting, and returns the space that is left.
 */
package com.alvator.map.view;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

public abstract class AbstractView implements IView
{
	/**
	 * For rect (0,0,400,300), North and a 20-pixel height: m_Rect is (0,0,400,20) and the result
	 * is (0,30,400,270), margin included. None or any other location leaves m_Rect null.
	 */
	public Rectangle doLayout(Rectangle rect)
	{
		m_Rect = null;

		String location = getLocation();
		if("None".equals(location))
			return rect;

		Insets insets = new Insets(0,0,0,0);

		Dimension dim = getViewSize(rect);

		if("North".equals(location))
		{
			m_Rect = new Rectangle(rect.x, rect.y, rect.width, dim.height);
			insets.top += dim.height+MARGIN;
		}
		else if("South".equals(location))
		{
			int y = rect.y+rect.height-dim.height;
			m_Rect = new Rectangle(rect.x, y, rect.width, dim.height);
			insets.bottom += dim.height+MARGIN;
		}
		else if("West".equals(location))
		{
			m_Rect = new Rectangle(rect.x, rect.y, dim.width, rect.height);
			insets.left += dim.width+MARGIN;
		}
		else if("East".equals(location))
		{
			int x = rect.x+rect.width-dim.width;
			m_Rect = new Rectangle(x, rect.y, dim.width, rect.height);
			insets.right += dim.width+MARGIN;
		}
		return ViewUtil.inset(rect, insets);
	}

	protected abstract Dimension getViewSize(Rectangle rect);

	protected abstract String getLocation();

	protected int getLength(Rectangle rect)
	{
		String location = getLocation();
		if("North".equals(location) || "South".equals(location))
			return rect.width;
		else
			return rect.height;
	}

	protected boolean isHorizontal()
	{
		String location = getLocation();
		return "North".equals(location) || "South".equals(location);
	}

	/**
	 * Null until doLayout runs with a known location.
	 */
	protected Rectangle m_Rect;
}
