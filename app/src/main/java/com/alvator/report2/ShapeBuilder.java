package com.alvator.report2;

import com.alvator.report2.raw.model.RawModelElement;
import com.alvator.report2.raw.model.Shape;

/**
 * Factory method for building Shapes.
 */

public class ShapeBuilder
{
	/**
	 * Strategy for creating Shapes, installed with setShapeBuilder.
	 */
	public static interface IShapeBuilder
	{
		/**
		 * Build a Shape to draw the point at 0,0 such that the bounding box
		 * returned by the getBounds() method of the rml composer skin method
		 * represents the real bounds of the shape (where the real bounds takes
		 * hotspot into account.
		 */
		Shape buildCoreShape(RawModelElement elem);
	}

	/**
	 * setShapeBuilder must be called first; otherwise m_Builder is null and this throws.
	 */
	public static Shape buildShape(RawModelElement elem)
	{
		return m_Builder.buildCoreShape(elem);
	}

	/**
	 * Sets the builder used by buildShape.
	 */
	public static void setShapeBuilder(IShapeBuilder builder)
	{
		m_Builder = builder;
	}

	private static IShapeBuilder m_Builder;
}
