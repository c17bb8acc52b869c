/*
 * Models a report element that embeds SVG content: a parsed Document plus three properties
 * (location, image resolution and a dynamic flag) stacked on top of RawElement's property indices.
 * Absolute indices below m_IndexOffset go to the superclass, and indices from m_IndexOffset up map
 * in order to m_Location, m_ImageResolution and m_Dynamic. A null local field means "unset", and
 * reads then fall back to a style-derived default. m_Image and m_LoadError form a transient cache
 * of the rendered image and its load outcome. Changing the location or the document clears that
 * cache.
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
import java.util.Set;

public class SVG extends RawElement implements IBean, PropertyImplementor {
    /**
     * Returns true for the Growable and Shrinkable property paths of RawElement. getPropertyNames
     * removes the same two names, so neither is exposed for this element.
     */
    public static boolean isHidden(String p_PropertyPath) {
        boolean method =
                BeanUtil.methodMatches(p_PropertyPath, "RawElement.Growable");
        if (method) {
            return true;
        }

        method =
                BeanUtil.methodMatches(p_PropertyPath, "RawElement.Shrinkable");
        if (method) {
            return true;
        }

        return false;
    }

    public String getTagName() {
        return "svg";
    }

    public void loaded() {
        super.loaded();

        if (m_Document != null) {
        }
    }

    /**
     * flush releases the image's cached resources before the reference is dropped. The document is
     * only unreferenced here.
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
     * Writes only locally set values, so defaults are not frozen into the element. The dynamic
     * flag is written as "Yes"/"No".
     */
    public void copyAttrs(Element p_Elem) {
        if (m_Location != null) {
            p_Elem.setAttribute("location", m_Location);
        }

        if (m_ImageResolution != null) {
            p_Elem.setAttribute("image-resolution", m_ImageResolution.toString());
        }

        if (m_Dynamic != null) {
            p_Elem.setAttribute("dynamic", (m_Dynamic.booleanValue() ? "Yes"
                    : "No"));
        }

        // Unlike the other attributes, load-error is written on every call, even when it is false.
        p_Elem.setAttribute("load-error", (m_LoadError ? "Yes" : "No"));

        super.copyAttrs(p_Elem);
    }

    /**
     * The cached image and load-error flag are shared with the copy by reference, so the copy does
     * not need to render again.
     */
    public Object shallowCopy() throws InstantiationException,
            IllegalAccessException {
        SVG element = (SVG) super.shallowCopy();
        element.m_Image = m_Image;
        element.m_LoadError = m_LoadError;

        return element;
    }

    public Document getDocument() {
        return m_Document;
    }

    /**
     * A new document invalidates any image rendered from the old one, so the cache and error flag
     * are reset.
     */
    public void setDocument(Document p_Document) {
        m_Document = p_Document;
        m_Image = null;
        m_LoadError = false;
    }

    public java.awt.Image getImage() {
        return m_Image;
    }

    public void setImage(java.awt.Image p_Image) {
        m_Image = p_Image;
    }

    public boolean isLoadError() {
        return m_LoadError;
    }

    public void setLoadError(boolean p_LoadError) {
        m_LoadError = p_LoadError;
    }

    /**
     * For every absolute index, superclass ones included, a null local value is replaced by the
     * resolved default. isLocalPropertyValue then reports these as set. A property whose default
     * also resolves to null stays null.
     */
    public void cacheProperties() {
        int count = getPropertyCount();

        for (int i = 0; i < count; i++) {
            Object value = getLocalPropertyValue(i);

            if (value == null) {
                setPropertyValue(i, getDefaultPropertyValue(i));
            }
        }
    }

    /**
     * Relative index 0 is the location slot. An unset location falls back to its style default.
     */
    public String getLocation() {
        if (m_Location != null) {
            return m_Location;
        } else {
            return (String) getDefaultPropertyValue((m_IndexOffset + 1) - 1);
        }
    }

    public void setLocation(String p_Value) {
        m_Location = p_Value;

        if (m_Location != null) {
            m_Location = m_Location.trim();
        }

        // The cached image and error belonged to the previous location, so they are cleared to
        // force a fresh load.
        m_Image = null;
        m_LoadError = false;
    }

    /**
     * Relative index 1 is the resolution slot. The local value takes priority over the default.
     */
    public int getImageResolution() {
        Integer res = m_ImageResolution;

        if (res == null) {
            res = (Integer) getDefaultPropertyValue((m_IndexOffset + 2) - 1);
        }

        return res.intValue();
    }

    /**
     * Negative values are clamped, so -5 is stored as 0.
     */
    public void setImageResolution(int value) {
        if (value < 0) {
            value = 0;
        }

        m_ImageResolution = value;
    }

    /**
     * A null value is kept as null, which unsets the local value so the default applies again. A
     * negative value is clamped to 0.
     */
    public void setImageResolution(Integer value) {
        if (value != null && value.intValue() < 0) {
            value = 0;
        }

        m_ImageResolution = value;
    }

    public boolean isDynamic() {
        Boolean value = m_Dynamic;

        if (value == null) {
            value = (Boolean) getDefaultPropertyValue((m_IndexOffset + 3) - 1);
        }

        return value.booleanValue();
    }

    public void setDynamic(boolean value) {
        m_Dynamic = value;
    }

    public void setDynamic(Boolean value) {
        m_Dynamic = value;
    }

    /**
     * SVG's own names are added before the superclass's, and then the two names hidden by isHidden
     * are removed.
     */
    public void getPropertyNames(Set<Name> p_Set) {
        p_Set.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(p_Set);
        p_Set.remove(Name.apply("RawElement.Growable", ""));
        p_Set.remove(Name.apply("RawElement.Shrinkable", ""));
    }

    /**
     * The total count is the superclass count plus three. Valid absolute indices therefore run
     * from 0 to m_IndexOffset + 2.
     */
    public int getPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * A local name maps to its position plus the offset. For example, if m_IndexOffset were 10,
     * "SVG.Dynamic" (position 2) would give 12. Unknown names go to the superclass.
     */
    public int getPropertyIndex(String name) {
        int idx = BeanUtil.indexOf(name, m_PropertyNameStrings);

        if (idx < 0) {
            return super.getPropertyIndex(name);
        } else {
            return idx + m_IndexOffset;
        }
    }

    /**
     * A Property for an SVG name is bound to this element and its absolute index.
     */
    public Property getProperty(Name p_Name) {
        int idx = BeanUtil.indexOf(p_Name.getName(), m_PropertyNameStrings);

        if (idx < 0) {
            return super.getProperty(p_Name);
        } else {
            idx += m_IndexOffset;

            return new Property(this, idx);
        }
    }

    /**
     * Indices at or above the offset are turned into positions in the local arrays.
     */
    public Name getPropertyName(int idx) {
        if (idx < m_IndexOffset) {
            return super.getPropertyName(idx);
        }

        return m_PropertyNames[idx - m_IndexOffset];
    }

    public com.alvator.property.PropertyType getPropertyType(int idx) {
        if (idx < m_IndexOffset) {
            return super.getPropertyType(idx);
        }

        return m_PropertyTypes[idx -
                m_IndexOffset];
    }

    /**
     * Absolute indices below the offset go to the superclass. Higher indices are reduced to a
     * relative index, from 0 to 2, before the switch.
     */
    public void setPropertyValue(int p_Index, Object value) {
        if (p_Index < m_IndexOffset) {
            super.setPropertyValue(p_Index, value);
        } else {
            try {
                p_Index -= m_IndexOffset;

                switch (p_Index) {
                case 0:
                    // Setting the location here mirrors setLocation: the value is trimmed and the
                    // image cache is reset.
                    m_Location = (String) value;

                    if (m_Location != null) {
                        m_Location = m_Location.trim();
                    }

                    m_Image = null;
                    m_LoadError = false;

                    break;

                case 1:
                    // Routing through setImageResolution applies the same clamping of negatives to
                    // 0.
                    setImageResolution((Integer) value);

                    break;

                case 2:
                    m_Dynamic = (Boolean) value;

                    break;

                default:
                    throw new IllegalArgumentException("No such property index: " +
                            p_Index + " in " + getClass());
                }
            } catch (Exception ex) {
                // Any failure, including a bad cast, is rethrown with the relative index; a null
                // value is reported without a class.
                throw new IllegalArgumentException("Error setting " +
                        p_Index + " with " + value + "(" + (value == null ? null : value.getClass()) +
                        ") : " + ex);
            }
        }
    }

    /**
     * Resolves an SVG property name to its absolute index and reads it through the index-based
     * lookup. Other names are answered by the superclass.
     */
    public Object getPropertyValue(Name p_PropertyName) {
        int idx = BeanUtil.indexOf(p_PropertyName.getName(),
                m_PropertyNameStrings);

        if (idx < 0) {
            return super.getPropertyValue(p_PropertyName);
        } else {
            return getPropertyValue(m_IndexOffset + idx);
        }
    }

    public boolean isLocalPropertyValue(int idx) {
        return getLocalPropertyValue(idx) != null;
    }

    /**
     * Returns the raw field with no default applied. This lets callers tell "unset" (null) from an
     * explicit value.
     */
    protected Object getLocalPropertyValue(int idx) {
        if (idx < m_IndexOffset) {
            return super.getLocalPropertyValue(idx);
        }

        switch (idx - m_IndexOffset) {
        case 0:
            return m_Location;

        case 1:
            return m_ImageResolution;

        case 2:
            return m_Dynamic;

        default:
            throw new IllegalArgumentException("No such property index " +
                    idx + " in " + getClass());
        }
    }

    /**
     * Resolves a default in four steps, each tried only while the value is still null. The steps
     * are: this element's own style, then the parent's value if StyleManager marks the property as
     * inherited, then the resource provider's default style, then DefaultStyle.current().
     */
    protected Object getDefaultPropertyValue(int idx) {
        if (idx < m_IndexOffset) {
            return super.getDefaultPropertyValue(idx);
        }

        Object defValue = null;
        Name propertyName = m_PropertyNames[idx - m_IndexOffset];

        if (m_Style != null) {
            defValue = m_Style.getValue(propertyName);
        }

        // Inheritance is consulted only for properties flagged as inherited, and only when a
        // parent styled element exists.
        if ((defValue == null) && StyleManager.isInherited(propertyName)) {
            IStyledElement parent = getParentStyledElement();

            if (parent != null) {
                defValue = parent.getPropertyValue(propertyName);
            }
        }

        if (defValue == null) {
            IResourceProvider ip = getResourceProvider();

            if (ip != null) {
                IStyle defStyle = ip.getStyle(getDefaultStyle());

                if (defStyle != null) {
                    defValue = defStyle.getValue(propertyName);
                }
            }
        }

        if (defValue == null) {
            defValue = DefaultStyle.current().getValue(propertyName);
        }

        return defValue;
    }

    /**
     * Holds the parsed SVG content. Deep copies clone it, so the copy can be edited without
     * affecting the source.
     */
    protected Document m_Document;

    protected String m_Location;

    protected Integer m_ImageResolution;

    protected Boolean m_Dynamic;

    /**
     * This field and m_LoadError are transient, so they are rebuilt after deserialization rather
     * than stored.
     */
    protected transient java.awt.Image m_Image;

    protected transient boolean m_LoadError;

    /**
     * Names, types and the relative indices 0 to 2 used in the switches are aligned by position.
     * Reordering one array breaks the others.
     */
    private static String[] m_PropertyNameStrings = { "SVG.Location".intern(),
            "Common.ImageResolution".intern(), "SVG.Dynamic".intern() };

    private static String[] m_PropertyTypeStrings = { "FilePath" ,"Integer", "Boolean" };

    private static int m_IndexOffset;

    private static Name[] m_PropertyNames;

    private static com.alvator.property.PropertyType[] m_PropertyTypes;

    static {
        try {
            // The offset is RawElement's static property count, so SVG indices start right after
            // the superclass's.
            m_IndexOffset = RawElement.getStaticPropertyCount();

            int count = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[count];
            m_PropertyTypes = new com.alvator.property.PropertyType[count];

            for (int i = 0; i < count; i++) {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        } catch (Throwable ex) {
            // If initialization fails, the failure is logged rather than thrown, which leaves the
            // name and type arrays partly or entirely unfilled.
            logError("Error in property initialization", ex);
        }
    }

    /**
     * SVGSAXOut uses this offset to address the three local slots.
     */
    public static int getIndexOffset() {
        return m_IndexOffset;
    }

    public SVG() {
    }

    @Override
    public SVG deepCopy() {
        SVG dst = new SVG();
        copyInto(dst);
        return dst;
    }

    /**
     * The superclass state is copied first. Then the local fields are copied, with the image
     * shared by reference and the document cloned.
     */
    protected void copyInto(SVG dst) {
        super.copyInto(dst);
        dst.m_Location = m_Location;
        dst.m_ImageResolution = m_ImageResolution;
        dst.m_Dynamic = m_Dynamic;
        dst.m_Image = m_Image;
        dst.m_LoadError = m_LoadError;

        if (m_Document != null) {
            dst.m_Document = (Document) m_Document.clone();
        }
    }
}
