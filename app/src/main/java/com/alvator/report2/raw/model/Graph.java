/*
 * Graph is a report element that holds six graph properties (control source, layout, size mode,
 * URL, URL description and URL target) in fields. Callers reach them through typed getters and
 * setters or through the index-based property methods it shares with RawElement. A getter returns
 * the local field when it is set and otherwise resolves the value through the style chain in
 * getDefaultPropertyValue. The static name and type arrays, built once in the static block, fix
 * each property's position, and the offset taken from RawElement places Graph's indices after the
 * superclass's. copyAttrs writes only locally set values, shallowCopy shares the control source,
 * and deepCopy copies it.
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
 * Report graph element whose properties follow RawElement's in one index space, starting at
 * m_IndexOffset.
 */
public class Graph extends RawElement implements IBean, PropertyImplementor
{
    /**
     * Only the two inherited names matched by BeanUtil.methodMatches give true; every other name,
     * including Graph's own, gives false.
     */
    static public boolean isHidden(String name)
    {
        // Growable and Shrinkable are inherited but hidden for graphs; getPropertyNames removes
        // them as well.
        if (BeanUtil.methodMatches(name, "RawElement.Growable"))
        {
            return true;
        }
        else if (BeanUtil.methodMatches(name, "RawElement.Shrinkable"))
        {
            return true;
        }

        return false;
    }

    public String getTagName()
    {
        return "graph";
    }

    /**
     * The superclass is notified first, then the control source, when one is set locally, gets its
     * own loaded call.
     */
    public void loaded()
    {
        super.loaded();

        if (m_ControlSource != null)
        {
            m_ControlSource.loaded();
        }
    }

    /**
     * After the field is cleared, getControlSource no longer returns the disposed object and falls
     * back to the style-resolved default.
     */
    public void dispose()
    {
        if (m_ControlSource != null)
        {
            if (m_ControlSource != null)
            {
                m_ControlSource.dispose();
            }
            m_ControlSource = null;
        }
    }

    /**
     * Only locally set values are written, so values resolved from styles are not saved; the
     * attribute names differ from the property names, and the superclass's attributes are added
     * after Graph's.
     */
    public void copyAttrs(Element elem)
    {

        if (m_GraphLayout != null)
        {
            elem.setAttribute("graph_layout", m_GraphLayout);
        }

        if (m_SizeMode != null)
        {
            elem.setAttribute("size-mode", m_SizeMode);
        }

        if (m_URL != null)
        {
            elem.setAttribute("url", m_URL);
        }

        if (m_URLDescription != null)
        {
            elem.setAttribute("url-description", m_URLDescription);
        }

        if (m_URLTarget != null)
        {
            elem.setAttribute("url-target", m_URLTarget);
        }

        super.copyAttrs(elem);
    }

    /**
     * The control source reference is shared with the original here, unlike deepCopy, so both
     * elements point to the same object.
     */
    public Object shallowCopy()
            throws InstantiationException, IllegalAccessException
    {

        Graph copy = (Graph) super.shallowCopy();

        copy.m_ControlSource = m_ControlSource;
        copy.m_GraphLayout = m_GraphLayout;
        copy.m_SizeMode = m_SizeMode;
        copy.m_URL = m_URL;
        copy.m_URLDescription = m_URLDescription;
        copy.m_URLTarget = m_URLTarget;

        return copy;
    }

    /**
     * Copies each resolved default into a local value, so later style changes no longer affect
     * this element.
     */
    public void cacheProperties()
    {
        int propCount = getPropertyCount();
        for (int i = 0;
                i < propCount;
                i++)
        {
            // The loop covers inherited indices too, because both calls pass indices below
            // m_IndexOffset to RawElement; a locally set value is left as it is.
            if (getLocalPropertyValue(i) == null)
            {
                setPropertyValue(i, getDefaultPropertyValue(i));
            }
        }
    }

    /**
     * Every getter in this class follows the same pattern: local field first, otherwise the
     * default at its position, so null comes back only when no style level supplies a value.
     */
    public ControlSource getControlSource()
    {
        if (m_ControlSource != null)
        {
            return m_ControlSource;
        }
        // Property indices are m_IndexOffset plus a zero-based position; "+ 1 - 1" gives position
        // 0 for the control source.
        return (ControlSource) getDefaultPropertyValue(getIndexOffset() + 1 - 1);
    }

    public void setControlSource(ControlSource value)
    {
        m_ControlSource = value;
    }
    public String getGraphLayout()
    {
        if (m_GraphLayout != null)
        {
            return m_GraphLayout;
        }
        // Position 1 matches case 1 of setPropertyValue and the second entry of
        // m_PropertyNameStrings.
        return (String) getDefaultPropertyValue(getIndexOffset() + 2 - 1);
    }

    public void setGraphLayout(String value)
    {
        m_GraphLayout = value;
    }
    public String getSizeMode()
    {
        if (m_SizeMode != null)
        {
            return m_SizeMode;
        }
        return (String) getDefaultPropertyValue(getIndexOffset() + 3 - 1);
    }

    public void setSizeMode(String value)
    {
        m_SizeMode = value;
    }
    public String getURL()
    {
        if (m_URL != null)
        {
            return m_URL;
        }
        // Position 3 is the URL; a default taken from a style is returned as stored, without the
        // trim applied by the setters.
        return (String) getDefaultPropertyValue(getIndexOffset() + 4 - 1);
    }

    public void setURL(String value)
    {
        m_URL = value;
        // The URL is trimmed on every set, matching case 3 of setPropertyValue.
        if (m_URL != null)
        {
            m_URL = m_URL.trim();
        }
    }
    public String getURLDescription()
    {
        if (m_URLDescription != null)
        {
            return m_URLDescription;
        }
        return (String) getDefaultPropertyValue(getIndexOffset() + 5 - 1);
    }

    public void setURLDescription(String value)
    {
        m_URLDescription = value;
    }
    public String getURLTarget()
    {
        if (m_URLTarget != null)
        {
            return m_URLTarget;
        }
        return (String) getDefaultPropertyValue(getIndexOffset() + 6 - 1);
    }

    public void setURLTarget(String value)
    {
        m_URLTarget = value;
    }
    /**
     * The two hidden names are removed after the superclass call, because that call is what adds
     * them; removing them earlier would leave them in the set.
     */
    public void getPropertyNames(Set<Name> set)
    {
        set.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(set);
        set.remove(Name.apply("RawElement.Growable", ""));
        set.remove(Name.apply("RawElement.Shrinkable", ""));
    }

    public int getPropertyCount()
    {
        // Count includes all inherited properties; for example 10 inherited plus 6 here gives 16.
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    static public int getStaticPropertyCount()
    {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    /**
     * For example, "Graph.SizeMode" is at position 2, so with an offset of 10 the result is 12.
     */
    public int getPropertyIndex(String name)
    {
        int index = BeanUtil.indexOf(name, m_PropertyNameStrings);

        // Names not found here are resolved by the superclass with its own indices.
        return
            (index < 0)? super.getPropertyIndex(name): index + m_IndexOffset;
    }

    /**
     * The Property is built with the absolute index, not the position within Graph's own arrays.
     */
    public Property getProperty(Name name)
    {
        int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);

        if (index < 0)
        {
            return super.getProperty(name);
        }

        index += m_IndexOffset;
        return new Property(this, index);
    }
    /**
     * An index at or beyond m_IndexOffset plus six fails with an array bounds exception, not with
     * IllegalArgumentException.
     */
    public Name getPropertyName(int index)
    {
        if (index < m_IndexOffset)
        {
            return super.getPropertyName(index);
        }

        return m_PropertyNames[index - m_IndexOffset];
    }

    public PropertyType getPropertyType(int index)
    {
        if (index < m_IndexOffset)
        {
            return super.getPropertyType(index);
        }

        return m_PropertyTypes[index - m_IndexOffset];
    }

    /**
     * Indices below the offset go to the superclass and return before the try, so the superclass's
     * exceptions are not rewrapped here.
     */
    public void setPropertyValue(int index, Object value)
    {
        if (index < m_IndexOffset)
        {
            super.setPropertyValue(index, value);
            return;
        }

        try
        {
            // From here the index is the position within Graph's arrays, so the message built in
            // the catch shows that position, for example 3 for the URL, not the absolute index.
            index -= m_IndexOffset;

            // Case numbers must match the order of m_PropertyNameStrings and
            // m_PropertyTypeStrings.
            switch (index)
            {
                case 0:
                    // A value of the wrong type fails this cast with ClassCastException, which the
                    // catch turns into IllegalArgumentException.
                    m_ControlSource = (ControlSource) value;
                    break;
                case 1:
                    m_GraphLayout = (String) value;
                    break;
                case 2:
                    m_SizeMode = (String) value;
                    break;
                case 3:
                    m_URL = (String) value;
                    if (m_URL != null)
                    {
                        m_URL = m_URL.trim();
                    }
                    break;
                case 4:
                    m_URLDescription = (String) value;
                    break;
                case 5:
                    m_URLTarget = (String) value;
                    break;
                default:
                    throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
        }
        catch (Exception e)
        {
            // Any cast or index error is rethrown as IllegalArgumentException; a null value is
            // reported without a class.
            throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + ((value == null) ? null : value.getClass()) + ") : " + e);
        }
    }


    /**
     * Unknown names go to the superclass; known names are turned into the absolute index before
     * the lookup by index.
     */
    public Object getPropertyValue(Name name)
    {
        int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);

        if (index < 0)
        {
            return super.getPropertyValue(name);
        }

        return getPropertyValue(m_IndexOffset + index);
    }

    /**
     * Setting a property to null makes this false again, and the getter then falls back to the
     * style chain.
     */
    public boolean isLocalPropertyValue(int index)
    {
        return getLocalPropertyValue(index) != null;
    }

    /**
     * Returns the raw field with no default lookup; a null result means the property is not set
     * locally.
     */
    protected Object getLocalPropertyValue(int index)
    {
        if (index < m_IndexOffset)
        {
            return super.getLocalPropertyValue(index);
        }

        switch (index - m_IndexOffset)
        {
            case 0:
                return m_ControlSource;
            case 1:
                return m_GraphLayout;
            case 2:
                return m_SizeMode;
            case 3:
                return m_URL;
            case 4:
                return m_URLDescription;
            case 5:
                return m_URLTarget;
            default:
                throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
        }
    }

    /**
     * Lookup order is own style, then parent if the property is inherited, then the resource
     * provider's default style, then the global default style; the first non-null wins.
     */
    protected Object getDefaultPropertyValue(int index)
    {
        if (index < m_IndexOffset)
        {
            return super.getDefaultPropertyValue(index);
        }
        Object value = null;
        // The Name used for every style lookup below is the one built in the static block, so a
        // failed initialisation leaves this array null.
        Name name = m_PropertyNames[index - m_IndexOffset];

        if (m_Style != null)
        {
            value = m_Style.getValue(name);
        }

        // The parent is asked only for names that StyleManager marks as inherited; other
        // properties skip straight to the provider's style.
        if ((value == null) && StyleManager.isInherited(name))
        {
            IStyledElement parent = getParentStyledElement();
            if (parent != null)
            {
                value = parent.getPropertyValue(name);
            }
        }

        if (value == null)
        {
            IResourceProvider resp = getResourceProvider();
            if (resp != null)
            {
                // The provider's style is chosen by the name from getDefaultStyle; a missing
                // provider or style skips this level.
                IStyle style = resp.getStyle(getDefaultStyle());
                if (style != null)
                {
                    value = style.getValue(name);
                }
            }
        }

        if (value == null)
        {
            // This is the last level, and its result is returned even when it is still null.
            value = DefaultStyle.current().getValue(name);
        }

        return value;
    }

    /**
     * Order defines each property's index; the type array at 876 must stay aligned with it.
     */
    private static String[] m_PropertyNameStrings =
        new String[]{
            "Graph.ControlSource".intern(),
            "Graph.GraphLayout".intern(),
            "Graph.SizeMode".intern(),
            "Common.URL".intern(),
            "Common.URLDescription".intern(),
            "Common.URLTarget".intern()
        };
    /**
     * Entries pair with the name array by position, for example position 2, SizeMode, has the type
     * "Choice.RectangleSize".
     */
    private static String[] m_PropertyTypeStrings =
        new String[]{"ControlSource", "Choice.GraphLayout", "Choice.RectangleSize", "String", "String", "Choice.URLTarget"};
    /**
     * Equals RawElement's static property count; every index below it belongs to the superclass.
     */
    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    /**
     * Runs once per class load; the offset depends on RawElement being initialised first, and a
     * failure is only logged, leaving the arrays unset.
     */
    static
    {
        try
        {
            m_IndexOffset = RawElement.getStaticPropertyCount();
            int len = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[len];
            m_PropertyTypes = new PropertyType[len];
            for (int i = 0; i < len; i++)
            {
                // Both arrays are filled in the same pass, so the type array must be at least as
                // long as the name array, or the loop throws and the error is only logged.
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        }
        catch (Throwable t)
        {
            logError("Error in property initialization", t);
        }
    }

    static public int getIndexOffset()
    {
        return m_IndexOffset;
    }

    /**
     * Each field holds only the local value, and null means not set here.
     */
    protected ControlSource m_ControlSource;
    protected String m_GraphLayout;
    protected String m_SizeMode;
    protected String m_URL;
    protected String m_URLDescription;
    protected String m_URLTarget;

    /**
     * The copy is built with the no-arg constructor, so it is always a plain Graph even when this
     * object is a subclass.
     */
    public Graph deepCopy()
    {
        Graph copy = new Graph();
        copyInto(copy);
        return copy;
    }

    /**
     * The control source is deep-copied so the copy does not share it; the strings are immutable
     * and can be shared.
     */
    protected void copyInto(Graph copy)
    {
        // The superclass's state is copied first, then Graph's fields.
        super.copyInto(copy);

        copy.m_GraphLayout = m_GraphLayout;
        copy.m_SizeMode = m_SizeMode;
        copy.m_URL = m_URL;
        copy.m_URLDescription = m_URLDescription;
        copy.m_URLTarget = m_URLTarget;

        if (m_ControlSource != null)
        {
            // When the source has no control source, the copy's field keeps its initial null.
            copy.m_ControlSource = m_ControlSource.deepCopy();
        }
    }
}
