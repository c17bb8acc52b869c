/*
 * Holds the settings and child parts of a cube-table report element: 25 optional properties of its
 * own, one column part, one row part, and ordered lists of hierarchies and measures. Each property
 * is a nullable field, where null means not set on this element; the getters then resolve a value
 * through getDefaultPropertyValue, which tries the element's style, then the parent for inherited
 * names, then the report's default style, then the global default. Each property also has a
 * numeric index that continues after RawElement's. The generic by-index and by-name methods send
 * indices below m_IndexOffset to the superclass and handle the rest with switches and parallel
 * name and type arrays. copyAttrs writes only locally set values to an XML element, and deepCopy
 * duplicates both the settings and the children.
 */
package com.alvator.report2.raw.model;
import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.DefaultStyle;
import com.alvator.property.IStyle;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.StyleManager;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.Arrays;
import java.util.Set;

/**
 * Raw model of the <code>cube-table</code> element; its own properties follow those of RawElement,
 * numbered from m_IndexOffset on in the order of CubeTableSAXOut.
 */
public class CubeTable extends RawElement implements IBean, PropertyImplementor {

    /**
     * Returns false for every name, so this check hides none of the properties. It is static, so
     * the answer depends on the class and not on any instance.
     */
    public static boolean isHidden(String name) {
        return false;
    }

    /**
     * Element name that the attributes written by copyAttrs belong to.
     */
    public String getTagName() {
        return "cube-table";
    }

    /**
     * Each property field below is null until it is set on this element. While it is null, the
     * matching getter resolves the value through getDefaultPropertyValue instead, so a stored null
     * means "use the default", not "false" or "empty".
     */
    protected Boolean m_CollapseRows;
    protected Boolean m_CollapseColumns;
    protected Boolean m_KeepRowTotals;
    protected Boolean m_ShowRowHeaderLabels;
    protected Boolean m_KeepColumnTotals;
    protected String m_ColumnTotalsTitle;
    protected String m_RowTotalsTitle;
    protected Boolean m_ShowColumnHeaders;
    protected Boolean m_ShowRowHeaders;
    protected Boolean m_ShowColumnTotalsAfterDetails;
    protected Boolean m_ShowRowTotalsAfterDetails;
    protected Boolean m_KeepTogether;
    protected String m_Cache;
    protected String m_DataRange;
    protected Boolean m_WidthGrowable;
    protected Boolean m_WidthShrinkable;
    protected Boolean m_GrowHPageCount;
    protected Boolean m_MergeHeaderBorders;
    protected String m_FontName;
    /**
     * Boxed so that null can mean "not set". getFontSize turns an unresolved null into 0.
     */
    protected Integer m_FontSize;
    protected Boolean m_FontBold;
    protected Boolean m_FontItalic;
    protected String m_FontColor;
    protected Boolean m_FontUnderline;
    protected Boolean m_FontStrikethrough;

    /**
     * Adds no setup of its own beyond the superclass. The child column, row, hierarchies and
     * measures are not visited here.
     */
    public void loaded() {
        super.loaded();
    }

    /**
     * Only delegates. The child parts held in the fields below are not disposed by this method.
     */
    public void dispose() {
        super.dispose();
    }

    /**
     * Writes only the properties set locally, so resolved defaults do not appear in the output.
     * Booleans become "Yes" or "No", and strings and the font size are written as text. The
     * attribute names here differ from the property names in m_PropertyNameStrings (for example
     * "datarange" and "can-grow-width"). The superclass attributes are written after this class's
     * own attributes.
     */
    public void copyAttrs(Element element) {
        if (m_CollapseRows != null) {
            // For example, m_CollapseRows == Boolean.FALSE writes collapse-rows="No". A null field
            // writes nothing, so a value inherited from a style is never copied into the element.
            element.setAttribute("collapse-rows", m_CollapseRows ? "Yes" : "No");
        }
        if (m_CollapseColumns != null) {
            element.setAttribute("collapse-columns", m_CollapseColumns ? "Yes" : "No");
        }
        if (m_KeepRowTotals != null) {
            element.setAttribute("keep-row-totals", m_KeepRowTotals ? "Yes" : "No");
        }
        if (m_ShowRowHeaderLabels != null) {
            element.setAttribute("show-row-header-labels", m_ShowRowHeaderLabels ? "Yes" : "No");
        }
        if (m_KeepColumnTotals != null) {
            element.setAttribute("keep-column-totals", m_KeepColumnTotals ? "Yes" : "No");
        }
        if (m_ColumnTotalsTitle != null) {
            element.setAttribute("column-totals-title", m_ColumnTotalsTitle.toString());
        }
        if (m_RowTotalsTitle != null) {
            element.setAttribute("row-totals-title", m_RowTotalsTitle.toString());
        }
        if (m_ShowColumnHeaders != null) {
            element.setAttribute("show-column-headers", m_ShowColumnHeaders ? "Yes" : "No");
        }
        if (m_ShowRowHeaders != null) {
            element.setAttribute("show-row-headers", m_ShowRowHeaders ? "Yes" : "No");
        }
        if (m_ShowColumnTotalsAfterDetails != null) {
            element.setAttribute("show-column-totals-after-details", m_ShowColumnTotalsAfterDetails ? "Yes" : "No");
        }
        if (m_ShowRowTotalsAfterDetails != null) {
            element.setAttribute("show-row-totals-after-details", m_ShowRowTotalsAfterDetails ? "Yes" : "No");
        }
        if (m_KeepTogether != null) {
            element.setAttribute("keep-together", m_KeepTogether ? "Yes" : "No");
        }
        if (m_Cache != null) {
            element.setAttribute("cache", m_Cache.toString());
        }
        if (m_DataRange != null) {
            element.setAttribute("datarange", m_DataRange.toString());
        }
        if (m_WidthGrowable != null) {
            element.setAttribute("can-grow-width", m_WidthGrowable ? "Yes" : "No");
        }
        if (m_WidthShrinkable != null) {
            element.setAttribute("can-shrink-width", m_WidthShrinkable ? "Yes" : "No");
        }
        if (m_GrowHPageCount != null) {
            element.setAttribute("can-grow-hpage-count", m_GrowHPageCount ? "Yes" : "No");
        }
        if (m_MergeHeaderBorders != null) {
            element.setAttribute("merge-header-borders", m_MergeHeaderBorders ? "Yes" : "No");
        }
        if (m_FontName != null) {
            element.setAttribute("font-name", m_FontName.toString());
        }
        if (m_FontSize != null) {
            element.setAttribute("font-size", m_FontSize.toString());
        }
        if (m_FontBold != null) {
            element.setAttribute("font-bold", m_FontBold ? "Yes" : "No");
        }
        if (m_FontItalic != null) {
            element.setAttribute("font-italic", m_FontItalic ? "Yes" : "No");
        }
        if (m_FontColor != null) {
            element.setAttribute("font-color", m_FontColor.toString());
        }
        if (m_FontUnderline != null) {
            element.setAttribute("font-underline", m_FontUnderline ? "Yes" : "No");
        }
        if (m_FontStrikethrough != null) {
            element.setAttribute("font-strikethrough", m_FontStrikethrough ? "Yes" : "No");
        }
        // Runs last, so the superclass attributes are added after this class's own attributes.
        super.copyAttrs(element);
    }

    /**
     * No fields are copied here. The result is whatever the superclass copy produces, and the cast
     * fails if that object is not a CubeTable. Unlike deepCopy, this method does not duplicate the
     * child parts.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return (CubeTable) super.shallowCopy();
    }

    /**
     * Uses the local value if it is set, and otherwise the default at this class's index 0. If
     * both are null, the result is false. The same pattern, with indices 0 to 24 matching the
     * order of m_PropertyNameStrings, is repeated by every boolean getter below.
     */
    public boolean isCollapseRows() {
        Boolean v = m_CollapseRows;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 0);
        }
        return v != null && v.booleanValue();
    }

    /**
     * The primitive overload always stores a non-null value, so the default is no longer
     * consulted. Passing null to the Boolean overload below clears the local value instead.
     */
    public void setCollapseRows(boolean value) {
        m_CollapseRows = Boolean.valueOf(value);
    }

    public void setCollapseRows(Boolean value) {
        m_CollapseRows = value;
    }

    public boolean isCollapseColumns() {
        Boolean v = m_CollapseColumns;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 1);
        }
        return v != null && v.booleanValue();
    }

    public void setCollapseColumns(boolean value) {
        m_CollapseColumns = Boolean.valueOf(value);
    }

    public void setCollapseColumns(Boolean value) {
        m_CollapseColumns = value;
    }

    public boolean isKeepRowTotals() {
        Boolean v = m_KeepRowTotals;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 2);
        }
        return v != null && v.booleanValue();
    }

    public void setKeepRowTotals(boolean value) {
        m_KeepRowTotals = Boolean.valueOf(value);
    }

    public void setKeepRowTotals(Boolean value) {
        m_KeepRowTotals = value;
    }

    public boolean isShowRowHeaderLabels() {
        Boolean v = m_ShowRowHeaderLabels;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 3);
        }
        return v != null && v.booleanValue();
    }

    public void setShowRowHeaderLabels(boolean value) {
        m_ShowRowHeaderLabels = Boolean.valueOf(value);
    }

    public void setShowRowHeaderLabels(Boolean value) {
        m_ShowRowHeaderLabels = value;
    }

    public boolean isKeepColumnTotals() {
        Boolean v = m_KeepColumnTotals;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 4);
        }
        return v != null && v.booleanValue();
    }

    public void setKeepColumnTotals(boolean value) {
        m_KeepColumnTotals = Boolean.valueOf(value);
    }

    public void setKeepColumnTotals(Boolean value) {
        m_KeepColumnTotals = value;
    }

    /**
     * A string property has no fallback of its own. If neither the field nor any default level
     * supplies a value, the result is null.
     */
    public String getColumnTotalsTitle() {
        if (m_ColumnTotalsTitle != null) {
            return m_ColumnTotalsTitle;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 5);
    }

    public void setColumnTotalsTitle(String value) {
        m_ColumnTotalsTitle = value;
    }

    public String getRowTotalsTitle() {
        if (m_RowTotalsTitle != null) {
            return m_RowTotalsTitle;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 6);
    }

    public void setRowTotalsTitle(String value) {
        m_RowTotalsTitle = value;
    }

    /**
     * Index 7 must stay in step with position 7 of the name and type arrays and with case 7 in
     * both switches.
     */
    public boolean isShowColumnHeaders() {
        Boolean v = m_ShowColumnHeaders;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 7);
        }
        return v != null && v.booleanValue();
    }

    public void setShowColumnHeaders(boolean value) {
        m_ShowColumnHeaders = Boolean.valueOf(value);
    }

    public void setShowColumnHeaders(Boolean value) {
        m_ShowColumnHeaders = value;
    }

    public boolean isShowRowHeaders() {
        Boolean v = m_ShowRowHeaders;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 8);
        }
        return v != null && v.booleanValue();
    }

    public void setShowRowHeaders(boolean value) {
        m_ShowRowHeaders = Boolean.valueOf(value);
    }

    public void setShowRowHeaders(Boolean value) {
        m_ShowRowHeaders = value;
    }

    public boolean isShowColumnTotalsAfterDetails() {
        Boolean v = m_ShowColumnTotalsAfterDetails;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 9);
        }
        return v != null && v.booleanValue();
    }

    public void setShowColumnTotalsAfterDetails(boolean value) {
        m_ShowColumnTotalsAfterDetails = Boolean.valueOf(value);
    }

    public void setShowColumnTotalsAfterDetails(Boolean value) {
        m_ShowColumnTotalsAfterDetails = value;
    }

    public boolean isShowRowTotalsAfterDetails() {
        Boolean v = m_ShowRowTotalsAfterDetails;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 10);
        }
        return v != null && v.booleanValue();
    }

    public void setShowRowTotalsAfterDetails(boolean value) {
        m_ShowRowTotalsAfterDetails = Boolean.valueOf(value);
    }

    public void setShowRowTotalsAfterDetails(Boolean value) {
        m_ShowRowTotalsAfterDetails = value;
    }

    /**
     * Index 11 resolves through the name "Common.KeepTogether", not a CubeTable-prefixed name, so
     * the style lookups use that shared key.
     */
    public boolean isKeepTogether() {
        Boolean v = m_KeepTogether;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 11);
        }
        return v != null && v.booleanValue();
    }

    public void setKeepTogether(boolean value) {
        m_KeepTogether = Boolean.valueOf(value);
    }

    public void setKeepTogether(Boolean value) {
        m_KeepTogether = value;
    }

    public String getCache() {
        if (m_Cache != null) {
            return m_Cache;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 12);
    }

    public void setCache(String value) {
        m_Cache = value;
    }

    /**
     * Uses index 13, whose declared type string is "Choice.DataRange". The value is still read and
     * stored as a String.
     */
    public String getDataRange() {
        if (m_DataRange != null) {
            return m_DataRange;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 13);
    }

    public void setDataRange(String value) {
        m_DataRange = value;
    }

    public boolean isWidthGrowable() {
        Boolean v = m_WidthGrowable;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 14);
        }
        return v != null && v.booleanValue();
    }

    public void setWidthGrowable(boolean value) {
        m_WidthGrowable = Boolean.valueOf(value);
    }

    public void setWidthGrowable(Boolean value) {
        m_WidthGrowable = value;
    }

    public boolean isWidthShrinkable() {
        Boolean v = m_WidthShrinkable;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 15);
        }
        return v != null && v.booleanValue();
    }

    public void setWidthShrinkable(boolean value) {
        m_WidthShrinkable = Boolean.valueOf(value);
    }

    public void setWidthShrinkable(Boolean value) {
        m_WidthShrinkable = value;
    }

    /**
     * Index 16 is the last of the CubeTable-specific boolean layout properties. Indices 18 to 24
     * that follow use the shared TextElement font keys.
     */
    public boolean isGrowHPageCount() {
        Boolean v = m_GrowHPageCount;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 16);
        }
        return v != null && v.booleanValue();
    }

    public void setGrowHPageCount(boolean value) {
        m_GrowHPageCount = Boolean.valueOf(value);
    }

    public void setGrowHPageCount(Boolean value) {
        m_GrowHPageCount = value;
    }

    public boolean isMergeHeaderBorders() {
        Boolean v = m_MergeHeaderBorders;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 17);
        }
        return v != null && v.booleanValue();
    }

    public void setMergeHeaderBorders(boolean value) {
        m_MergeHeaderBorders = Boolean.valueOf(value);
    }

    public void setMergeHeaderBorders(Boolean value) {
        m_MergeHeaderBorders = value;
    }

    /**
     * Index 18 looks up "TextElement.FontName", so a style entry written for text elements also
     * supplies this table's font.
     */
    public String getFontName() {
        if (m_FontName != null) {
            return m_FontName;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 18);
    }

    public void setFontName(String value) {
        m_FontName = value;
    }

    /**
     * Returns 0 when neither a local value nor any default level gives a size. A caller therefore
     * cannot tell "unset everywhere" apart from an explicit 0.
     */
    public int getFontSize() {
        Integer v = m_FontSize;
        if (v == null) {
            v = (Integer) getDefaultPropertyValue(m_IndexOffset + 19);
        }
        return v == null ? 0 : v.intValue();
    }

    public void setFontSize(int value) {
        m_FontSize = Integer.valueOf(value);
    }

    public void setFontSize(Integer value) {
        m_FontSize = value;
    }

    /**
     * Indices 20 to 24 cover the font flags and colour. Each one falls back through the same chain
     * of style, parent (if the name is inherited), report default and global default.
     */
    public boolean isFontBold() {
        Boolean v = m_FontBold;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 20);
        }
        return v != null && v.booleanValue();
    }

    public void setFontBold(boolean value) {
        m_FontBold = Boolean.valueOf(value);
    }

    public void setFontBold(Boolean value) {
        m_FontBold = value;
    }

    public boolean isFontItalic() {
        Boolean v = m_FontItalic;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 21);
        }
        return v != null && v.booleanValue();
    }

    public void setFontItalic(boolean value) {
        m_FontItalic = Boolean.valueOf(value);
    }

    public void setFontItalic(Boolean value) {
        m_FontItalic = value;
    }

    /**
     * Index 22 has the type string "Colour", but the value is read and stored as a String.
     */
    public String getFontColor() {
        if (m_FontColor != null) {
            return m_FontColor;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 22);
    }

    public void setFontColor(String value) {
        m_FontColor = value;
    }

    public boolean isFontUnderline() {
        Boolean v = m_FontUnderline;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 23);
        }
        return v != null && v.booleanValue();
    }

    public void setFontUnderline(boolean value) {
        m_FontUnderline = Boolean.valueOf(value);
    }

    public void setFontUnderline(Boolean value) {
        m_FontUnderline = value;
    }

    /**
     * Index 24 is the last property. It matches the final entry of both static arrays and the last
     * case of both switches.
     */
    public boolean isFontStrikethrough() {
        Boolean v = m_FontStrikethrough;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 24);
        }
        return v != null && v.booleanValue();
    }

    public void setFontStrikethrough(boolean value) {
        m_FontStrikethrough = Boolean.valueOf(value);
    }

    public void setFontStrikethrough(Boolean value) {
        m_FontStrikethrough = value;
    }

    /**
     * Child parts of the table. The column and row are single and may be null. The hierarchies and
     * measures keep the order in which they were added.
     */
    protected CubeColumn m_Column;
    protected CubeRow m_Row;
    /**
     * Created here so that the add, count and iterate methods work on a fresh instance without a
     * null check. copyInto replaces the list in a copy with a new one.
     */
    protected java.util.List<CubeHierarchy> m_Hierarchies = new java.util.ArrayList<CubeHierarchy>();
    protected java.util.List<CubeMeasure> m_Measures = new java.util.ArrayList<CubeMeasure>();

    public CubeColumn getColumn() {
        return m_Column;
    }

    public void setColumn(CubeColumn column) {
        m_Column = column;
    }

    public CubeRow getRow() {
        return m_Row;
    }

    public void setRow(CubeRow row) {
        m_Row = row;
    }

    /**
     * Appends in order. ArrayList accepts null and duplicate entries, and nothing here filters
     * them.
     */
    public void addHierarchy(CubeHierarchy hierarchy) {
        m_Hierarchies.add(hierarchy);
    }

    public int getHierarchyCount() {
        return m_Hierarchies.size();
    }

    /**
     * Uses List.get, so an index outside 0 to getHierarchyCount()-1 throws
     * IndexOutOfBoundsException.
     */
    public CubeHierarchy getHierarchy(int i) {
        return m_Hierarchies.get(i);
    }

    public java.util.Iterator<CubeHierarchy> getHierarchyIterator() {
        return m_Hierarchies.iterator();
    }

    /**
     * Returns the live backing list, not a copy, so changes a caller makes to it change this
     * table.
     */
    public java.util.List<CubeHierarchy> getHierarchyList() {
        return m_Hierarchies;
    }

    public void addMeasure(CubeMeasure measure) {
        m_Measures.add(measure);
    }

    public int getMeasureCount() {
        return m_Measures.size();
    }

    /**
     * Same bounds rule as getHierarchy: the index must be between 0 and getMeasureCount()-1.
     */
    public CubeMeasure getMeasure(int i) {
        return m_Measures.get(i);
    }

    public java.util.Iterator<CubeMeasure> getMeasureIterator() {
        return m_Measures.iterator();
    }

    /**
     * Live backing list, as with getHierarchyList.
     */
    public java.util.List<CubeMeasure> getMeasureList() {
        return m_Measures;
    }

    /**
     * Walks every index from 0 to getPropertyCount()-1, including the superclass range. Each unset
     * value is stored as its resolved default, so later reads no longer depend on the style, the
     * parent or the default styles. Afterwards isLocalPropertyValue is true wherever a default
     * existed, and copyAttrs will write those values too. Indices whose default is also null stay
     * unset.
     */
    public void cacheProperties() {
        int n = getPropertyCount();
        for (int i = 0; i < n; ++i) {
            if (getLocalPropertyValue(i) == null) {
                setPropertyValue(i, getDefaultPropertyValue(i));
            }
        }
    }

    /**
     * Adds this class's names first and then the superclass names. Because the target is a Set, a
     * name that occurs at both levels appears once.
     */
    public void getPropertyNames(Set<Name> set) {
        set.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(set);
    }

    /**
     * This class's indices continue after the superclass's. With an offset of 40, the count is 40
     * + 25 = 65, and the valid indices are 0 to 64.
     */
    public int getPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Static counterpart of getPropertyCount, so the count is known without an instance. It works
     * the same way this class uses RawElement.getStaticPropertyCount for its own offset.
     */
    public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Searches this class's names first, so a name present at both levels resolves to this class's
     * index. For example, with an offset of 40, "CubeTable.Cache" is found at position 12 and
     * yields 52.
     */
    public int getPropertyIndex(String name) {
        int x = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyIndex(name);
        }
        return x + m_IndexOffset;
    }

    /**
     * Creates a new Property wrapper bound to this element and the absolute index on every call.
     * Names not found here go to the superclass.
     */
    public Property getProperty(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getProperty(name);
        }
        return new Property(this, x + m_IndexOffset);
    }

    /**
     * Indices at or past the offset read the static array. An index of getPropertyCount() or more
     * goes past its end and throws ArrayIndexOutOfBoundsException.
     */
    public Name getPropertyName(int index) {
        if (index < m_IndexOffset) {
            return super.getPropertyName(index);
        }
        return m_PropertyNames[index - m_IndexOffset];
    }

    public PropertyType getPropertyType(int index) {
        if (index < m_IndexOffset) {
            return super.getPropertyType(index);
        }
        return m_PropertyTypes[index - m_IndexOffset];
    }

    /**
     * Each cast picks the boxed overload, so a null value passes and clears the local value, and
     * the getters fall back to defaults. A value of the wrong type makes the cast fail, and that
     * failure is turned into IllegalArgumentException. An unknown index throws
     * IllegalArgumentException directly from the default case.
     */
    public void setPropertyValue(int index, Object value) {
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
            return;
        }
        try {
            switch (index - m_IndexOffset) {
                case 0: setCollapseRows((Boolean) value); break;
                case 1: setCollapseColumns((Boolean) value); break;
                case 2: setKeepRowTotals((Boolean) value); break;
                case 3: setShowRowHeaderLabels((Boolean) value); break;
                case 4: setKeepColumnTotals((Boolean) value); break;
                case 5: setColumnTotalsTitle((String) value); break;
                case 6: setRowTotalsTitle((String) value); break;
                case 7: setShowColumnHeaders((Boolean) value); break;
                case 8: setShowRowHeaders((Boolean) value); break;
                case 9: setShowColumnTotalsAfterDetails((Boolean) value); break;
                case 10: setShowRowTotalsAfterDetails((Boolean) value); break;
                case 11: setKeepTogether((Boolean) value); break;
                case 12: setCache((String) value); break;
                case 13: setDataRange((String) value); break;
                case 14: setWidthGrowable((Boolean) value); break;
                case 15: setWidthShrinkable((Boolean) value); break;
                case 16: setGrowHPageCount((Boolean) value); break;
                case 17: setMergeHeaderBorders((Boolean) value); break;
                case 18: setFontName((String) value); break;
                // Casting to Integer selects setFontSize(Integer), so null does not get unboxed
                // here.
                case 19: setFontSize((Integer) value); break;
                case 20: setFontBold((Boolean) value); break;
                case 21: setFontItalic((Boolean) value); break;
                case 22: setFontColor((String) value); break;
                case 23: setFontUnderline((Boolean) value); break;
                case 24: setFontStrikethrough((Boolean) value); break;
                default: throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Error setting " + index + " with " + value + " : " + e);
        }
    }

    /**
     * Translates a name from this class into an absolute index and reads through the by-index
     * getter. Any other name is resolved by the superclass.
     */
    public Object getPropertyValue(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyValue(name);
        }
        return getPropertyValue(m_IndexOffset + x);
    }

    /**
     * True only when a value is stored on this element itself. Defaults from styles or the parent
     * do not count.
     */
    public boolean isLocalPropertyValue(int index) {
        return getLocalPropertyValue(index) != null;
    }

    /**
     * Returns the raw field for the index, which may be null, without applying any default. The
     * case numbers must match those in setPropertyValue and the order of m_PropertyNameStrings.
     */
    protected Object getLocalPropertyValue(int index) {
        if (index < m_IndexOffset) {
            return super.getLocalPropertyValue(index);
        }
        switch (index - m_IndexOffset) {
            case 0: return m_CollapseRows;
            case 1: return m_CollapseColumns;
            case 2: return m_KeepRowTotals;
            case 3: return m_ShowRowHeaderLabels;
            case 4: return m_KeepColumnTotals;
            case 5: return m_ColumnTotalsTitle;
            case 6: return m_RowTotalsTitle;
            case 7: return m_ShowColumnHeaders;
            case 8: return m_ShowRowHeaders;
            case 9: return m_ShowColumnTotalsAfterDetails;
            case 10: return m_ShowRowTotalsAfterDetails;
            case 11: return m_KeepTogether;
            case 12: return m_Cache;
            case 13: return m_DataRange;
            case 14: return m_WidthGrowable;
            case 15: return m_WidthShrinkable;
            case 16: return m_GrowHPageCount;
            case 17: return m_MergeHeaderBorders;
            case 18: return m_FontName;
            case 19: return m_FontSize;
            case 20: return m_FontBold;
            case 21: return m_FontItalic;
            case 22: return m_FontColor;
            case 23: return m_FontUnderline;
            case 24: return m_FontStrikethrough;
            default: throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
        }
    }

    /**
     * Own style, then the parent for inherited names, then the report's default style, then the
     * global default: the first non-null value wins.
     */
    protected Object getDefaultPropertyValue(int index) {
        // Indices below the offset are resolved entirely by the superclass chain.
        if (index < m_IndexOffset) {
            return super.getDefaultPropertyValue(index);
        }
        Object result = null;
        // The lookup key is the Name object for the property, so every style level is queried by
        // the same name. At index offset+11, for example, that name is "Common.KeepTogether".
        Name propertyName = m_PropertyNames[index - m_IndexOffset];
        if (m_Style != null) {
            result = m_Style.getValue(propertyName);
        }
        // The parent is consulted only for names that StyleManager marks as inherited. Any other
        // name skips straight to the report default style.
        if (result == null && StyleManager.isInherited(propertyName)) {
            IStyledElement parent = getParentStyledElement();
            if (parent != null) {
                result = parent.getPropertyValue(propertyName);
            }
        }
        if (result == null) {
            // With no resource provider, or when the default style is not found, this step is
            // skipped and the global default decides.
            IResourceProvider resourceProvider = getResourceProvider();
            if (resourceProvider != null) {
                IStyle style = resourceProvider.getStyle(getDefaultStyle());
                if (style != null) {
                    result = style.getValue(propertyName);
                }
            }
        }
        if (result == null) {
            // Last level in the chain. If it also has no value, null is returned and the typed
            // getters turn that into false, 0 or null.
            result = DefaultStyle.current().getValue(propertyName);
        }
        return result;
    }

    /**
     * Position i here is property index m_IndexOffset + i. It must line up with
     * m_PropertyTypeStrings, the fields, both switches and the getter indices. Adding a property
     * means extending all of them in the same order.
     */
    private static String[] m_PropertyNameStrings = new String[] {
        "CubeTable.CollapseRows".intern(),
        "CubeTable.CollapseColumns".intern(),
        "CubeTable.KeepRowTotals".intern(),
        "CubeTable.ShowRowHeaderLabels".intern(),
        "CubeTable.KeepColumnTotals".intern(),
        "CubeTable.ColumnTotalsTitle".intern(),
        "CubeTable.RowTotalsTitle".intern(),
        "CubeTable.ShowColumnHeaders".intern(),
        "CubeTable.ShowRowHeaders".intern(),
        "CubeTable.ShowColumnTotalsAfterDetails".intern(),
        "CubeTable.ShowRowTotalsAfterDetails".intern(),
        "Common.KeepTogether".intern(),
        "CubeTable.Cache".intern(),
        "CubeTable.DataRange".intern(),
        "CubeTable.WidthGrowable".intern(),
        "CubeTable.WidthShrinkable".intern(),
        "CubeTable.GrowHPageCount".intern(),
        "CubeTable.MergeHeaderBorders".intern(),
        "TextElement.FontName".intern(),
        "TextElement.FontSize".intern(),
        "TextElement.FontBold".intern(),
        "TextElement.FontItalic".intern(),
        "TextElement.FontColor".intern(),
        "TextElement.FontUnderline".intern(),
        "TextElement.FontStrikethrough".intern(),
    };

    /**
     * Parallel to m_PropertyNameStrings, one type string per name. Each string is turned into a
     * PropertyType by BeanUtil.getType in the static block.
     */
    private static String[] m_PropertyTypeStrings = new String[] {
        "Boolean",
        "Boolean",
        "Boolean",
        "Boolean",
        "Boolean",
        "String",
        "String",
        "Boolean",
        "Boolean",
        "Boolean",
        "Boolean",
        "Boolean",
        "String",
        "Choice.DataRange",
        "Boolean",
        "Boolean",
        "Boolean",
        "Boolean",
        "String",
        "Point",
        "Boolean",
        "Boolean",
        "Colour",
        "Boolean",
        "Boolean",
    };

    /**
     * Set once in the static block from RawElement's property count, so this class's indices start
     * right after the superclass's.
     */
    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    static {
        try {
            // Reads the superclass count at class-initialisation time. The offset therefore always
            // equals the number of RawElement properties.
            m_IndexOffset = RawElement.getStaticPropertyCount();
            int n = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[n];
            m_PropertyTypes = new PropertyType[n];
            // Fills both arrays at the same positions, so m_PropertyNames[i] and
            // m_PropertyTypes[i] describe the same property.
            for (int i = 0; i < n; ++i) {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch (Throwable t) {
            // Any failure is logged instead of thrown, so class initialisation still completes
            // even if the arrays were not filled.
            logError("Error in property initialization", t);
        }
    }

    /**
     * Exposes the first absolute index owned by this class.
     */
    public static int getIndexOffset() {
        return m_IndexOffset;
    }

    /**
     * Builds a new instance and fills it through copyInto. The result shares no child objects or
     * lists with this table.
     */
    public CubeTable deepCopy() {
        CubeTable copy = new CubeTable();
        copyInto(copy);
        return copy;
    }

    /**
     * Copies the superclass state first, then this class's fields. The copied values are Boolean,
     * Integer and String objects, which cannot change, so sharing them between the two tables is
     * harmless.
     */
    protected void copyInto(CubeTable copy) {
        super.copyInto(copy);
        copy.m_CollapseRows = m_CollapseRows;
        copy.m_CollapseColumns = m_CollapseColumns;
        copy.m_KeepRowTotals = m_KeepRowTotals;
        copy.m_ShowRowHeaderLabels = m_ShowRowHeaderLabels;
        copy.m_KeepColumnTotals = m_KeepColumnTotals;
        copy.m_ColumnTotalsTitle = m_ColumnTotalsTitle;
        copy.m_RowTotalsTitle = m_RowTotalsTitle;
        copy.m_ShowColumnHeaders = m_ShowColumnHeaders;
        copy.m_ShowRowHeaders = m_ShowRowHeaders;
        copy.m_ShowColumnTotalsAfterDetails = m_ShowColumnTotalsAfterDetails;
        copy.m_ShowRowTotalsAfterDetails = m_ShowRowTotalsAfterDetails;
        copy.m_KeepTogether = m_KeepTogether;
        copy.m_Cache = m_Cache;
        copy.m_DataRange = m_DataRange;
        copy.m_WidthGrowable = m_WidthGrowable;
        copy.m_WidthShrinkable = m_WidthShrinkable;
        copy.m_GrowHPageCount = m_GrowHPageCount;
        copy.m_MergeHeaderBorders = m_MergeHeaderBorders;
        copy.m_FontName = m_FontName;
        copy.m_FontSize = m_FontSize;
        copy.m_FontBold = m_FontBold;
        copy.m_FontItalic = m_FontItalic;
        copy.m_FontColor = m_FontColor;
        copy.m_FontUnderline = m_FontUnderline;
        copy.m_FontStrikethrough = m_FontStrikethrough;
        // The column and row are deep-copied only when present. When they are null, the copy's own
        // column or row is left as it is.
        if (m_Column != null) {
            copy.setColumn(m_Column.deepCopy());
        }
        if (m_Row != null) {
            copy.setRow(m_Row.deepCopy());
        }
        // A new list is created before copying, so later adds to either table do not affect the
        // other. The entries are copied one by one in their original order.
        copy.m_Hierarchies = new java.util.ArrayList<CubeHierarchy>();
        for (CubeHierarchy h : m_Hierarchies) {
            copy.m_Hierarchies.add(h.deepCopy());
        }
        // Measures get a new list too, with each entry deep-copied and added in order, as the
        // hierarchies are.
        copy.m_Measures = new java.util.ArrayList<CubeMeasure>();
        for (CubeMeasure m : m_Measures) {
            copy.addMeasure(m.deepCopy());
        }
    }
}
