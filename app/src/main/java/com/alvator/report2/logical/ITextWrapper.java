package com.alvator.report2.logical;

import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.util.Iterator;

/**
 *  Interface for classes that need to break text into lines at a specific width (e.g. a Report Text element)
 *
 */
public interface ITextWrapper
{
	/** 
	 * Sets the element orientation
	 */
	public void setOrientation(int orientation);

	/** 
	 * Layout text
	 */
	public void doLayout();
	
	/** 
	 * @return line count
	 */	
	public int getLineCount();
	
	/** 
	 * Get the next char byte index<br/>
	 * Or if this wrapper doesn't support char level byte indexing, returns the byte index of the end of the text.<br/>
	 * 
	 * @return index [or -1 if no more text]
	 */	
	public int getNextChar();
	
	/** 
	 * Get the lines of text
	 * 
	 */	
	public Iterator getLines();
	
	/**
	 * Structure class which represents a line of text
	 */
	public class Text
	{
		///////////////////////////////////////
		////////  Constructors   /////////////
		////////////////////////////////////////
		public Text()
		{
		}
		
		///////////////////////////////////////////////////////
		// Data
		///////////////////////////////////////////////////////
		public String line;
		/**
		 * Bounds of this line; starts as an empty rectangle, never null.
		 */
		public Rectangle rc = new Rectangle();
		public TextLayout layout;
		/**
		 * True when this line ends its paragraph, not merely at a wrap point.
		 */
		public boolean lastLineOfParagraph;
		
	}	
}
