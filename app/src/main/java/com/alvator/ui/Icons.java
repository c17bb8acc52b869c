/*
 * Supplies small Swing icons: shared plus, minus and blank 6x6 glyphs, 8x8 colour swatches cached
 * per Color, invisible spacers of a chosen width, and the look-and-feel tree expand and collapse
 * icons. Swatches add themselves to the cache from their constructor, so after the first request
 * for a colour getColourIcon returns that same instance.
 */
package com.alvator.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.UIManager;

public class Icons
{
	private static final Plus PLUS = new Plus();
	private static final Minus MINUS = new Minus();
	private static final Null NULL = new Null();

	public static Icon getPlus() { return PLUS; }
	public static Icon getMinus() { return MINUS; }
	public static Icon getNull() { return NULL; }
	
	private static class Plus implements Icon
	{
		public int getIconWidth() { return 6; }
		public int getIconHeight() { return 6; }
		public void paintIcon( Component c, Graphics g, int x, int y )
		{
			g.setColor( Color.black );
			// The vertical and horizontal strokes cross at offset 2, giving a 5-pixel plus inside
			// the 6x6 box.
			g.drawLine( x+2, y, x+2, y+4 );
			g.drawLine( x, y+2, x+4, y+2 );
		}
	}

	private static class Minus implements Icon
	{
		public int getIconWidth() { return 6; }
		public int getIconHeight() { return 6; }
		public void paintIcon( Component c, Graphics g, int x, int y )
		{
			g.setColor( Color.black );
			g.drawLine( x, y+2, x+4, y+2 );
		}
	}

	private static class Null implements Icon
	{
		public int getIconWidth() { return 6; }
		public int getIconHeight() { return 6; }
		public void paintIcon( Component c, Graphics g, int x, int y )
		{ 
		}
	}

	public static Icon getColourIcon( Color c )
	{
		// Map lookup relies on Color equality, so two Color objects with the same value share one
		// icon.
		Icon icon = m_ColourIcons.get( c );
		if ( icon == null ) {
			icon = new ColourIcon( c );
		}
		return icon;
	}

	static Map<Color, Icon> m_ColourIcons = new HashMap<>();

	private static class ColourIcon implements Icon
	{
		private Color m_Colour;

		public ColourIcon( Color c )
		{
			m_Colour = c;
			// Registering here is what fills the cache that getColourIcon reads; getColourIcon
			// itself never stores the icon.
			m_ColourIcons.put( m_Colour, this );
		}

		public int getIconWidth() { return 8; }
		public int getIconHeight() { return 8; }
		public void paintIcon( Component c, Graphics g, int x, int y )
		{
			g.setColor( m_Colour );
			g.fillRect( x, y, 8, 8 );
			g.setColor( Color.black );
			// drawRect with width and height 8 outlines a 9x9 pixel area, one pixel past the
			// filled square on the right and bottom.
			g.drawRect( x, y, 8, 8 );
		}
	}


	public static Icon getIndentIcon( int width )
	{
		return new IndentIcon( width );
	}

	/**
	 * Paints nothing and is one pixel tall; it only contributes horizontal space of the requested
	 * width.
	 */
	private static class IndentIcon implements Icon
	{
		private int m_Width;

		public IndentIcon( int width )
		{
			m_Width = width;
		}

		public int getIconWidth() { return m_Width; }
		public int getIconHeight() { return 1; }
		public void paintIcon( Component c, Graphics g, int x, int y ) { }
	}

	public static Icon getTreeCollapsedIcon()
	{
		// UIManager returns null when the current look and feel defines no icon for this key.
		return UIManager.getIcon( "Tree.collapsedIcon" );
	}

	public static Icon getTreeExpandedIcon()
	{
		return UIManager.getIcon( "Tree.expandedIcon" );
	}
}
