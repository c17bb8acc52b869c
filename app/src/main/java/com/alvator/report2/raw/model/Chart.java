/*
 * Models a report chart element. It holds six own style-backed properties (locale, link URL, link
 * description, link target, image resolution and preview), plus the data source, data range and
 * chart definition URL, an embedded XML document, and transient caches for a rendered image and a
 * chart definition. A null property field means unset, and the getter then falls back through
 * getDefaultPropertyValue's chain of styles. Property indices below m_IndexOffset are handed to
 * RawElement, so the index-based accessors and the named getters reach the same fields. copyAttrs,
 * ChartSAX and ChartSAXOut all use the same attribute names.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Document;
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
import java.util.Locale;
import java.util.Set;

/**
 * Property indices hold RawElement's properties first, then this class's six at m_IndexOffset
 * through m_IndexOffset + 5, in the order of m_PropertyNameStrings.
 */
public class Chart extends RawElement implements IBean, PropertyImplementor {
    /**
     * Starts as "Group", but ChartSAX.initAttributes always overwrites it with the datarange
     * attribute, so a parsed chart without that attribute ends up with null here.
     */
    protected String m_DataRange = "Group";

    //the location (URL) of the chart definition file
    protected String m_ChartURL;

    //cached image
    protected transient java.awt.Image m_Image;

    //cached chart definition
    //note that this will also have to be passed to all shallow copies
    protected transient com.alvator.chart2.model.Chart m_CachedChart;

    /**
     * Filled from a nested "document" element when parsing; deepCopy gives the copy its own clone
     * of it.
     */
    protected Document m_Document;
    /**
     * In these property fields, null means unset: the getters then fall back to
     * getDefaultPropertyValue, and serialization skips the value.
     */
    protected Locale m_Locale;
    protected String m_URL;
    protected String m_URLDescription;
    protected String m_URLTarget;
    protected Integer m_ImageResolution;
    protected Boolean m_Preview;
    protected String m_DataSource;

    /**
     * Reports RawElement's Growable and Shrinkable properties as hidden, the same two names that
     * getPropertyNames removes; any other name gives false.
     */
    public static boolean isHidden(String property) {
      if (BeanUtil.methodMatches(property, "RawElement.Growable")) {
        return true;
      } else if (BeanUtil.methodMatches(property, "RawElement.Shrinkable")) {
        return true;
      }
      return false;
    }

    public Chart() {
        super();
        // Starting with TRUE makes a new chart count preview as set locally. isPreview then
        // ignores styles, cacheProperties leaves it alone, and ChartSAXOut writes preview="Yes"
        // unless it is later set to null.
        m_Preview = Boolean.TRUE;
    }

    public String getTagName() {
        return "chart";
    }

    public void loaded() {
        super.loaded();
        if (m_Document != null) {
        }
    }

    /**
     * Flushes the cached image so its resources are released before the reference is dropped, then
     * drops the document.
     */
    public void dispose() {
        if (m_Image != null) {
            m_Image.flush();
            m_Image = null;
        }
        if (m_Document != null) {
            m_Document = null;
        }
    }

    /**
     * Writes each non-null field as an attribute, with preview as "Yes" or "No", then lets
     * RawElement add its own. It reads fields rather than getters, so values that come only from
     * styles are not written.
     */
    public void copyAttrs(Element element) {
        if (m_Locale != null) {
            element.setAttribute("locale", m_Locale.toString());
        }
        if (m_URL != null) {
            element.setAttribute("url", m_URL);
        }
        if (m_URLDescription != null) {
            element.setAttribute("url-description", m_URLDescription);
        }
        if (m_URLTarget != null) {
            element.setAttribute("url-target", m_URLTarget);
        }
        if (m_ImageResolution != null) {
            element.setAttribute("image-resolution", m_ImageResolution.toString());
        }
        if (m_Preview != null) {
            element.setAttribute("preview", m_Preview.booleanValue() ? "Yes" : "No");
        }
        if (m_DataSource != null) {
            element.setAttribute("datasource", m_DataSource);
        }
        if (m_DataRange != null) {
            element.setAttribute("datarange", m_DataRange);
        }
        if (m_ChartURL != null) {
            element.setAttribute("chart-url", m_ChartURL);
        }

        super.copyAttrs(element);
    }

    /**
     * The copy shares the cached image and chart definition by reference with this chart, so both
     * use the same cache until one of them replaces it.
     */
    public Object shallowCopy() throws InstantiationException, IllegalAccessException {
        Chart chart = (Chart)super.shallowCopy();
        chart.m_DataSource = m_DataSource;
        chart.m_DataRange = m_DataRange;
        chart.m_ChartURL = m_ChartURL;
        chart.m_Image = m_Image;
        chart.m_CachedChart = m_CachedChart;
        return chart;
    }

    /**
     * Only the rendered image is dropped; m_CachedChart keeps its value.
     */
    protected void invalidateImageCache() {
      m_Image = null;
    }

    public Document getDocument() {
      return m_Document;
    }

    /**
     * A new document makes the old rendered image stale, so the image is cleared; m_CachedChart is
     * not touched here.
     */
    public void setDocument(Document document) {
      m_Document = document;

      //invalidate the image contents on any change
      m_Image = null;
    }

    public String getDataSource() {
        return m_DataSource;
    }

    public void setDataSource(String source) {
        m_DataSource = source;
    }

    public String getDataRange() {
      return m_DataRange;
    }

    public void setDataRange(String dataRange) {
      m_DataRange = dataRange;
    }

    public String getChartURL() {
      return m_ChartURL;
    }

    public void setChartURL(String chartURL) {
      m_ChartURL = chartURL;
    }

    public java.awt.Image getImage() {
      return m_Image;
    }

    public void setImage(java.awt.Image image) {
      m_Image = image;
    }

    public com.alvator.chart2.model.Chart getCachedChart() {
      return m_CachedChart;
    }

    public void setCachedChart(com.alvator.chart2.model.Chart chart) {
      m_CachedChart = chart;
    }

    /**
     * Indices run from 0, so RawElement's properties are filled too. A default that is itself null
     * leaves the property unset, and it keeps falling back to the style chain.
     */
    public void cacheProperties() {
        // fill all unset local properties with default values
        int len = getPropertyCount();
        for (int i = 0; i < len; i++) {
            if (getLocalPropertyValue(i) == null) {
                setPropertyValue(i, getDefaultPropertyValue(i));
            }
        }
    }

    /**
     * get the value of property Locale
     * @return value of property Locale
     * @see setLocale(Locale)
     */
    public Locale getLocale() {
        if (m_Locale != null) {
            return (m_Locale);
        }
        // Own property k sits at m_IndexOffset + k - 1, so Locale, the first, is read at
        // m_IndexOffset itself; for example, an offset of 10 gives index 10.
        return (Locale) getDefaultPropertyValue(m_IndexOffset + 1 - 1);
    }

    /**
     * set the value of property Locale
     * @param locale new value of property Locale
     * @see getLocale()
     */
    public void setLocale(Locale locale) {
        m_Locale = locale;
    }
    /**
     * get the value of property URL
     * @return value of property URL
     * @see setURL(String)
     */
    public String getURL() {
        if (m_URL != null) {
            return (m_URL);
        }
        // URL is own property 2, so its default is read at m_IndexOffset + 1.
        return (String) getDefaultPropertyValue(m_IndexOffset + 2 - 1);
    }

    /**
     * set the value of property URL
     * @param url new value of property URL
     * @see getURL()
     */
    public void setURL(String url) {
        m_URL = url;
        if (m_URL != null) {
            // Surrounding whitespace is removed, so "  a  " is stored as "a". setPropertyValue
            // trims the same way; a null stays null and unsets the property.
            m_URL = m_URL.trim();
        }
    }
    /**
     * get the value of property URLDescription
     * @return value of property URLDescription
     * @see setURLDescription(String)
     */
    public String getURLDescription() {
        if (m_URLDescription != null) {
            return (m_URLDescription);
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 3 - 1);
    }

    /**
     * set the value of property URLDescription
     * @param urlDescription new value of property URLDescription
     * @see getURLDescription()
     */
    public void setURLDescription(String urlDescription) {
        m_URLDescription = urlDescription;
    }
    /**
     * get the value of property URLTarget
     * @return value of property URLTarget
     * @see setURLTarget(String)
     */
    public String getURLTarget() {
        if (m_URLTarget != null) {
            return (m_URLTarget);
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 4 - 1);
    }

    /**
     * set the value of property URLTarget
     * @param urlTarget new value of property URLTarget
     * @see getURLTarget()
     */
    public void setURLTarget(String urlTarget) {
        m_URLTarget = urlTarget;
    }
    /**
     * get the value of property ImageResolution
     * @return value of property ImageResolution
     * @see setImageResolution(int)
     */
    public int getImageResolution() {
        Integer val = m_ImageResolution;
        if (val == null) {
            val = (Integer) getDefaultPropertyValue(m_IndexOffset + 5 - 1);
        }
        // Unboxes the local value if one is set; otherwise it unboxes the style default for own
        // property 5.
        return val.intValue();
    }

    /**
     * set the value of property ImageResolution
     * @param imageResolution new value of property ImageResolution
     * @see getImageResolution()
     */
    public void setImageResolution(int imageResolution) {
        // Negative input is clamped, so -5 is stored as 0; 0 and above are stored unchanged.
        if (imageResolution < 0) {
            imageResolution = 0;
        }
        m_ImageResolution = new Integer(imageResolution);
    }

    /**
     * set the value of property ImageResolution
     * @param imageResolution new value of property ImageResolution
     * @see getImageResolution()
     */
    public void setImageResolution(Integer imageResolution) {
        // A null value is kept and unsets the property; negatives become 0 as in the int overload.
        // setPropertyValue routes its ImageResolution case through this method so that case is
        // clamped too.
        if (imageResolution != null && imageResolution.intValue() < 0) {
            imageResolution = new Integer(0);
        }
        m_ImageResolution = imageResolution;
    }
    /**
     * get the value of property Preview
     * @return value of property Preview
     * @see setPreview(boolean)
     */
    public boolean isPreview() {
        Boolean val = m_Preview;
        if (val == null) {
            val = (Boolean) getDefaultPropertyValue(m_IndexOffset + 6 - 1);
        }
        return val.booleanValue();
    }

    /**
     * set the value of property Preview
     * @param preview new value of property Preview
     * @see isPreview()
     */
    public void setPreview(boolean preview) {
        m_Preview = new Boolean(preview);
    }

    /**
     * set the value of property Preview
     * @param preview new value of property Preview
     * @see isPreview()
     */
    public void setPreview(Boolean preview) {
        // Passing null unsets preview, so isPreview falls back to the style chain instead of the
        // constructor's TRUE.
        m_Preview = preview;
    }

    /**
     * Adds this class's names, then RawElement's, then removes Growable and Shrinkable. The
     * removal has to follow the super call, because that call is what adds those two names.
     */
    public void getPropertyNames(Set<Name> result) {
        result.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(result);

        //fix hidden
        result.remove(Name.apply("RawElement.Growable", ""));
        result.remove(Name.apply("RawElement.Shrinkable", ""));
    }

    /**
     * Counts RawElement's properties plus the six own ones; for example, an offset of 10 gives 16.
     */
    public int getPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Searches this class's names first. A match at position 1 (Common.URL) maps to m_IndexOffset
     * + 1; a name not found here is resolved by RawElement.
     */
    public int getPropertyIndex(String propertyName) {
        int index = BeanUtil.indexOf(propertyName, m_PropertyNameStrings);
        if (index < 0) {
            return super.getPropertyIndex(propertyName);
        }
        return (index + m_IndexOffset);
    }

    /**
     * The returned Property is bound to this chart and to the absolute index, so it reads and
     * writes through the index-based accessors.
     */
    public Property getProperty(Name name) {
        int pos = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (pos < 0) {
            return super.getProperty(name);
        }
        int index = pos + m_IndexOffset;
        return new Property(this, index);
    }

    /**
     * Indices at or above m_IndexOffset are shifted back into the local arrays; an index past the
     * sixth own property throws ArrayIndexOutOfBoundsException.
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
     * A value of the wrong type fails the cast and is rethrown as IllegalArgumentException; a null
     * value in that message is reported without a class.
     */
    public void setPropertyValue(int index, Object value) {
        // Indices below the offset go to RawElement unchanged. Own indices are shifted to 0–5
        // before the switch, so the message built in the catch shows the shifted index, and the
        // default case's exception is wrapped a second time.
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
            return;
        }

        try {
            index -= m_IndexOffset;
            switch (index) {
                case 0:
                    m_Locale = (Locale) value;
                    break;
                case 1:
                    m_URL = (String) value;
                    if (m_URL != null) {
                        m_URL = m_URL.trim();
                    }
                    break;
                case 2:
                    m_URLDescription = (String) value;
                    break;
                case 3:
                    m_URLTarget = (String) value;
                    break;
                case 4:
                    setImageResolution((Integer)value);
                    break;
                case 5:
                    m_Preview = (Boolean) value;
                    break;
                default:
                    throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + e);
        }
    }

    /**
     * An own name is turned into an absolute index and looked up by index; any other name is
     * resolved by RawElement.
     */
    public Object getPropertyValue(Name name) {
        int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
        if (index < 0) {
            return super.getPropertyValue(name);
        }
        return getPropertyValue(index + m_IndexOffset);
    }

    /**
     * True only when a value is stored on this element; a value that comes from a style does not
     * count.
     */
    public boolean isLocalPropertyValue(int index) {
        return (getLocalPropertyValue(index) != null);
    }

    /**
     * Returns the raw field, null when unset. ChartSAXOut, in the same package, calls this rather
     * than the getters, so only explicit values are serialized.
     */
    protected Object getLocalPropertyValue(int index) {
        if (index < m_IndexOffset) {
            return super.getLocalPropertyValue(index);
        }
        switch (index - m_IndexOffset) {
            case 0:
                return m_Locale;
            case 1:
                return m_URL;
            case 2:
                return m_URLDescription;
            case 3:
                return m_URLTarget;
            case 4:
                return m_ImageResolution;
            case 5:
                return m_Preview;
        }
        // Reached for own indices beyond the sixth property.
        throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
    }

    /**
     * Resolves an unset property in order: the element's private style, the parent styled element
     * (only for properties StyleManager marks as inherited), the style named by getDefaultStyle
     * from the resource provider, and finally DefaultStyle.current(). The first non-null value
     * wins, and the result is null if none of them has a value.
     */
    protected Object getDefaultPropertyValue(int index) {
        if (index < m_IndexOffset) {
            return super.getDefaultPropertyValue(index);
        }

        Object defValue = null;
        Name name = m_PropertyNames[index - m_IndexOffset];
        if (m_Style != null) {
            // get value from private style
            defValue = m_Style.getValue(name);
        }
        // A property that is not inherited skips the parent, so a parent's value reaches this
        // chart only when StyleManager reports the name as inherited.
        if (defValue == null &&
            StyleManager.isInherited(name)) {
            IStyledElement parentElement = getParentStyledElement();
            if (parentElement != null) {
                // get value from parent styled element
                defValue = parentElement.getPropertyValue(name);
            }
        }
        if (defValue == null) {
            // get value from current root style
            IResourceProvider resourceProvider = getResourceProvider();
            if (resourceProvider != null) {
                IStyle currentStyle = resourceProvider.getStyle(getDefaultStyle());
                if (currentStyle != null) {
                    defValue = currentStyle.getValue(name);
                }
            }
        }
        if (defValue == null) {
            // get value from DefaultStyle
            defValue = DefaultStyle.current().getValue(name);
        }
        return defValue;
    }

    /**
     * This order fixes each property's offset from m_IndexOffset. It must match
     * m_PropertyTypeStrings and the switch cases in setPropertyValue and getLocalPropertyValue.
     */
    private static String[] m_PropertyNameStrings = new String[] {
        "Common.Locale".intern(),
        "Common.URL".intern(),
        "Common.URLDescription".intern(),
        "Common.URLTarget".intern(),
        "Common.ImageResolution".intern(),
        "Common.Preview".intern()
    };

    private static String[] m_PropertyTypeStrings = new String[] {
        "Locale",
        "String",
        "String",
        "Choice.URLTarget",
        "Integer",
        "Boolean"
    };

    /**
     * The number of RawElement properties, set once in the static block; every own index is
     * relative to it.
     */
    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;
    static    {
        // Failures are logged rather than thrown, so the class still loads even if a name or type
        // cannot be resolved.
        try {
            m_IndexOffset = RawElement.getStaticPropertyCount();
            int len = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[len];
            m_PropertyTypes = new PropertyType[len];
            for (int i = 0; i < len; i++) {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch (Throwable e) {
            logError("Error in property initialization", e);
        }
    }

    public static int getIndexOffset() {
        return m_IndexOffset;
    }

    /**
     * The constructor's TRUE preview is replaced by this chart's value inside copyInto.
     */
    public Chart deepCopy() {
        Chart chart = new Chart();
        copyInto(chart);
        return chart;
    }

    /**
     * Plain fields and both caches are shared by reference, while the document is cloned so that
     * editing the copy's XML leaves this chart's document unchanged.
     */
    protected void copyInto(Chart chart) {
        super.copyInto(chart);
        chart.m_Locale = m_Locale;
        chart.m_URL = m_URL;
        chart.m_URLDescription = m_URLDescription;
        chart.m_URLTarget = m_URLTarget;
        chart.m_ImageResolution = m_ImageResolution;
        chart.m_Preview = m_Preview;
        chart.m_DataSource = m_DataSource;
        chart.m_DataRange = m_DataRange;
        chart.m_ChartURL = m_ChartURL;
        chart.m_Image = m_Image;
        chart.m_CachedChart = m_CachedChart;
        if (m_Document != null) {
            chart.m_Document = (Document)m_Document.clone();
        }
    }
}
