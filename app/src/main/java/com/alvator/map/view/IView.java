package com.alvator.map.view;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface IView
{
	/**
	 * Gap in pixels left between a docked view and the remaining space.
	 */
	int MARGIN = 10;

	/**
	 * 
	 * @param rect the layout rectangle
	 * @return the modified rectangle
	 */
	public Rectangle doLayout(Rectangle rect);

	public void paint(Graphics2D g2D);
}
