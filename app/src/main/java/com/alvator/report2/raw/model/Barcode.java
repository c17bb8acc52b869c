/*
 * Models a barcode report element that adds four properties to RawElement's indexed property
 * scheme: category, type, image resolution and control source. Indices below m_IndexOffset go to
 * RawElement, and indices from m_IndexOffset upward map to this class's fields by their position
 * in the static name array. A read uses the local field when it is set; otherwise it resolves a
 * default from the element's style, an inherited parent value, the document's default style and
 * finally DefaultStyle. The element also holds a nested BarcodeBasic with the symbology settings
 * and a transient rendered image.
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
 * Barcode attributes
 */
public class Barcode extends RawElement implements IBean, PropertyImplementor
{
    /**
     * Hides the Growable and Shrinkable properties inherited from RawElement; getPropertyNames
     * removes the same two names, so both views agree.
     */
    public static boolean isHidden(String method)
    {
        if( BeanUtil.methodMatches(method, "RawElement.Growable") )
            return true;

        if( BeanUtil.methodMatches(method, "RawElement.Shrinkable") )
            return true;

        return false;
    }

    /**
     * The control source
     */
    protected ControlSource m_ControlSource;

    /**
     * The BarcodeBasic type
     */
    protected BarcodeBasic m_BarcodeBasic;

    /**
     * The category of Barcode
     */
    protected String m_Category;

    /**
     * The type of Barcode
     */
    protected String m_Type;

    /**
     * Resolution of the scalable image representing the barcode
     */
    protected Integer m_ImageResolution = new Integer(72);

    /**
     * The rendered barcode image
     */
    protected transient java.awt.Image m_Image; // no Serializable
    /**
     * {@inheritDoc}
     */
    public String getTagName()
    {
        return "barcode";
    }

    /**
     * {@inheritDoc}
     */
    public void loaded()
    {
        // After the base element, passes the load notification on to the nested control source and
        // barcode settings.
        super.loaded();

        if( m_ControlSource != null )
            m_ControlSource.loaded();

        if( m_BarcodeBasic != null )
            m_BarcodeBasic.loaded();
    }

    /**
     * {@inheritDoc}
     */
    public void dispose()
    {
        // Flushes the image's resources before dropping the reference. shallowCopy and copyInto
        // share this image, so the flush also affects copies that still hold it.
        if( m_Image != null )
        {
            m_Image.flush();
            m_Image = null;
        }

        if( m_ControlSource != null )
        {
            if( m_ControlSource != null )
                m_ControlSource.dispose();

            m_ControlSource = null;
        }

        if( m_BarcodeBasic != null )
        {
            if( m_BarcodeBasic != null )
                m_BarcodeBasic.dispose();

            m_BarcodeBasic = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void copyAttrs(Element xmlElement)
    {
        // Only non-null values become attributes, and the resolution is written as a decimal
        // string, for example "72" for the initial value.
        if( m_Category != null )
        {
            xmlElement.setAttribute("category", m_Category);
        }
        if( m_Type != null )
        {
            xmlElement.setAttribute("type", m_Type);
        }
        if( m_ImageResolution != null )
        {
            xmlElement.setAttribute("image-resolution", m_ImageResolution.toString());
        }

        super.copyAttrs(xmlElement);
    }

    /**
     * Shallow copy of this element, sharing the rendered image
     */
    public Object shallowCopy()
    throws InstantiationException, IllegalAccessException
    {
        // The superclass builds the copy, and the image reference is then shared with it rather
        // than duplicated.
        Barcode e = (Barcode)super.shallowCopy();

        e.m_Image = m_Image;

        return e;
    }

    public BarcodeBasic getBarcodeBasic()
    {
        return m_BarcodeBasic;
    }

    public void setBarcodeBasic(BarcodeBasic basic)
    {
        m_BarcodeBasic = basic;
    }

    public java.awt.Image getImage()
    {
        return m_Image;
    }

    public void setImage(java.awt.Image image)
    {
        m_Image = image;
    }

    /**
     * Visits every index, RawElement's included, and stores the resolved default in each property
     * whose local value is null, so later reads no longer consult styles or parents. Values
     * already set locally are left as they are.
     */
    public void cacheProperties()
    {
        int cnt = getPropertyCount();
        for( int i = 0; i < cnt; i++ )
        {
            Object localV = getLocalPropertyValue(i);
            if( localV == null )
            {
                Object v = getDefaultPropertyValue(i);
                setPropertyValue(i, v);
            }
        }
    }

    // ControlSource
    public ControlSource getControlSource()
    {
        if( m_ControlSource != null )
            return m_ControlSource;

        // Properties of this class start at m_IndexOffset, and ControlSource is the fourth one, so
        // its index is m_IndexOffset + 3.
        int idx = m_IndexOffset + 4 - 1;
        return (ControlSource)getDefaultPropertyValue(idx);
    }

    public void setControlSource(ControlSource controlSource)
    {
        m_ControlSource = controlSource;
    }

    // Category
    public String getCategory()
    {
        if( m_Category != null )
            return m_Category;

        // Category is the first property of this class, so its index is m_IndexOffset itself.
        int idx = m_IndexOffset + 1 - 1;
        return (String)getDefaultPropertyValue(idx);
    }

    public void setCategory(String cat)
    {
        m_Category = cat;
    }

    // Type
    public String getType()
    {
        if( m_Type != null )
            return m_Type;

        int idx = m_IndexOffset + 2 - 1;
        return (String)getDefaultPropertyValue(idx);
    }

    public void setType(String type)
    {
        m_Type = type;

        // The type is stored trimmed, as setPropertyValue also does, so both paths store the same
        // form.
        if( m_Type != null )
            m_Type = m_Type.trim();
    }

    public int getImageResolution()
    {
        // The field starts at 72, so the default lookup runs only after the field has been set to
        // null.
        Integer intV = m_ImageResolution;
        if( intV == null )
        {
            int idx = m_IndexOffset + 3 - 1;
            intV = (Integer)getDefaultPropertyValue(idx);
        }
        return intV.intValue();
    }

    public void setImageResolution(int imageResolution)
    {
        // A negative resolution is clamped to 0; for example, -5 is stored as 0.
        if( imageResolution < 0 )
        {
            imageResolution = 0;
        }
        m_ImageResolution = imageResolution;
    }

    public void setImageResolution(Integer imageResolution)
    {
        // Null is kept, so the resolution falls back to the default lookup again; only negative
        // values are clamped.
        if( imageResolution != null && imageResolution.intValue() < 0 )
        {
            imageResolution = 0;
        }
        m_ImageResolution = imageResolution;
    }

    public void getPropertyNames(Set<Name> ret)
    {
        ret.addAll(Arrays.asList(m_PropertyNames));

        super.getPropertyNames(ret);

        ret.remove(Name.apply("RawElement.Growable", ""));
        ret.remove(Name.apply("RawElement.Shrinkable", ""));
    }

    public int getPropertyCount()
    {
        // The four properties of this class follow RawElement's; if RawElement has N properties,
        // valid indices run from 0 to N+3.
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public static int getStaticPropertyCount()
    {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

    public int getPropertyIndex(String propName)
    {
        int index = BeanUtil.indexOf(propName, m_PropertyNameStrings);

        // A name not in this class's list goes to RawElement; a match at position i becomes the
        // global index m_IndexOffset + i.
        return (index < 0) ? super.getPropertyIndex(propName) : (m_IndexOffset + index);
    }

    public Property getProperty(Name propName)
    {
        int index = BeanUtil.indexOf(propName.getName(), m_PropertyNameStrings);

        if( index < 0 )
        {
            // delegate to super
            return super.getProperty(propName);
        }

        index += m_IndexOffset;

        // Returns a new Property bound to this element and the global index.
        return new Property(this, index);
    }

    public Name getPropertyName(int index)
    {
        if( index < m_IndexOffset )
        {
            return super.getPropertyName(index);
        }
        else
        {
            return m_PropertyNames[index - m_IndexOffset];
        }
    }

    public PropertyType getPropertyType(int index)
    {
        if( index < m_IndexOffset )
        {
            return super.getPropertyType(index);
        }
        else
        {
            return m_PropertyTypes[index - m_IndexOffset];
        }
    }

    public void setPropertyValue(int index, Object value)
    {
        if( index < m_IndexOffset )
        {
            super.setPropertyValue(index, value);
        }
        else
        {
            try
            {
                index -= m_IndexOffset;
                // After the offset is subtracted, cases 0 to 3 follow the order of
                // m_PropertyNameStrings.
                switch( index )
                {
                    case 0:
                        m_Category = (String)value;
                        return;
                    case 1:
                        m_Type = (String)value;
                        if( m_Type != null )
                            m_Type = m_Type.trim();
                        return;
                    case 2:
                        setImageResolution((Integer)value);
                        return;
                    case 3:
                        m_ControlSource = (ControlSource)value;
                        return;
                }
                // An index beyond the four reaches this throw. The catch below turns this, or a
                // ClassCastException from a value of the wrong type, into one
                // IllegalArgumentException that names the value and its class.
                throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
            catch( Exception e )
            {
                throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + e);
            }
        }
    }

    public Object getPropertyValue(Name propName)
    {
        int index = BeanUtil.indexOf(propName.getName(), m_PropertyNameStrings);

        if( index < 0 )
        {
            return super.getPropertyValue(propName);
        }
        else
        {
            return getPropertyValue(m_IndexOffset + index);
        }
    }

    public boolean isLocalPropertyValue(int index)
    {
        Object localV = getLocalPropertyValue(index);
        return (localV != null);
    }

    protected Object getLocalPropertyValue(int index)
    {
        if( index < m_IndexOffset )
        {
            return super.getLocalPropertyValue(index);
        }

        // Uses the same 0 to 3 order as setPropertyValue. A null result means no local value,
        // which isLocalPropertyValue and cacheProperties treat as unset.
        switch( index - m_IndexOffset )
        {
            case 0:
                return m_Category;
            case 1:
                return m_Type;
            case 2:
                if( m_ImageResolution == null )
                    return null;
                return m_ImageResolution;
            case 3:
                if( m_ControlSource == null )
                    return null;
                return m_ControlSource;
        }
        throw new IllegalArgumentException("No such property index " + (index) + " in " + getClass());
    }

    /**
     * Own properties are resolved in this order: the element's style, then the parent element if
     * StyleManager marks the property as inherited, then the resource provider's style named by
     * getDefaultStyle, then DefaultStyle.current(). The first non-null value wins, and the result
     * is null if none has a value.
     */
    protected Object getDefaultPropertyValue(int index)
    {
        if( index < m_IndexOffset )
        {
            return super.getDefaultPropertyValue(index);
        }
        else
        {
            Object value = null;

            Name propName = m_PropertyNames[ index - m_IndexOffset];

            // check style
            if( m_Style != null )
            {
                value = m_Style.getValue(propName);
            }

            // check hierarchy
            if( value == null && StyleManager.isInherited(propName) )
            {
                IStyledElement parent = getParentStyledElement();
                if( parent != null )
                {
                    // get parent data
                    value = parent.getPropertyValue(propName);
                }
            }

            // check document resource provider
            if( value == null )
            {
                IResourceProvider resources = getResourceProvider();
                if( resources != null )
                {
                    IStyle style = resources.getStyle(getDefaultStyle());
                    if( style != null )
                    {
                        value = style.getValue(propName);
                    }
                }
            }

            // check default value holder
            if( value == null )
            {
                IStyle defStyle = DefaultStyle.current();
                value = defStyle.getValue(propName);
            }
            return value;
        }
    }

    // property reflection
    private static String[] m_PropertyNameStrings = {
            "Barcode.Category".intern(),
            "Barcode.Type".intern(),
            "Common.ImageResolution".intern(),
            "Barcode.ControlSource".intern(),
        };

    /**
     * Each type string pairs with the name at the same position, so the two arrays must keep the
     * same length and order.
     */
    private static String[] m_PropertyTypeStrings = {
            "Wizard",
            "Wizard",
            "Integer",
            "ControlSource",
        };

    /**
     * The static block below fills these once. It must come after the two string arrays because
     * static initializers run in textual order.
     */
    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    /**
     * RawElement's static property count sets where this class's indices begin. A failure is
     * logged instead of rethrown, so class loading continues.
     */
    static
    {
        try
        {
            m_IndexOffset = RawElement.getStaticPropertyCount();
            int len = m_PropertyNameStrings.length;
            m_PropertyNames = new Name[len];
            m_PropertyTypes = new PropertyType[len];
            for( int i = 0; i < len; i++ )
            {
                m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
                m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
            }
        }
        catch( Throwable t )
        {
            logError("Error in property initialization", t);
        }
    }

    public static int getIndexOffset()
    {
        return m_IndexOffset;
    }

    /**
     * {@inheritDoc}
     */
    public Barcode deepCopy()
    {
        Barcode c = new Barcode();

        copyInto(c);

        return c;
    }

    /**
     * Scalar attributes and the image are shared by reference. The control source and barcode
     * settings get their own deep copies, so changing them on the copy leaves this element
     * unchanged.
     */
    protected void copyInto(Barcode c)
    {
        super.copyInto(c);

        c.m_Category = m_Category;
        c.m_Type = m_Type;
        c.m_ImageResolution = m_ImageResolution;
        c.m_Image = m_Image;

        if( m_ControlSource != null )
            c.m_ControlSource = m_ControlSource.deepCopy();

        if( m_BarcodeBasic != null )
            c.m_BarcodeBasic = m_BarcodeBasic.deepCopy();
    }
}
