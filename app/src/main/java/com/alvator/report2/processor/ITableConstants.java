/*
 * Shared string keys and values for table content: metadata names, cell types, size units, element
 * and attribute names, font settings, output-compatibility names and separator characters. A class
 * implementing the interface can use all of them unqualified.
 */
package com.alvator.report2.processor;

public interface ITableConstants
{
//
// Metadata
// =====================================================================================================
//
	public static final String		CONTROL_SOURCE		= "Control_Source";
	public static final String		CACHE_NAME		= "Cache_Name";

//
// Cell types
// =====================================================================================================
//
	public static final String		CELL_TYPE		= "Cell_Type";
	public static final String		CELL_TYPE_LABEL		= "Label";
	public static final String		CELL_TYPE_TEXT		= "Text";
	public static final String		CELL_TYPE_CHECKBOX	= "Checkbox";

//
// Units
// =====================================================================================================
//
	public static final String		PERCENTAGE		= "Percentage";
	public static final String		PIXELS			= "Pixels";
	public static final String		METRIC			= "Metrics";

//
// Elements
// =====================================================================================================
//
	public static final String		NAME			= "Name";
	public static final String		TABLE			= "Table";
	public static final String		ROW			= "Row";
	public static final String		CELL			= "Cell";

	/**
	 * These five are lower case, unlike most names here. WIDTH and HEIGHT equal the width and
	 * height attribute names that the cleaners in this package read and convert.
	 */
	public static final String		WIDTH			= "width";
	public static final String		HEIGHT			= "height";
	public static final String		BACKGROUND		= "bgcolor";
	public static final String		FOREGROUND		= "fgcolor";
	public static final String		TRANSPARENT		= "transparent";

	public static final String		BORDER_STYLE		= "Border_Style";
	public static final String		BORDER_COLOR		= "Border_Color";
	public static final String		BORDER_WIDTH		= "Border_Width";

	public static final String		TOP_BORDER		= "TB";
	public static final String		BOTTOM_BORDER		= "BB";
	public static final String		LEFT_BORDER		= "LB";
	public static final String		RIGHT_BORDER		= "RB";

// Attributes
// =====================================================================================================
//
	public static final String		TEMPLATE_LOCALE		= "Template Locale";
	public static final String		LOCALE			= "Locale";
	public static final String		FORMAT			= "Format";
	public static final String		NONE			= "None";

	/**
	 * These alignment values are whole words, while MRDCCleaner defines its own LEFT, CENTER and
	 * RIGHT as single letters. A class that sees both sets must qualify them.
	 */
	public static final String		LEFT			= "Left";
	public static final String		RIGHT			= "Right";
	public static final String		CENTER			= "Center";

	public static final String		ALIGNMENT		= "Alignment";

	/**
	 * The font names are lower case and hyphenated, matching attribute spellings used in this
	 * package, such as font-weight in FieldCleaner.
	 */
	public static final String		FONT_UNDERLINE		= "font-underline";
	public static final String		FONT_FAMILY		= "font-family";
	public static final String		FONT_STYLE		= "font-style";
	public static final String		FONT_WEIGHT		= "font-weight";
	public static final String		FONT_SIZE		= "font-size";
	public static final String		FONT_COLOR		= "font-color";

	/**
	 * FONT_STYLE_NORMAL and FONT_WEIGHT_NORMAL share the value "normal", so the value alone can't
	 * show which setting it came from.
	 */
	public static final String		FONT_STYLE_NORMAL	= "normal";
	public static final String		FONT_STYLE_ITALIC	= "italic";

	public static final String		FONT_WEIGHT_NORMAL	= "normal";
	public static final String		FONT_WEIGHT_BOLD	= "bold";

	public static final String		WORD_WRAP		= "word_wrap";
	public static final String		HIDE_DUPLICATE		= "hide-duplicate";

// Used for output compatibility
// =====================================================================================================
//
	public static final String		STATIC			= "static";
	public static final String		DYNAMICS		= "dynamics";

	public static final String		HEADER			= "Header";
	public static final String		FOOTER			= "Footer";

	public static final String		DISPLAY_TABLE		= "Display_Table";

//
// Control characters used in encoding
// =====================================================================================================
//
	public static final char		PROPCOL			= '\u00c7';
	public static final char		PROPSEP			= '\u00b2';
	public static final char		PROPVALUESEP		= '\u00b3';
}
