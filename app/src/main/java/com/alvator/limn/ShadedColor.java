package com.alvator.limn;

import java.awt.Color;

/**
 * A base colour that is darkened according to how a face lies toward the light.
 */
public class ShadedColor
{
	public ShadedColor(Color color)
	{
		m_Color = color;
	}

	public ShadedColor(int r, int g, int b)
	{
		this(new Color(r, g, b));
	}

	public Color getColor()
	{
		return m_Color;
	}

	/**
	 * The colour at the given intensity (0 = black, 1 = full colour), keeping the alpha.
	 */
	public Color getShade(double intensity)
	{
		double f = Math.max(0.0, Math.min(1.0, intensity));
		return new Color((int) Math.round(m_Color.getRed() * f),
		                 (int) Math.round(m_Color.getGreen() * f),
		                 (int) Math.round(m_Color.getBlue() * f),
		                 m_Color.getAlpha());
	}

	public ShadedColor makeClone()
	{
		return new ShadedColor(m_Color);
	}

	public String toString()
	{
		return Integer.toHexString(m_Color.getRGB());
	}

	private Color m_Color;
}
