/*
 * Models a whole report in memory: page setups, parameters, data sources, stylesheets, sections,
 * sequence steps, named styles, render settings per MIME type, and plain report attributes. Three
 * scripts (function definitions, render-begin and render-end) join the indexed property scheme
 * inherited from StyledElement. Each own index is m_IndexOffset plus the position of its name in
 * m_PropertyNameStrings, and a value not set locally is resolved through getDefaultPropertyValue.
 * The report is also the resource provider for its sections: addSection gives each one a
 * back-reference, and lookups of styles, parameters, repository files and URLs answer from the
 * report's own collections and repository base. loaded and deepCopy walk down into sections and
 * scripts.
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
import com.alvator.arch.Elixir;
import com.alvator.repository.RMLFileObject;
import com.alvator.repository.RMLRepository;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Raw model of the <code>report</code> element; its own properties follow those of StyledElement,
 * numbered from m_IndexOffset on in the order of RawReportSAXOut.
 */
public class RawReport extends StyledElement implements IBean, PropertyImplementor, IResourceProvider {

    /**
     * Always false for RawReport: no property name is hidden, whatever the argument.
     */
    public static boolean isHidden(String name) {
        return false;
    }

    public String getTagName() {
        return "report";
    }

    /**
     * Script properties at indices m_IndexOffset + 0, + 1 and + 2. A null field means the property
     * is not set locally, so the getters fall back to getDefaultPropertyValue.
     */
    protected Script m_FunctionDefinitions;
    protected Script m_OnRenderBegin;
    protected Script m_OnRenderEnd;

    /**
     * Calls the superclass first, then passes the notice to every section in m_Sections and to
     * each script that is set.
     */
    public void loaded() {
        super.loaded();
        for (Section section : m_Sections) {
            section.loaded();
        }
        if (m_FunctionDefinitions != null) {
            m_FunctionDefinitions.loaded();
        }
        if (m_OnRenderBegin != null) {
            m_OnRenderBegin.loaded();
        }
        if (m_OnRenderEnd != null) {
            m_OnRenderEnd.loaded();
        }
    }

    /**
     * Disposes each script that is set and clears its field, so later getters for these properties
     * resolve a default instead of returning a disposed script.
     */
    public void dispose() {
        super.dispose();
        if (m_FunctionDefinitions != null) {
            m_FunctionDefinitions.dispose();
            m_FunctionDefinitions = null;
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

    public void copyAttrs(Element element) {
        super.copyAttrs(element);
    }

    /**
     * Unlike deepCopy, this relies entirely on the superclass copy; the cast only narrows the
     * result to this type.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        return (RawReport) super.shallowCopy();
    }

    /**
     * Returns the local script if one is set, otherwise the value resolved for index m_IndexOffset
     * + 0. That resolved value can still be null when no style in the chain supplies one.
     */
    public Script getFunctionDefinitions() {
        if (m_FunctionDefinitions != null) {
            return m_FunctionDefinitions;
        }
        return (Script) getDefaultPropertyValue(m_IndexOffset + 0);
    }

    /**
     * A non-null script gets the tag name function-definitions. Passing null clears the local
     * value, so the getter falls back to the default.
     */
    public void setFunctionDefinitions(Script value) {
        m_FunctionDefinitions = value;
        if (m_FunctionDefinitions != null) {
            m_FunctionDefinitions.setTagName("function-definitions");
        }
    }

    /**
     * Same fallback as getFunctionDefinitions, on index m_IndexOffset + 1.
     */
    public Script getOnRenderBegin() {
        if (m_OnRenderBegin != null) {
            return m_OnRenderBegin;
        }
        return (Script) getDefaultPropertyValue(m_IndexOffset + 1);
    }

    /**
     * A non-null script is tagged on-render-begin; null clears the local value.
     */
    public void setOnRenderBegin(Script value) {
        m_OnRenderBegin = value;
        if (m_OnRenderBegin != null) {
            m_OnRenderBegin.setTagName("on-render-begin");
        }
    }

    /**
     * Same fallback as getFunctionDefinitions, on index m_IndexOffset + 2.
     */
    public Script getOnRenderEnd() {
        if (m_OnRenderEnd != null) {
            return m_OnRenderEnd;
        }
        return (Script) getDefaultPropertyValue(m_IndexOffset + 2);
    }

    /**
     * A non-null script is tagged on-render-end; null clears the local value.
     */
    public void setOnRenderEnd(Script value) {
        m_OnRenderEnd = value;
        if (m_OnRenderEnd != null) {
            m_OnRenderEnd.setTagName("on-render-end");
        }
    }

    protected Locale m_Locale;

    public Locale getLocale() {
        return m_Locale;
    }

    public void setLocale(Locale value) {
        m_Locale = value;
    }

    protected boolean m_KeepPageCount;

    public boolean isKeepPageCount() {
        return m_KeepPageCount;
    }

    public void setKeepPageCount(boolean value) {
        m_KeepPageCount = value;
    }

    protected boolean m_CacheAllProperties;

    public boolean isCacheAllProperties() {
        return m_CacheAllProperties;
    }

    public void setCacheAllProperties(boolean value) {
        m_CacheAllProperties = value;
    }

    /**
     * Base for relative repository paths, written with or without the repository: prefix. A null
     * or empty base turns off resolution in resolvePath and getRelativeRepositoryURL.
     */
    protected String m_RepositoryBase;

    public String getRepositoryBase() {
        return m_RepositoryBase;
    }

    public void setRepositoryBase(String value) {
        m_RepositoryBase = value;
    }

    protected boolean m_GridEnabled;

    public boolean isGridEnabled() {
        return m_GridEnabled;
    }

    public void setGridEnabled(boolean value) {
        m_GridEnabled = value;
    }

    protected boolean m_GridVisible;

    public boolean isGridVisible() {
        return m_GridVisible;
    }

    public void setGridVisible(boolean value) {
        m_GridVisible = value;
    }

    /**
     * Grid spacing is stored as given with no range check, and a new report starts it at 0.
     */
    protected int m_GridX;

    public int getGridX() {
        return m_GridX;
    }

    public void setGridX(int value) {
        m_GridX = value;
    }

    protected int m_GridY;

    public int getGridY() {
        return m_GridY;
    }

    public void setGridY(int value) {
        m_GridY = value;
    }

    protected String m_Description;

    public String getDescription() {
        return m_Description;
    }

    public void setDescription(String value) {
        m_Description = value;
    }

    protected boolean m_DisableCSVAutoWrap;

    public boolean isDisableCSVAutoWrap() {
        return m_DisableCSVAutoWrap;
    }

    public void setDisableCSVAutoWrap(boolean value) {
        m_DisableCSVAutoWrap = value;
    }

    protected boolean m_DisableExcelAutoWrap;

    public boolean isDisableExcelAutoWrap() {
        return m_DisableExcelAutoWrap;
    }

    public void setDisableExcelAutoWrap(boolean value) {
        m_DisableExcelAutoWrap = value;
    }

    /**
     * Source of the location that getName derives the report name from. copyInto deep-copies it,
     * unlike m_Security.
     */
    protected Metadata m_Metadata;

    public Metadata getMetadata() {
        return m_Metadata;
    }

    public void setMetadata(Metadata value) {
        m_Metadata = value;
    }

    protected Security m_Security;

    public Security getSecurity() {
        return m_Security;
    }

    public void setSecurity(Security value) {
        m_Security = value;
    }

    /**
     * Page setups are kept in insertion order. getPageSetup returns the first one whose name
     * matches, so a later setup with a duplicate name is never found by name.
     */
    protected List<PageSetup> m_PageSetups = new ArrayList<PageSetup>();

    public void addPageSetup(PageSetup value) {
        m_PageSetups.add(value);
    }

    public Iterator<PageSetup> getPageSetupIterator() {
        return m_PageSetups.iterator();
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter the report.
     */
    public List<PageSetup> getPageSetupList() {
        return m_PageSetups;
    }

    public int getPageSetupCount() {
        return m_PageSetups.size();
    }

    /**
     * Linear search by name. A null name returns null at once, and an item whose own name is null
     * never matches.
     */
    public PageSetup getPageSetup(String name) {
        if (name == null) {
            return null;
        }
        for (PageSetup item : m_PageSetups) {
            if (name.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Parameters are looked up by key rather than by name; getProperty(String) reads its values
     * from here.
     */
    protected List<Parameter> m_Parameters = new ArrayList<Parameter>();

    public void addParameter(Parameter value) {
        m_Parameters.add(value);
    }

    public Iterator<Parameter> getParameterIterator() {
        return m_Parameters.iterator();
    }

    public List<Parameter> getParameterList() {
        return m_Parameters;
    }

    public int getParameterCount() {
        return m_Parameters.size();
    }

    /**
     * Returns the first parameter whose key equals the given key; a null key or no match gives
     * null.
     */
    public Parameter getParameter(String name) {
        if (name == null) {
            return null;
        }
        for (Parameter item : m_Parameters) {
            if (name.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Data sources in insertion order, found by name with the same first-match rule as page
     * setups.
     */
    protected List<DataSource> m_DataSources = new ArrayList<DataSource>();

    public void addDataSource(DataSource value) {
        m_DataSources.add(value);
    }

    public Iterator<DataSource> getDataSourceIterator() {
        return m_DataSources.iterator();
    }

    public List<DataSource> getDataSourceList() {
        return m_DataSources;
    }

    public int getDataSourceCount() {
        return m_DataSources.size();
    }

    public DataSource getDataSource(String name) {
        if (name == null) {
            return null;
        }
        for (DataSource item : m_DataSources) {
            if (name.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Stylesheet references are kept only as an ordered list, with no lookup by name.
     */
    protected List<StylesheetRef> m_Stylesheets = new ArrayList<StylesheetRef>();

    public void addStylesheet(StylesheetRef value) {
        m_Stylesheets.add(value);
    }

    public Iterator<StylesheetRef> getStylesheetIterator() {
        return m_Stylesheets.iterator();
    }

    public List<StylesheetRef> getStylesheetList() {
        return m_Stylesheets;
    }

    public int getStylesheetCount() {
        return m_Stylesheets.size();
    }

    /**
     * Sections in document order. Each section added through addSection points back to this report
     * as its resource provider.
     */
    protected List<Section> m_Sections = new ArrayList<Section>();

    /**
     * The back-reference is set after adding, so the section's default-property lookups reach this
     * report's styles.
     */
    public void addSection(Section value) {
        m_Sections.add(value);
        value.setRawReport(this);
    }

    public Iterator<Section> getSectionIterator() {
        return m_Sections.iterator();
    }

    public List<Section> getSectionList() {
        return m_Sections;
    }

    public int getSectionCount() {
        return m_Sections.size();
    }

    /**
     * Sequence steps in insertion order; unlike sections, they get no back-reference.
     */
    protected List<ISequenceStep> m_SequenceSteps = new ArrayList<ISequenceStep>();

    public void addSequenceStep(ISequenceStep value) {
        m_SequenceSteps.add(value);
    }

    public Iterator<ISequenceStep> getSequenceStepIterator() {
        return m_SequenceSteps.iterator();
    }

    public List<ISequenceStep> getSequenceStepList() {
        return m_SequenceSteps;
    }

    public int getSequenceStepCount() {
        return m_SequenceSteps.size();
    }

    /**
     * Styles keyed by name in a LinkedHashMap, so iteration follows first insertion, and replacing
     * a style keeps its old position.
     */
    protected Map<String, Style> m_Styles = new LinkedHashMap<String, Style>();

    /** A style replaces one of the same name. */
    public void addStyle(Style style) {
        m_Styles.put(style.getName(), style);
    }

    /**
     * Removal goes by the style's name, so it removes whichever style currently holds that name,
     * even if it is a different object.
     */
    public void removeStyle(Style style) {
        m_Styles.remove(style.getName());
    }

    /**
     * A null name returns null without touching the map; an unknown name also gives null.
     */
    public Style getStyle(String name) {
        if (name == null) {
            return null;
        }
        return m_Styles.get(name);
    }

    public Iterator<Style> getStyleIterator() {
        return m_Styles.values().iterator();
    }

    public int getStyleCount() {
        return m_Styles.size();
    }

    public Map<String, Style> getStyleMap() {
        return m_Styles;
    }

    /**
     * Render settings keyed by MIME type; adding settings for a type already present replaces the
     * old ones.
     */
    protected Map<String, RenderDetails> m_RenderDetails = new LinkedHashMap<String, RenderDetails>();

    public void addRenderDetails(RenderDetails details) {
        m_RenderDetails.put(details.getMimeType(), details);
    }

    public Iterator<RenderDetails> getRenderDetailsIterator() {
        return m_RenderDetails.values().iterator();
    }

    public Map<String, RenderDetails> getRenderDetailsMap() {
        return m_RenderDetails;
    }

    /** The rendering settings for a MIME type; empty settings where the report gives none. */
    public RenderDetails getRenderDetails(String mimeType) {
        // The fallback object is created anew on every call and is not put into the map, so
        // changes made to it are not kept by the report.
        RenderDetails details = m_RenderDetails.get(mimeType);
        if (details == null) {
            details = new RenderDetails(mimeType);
        }
        return details;
    }

    /** The section of the given name, or null. */
    public Section getSection(String name) {
        if (name == null) {
            return null;
        }
        for (Section section : m_Sections) {
            if (name.equals(section.getName())) {
                return section;
            }
        }
        return null;
    }

    /** The report's name: the name of the file it was loaded from, less its extension; "" when not loaded from a file. */
    public String getName() {
        if (m_Metadata != null && m_Metadata.getLocation() != null) {
            String location = m_Metadata.getLocation();
            // Example: location reports/sales/q1.rml gives q1.rml here and then q1. A location
            // with no slash is used whole. A name such as .hidden keeps its leading dot, because
            // the dot must lie past position 0 to be cut.
            String name = location.substring(location.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        }
        return "";
    }

    /** A file of the report repository, or null where there is no repository or file. */
    public RMLFileObject getFile(String name) {
        // The repository is looked up through Elixir on every call rather than held by the report.
        RMLRepository repository = Elixir.get(RMLRepository.class);
        if (repository == null || name == null) {
            return null;
        }
        // Strips a leading repository: prefix, then resolvePath applies the base. With base
        // /reports, repository:img/a.png becomes /reports/img/a.png.
        String path = name.startsWith(REPOSITORY_PREFIX) ? name.substring(REPOSITORY_PREFIX.length()) : name;
        return repository.getFileJ(resolvePath(path));
    }

    /** The value of the report parameter of this key (what ${key} in the report's text gives); null where there is none. */
    public String getProperty(String key) {
        // This overload of getProperty reads a parameter value by key; getProperty(Name) instead
        // returns an indexed bean property.
        Parameter parameter = getParameter(key);
        return parameter == null ? null : parameter.getValue();
    }

    /**
     * A relative "repository:" URL is taken from the report's repository base; other URLs are
     * left as they are.
     */
    public String resolveRepositoryURL(String url) {
        if (url == null || !url.startsWith(REPOSITORY_PREFIX)) {
            return url;
        }
        // Example: with base /reports, repository:img/a.png becomes repository:/reports/img/a.png.
        // repository:/x.png stays as it is, because resolvePath leaves absolute paths alone.
        return REPOSITORY_PREFIX + resolvePath(url.substring(REPOSITORY_PREFIX.length()));
    }

    /**
     * The "repository:" URL of a path relative to the repository base where it lies under it; other
     * URLs as they are.
     */
    public String getRelativeRepositoryURL(String url) {
        // Inverse of resolveRepositoryURL. The URL is returned untouched when there is no base to
        // make it relative to.
        if (url == null || !url.startsWith(REPOSITORY_PREFIX) || m_RepositoryBase == null || m_RepositoryBase.length() == 0) {
            return url;
        }
        String path = url.substring(REPOSITORY_PREFIX.length());
        String base = m_RepositoryBase.startsWith(REPOSITORY_PREFIX) ? m_RepositoryBase.substring(REPOSITORY_PREFIX.length()) : m_RepositoryBase;
        // The base loses its prefix and gains a trailing slash, so base /reports does not match
        // /reportsX. With base /reports, repository:/reports/img/a.png gives repository:img/a.png,
        // and a path outside the base is returned unchanged.
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        return path.startsWith(base) ? REPOSITORY_PREFIX + path.substring(base.length()) : url;
    }

    /**
     * Joins base and path with exactly one slash between them. Paths starting with / are returned
     * unchanged, and so is any path when the base is null or empty. A base written with the
     * repository: prefix is stripped first, so both forms of the base give the same result.
     */
    private String resolvePath(String path) {
        if (path.startsWith("/") || m_RepositoryBase == null || m_RepositoryBase.length() == 0) {
            return path;
        }
        String base = m_RepositoryBase.startsWith(REPOSITORY_PREFIX) ? m_RepositoryBase.substring(REPOSITORY_PREFIX.length()) : m_RepositoryBase;
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    public static final String REPOSITORY_PREFIX = "repository:";

    /**
     * The report answers its own resource lookups, so the default-style step of
     * getDefaultPropertyValue asks this report.
     */
    public IResourceProvider getResourceProvider() {
        return this;
    }

    /**
     * The report is the top of style inheritance, so the parent step of getDefaultPropertyValue
     * has nothing to ask here.
     */
    public IStyledElement getParentStyledElement() {
        return null;
    }

    /**
     * Walks every index from 0, the superclass's included, and stores the resolved default
     * wherever no local value exists. Afterwards those properties read as local values and no
     * longer follow later style changes. A null default is stored as null, which leaves that
     * property unset.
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
     * Adds this class's three names, then lets the superclass add its own names to the same set.
     */
    public void getPropertyNames(Set<Name> set) {
        set.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(set);
    }

    /**
     * Example: with an offset of 10, the indices run from 0 to 12 and the count is 13.
     */
    public int getPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Own names map to the offset plus their position; any other name is passed to the superclass,
     * which owns the lower indices.
     */
    public int getPropertyIndex(String name) {
        int x = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyIndex(name);
        }
        return x + m_IndexOffset;
    }

    /**
     * The returned Property wraps this bean and the absolute index, not the position in the local
     * arrays.
     */
    public Property getProperty(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getProperty(name);
        }
        return new Property(this, x + m_IndexOffset);
    }

    /**
     * Indices below m_IndexOffset belong to the superclass. Above it, the index minus the offset
     * picks from the local array, so an index past the end throws ArrayIndexOutOfBoundsException.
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
     * The case order must match m_PropertyNameStrings and getLocalPropertyValue. A value of the
     * wrong type is reported as an IllegalArgumentException naming the index and the value, and
     * null clears the property.
     */
    public void setPropertyValue(int index, Object value) {
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
            return;
        }
        try {
            switch (index - m_IndexOffset) {
                case 0: setFunctionDefinitions((Script) value); break;
                case 1: setOnRenderBegin((Script) value); break;
                case 2: setOnRenderEnd((Script) value); break;
                default: throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Error setting " + index + " with " + value + " : " + e);
        }
    }

    /**
     * Own names go to the index-based lookup at m_IndexOffset plus their position; other names go
     * to the superclass by name.
     */
    public Object getPropertyValue(Name name) {
        int x = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (x < 0) {
            return super.getPropertyValue(name);
        }
        return getPropertyValue(m_IndexOffset + x);
    }

    /**
     * True only for a locally set value. An own index past the three known ones throws
     * IllegalArgumentException.
     */
    public boolean isLocalPropertyValue(int index) {
        return getLocalPropertyValue(index) != null;
    }

    /**
     * Reads the raw field with no fallback. cacheProperties and isLocalPropertyValue rely on null
     * meaning unset.
     */
    protected Object getLocalPropertyValue(int index) {
        if (index < m_IndexOffset) {
            return super.getLocalPropertyValue(index);
        }
        switch (index - m_IndexOffset) {
            case 0: return m_FunctionDefinitions;
            case 1: return m_OnRenderBegin;
            case 2: return m_OnRenderEnd;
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
        // getParentStyledElement returns null here, so this step only yields a value where a
        // subclass supplies a parent.
        if (result == null && StyleManager.isInherited(propertyName)) {
            IStyledElement parent = getParentStyledElement();
            if (parent != null) {
                result = parent.getPropertyValue(propertyName);
            }
        }
        if (result == null) {
            // Since the provider is this report, the style named by getDefaultStyle comes from
            // m_Styles; when that style is missing, the lookup goes on to the global default.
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
     * The order here fixes each property's local index: FunctionDefinitions is m_IndexOffset + 0,
     * and so on. The getters, setPropertyValue and getLocalPropertyValue hard-code the same order.
     */
    private static String[] m_PropertyNameStrings = new String[] {
        "RawReport.FunctionDefinitions".intern(),
        "RawReport.OnRenderBegin".intern(),
        "RawReport.OnRenderEnd".intern(),
    };

    /**
     * Parallel to m_PropertyNameStrings: entry i gives the type of name i.
     */
    private static String[] m_PropertyTypeStrings = new String[] {
        "Script",
        "Script",
        "Script",
    };

    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    static {
        try {
            // Runs once, at class load. The offset is StyledElement's static count, so adding a
            // property to StyledElement shifts every index here.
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

    public RawReport deepCopy() {
        RawReport copy = new RawReport();
        copyInto(copy);
        return copy;
    }

    /**
     * Scripts, metadata, sections and sequence steps are deep-copied. Security and the entries of
     * the page setup, parameter, data source, stylesheet, style and render-details collections are
     * shared with the original; only the containers are new.
     */
    protected void copyInto(RawReport copy) {
        super.copyInto(copy);
        if (m_FunctionDefinitions != null) {
            copy.m_FunctionDefinitions = m_FunctionDefinitions.deepCopy();
        }
        if (m_OnRenderBegin != null) {
            copy.m_OnRenderBegin = m_OnRenderBegin.deepCopy();
        }
        if (m_OnRenderEnd != null) {
            copy.m_OnRenderEnd = m_OnRenderEnd.deepCopy();
        }
        copy.m_Locale = m_Locale;
        copy.m_KeepPageCount = m_KeepPageCount;
        copy.m_CacheAllProperties = m_CacheAllProperties;
        copy.m_RepositoryBase = m_RepositoryBase;
        copy.m_GridEnabled = m_GridEnabled;
        copy.m_GridVisible = m_GridVisible;
        copy.m_GridX = m_GridX;
        copy.m_GridY = m_GridY;
        copy.m_Description = m_Description;
        copy.m_DisableCSVAutoWrap = m_DisableCSVAutoWrap;
        copy.m_DisableExcelAutoWrap = m_DisableExcelAutoWrap;
        copy.m_Metadata = m_Metadata == null ? null : m_Metadata.deepCopy();
        copy.m_Security = m_Security;
        copy.m_PageSetups = new ArrayList<PageSetup>(m_PageSetups);
        copy.m_Parameters = new ArrayList<Parameter>(m_Parameters);
        copy.m_DataSources = new ArrayList<DataSource>(m_DataSources);
        copy.m_Stylesheets = new ArrayList<StylesheetRef>(m_Stylesheets);
        copy.m_Styles = new LinkedHashMap<String, Style>(m_Styles);
        copy.m_RenderDetails = new LinkedHashMap<String, RenderDetails>(m_RenderDetails);
        // Sections go through addSection, so each copy's back-reference points at the new report
        // instead of the original.
        copy.m_Sections = new ArrayList<Section>();
        for (Section section : m_Sections) {
            copy.addSection(section.deepCopy());
        }
        copy.m_SequenceSteps = new ArrayList<ISequenceStep>();
        for (ISequenceStep step : m_SequenceSteps) {
            copy.addSequenceStep(step.deepCopy());
        }
    }
}
