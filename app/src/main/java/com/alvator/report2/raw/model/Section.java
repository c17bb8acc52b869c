/*
 * Models one report section. Its indexed properties are the render-if, render-begin and render-end
 * scripts, the name and the keep-blank-pages flag. It also holds plain layout fields, up to five
 * chunks (section and page headers and footers, and the detail), groups and ruler marks. The five
 * indexed properties are numbered from m_IndexOffset after StyledElement's, and an unset one is
 * resolved through getDefaultPropertyValue, using m_RawReport as both resource provider and, where
 * possible, style parent. Each chunk and group receives a back-reference to this section when it
 * is set or added, and loaded and deepCopy walk down through chunks, groups and scripts.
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
 * Raw model of the <code>section</code> element; its own properties follow those of StyledElement,
 * numbered from m_IndexOffset on in the order of SectionSAXOut.
 */
public class Section extends StyledElement implements IBean, PropertyImplementor {

    /**
     * Always false for Section.
     */
    public static boolean isHidden(String name) {
        return false;
    }

    public String getTagName() {
        return "section";
    }

    /**
     * Own properties at indices m_IndexOffset + 0 to + 4, in this field order. Null means unset;
     * m_KeepBlankPages is a Boolean object so that it too can be unset.
     */
    protected Script m_RenderIf;
    protected Script m_OnRenderBegin;
    protected Script m_OnRenderEnd;
    protected String m_Name;
    protected Boolean m_KeepBlankPages;

    public void loaded() {
        super.loaded();
        // The array literal lets one loop skip whichever of the five chunks are null.
        for (Chunk c : new Chunk[] { m_SectionHeader, m_SectionFooter, m_PageHeader, m_PageFooter, m_Detail }) {
            if (c != null) {
                c.loaded();
            }
        }
        for (Group g : m_Groups) {
            g.loaded();
        }
        if (m_RenderIf != null) {
            m_RenderIf.loaded();
        }
        if (m_OnRenderBegin != null) {
            m_OnRenderBegin.loaded();
        }
        if (m_OnRenderEnd != null) {
            m_OnRenderEnd.loaded();
        }
    }

    /**
     * Disposes the three scripts and clears their fields, so their getters fall back to resolved
     * defaults afterwards.
     */
    public void dispose() {
        super.dispose();
        if (m_RenderIf != null) {
            m_RenderIf.dispose();
            m_RenderIf = null;
        }
        if (m_OnRenderBegin != null) {
            m_OnRenderBegin.dispose();
            m_OnRenderBegin = null;
        }
        if (m_OnRenderEnd != null) {
            m_OnRenderEnd.dispose();
            m_OnRenderEnd = null;
        }
    }

    /**
     * Writes the name and keep-blank-pages only where they are set locally, the flag as Yes or No,
     * before the superclass adds its own attributes.
     */
    public void copyAttrs(Element element) {
        if (m_Name != null) {
            element.setAttribute("name", m_Name.toString());
        }
        if (m_KeepBlankPages != null) {
            element.setAttribute("keep-blank-pages", m_KeepBlankPages ? "Yes" : "No");
        }
        super.copyAttrs(element);
    }

    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return (Section) super.shallowCopy();
    }

    /**
     * Returns the local script if one is set, else the value resolved for m_IndexOffset + 0, which
     * may be null.
     */
    public Script getRenderIf() {
        if (m_RenderIf != null) {
            return m_RenderIf;
        }
        return (Script) getDefaultPropertyValue(m_IndexOffset + 0);
    }

    /**
     * A non-null script is tagged render-if; null clears the local value.
     */
    public void setRenderIf(Script value) {
        m_RenderIf = value;
        if (m_RenderIf != null) {
            m_RenderIf.setTagName("render-if");
        }
    }

    /**
     * Same fallback as getRenderIf, on index m_IndexOffset + 1.
     */
    public Script getOnRenderBegin() {
        if (m_OnRenderBegin != null) {
            return m_OnRenderBegin;
        }
        return (Script) getDefaultPropertyValue(m_IndexOffset + 1);
    }

    public void setOnRenderBegin(Script value) {
        m_OnRenderBegin = value;
        if (m_OnRenderBegin != null) {
            m_OnRenderBegin.setTagName("on-render-begin");
        }
    }

    /**
     * Same fallback as getRenderIf, on index m_IndexOffset + 2.
     */
    public Script getOnRenderEnd() {
        if (m_OnRenderEnd != null) {
            return m_OnRenderEnd;
        }
        return (Script) getDefaultPropertyValue(m_IndexOffset + 2);
    }

    public void setOnRenderEnd(Script value) {
        m_OnRenderEnd = value;
        if (m_OnRenderEnd != null) {
            m_OnRenderEnd.setTagName("on-render-end");
        }
    }

    /**
     * Falls back to the resolved default at m_IndexOffset + 3, so a section with no local name can
     * still get one through the style chain.
     */
    public String getName() {
        if (m_Name != null) {
            return m_Name;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 3);
    }

    public void setName(String value) {
        m_Name = value;
    }

    /**
     * Uses the local value first, then the default at m_IndexOffset + 4; a null default reads as
     * false.
     */
    public boolean isKeepBlankPages() {
        Boolean v = m_KeepBlankPages;
        if (v == null) {
            v = (Boolean) getDefaultPropertyValue(m_IndexOffset + 4);
        }
        return v != null && v.booleanValue();
    }

    /**
     * This overload always sets a local value. The Boolean overload with null returns the flag to
     * its default, and setPropertyValue casts to Boolean, which selects that overload.
     */
    public void setKeepBlankPages(boolean value) {
        m_KeepBlankPages = Boolean.valueOf(value);
    }

    public void setKeepBlankPages(Boolean value) {
        m_KeepBlankPages = value;
    }

    /**
     * This and the plain fields below are not indexed properties: they have no style fallback and
     * read back exactly as stored.
     */
    protected String m_PageSetup;

    public String getPageSetup() {
        return m_PageSetup;
    }

    public void setPageSetup(String value) {
        m_PageSetup = value;
    }

    protected String m_DataSource;

    public String getDataSource() {
        return m_DataSource;
    }

    public void setDataSource(String value) {
        m_DataSource = value;
    }

    protected String m_BorderStyle;

    public String getBorderStyle() {
        return m_BorderStyle;
    }

    public void setBorderStyle(String value) {
        m_BorderStyle = value;
    }

    protected String m_BorderColor;

    public String getBorderColor() {
        return m_BorderColor;
    }

    public void setBorderColor(String value) {
        m_BorderColor = value;
    }

    /**
     * The four show flags start true and m_ResetPageCount starts false, so a new section shows all
     * its headers and footers unless told otherwise.
     */
    protected boolean m_ShowSectionHeader = true;

    public boolean isShowSectionHeader() {
        return m_ShowSectionHeader;
    }

    public void setShowSectionHeader(boolean value) {
        m_ShowSectionHeader = value;
    }

    protected boolean m_ShowSectionFooter = true;

    public boolean isShowSectionFooter() {
        return m_ShowSectionFooter;
    }

    public void setShowSectionFooter(boolean value) {
        m_ShowSectionFooter = value;
    }

    protected boolean m_ShowPageHeader = true;

    public boolean isShowPageHeader() {
        return m_ShowPageHeader;
    }

    public void setShowPageHeader(boolean value) {
        m_ShowPageHeader = value;
    }

    protected boolean m_ShowPageFooter = true;

    public boolean isShowPageFooter() {
        return m_ShowPageFooter;
    }

    public void setShowPageFooter(boolean value) {
        m_ShowPageFooter = value;
    }

    protected boolean m_ResetPageCount = false;

    public boolean isResetPageCount() {
        return m_ResetPageCount;
    }

    public void setResetPageCount(boolean value) {
        m_ResetPageCount = value;
    }

    /**
     * Unlike the chunks, the watermark gets no back-reference when it is set.
     */
    protected SectionInvocation m_Watermark;

    public SectionInvocation getWatermark() {
        return m_Watermark;
    }

    public void setWatermark(SectionInvocation value) {
        m_Watermark = value;
    }

    protected SectionHeader m_SectionHeader;

    public SectionHeader getSectionHeader() {
        return m_SectionHeader;
    }

    /**
     * Each chunk setter stores the value and, when it is non-null, points the chunk back at this
     * section; null just clears the slot.
     */
    public void setSectionHeader(SectionHeader value) {
        m_SectionHeader = value;
        if (value != null) {
            value.setSection(this);
        }
    }

    protected SectionFooter m_SectionFooter;

    public SectionFooter getSectionFooter() {
        return m_SectionFooter;
    }

    public void setSectionFooter(SectionFooter value) {
        m_SectionFooter = value;
        if (value != null) {
            value.setSection(this);
        }
    }

    protected PageHeader m_PageHeader;

    public PageHeader getPageHeader() {
        return m_PageHeader;
    }

    public void setPageHeader(PageHeader value) {
        m_PageHeader = value;
        if (value != null) {
            value.setSection(this);
        }
    }

    protected PageFooter m_PageFooter;

    public PageFooter getPageFooter() {
        return m_PageFooter;
    }

    public void setPageFooter(PageFooter value) {
        m_PageFooter = value;
        if (value != null) {
            value.setSection(this);
        }
    }

    protected Detail m_Detail;

    public Detail getDetail() {
        return m_Detail;
    }

    public void setDetail(Detail value) {
        m_Detail = value;
        if (value != null) {
            value.setSection(this);
        }
    }

    protected java.util.List<Group> m_Groups = new java.util.ArrayList<Group>();

    /**
     * Appends the group and sets its back-reference; groups keep the order in which they were
     * added.
     */
    public void addGroup(Group group) {
        m_Groups.add(group);
        group.setSection(this);
    }

    public int getGroupCount() {
        return m_Groups.size();
    }

    /**
     * An index outside 0 to getGroupCount() - 1 throws IndexOutOfBoundsException from the list.
     */
    public Group getGroup(int i) {
        return m_Groups.get(i);
    }

    public java.util.Iterator<Group> getGroupIterator() {
        return m_Groups.iterator();
    }

    /**
     * This is the live list; adding through it bypasses addGroup and so sets no back-reference.
     */
    public java.util.List<Group> getGroupList() {
        return m_Groups;
    }

    /**
     * Ruler marks kept as an ordered list with no back-reference; copyInto shares the mark
     * objects.
     */
    protected java.util.List<RulerMark> m_RulerMarks = new java.util.ArrayList<RulerMark>();

    public void addRulerMark(RulerMark mark) {
        m_RulerMarks.add(mark);
    }

    public java.util.Iterator<RulerMark> getRulerMarkIterator() {
        return m_RulerMarks.iterator();
    }

    public java.util.List<RulerMark> getRulerMarkList() {
        return m_RulerMarks;
    }

    /**
     * What the section takes its styles, data sources and page setups from: the report holding
     * it, set when the report adds it, or a stack of providers while it renders.
     */
    protected transient IResourceProvider m_RawReport;

    public IResourceProvider getRawReport() {
        return m_RawReport;
    }

    public void setRawReport(IResourceProvider report) {
        m_RawReport = report;
    }

    /**
     * The same object as getRawReport; it is what the default-style step of
     * getDefaultPropertyValue asks.
     */
    public IResourceProvider getResourceProvider() {
        return m_RawReport;
    }

    /**
     * The provider doubles as the style parent only when it is also an IStyledElement; otherwise
     * inherited names skip the parent step.
     */
    public IStyledElement getParentStyledElement() {
        return m_RawReport instanceof IStyledElement ? (IStyledElement) m_RawReport : null;
    }

    /**
     * Uses only the local name, so an unnamed section prints as Section null even where getName
     * finds a default.
     */
    public String toString() {
        return "Section " + m_Name;
    }

    /**
     * Stores each resolved default, superclass indices included, as a local value wherever none is
     * set, so the section no longer follows later changes to those styles. A null default for
     * index + 4 goes through setKeepBlankPages(Boolean) and leaves the flag unset.
     */
    public void cacheProperties() {
        int n = getPropertyCount();
        for (int i = 0; i < n; ++i) {
            if (getLocalPropertyValue(i) == null) {
                setPropertyValue(i, getDefaultPropertyValue(i));
            }
        }
    }

    public void getPropertyNames(Set<Name> set) {
        set.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(set);
    }

    /**
     * The offset plus five own properties; for example, with an offset of 10 the indices run from
     * 0 to 14.
     */
    public int getPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Own names give the offset plus their position, so Section.Name gives m_IndexOffset + 3;
     * other names go to the superclass.
     */
    public int getPropertyIndex(String name) {
        int x = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyIndex(name);
        }
        return x + m_IndexOffset;
    }

    public Property getProperty(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getProperty(name);
        }
        return new Property(this, x + m_IndexOffset);
    }

    public Name getPropertyName(int index) {
        if (index < m_IndexOffset) {
            return super.getPropertyName(index);
        }
        // An own index past the fifth throws ArrayIndexOutOfBoundsException.
        return m_PropertyNames[index - m_IndexOffset];
    }

    public PropertyType getPropertyType(int index) {
        if (index < m_IndexOffset) {
            return super.getPropertyType(index);
        }
        return m_PropertyTypes[index - m_IndexOffset];
    }

    /**
     * The cases follow m_PropertyNameStrings. A value of the wrong type becomes an
     * IllegalArgumentException naming the index and the value, and case 4 casts to Boolean so that
     * null can clear the flag.
     */
    public void setPropertyValue(int index, Object value) {
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
            return;
        }
        try {
            switch (index - m_IndexOffset) {
                case 0: setRenderIf((Script) value); break;
                case 1: setOnRenderBegin((Script) value); break;
                case 2: setOnRenderEnd((Script) value); break;
                case 3: setName((String) value); break;
                case 4: setKeepBlankPages((Boolean) value); break;
                default: throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Error setting " + index + " with " + value + " : " + e);
        }
    }

    public Object getPropertyValue(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyValue(name);
        }
        return getPropertyValue(m_IndexOffset + x);
    }

    public boolean isLocalPropertyValue(int index) {
        return getLocalPropertyValue(index) != null;
    }

    /**
     * Reads the raw fields with no fallback, in the same order as the setter's cases; the null
     * test in isLocalPropertyValue and cacheProperties depends on this.
     */
    protected Object getLocalPropertyValue(int index) {
        if (index < m_IndexOffset) {
            return super.getLocalPropertyValue(index);
        }
        switch (index - m_IndexOffset) {
            case 0: return m_RenderIf;
            case 1: return m_OnRenderBegin;
            case 2: return m_OnRenderEnd;
            case 3: return m_Name;
            case 4: return m_KeepBlankPages;
            default: throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
        }
    }

    /**
     * Own style, then the parent for inherited names, then the report's default style, then the
     * global default: the first non-null value wins.
     */
    protected Object getDefaultPropertyValue(int index) {
        if (index < m_IndexOffset) {
            return super.getDefaultPropertyValue(index);
        }
        Object result = null;
        Name propertyName = m_PropertyNames[index - m_IndexOffset];
        if (m_Style != null) {
            result = m_Style.getValue(propertyName);
        }
        if (result == null && StyleManager.isInherited(propertyName)) {
            IStyledElement parent = getParentStyledElement();
            // The parent is asked by name, so the value is whatever that parent's own lookup
            // returns for this property name.
            if (parent != null) {
                result = parent.getPropertyValue(propertyName);
            }
        }
        if (result == null) {
            // With no provider yet, as for a section not added to a report, this step is skipped.
            IResourceProvider resourceProvider = getResourceProvider();
            if (resourceProvider != null) {
                IStyle style = resourceProvider.getStyle(getDefaultStyle());
                if (style != null) {
                    result = style.getValue(propertyName);
                }
            }
        }
        if (result == null) {
            result = DefaultStyle.current().getValue(propertyName);
        }
        return result;
    }

    /**
     * Position gives the local index: RenderIf 0, OnRenderBegin 1, OnRenderEnd 2, Name 3,
     * KeepBlankPages 4. The getters, setPropertyValue and getLocalPropertyValue hard-code the same
     * order.
     */
    private static String[] m_PropertyNameStrings = new String[] {
        "Section.RenderIf".intern(),
        "Section.OnRenderBegin".intern(),
        "Section.OnRenderEnd".intern(),
        "Section.Name".intern(),
        "Section.KeepBlankPages".intern(),
    };

    /**
     * Parallel to the names: entry i gives the type of name i.
     */
    private static String[] m_PropertyTypeStrings = new String[] {
        "Script",
        "Script",
        "Script",
        "String",
        "Boolean",
    };

    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    static {
        try {
            // The offset comes from StyledElement's static count at class load, the same source
            // RawReport uses, so both classes number their own properties from the same index.
            m_IndexOffset = StyledElement.getStaticPropertyCount();
            int n = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[n];
            m_PropertyTypes = new PropertyType[n];
            for (int i = 0; i < n; ++i) {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch (Throwable t) {
            // Errors here are logged, not rethrown.
            logError("Error in property initialization", t);
        }
    }

    public static int getIndexOffset() {
        return m_IndexOffset;
    }

    public Section deepCopy() {
        Section copy = new Section();
        copyInto(copy);
        return copy;
    }

    /**
     * Scripts, watermark, chunks and groups are deep-copied; strings and flags are copied by
     * value. m_RawReport still points at the original's provider until a report's addSection
     * replaces it.
     */
    protected void copyInto(Section copy) {
        super.copyInto(copy);
        if (m_RenderIf != null) {
            copy.m_RenderIf = m_RenderIf.deepCopy();
        }
        if (m_OnRenderBegin != null) {
            copy.m_OnRenderBegin = m_OnRenderBegin.deepCopy();
        }
        if (m_OnRenderEnd != null) {
            copy.m_OnRenderEnd = m_OnRenderEnd.deepCopy();
        }
        copy.m_Name = m_Name;
        copy.m_KeepBlankPages = m_KeepBlankPages;
        copy.m_PageSetup = m_PageSetup;
        copy.m_DataSource = m_DataSource;
        copy.m_BorderStyle = m_BorderStyle;
        copy.m_BorderColor = m_BorderColor;
        copy.m_ShowSectionHeader = m_ShowSectionHeader;
        copy.m_ShowSectionFooter = m_ShowSectionFooter;
        copy.m_ShowPageHeader = m_ShowPageHeader;
        copy.m_ShowPageFooter = m_ShowPageFooter;
        copy.m_ResetPageCount = m_ResetPageCount;
        copy.m_RawReport = m_RawReport;
        if (m_Watermark != null) {
            copy.setWatermark(m_Watermark.deepCopy());
        }
        // Chunks go through their setters, so each copy points back at the new section rather than
        // the original.
        if (m_SectionHeader != null) {
            copy.setSectionHeader(m_SectionHeader.deepCopy());
        }
        if (m_SectionFooter != null) {
            copy.setSectionFooter(m_SectionFooter.deepCopy());
        }
        if (m_PageHeader != null) {
            copy.setPageHeader(m_PageHeader.deepCopy());
        }
        if (m_PageFooter != null) {
            copy.setPageFooter(m_PageFooter.deepCopy());
        }
        if (m_Detail != null) {
            copy.setDetail(m_Detail.deepCopy());
        }
        // A new list filled through addGroup, so each copied group gets the new section as its
        // back-reference.
        copy.m_Groups = new java.util.ArrayList<Group>();
        for (Group g : m_Groups) {
            copy.addGroup(g.deepCopy());
        }
        // A new list holding the same ruler mark objects as the original.
        copy.m_RulerMarks = new java.util.ArrayList<RulerMark>(m_RulerMarks);
    }
}
