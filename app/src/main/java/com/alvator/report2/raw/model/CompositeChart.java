/*
 * Represents a composite chart element of the raw report model. It holds six style-backed
 * properties (locale, URL, URL description, URL target, image resolution and preview), plus a
 * chart URL, an embedded JDOM document and transient rendering caches. Properties are addressed by
 * index after the base element's properties: indices below the offset go to RawElement, and the
 * rest map onto parallel name and type arrays built in the static block. Getters return the
 * locally set value or fall back to getDefaultPropertyValue, which searches several style sources
 * in turn. copyAttrs, shallowCopy and deepCopy carry these fields over to XML elements and to
 * copies.
 */
package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Document;
import com.alvator.property.DefaultStyle;
import com.alvator.property.IStyle;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.report2.raw.StyleManager;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.Locale;
import java.util.Set;

public class CompositeChart extends RawElement
    implements IBean, PropertyImplementor
{
    /**
     * The same name is the default tag of CompositeChartSAX and the tag written by
     * CompositeChartSAXOut.
     */
    public String getTagName() {
        return "composite-chart";
    }

    /**
     * Returns true only for the base Growable and Shrinkable properties, the same two names that
     * getPropertyNames strips from this element's set.
     */
    public static boolean isHidden(String name) {
        if (BeanUtil.methodMatches(
            name, "RawElement.Growable")) {
            return true;
        }
        if (BeanUtil.methodMatches(
            name, "RawElement.Shrinkable")) {
            return true;
        }
        return false;
    }

    /**
     * Embedded JDOM document, read from the "document" child by CompositeChartSAX and written back
     * by CompositeChartSAXOut; replacing it through setDocument drops the cached image.
     */
    protected Document m_Document;
    /**
     * Chart URL kept outside the indexed property table, so it has no style default and is carried
     * by hand in copyAttrs, shallowCopy, copyInto and both SAX classes.
     */
    protected String m_ChartURL;

    public void loaded() {
      super.loaded();
      if (m_Document != null) {
      }
    }

    /**
     * Flushes the cached AWT image to release its resources, then drops the image and document
     * references; the cached composite chart model is left in place.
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
     * Writes only locally set values as attributes, so style defaults are not materialized;
     * preview is written as "Yes" or "No", the spelling CompositeChartSAX parses back. Own
     * attributes are set before the base class adds its own.
     */
    public void copyAttrs(com.alvator.jdom.Element element) {
        if (m_Locale != null) {
            element.setAttribute("locale", m_Locale.toString());
        }
        if (m_URL != null) {
            element.setAttribute("url", m_URL);
        }
        if (m_URLDescription != null) {
            element.setAttribute("url-description",
                                 m_URLDescription);
        }
        if (m_URLTarget != null) {
            element.setAttribute("url-target", m_URLTarget);
        }
        if (m_ImageResolution != null) {
            element.setAttribute("image-resolution",
                                 m_ImageResolution.toString());
        }
        if (m_Preview != null) {
            element.setAttribute("preview",
                                 m_Preview.booleanValue() ? "Yes" : "No");
        }
        if(m_ChartURL != null) {
          element.setAttribute("chart-url", m_ChartURL);
        }
        super.copyAttrs(element);
    }

    /**
     * Transient rendering caches, not part of the written form; copies made here receive the same
     * references, so several elements can share one image and one chart model.
     */
    protected transient java.awt.Image m_Image;
    protected transient com.alvator.chart2.model.CompositeChart m_CachedCompositeChart;

    public Object shallowCopy()
        throws InstantiationException, IllegalAccessException
    {
        // The copy shares this element's chart URL string, image and cached chart objects rather
        // than getting new instances.
        CompositeChart retObject = (CompositeChart) super.shallowCopy();
        retObject.m_ChartURL = this.m_ChartURL;
        retObject.m_Image = m_Image;
        retObject.m_CachedCompositeChart = m_CachedCompositeChart;
        return retObject;
    }

    /**
     * Clears only the image; the cached composite chart model is kept.
     */
    protected void invalidateImageCache() {
        m_Image = null;
    }

    public com.alvator.jdom.Document getDocument() {
        return m_Document;
    }

    public void setDocument(com.alvator.jdom.Document document) {
        m_Document = document;
        // A new document makes the previously rendered image stale, so the image is dropped; the
        // cached chart model is not touched.
        m_Image = null;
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

    public com.alvator.chart2.model.CompositeChart getCachedCompositeChart() {
        return m_CachedCompositeChart;
    }

    public void setCachedCompositeChart(com.alvator.chart2.model.CompositeChart cached_composite_chart) {
        m_CachedCompositeChart = cached_composite_chart;
    }

    /**
     * Fills every property, base ones included, that has no local value with its resolved default,
     * so later reads no longer follow changes in styles or parents. Properties whose default also
     * resolves to null stay unset.
     */
    public void cacheProperties() {
        for (int i = 0, n = getPropertyCount(); i < n; ++i) {
            if (getLocalPropertyValue(i) == null) {
                setPropertyValue(i, getDefaultPropertyValue(i));
            }
        }
    }

    /**
     * The locale of the element.
     */
    protected Locale m_Locale;

    public Locale getLocale() {
        if (m_Locale != null) {
            return m_Locale;
        }
        // Locale is the first own property, at index m_IndexOffset; the "+ n - 1" pattern in each
        // getter maps a 1-based position to its index, e.g. with an offset of 10 the URL is at 11
        // and preview at 15.
        return (Locale) getDefaultPropertyValue(m_IndexOffset + 1 - 1);
    }

    public void setLocale(Locale locale)
    {
        m_Locale = locale;
    }

    /**
     * The URL of the element.
     */
    protected String m_URL;

    public String getURL()
    {
        if (m_URL != null) {
            return m_URL;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 2 - 1);
    }

    /**
     * Trims surrounding whitespace, as setPropertyValue does for the same index; null clears the
     * local value so getURL falls back to the default.
     */
    public void setURL(String url)
    {
        m_URL = url;
        if (m_URL != null) {
             m_URL = m_URL.trim();
        }
    }

    /**
     * The description of the URL.
     */
    protected String m_URLDescription;

    public String getURLDescription()
    {
        if (m_URLDescription != null) {
            return m_URLDescription;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 3 - 1);
    }

    public void setURLDescription(String url_description)
    {
        m_URLDescription = url_description;
    }

    /**
     * The target of the URL.
     */
    protected String m_URLTarget;

    public String getURLTarget()
    {
        if (m_URLTarget != null) {
            return m_URLTarget;
        }
        return (String) getDefaultPropertyValue(m_IndexOffset + 4 - 1);
    }

    public void setURLTarget(String url_target)
    {
        m_URLTarget = url_target;
    }

    /**
     * The resolution of the image.
     */
    protected Integer m_ImageResolution;

    /**
     * Unboxes the local value, or else the resolved default, which is expected to be a non-null
     * Integer.
     */
    public int getImageResolution()
    {
        int imageResolution;
        if (m_ImageResolution != null) {
            imageResolution = m_ImageResolution.intValue();
        } else {
            imageResolution = ((Integer) getDefaultPropertyValue(
                (m_IndexOffset + 5 - 1))).intValue();
        }
        return imageResolution;
    }

    /**
     * Negative resolutions are clamped to zero, e.g. -72 is stored as 0.
     */
    public void setImageResolution(int image_resolution)
    {
        if (image_resolution < 0) {
            image_resolution = 0;
        }
        m_ImageResolution = Integer.valueOf(image_resolution);
    }

    /**
     * Applies the same clamping to a boxed value; null is accepted and clears the local value so
     * the default applies again.
     */
    public void setImageResolution(Integer image_resolution)
    {
        if (image_resolution != null) {
            if (image_resolution.intValue() < 0) {
                image_resolution = Integer.valueOf(0);
            }
        }
        m_ImageResolution = image_resolution;
    }

    /**
     * preview mode
     */
    protected Boolean m_Preview = Boolean.TRUE;

    /**
     * Because m_Preview starts as TRUE, the style default is consulted only after a null has been
     * set through setPreview(Boolean) or setPropertyValue; a new element therefore counts preview
     * as a local value.
     */
    public boolean isPreview()
    {
        boolean preview;
        if (m_Preview != null) {
            preview = m_Preview.booleanValue();
        } else {
            preview = ((Boolean) getDefaultPropertyValue(
                (m_IndexOffset + 6 - 1))).booleanValue();
        }
        return preview;
    }

    public void setPreview(boolean preview)
    {
        m_Preview = Boolean.valueOf(preview);
    }

    public void setPreview(Boolean preview)
    {
        m_Preview = preview;
    }

    /**
     * A set of all the property names.
     *
     * @param set a set of property names.
     */
    public void getPropertyNames(Set<Name> set)
    {
        // Own names are added first and base names after; the two hidden names are removed after
        // the super call so that names added there are stripped as well.
        set.addAll(java.util.Arrays.asList(m_PropertyNames));
        super.getPropertyNames(set);
        set.remove(Name.apply("RawElement.Growable", ""));
        set.remove(Name.apply("RawElement.Shrinkable", ""));
    }

    /**
     * The number of properties in this element.
     *
     * @return the number of properties in this element.
     */
    public int getPropertyCount()
    {
        // The total is the base count plus the six own properties, so valid indices run from 0 to
        // the result minus one.
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Static form of getPropertyCount, giving the same value without an instance.
     */
    public static int getStaticPropertyCount()
    {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * Return the index of the named property.
     *
     * @param name the name of the property.
     * @return the index of the property.
     */
    public int getPropertyIndex(String name)
    {
        // A name found among the own names maps to m_IndexOffset plus its position; any other name
        // is resolved by the base class.
        int i = BeanUtil.indexOf(name, m_PropertyNameStrings);
        if (i < 0) {
            return super.getPropertyIndex(name);
        } else {
            i += m_IndexOffset;
        }
        return i;
    }

    /**
     * Gets a property from a name.
     *
     * @param name the name of the property.
     * @return the property.
     */
    public Property getProperty(Name name)
    {
        int i = BeanUtil.indexOf(
            name.getName(), m_PropertyNameStrings);
        if (i < 0) {
            return super.getProperty(name);
        } else {
            i += m_IndexOffset;
        }
        // Returns a Property bound to this element and the absolute index, not the position within
        // this class.
        return new Property(this, i);
    }

    /**
     * Return the name of the property at the given index.
     *
     * @param index the index of the property.
     */
    public Name getPropertyName(int index)
    {
        // Indices below the offset belong to RawElement; the rest are rebased into the own array,
        // and an index past the last own property raises ArrayIndexOutOfBoundsException.
        if (index < m_IndexOffset) {
            return super.getPropertyName(index);
        }
        return m_PropertyNames[index - m_IndexOffset];
    }

    /**
     * Return the property type of the given property.
     *
     * @param index the index of the property.
     */
    public PropertyType getPropertyType(int index)
    {
        if (index < m_IndexOffset) {
            return super.getPropertyType(index);
        }
        return m_PropertyTypes[index - m_IndexOffset];
    }

    /**
     * Set the property with the given value.
     *
     * @param index the index of the property.
     * @param value the value of the property.
     */
    public void setPropertyValue(int index, Object value)
    {
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
        } else {
            try {
                // The switch rebases index in place, so both error messages report the position
                // within this class, not the absolute index. The case order must match
                // m_PropertyNameStrings and getLocalPropertyValue.
                switch (index -= m_IndexOffset) {
                case 0:
                    m_Locale = (Locale) value;
                    break;
                case 1:
                    // URL values are trimmed here too, matching setURL.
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
                    // Routed through setImageResolution so that negative values are clamped to
                    // zero, just as in the setters.
                    setImageResolution((Integer) value);
                    break;
                case 5:
                    m_Preview = (Boolean) value;
                    break;
                default:
                    throw new IllegalArgumentException(
                        "No such property index: " + index + " in " +
                        this.getClass());
                }
            } catch (Exception e) {
                // Any failure, including a wrong value type or an unknown index, is rethrown as
                // IllegalArgumentException; a null value is reported without a class.
                throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + e);
            }
        }
    }

    /**
     * Get the property value of the given property.
     *
     * @param name the name of the property.
     * @return the property value.
     */
    public Object getPropertyValue(Name name)
    {
        int i = BeanUtil.indexOf(
            name.getName(), m_PropertyNameStrings);
        if (i < 0) {
            return super.getPropertyValue(name);
        } else {
            // Converts to the absolute index before delegating to the index-based lookup.
            return getPropertyValue(m_IndexOffset + i);
        }
    }

    /**
     * Return true if the given property has set. Otherwise return false.
     *
     * @param index the index of the property.
     * @return true if the given property has set. Otherwise false.
     */
    public boolean isLocalPropertyValue(int index)
    {
        return getLocalPropertyValue(index) != null;
    }

    /**
     * Returns only the value stored on this element, never a default; null means unset. Case
     * numbers follow the order of m_PropertyNameStrings.
     */
    protected Object getLocalPropertyValue(int index)
    {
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
        default:
            throw new IllegalArgumentException(
                "No such property index " + index + " in " +
                this.getClass());
        }
    }

    /**
     * Resolves a default in four steps, stopping at the first non-null value: this element's own
     * style, then the parent styled element's value if StyleManager marks the name as inherited,
     * then the resource provider's style named by getDefaultStyle, and finally
     * DefaultStyle.current(). It returns null when none of them supplies a value.
     */
    protected Object getDefaultPropertyValue(int index)
    {
        if (index < m_IndexOffset) {
            return super.getDefaultPropertyValue(index);
        }
        Object defaultValue = null;
        Name name = m_PropertyNames[index - m_IndexOffset];
        if (m_Style != null) {
            defaultValue = m_Style.getValue(name);
        }
        if (defaultValue == null) {
            if (StyleManager.isInherited(name)) {
                IStyledElement styled_element = getParentStyledElement();
                if (styled_element != null) {
                    defaultValue = styled_element.getPropertyValue(name);
                }
            }
        }
        if (defaultValue == null) {
            IResourceProvider resourceProvider = getResourceProvider();
            if (resourceProvider != null) {
                IStyle style = resourceProvider.getStyle(getDefaultStyle());
                if (style != null) {
                    defaultValue = style.getValue(name);
                }
            }
        }
        if (defaultValue == null) {
            defaultValue = DefaultStyle.current().getValue(name);
        }
        return defaultValue;
    }

    /**
     * A list of property names for the CompositeChart class.
     */
    private static String[] m_PropertyNameStrings = {
        "Common.Locale".intern(),
        "Common.URL".intern(),
        "Common.URLDescription".intern(),
        "Common.URLTarget".intern(),
        "Common.ImageResolution".intern(),
        "Common.Preview".intern(),
    };

    /**
     * A list of property types for the CompositeChart class.
     */
    private static String[] m_PropertyTypeStrings = {
        "Locale",
        "String",
        "String",
        "Choice.URLTarget",
        "Integer",
        "Boolean",
    };

    /**
     * Number of base class properties, set in the static block; own property i has absolute index
     * m_IndexOffset + i.
     */
    private static int m_IndexOffset;

    /**
     * Name and type objects built in parallel with m_PropertyNameStrings and
     * m_PropertyTypeStrings; all four arrays share one order.
     */
    private static Name[] m_PropertyNames;

    private static PropertyType[] m_PropertyTypes;

    static {
        try {
            // Own indices start right after the base ones, so the offset is taken from RawElement
            // before the arrays are filled.
            m_IndexOffset = RawElement.getStaticPropertyCount();
             int numProperties = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[numProperties];
            m_PropertyTypes = new PropertyType[numProperties];
            for (int i = 0; i < numProperties; ++i) {
                m_PropertyNames[i] = BeanUtil.getName(
                    m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(
                    m_PropertyTypeStrings[i]);
            }
        } catch(Throwable t) {
            // Failures are logged rather than rethrown, so the class still loads, possibly with
            // arrays left partly filled or null.
            logError("Error in property initialization", t);
        }
    }


    /**
     * Return the index offset of the first property declared in the
     * <code>CompositeChart</code> class (i.e. the number of properties declared
     * in the base class).
     *
     * @return the index offset.
     */
    public static int getIndexOffset()
    {
        return m_IndexOffset;
    }

    /**
     * Builds a fresh element and copies state into it through copyInto.
     */
    public CompositeChart deepCopy()
    {
        CompositeChart newCompositeChart = new CompositeChart();
        copyInto(newCompositeChart);
        return newCompositeChart;
    }

    protected void copyInto(CompositeChart newCompositeChart)
    {
        super.copyInto(newCompositeChart);

        newCompositeChart.m_Locale = m_Locale;
        newCompositeChart.m_URL = m_URL;
        newCompositeChart.m_URLDescription = m_URLDescription;
        newCompositeChart.m_URLTarget = m_URLTarget;
        newCompositeChart.m_ImageResolution = m_ImageResolution;
        newCompositeChart.m_Preview = m_Preview;
        newCompositeChart.m_ChartURL = m_ChartURL;
        newCompositeChart.m_Image = m_Image;
        newCompositeChart.m_CachedCompositeChart = m_CachedCompositeChart;

        // Only the document is cloned, so edits to the copy's document do not reach this one,
        // while the image and cached chart stay shared.
        if (m_Document != null) {
            newCompositeChart.m_Document =
                (com.alvator.jdom.Document) m_Document.clone();
        }
    }

}
