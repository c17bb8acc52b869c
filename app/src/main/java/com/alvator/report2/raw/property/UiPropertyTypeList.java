/*
 * Registers the named choice property types with the shared BeanUtil type registry and answers
 * property-type lookups from that same registry. The registry is reached only through static
 * calls, so the registration done when an instance is built is what lets later lookups by these
 * names find a type.
 */
package com.alvator.report2.raw.property;

import com.alvator.property.PropertyType;
import com.alvator.sax.BeanUtil;

public class UiPropertyTypeList implements IPropertyTypeList
{
    /**
     * Each of the 28 names follows the "Choice.<Kind>" pattern and is paired with the matching
     * constant in UiPropertyChoices; these strings, such as "Choice.TextAlignment", are the names
     * a caller passes to getPropertyType.
     */
    public UiPropertyTypeList() {
        BeanUtil.registerType("Choice.Style", UiPropertyChoices.STYLE);
        BeanUtil.registerType("Choice.ArrowEndStyle", UiPropertyChoices.ARROW_END_STYLE);
        BeanUtil.registerType("Choice.BorderStyle", UiPropertyChoices.BORDER_STYLE);
        BeanUtil.registerType("Choice.BackgroundStyle", UiPropertyChoices.BACKGROUND_STYLE);
        BeanUtil.registerType("Choice.LineStyle", UiPropertyChoices.LINE_STYLE);
        BeanUtil.registerType("Choice.RectangleAlignment", UiPropertyChoices.RECTANGLE_ALIGNMENT);
        BeanUtil.registerType("Choice.RectangleSize", UiPropertyChoices.RECTANGLE_SIZE);
        BeanUtil.registerType("Choice.TextAlignment", UiPropertyChoices.TEXT_ALIGNMENT);
        BeanUtil.registerType("Choice.Orientation", UiPropertyChoices.ORIENTATION);
        BeanUtil.registerType("Choice.WritingMode", UiPropertyChoices.WRITING_MODE);
        BeanUtil.registerType("Choice.GridMode", UiPropertyChoices.GRID_MODE);
        BeanUtil.registerType("Choice.GlyphOrientation", UiPropertyChoices.GLYPH_ORIENTATION);
        BeanUtil.registerType("Choice.HorizontalAlignment", UiPropertyChoices.HORIZONTAL_ALIGNMENT);
        BeanUtil.registerType("Choice.LeftRightAlignment", UiPropertyChoices.LEFT_RIGHT_ALIGNMENT);
        BeanUtil.registerType("Choice.VerticalAlignment", UiPropertyChoices.VERTICAL_ALIGNMENT);
        BeanUtil.registerType("Choice.Sort", UiPropertyChoices.SORT);
        BeanUtil.registerType("Choice.GroupOn", UiPropertyChoices.GROUP_ON);
        BeanUtil.registerType("Choice.Section", UiPropertyChoices.SECTION);
        BeanUtil.registerType("Choice.ForcePageBreak", UiPropertyChoices.FORCE_PAGE_BREAK);
        BeanUtil.registerType("Choice.ShowPageHeaderFooter", UiPropertyChoices.PAGE_HEADER_FOOTER);
        BeanUtil.registerType("Choice.PageSetup", UiPropertyChoices.PAGE_SETUP);
        BeanUtil.registerType("Choice.DataSource", UiPropertyChoices.DATASOURCE);
        BeanUtil.registerType("Choice.DataField", UiPropertyChoices.DATA_FIELD);
        BeanUtil.registerType("Choice.MeterDisplayStyle", UiPropertyChoices.METER_DISPLAY_STYLE);
        BeanUtil.registerType("Choice.DataRange", UiPropertyChoices.DATA_RANGE);
        BeanUtil.registerType("Choice.WidthOverride", UiPropertyChoices.WIDTH_OVERRIDE);
        BeanUtil.registerType("Choice.URLTarget", UiPropertyChoices.URL_TARGET);
        BeanUtil.registerType("Choice.GraphLayout", UiPropertyChoices.GRAPH_LAYOUT);
    } /* constructor */

    /**
     * No instance state is involved, so the lookup returns whatever BeanUtil holds for the name,
     * including types registered by other code and not only those added by this constructor.
     */
    @Override
    public final PropertyType getPropertyType(final String type) {
        return BeanUtil.getType(type);
    } /* getPropertyType */

} /* UiPropertyTypeList */
