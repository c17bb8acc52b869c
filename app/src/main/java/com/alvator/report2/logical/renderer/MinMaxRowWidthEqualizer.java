package com.alvator.report2.logical.renderer;

/**
 * Equalizes row widths by adjusting them to the max or min width.
 *
 */
public class MinMaxRowWidthEqualizer extends RowWidthEqualizer
{
	/** The m_ override type. */
	private Type m_OverrideType;

	/** The m_ override width. */
	private int m_OverrideWidth;

	/**
	 * Type of override, MAX will create no rows greater than the override width
	 * MIN will create no rows smaller than the override width.
	 */
	public enum Type
	{
		MAX, MIN
	}

	/**
	 * Instantiates a new min max row width equalizer.
	 * <p>
	 * 
	 * @param tree
	 *            the tree
	 * @param widths
	 *            the widths
	 * @param t
	 *            the override type
	 * @param w
	 *            the override width
	 * 
	 */
	public MinMaxRowWidthEqualizer(TextTree tree, int widths[], Type t, int w)
	{
		super(tree, widths);
		m_OverrideType = t;
		m_OverrideWidth = w;
	}

	/**
	 * Adjust widths.
	 * <p>
	 * 
	 */
	protected void adjustWidths()
	{
		if (m_OverrideType == Type.MAX)
		{
			// MAX caps each width at the override, so 120 with override 100 becomes 100; MIN
			// raises each width to it instead. Both change m_Widths in place.
			for (int i = 0; i < m_Widths.length; i++)
				m_Widths[i] = Math.min(m_Widths[i], m_OverrideWidth);
		}
		else
		{
			for (int i = 0; i < m_Widths.length; i++)
				m_Widths[i] = Math.max(m_Widths[i], m_OverrideWidth);
		}
	}
}
