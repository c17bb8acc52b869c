/*
 * Holds a report page's size, margins, orientation, column arrangement and paper size, parsed from
 * a set of named attributes. Both constructors read the same attribute names by the same rules,
 * one from SAX parse attributes and one from a parsed element. The two getters derive the
 * printable area by subtracting the margins from the page size.
 */
package com.alvator.report2.util;

import com.alvator.jdom.Element;

import org.xml.sax.Attributes;

public class PageSetup {
	public static final int PORTRAIT = 1;
	public static final int LANDSCAPE = 2;

	public static final int DOWN_ACROSS = 3;
	public static final int ACROSS_DOWN = 4;

	public int top;
	public int left;
	public int bottom;
	public int right;

	public int width;
	public int height;

	public int orientation;

	public int noColumns;
	public int columnSpacing;
	public int rowSpacing;
	public int columnLayout;

	public String size;
	public boolean paintMargin;

	public PageSetup(Attributes atts) {
		// Measurements may be fractional in the source but are truncated toward zero, so "72.9"
		// becomes 72. A missing attribute makes parseDouble throw.
		this.top = (int) Double.parseDouble(atts.getValue("Top"));
		this.left = (int) Double.parseDouble(atts.getValue("Left"));
		this.bottom = (int) Double.parseDouble(atts.getValue("Bottom"));
		this.right = (int) Double.parseDouble(atts.getValue("Right"));

		this.width = (int) Double.parseDouble(atts.getValue("Width"));
		this.height = (int) Double.parseDouble(atts.getValue("Height"));

		// Only the exact value "Portrait" gives PORTRAIT, and any other text gives LANDSCAPE. An
		// absent attribute throws on the equals call.
		this.orientation = atts.getValue("Orientation").equals("Portrait") ?
			PORTRAIT : LANDSCAPE;

		// This value is parsed as an integer, so a fractional form such as "2.0" throws
		// NumberFormatException.
		this.noColumns = Integer.parseInt(atts.getValue("Number_of_Columns"));
		this.columnSpacing = (int) Double.parseDouble(atts.getValue("Column_Spacing"));
		this.rowSpacing = (int) Double.parseDouble(atts.getValue("Row_Spacing"));
		this.columnLayout = atts.getValue("Column_Layout").equals("Down, then Across") ?
			DOWN_ACROSS : ACROSS_DOWN;

		this.size = atts.getValue("Size");
		// The literal comes first so that an absent attribute simply means false.
		this.paintMargin = "Yes".equals(atts.getValue("Paint_Margin"));
	}

	public PageSetup(Element elem) {
		this.top = (int) Double.parseDouble(elem.getAttributeValue("Top"));
		this.left = (int) Double.parseDouble(elem.getAttributeValue("Left"));
		this.bottom = (int) Double.parseDouble(elem.getAttributeValue("Bottom"));
		this.right = (int) Double.parseDouble(elem.getAttributeValue("Right"));

		this.width = (int) Double.parseDouble(elem.getAttributeValue("Width"));
		this.height = (int) Double.parseDouble(elem.getAttributeValue("Height"));

		this.orientation = elem.getAttributeValue("Orientation").equals("Portrait") ?
			PORTRAIT : LANDSCAPE;

		this.noColumns = Integer.parseInt(elem.getAttributeValue("Number_of_Columns"));
		this.columnSpacing = (int) Double.parseDouble(elem.getAttributeValue("Column_Spacing"));
		this.rowSpacing = (int) Double.parseDouble(elem.getAttributeValue("Row_Spacing"));
		this.columnLayout = elem.getAttributeValue("Column_Layout").equals("Down, then Across") ?
			DOWN_ACROSS : ACROSS_DOWN;

		this.size = elem.getAttributeValue("Size");
		this.paintMargin = "Yes".equals(elem.getAttributeValue("Paint_Margin"));
	}

	public int getUsableHeight() {
		// For example, height 792 with top 72 and bottom 36 leaves 684. Nothing stops the result
		// going negative when the margins exceed the page.
		return this.height - this.top - this.bottom;
	}

	public int getUsableWidth() {
		return this.width - this.left - this.right;
	}

	public boolean isPaintMargin() {
		return this.paintMargin;
	}
}
