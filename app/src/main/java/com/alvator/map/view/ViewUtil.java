/*
 * Shrinks a rectangle by each inset without clamping, so large insets give a negative width or
 * height.
 */
package com.alvator.map.view;

import java.awt.Insets;
import java.awt.Rectangle;

public class ViewUtil
{
	public static Rectangle inset(Rectangle rect, Insets insets)
	{
		int x = rect.x+insets.left;
		int y = rect.y+insets.top;
		int width = rect.width-insets.left-insets.right;
		int height = rect.height-insets.top-insets.bottom;
		return new Rectangle(x,y,width,height);
	}
}
