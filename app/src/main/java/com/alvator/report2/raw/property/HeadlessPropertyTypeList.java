/*
 * Registers a fixed set of choice property type names with BeanUtil, each mapped to
 * PropertyType.STRING, and answers type lookups through the same BeanUtil. The registration runs
 * in the constructor, so an instance has to be created before getPropertyType can be expected to
 * return these mappings. Both the constructor and the lookup call BeanUtil's static methods rather
 * than a field of this class, so the instance itself holds no state.
 */
package com.alvator.report2.raw.property;

import com.alvator.property.PropertyType;
import com.alvator.sax.BeanUtil;

/**
 * Register property type classes.
 */

@SuppressWarnings("nls")
public class HeadlessPropertyTypeList
                implements IPropertyTypeList {

    /** Constructor */
    public HeadlessPropertyTypeList() {
        // CHOICE
        BeanUtil.registerType(CHOICE_STYLE, PropertyType.STRING);
        // Each name is a constant inherited from IPropertyTypeList. A choice constant added there
        // gets the STRING type here only when a matching registerType line is added to this list.
        BeanUtil.registerType(CHOICE_ARROW_END_STYLE, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_BORDER_STYLE, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_BACKGROUND_STYLE, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_LINE_STYLE, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_RECTANGLE_ALIGNMENT, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_RECTANGLE_SIZE, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_TEXT_ALIGNMENT, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_ORIENTATION, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_WRITING_MODE, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_GRID_MODE, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_GLYPH_ORIENTATION, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_HORIZONTAL_ALIGNMENT, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_LEFT_RIGHT_ALIGNMENT, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_VERTICAL_ALIGNMENT, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_SORT, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_GROUP_ON, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_SECTION, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_FORCE_PAGE_BREAK, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_PAGE_HEADER_FOOTER, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_PAGE_SETUP, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_DATASOURCE, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_DATA_FIELD, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_METER_DISPLAY_STYLE, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_DATA_RANGE, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_WIDTH_OVERRIDE, PropertyType.STRING);
        BeanUtil.registerType(CHOICE_URL_TARGET, PropertyType.STRING);
    }

    /** @return the PropertyType associated with the given type name */
    @Override
    public final PropertyType getPropertyType(String i_Type) {
        // This class keeps no table of its own. The result is whatever BeanUtil holds for the
        // name, whether this constructor registered it or something else did.
        return BeanUtil.getType(i_Type);
    }

}
