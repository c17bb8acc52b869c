/*
 * Declares the string keys under which choice property types are registered and looked up, plus
 * the single lookup method that maps such a key to a PropertyType. Implementing classes inherit
 * the constants and can use them unqualified, as HeadlessPropertyTypeList does when registering
 * them. Every value is "Choice." followed by a camel-case suffix.
 */
package com.alvator.report2.raw.property;

import com.alvator.property.PropertyType;

/**
 * Defines the property types;
 *
 */

public interface IPropertyTypeList {

    // ************************************* CHOICE *********************** //
    public static final String CHOICE_STYLE = "Choice.Style";
    /**
     * Each value is the exact key used for registration and passed to getPropertyType, so editing
     * a string changes which stored type a lookup finds.
     */
    public static final String CHOICE_ARROW_END_STYLE = "Choice.ArrowEndStyle";
    public static final String CHOICE_BORDER_STYLE = "Choice.BorderStyle";
    public static final String CHOICE_BACKGROUND_STYLE = "Choice.BackgroundStyle";
    public static final String CHOICE_LINE_STYLE = "Choice.LineStyle";
    public static final String CHOICE_RECTANGLE_ALIGNMENT = "Choice.RectangleAlignment";
    public static final String CHOICE_RECTANGLE_SIZE = "Choice.RectangleSize";
    public static final String CHOICE_TEXT_ALIGNMENT = "Choice.TextAlignment";
    public static final String CHOICE_ORIENTATION = "Choice.Orientation";
    public static final String CHOICE_WRITING_MODE = "Choice.WritingMode";
    public static final String CHOICE_GRID_MODE = "Choice.GridMode";
    public static final String CHOICE_GLYPH_ORIENTATION = "Choice.GlyphOrientation";
    public static final String CHOICE_HORIZONTAL_ALIGNMENT = "Choice.HorizontalAlignment";
    public static final String CHOICE_LEFT_RIGHT_ALIGNMENT = "Choice.LeftRightAlignment";
    public static final String CHOICE_VERTICAL_ALIGNMENT = "Choice.VerticalAlignment";

    public static final String CHOICE_SORT = "Choice.Sort";

    public static final String CHOICE_GROUP_ON = "Choice.GroupOn";

    public static final String CHOICE_SECTION = "Choice.Section";

    public static final String CHOICE_FORCE_PAGE_BREAK = "Choice.ForcePageBreak";

    /**
     * The key text is ShowPageHeaderFooter while the constant is named PAGE_HEADER_FOOTER, so
     * anything matching on the raw string must use the value, not a name derived from the
     * constant.
     */
    public static final String CHOICE_PAGE_HEADER_FOOTER = "Choice.ShowPageHeaderFooter";

    public static final String CHOICE_PAGE_SETUP = "Choice.PageSetup";

    public static final String CHOICE_DATASOURCE = "Choice.DataSource";

    public static final String CHOICE_DATA_FIELD = "Choice.DataField";

    public static final String CHOICE_METER_DISPLAY_STYLE = "Choice.MeterDisplayStyle";

    public static final String CHOICE_DATA_RANGE = "Choice.DataRange";

    public static final String CHOICE_WIDTH_OVERRIDE = "Choice.WidthOverride";

    public static final String CHOICE_URL_TARGET = "Choice.URLTarget";

    /**
     * HeadlessPropertyTypeList's constructor does not register this key, so a lookup there
     * resolves it only if BeanUtil received it from another registration.
     */
    public static final String CHOICE_GRAPH_LAYOUT = "Choice.GraphLayout";

    /**
     * Returns the PropertyType associated with the given type.
     *
     * @param i_Type typeof property.
     *
     * @return the property type
     */
    PropertyType getPropertyType(String i_Type);

}
