package com.alvator.report2.raw.model;

import com.alvator.i18n.Name;
import com.alvator.jdom.Element;
import com.alvator.property.Property;
import com.alvator.property.PropertyImplementor;
import com.alvator.property.PropertyType;
import com.alvator.sax.BeanUtil;
import com.alvator.sax.IBean;

import java.util.Arrays;
import java.util.Set;

/**
 * Bean for a column section. Its own seven properties sit after the parent's properties, so its
 * global indexes run from m_IndexOffset to m_IndexOffset + 6.
 */
public class ColumnElement extends RawElementHolder implements IBean, PropertyImplementor {

	private String m_TagName;
	protected String m_BackgroundStyle;
	protected String m_BorderColor;
	protected Integer m_BorderWidth;
	protected Boolean m_LB;
	protected Boolean m_TB;
	protected Boolean m_RB;
	protected Boolean m_BB;

	/** Whether an element with the given tag name is hidden; always false */
	public static boolean isHidden(String tagName) {
		return false;
	}

	/** get tag name of element */
	public String getTagName() {
		return m_TagName;
	}

	public void setTagName(String tagName) {
		m_TagName = tagName;
	}

	public void loaded() {
		super.loaded();
	}

	public void dispose() {
	}

	/**
	 * Writes only the properties set on this object, so unset values never reach the element;
	 * booleans are written as "Yes" or "No".
	 */
	public void copyAttrs(Element element) {
		if (m_BackgroundStyle != null) element.setAttribute("background-style", m_BackgroundStyle);
		if (m_BorderColor != null) element.setAttribute("border-color", m_BorderColor);
		if (m_BorderWidth != null) element.setAttribute("border-width", m_BorderWidth.toString());
		if (m_LB != null) element.setAttribute("border-left", m_LB.booleanValue() ? "Yes" : "No");
		if (m_TB != null) element.setAttribute("border-top", m_TB.booleanValue() ? "Yes" : "No");
		if (m_RB != null) element.setAttribute("border-right", m_RB.booleanValue() ? "Yes" : "No");
		if (m_BB != null) element.setAttribute("border-bottom", m_BB.booleanValue() ? "Yes" : "No");
		super.copyAttrs(element);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		return (ColumnElement) super.shallowCopy();
	}

	/**
	 * Replaces every unset property with its default value.
	 */
	public void cacheProperties() {
		// Fills each null slot with its default. For this class's own indexes the default is null,
		// so those fields stay unset.
		for (int i = 0, count = getPropertyCount(); i < count; ++i) {
			if (getLocalPropertyValue(i) == null) {
				setPropertyValue(i, getDefaultPropertyValue(i));
			}
		}
	}

	/**
	 * Gets the background-style style
	 */
	public String getBackgroundStyle() {
		if (m_BackgroundStyle != null) return m_BackgroundStyle;
		// Falls back to the default for local slot 0. That default is null, so an unset style
		// returns null.
		return (String) getDefaultPropertyValue(m_IndexOffset + 1 - 1);
	}

	/**
	 * Sets the background-style style for the report.
	 */
	public void setBackgroundStyle(String backgroundStyle) {
		m_BackgroundStyle = backgroundStyle;
	}

	/**
	 * Gets the border-color style
	 */
	public String getBorderColor() {
		if (m_BorderColor != null) return m_BorderColor;
		return (String) getDefaultPropertyValue(m_IndexOffset + 2 - 1);
	}

	/**
	 * Sets the border-color style for the report.
	 */
	public void setBorderColor(String borderColor) {
		m_BorderColor = borderColor;
	}

	/**
	 * Gets the border-width style
	 */
	public int getBorderWidth() {
        // The default for this class's slots may be null; an unset border width then reads as 0.
        Integer borderWidth = m_BorderWidth;
        if (borderWidth == null) {
            borderWidth = (Integer)getDefaultPropertyValue(m_IndexOffset + 3 - 1);
        }
        return borderWidth == null ? 0 : borderWidth.intValue();
    }

	/**
	 * Sets the border-width style for the report.
	 */
	public void setBorderWidth(int borderWidth) {
        m_BorderWidth = Integer.valueOf(borderWidth);
    }

	/**
	 * Sets the border-width style for the report.
	 */
	public void setBorderWidth(Integer borderWidth) {
        m_BorderWidth = borderWidth;
    }

	/**
	 * Gets the border-left style
	 */
	public boolean isLB() {
        // Like the other border flags, an unset value with a null default reads as false.
        Boolean lb = m_LB;
        if (lb == null) {
            lb = (Boolean)getDefaultPropertyValue(m_IndexOffset + 4 - 1);
        }
        return lb != null && lb.booleanValue();
    }

	/**
	 * Sets the border-left style for the report.
	 */
	public void setLB(boolean lb) {
        m_LB = Boolean.valueOf(lb);
    }

	/**
	 * Sets the border-left style for the report.
	 */
	public void setLB(Boolean lb) {
        m_LB = lb;
    }

	/**
	 * Gets the border-top style
	 */
	public boolean isTB() {
        Boolean tb = m_TB;
        if (tb == null) {
            tb = (Boolean)getDefaultPropertyValue(m_IndexOffset + 5 - 1);
        }
        return tb != null && tb.booleanValue();
    }

	/**
	 * Sets the border-top style for the report.
	 */
	public void setTB(boolean tb) {
        m_TB = Boolean.valueOf(tb);
    }

	/**
	 * Sets the border-top style for the report.
	 */
	public void setTB(Boolean tb) {
        m_TB = tb;
    }

	/**
	 * Gets the border-right style
	 */
	public boolean isRB() {
        Boolean rb = m_RB;
        if (rb == null) {
            rb = (Boolean)getDefaultPropertyValue(m_IndexOffset + 6 - 1);
        }
        return rb != null && rb.booleanValue();
    }

	/**
	 * Sets the border-right style for the report.
	 */
	public void setRB(boolean rb) {
        m_RB = Boolean.valueOf(rb);
    }

	/**
	 * Sets the border-right style for the report.
	 */
	public void setRB(Boolean rb) {
        m_RB = rb;
    }

	/**
	 * Gets the border-bottom style
	 */
	public boolean isBB() {
        Boolean bb = m_BB;
        if (bb == null) {
            bb = (Boolean)getDefaultPropertyValue(m_IndexOffset + 7 - 1);
        }
        return bb != null && bb.booleanValue();
    }

	/**
	 * Sets the border-bottom style for the report.
	 */
	public void setBB(boolean bb) {
        m_BB = Boolean.valueOf(bb);
    }

	/**
	 * Sets the border-bottom style for the report.
	 */
	public void setBB(Boolean bb) {
        m_BB = bb;
    }

	/**
	 * Get property names
	 * 
	 * @param propertyNames get property names
	 */
	public void getPropertyNames(Set<Name> propertyNames) {
        // Adds this class's names first and the parent's after.
        propertyNames.addAll(Arrays.asList(m_PropertyNames));
        super.getPropertyNames(propertyNames);
    }

	/**
	 * Get property count
	 */
	public int getPropertyCount() {
        // The total is the parent's count plus seven, and it matches the static count below.
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

	/**
	 * Get static property count
	 */
	public static int getStaticPropertyCount() {
        return m_IndexOffset + m_PropertyNameStrings.length;
    }

	/**
	 * Get property index
	 * 
	 * @param propertyName name of property to be get
	 * @return index of property
	 */
	public int getPropertyIndex(String propertyName) {
        // A name that is not one of this class's names is looked up in the parent, which may
        // return its own index or a negative value.
        int index = BeanUtil.indexOf(propertyName, m_PropertyNameStrings);
        if (index < 0) {
            return super.getPropertyIndex(propertyName);
        }
        return index + m_IndexOffset;
    }

	/**
	 * Get property
	 * 
	 * @param propertyName name of property to be get
	 * @return property
	 */
	public Property getProperty(Name propertyName) {
        // The returned Property refers to the global index, not the local one.
        int index = BeanUtil.indexOf(propertyName.getName(), m_PropertyNameStrings);
        if (index < 0) {
            return super.getProperty(propertyName);
        }
        index += m_IndexOffset;
        return new Property(this, index);
    }

	/**
	 * Get property's name
	 * 
	 * @param index index of property
	 * @return name of property
	 */
    public Name getPropertyName(int index) {
        // Indexes below the offset belong to the parent; larger ones are converted to local
        // positions 0 to 6.
        if (index < m_IndexOffset) {
            return super.getPropertyName(index);
        }
        return m_PropertyNames[index - m_IndexOffset];
    }
    
    /**
	 * Get property's type
	 * 
	 * @param index index of property
	 * @return type of property
	 */
    public PropertyType getPropertyType(int index) {
        if (index < m_IndexOffset) {
            return super.getPropertyType(index);
        }
        return m_PropertyTypes[index - m_IndexOffset];
    }
    
    /**
	 * Set property's value
	 * 
	 * @param index index of property
	 * @param value value of property
	 */
    public void setPropertyValue(int index, Object value) {
        // Parent indexes are passed on unchanged; the rest are changed to local positions before
        // the switch.
        if (index < m_IndexOffset) {
            super.setPropertyValue(index, value);
            return;
        }
        // A wrong value type causes ClassCastException, and an unknown index causes an exception;
        // both are rethrown with the local index. A null value that fails is reported
        // without a class.
        try {
            index -= m_IndexOffset;
            switch (index) {
            case (0): m_BackgroundStyle = (String)value; break;
            case (1): m_BorderColor = (String)value; break;
            case (2): m_BorderWidth = (Integer)value; break;
            case (3): m_LB = (Boolean)value; break;
            case (4): m_TB = (Boolean)value; break;
            case (5): m_RB = (Boolean)value; break;
            case (6): m_BB = (Boolean)value; break;
            default:
                throw new IllegalArgumentException("No such property index: " + index + " in " + getClass());
            }
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Error setting " + index + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + e);
        }
    }

	/**
	 * Get property's value
	 * 
	 * @param propertyName name of property to be get
	 * @return property's value
	 */
    public Object getPropertyValue(Name propertyName) {
        // A known name becomes its global index before the index-based getter is called.
        int index = BeanUtil.indexOf(propertyName.getName(), m_PropertyNameStrings);
        if (index < 0) {
            return super.getPropertyValue(propertyName);
        }
        return getPropertyValue(m_IndexOffset + index);
    }
	/**
	 * Whether the property's value is local; always false
	 * 
	 * @param index index of property
	 */
     public boolean isLocalPropertyValue(int index) {
        return false;
    }

	/**
     * Get propertys's local value
     *  
     * @param index index of property
     * @return value of property
     */
    protected Object getLocalPropertyValue(int index) {
        // The local case numbers must follow the order of m_PropertyNameStrings and
        // setPropertyValue.
        if (index < m_IndexOffset) {
            return super.getLocalPropertyValue(index);
        }
        switch (index - m_IndexOffset) {
        case (0): return m_BackgroundStyle;
        case (1): return m_BorderColor;
        case (2): return m_BorderWidth;
        case (3): return m_LB;
        case (4): return m_TB;
        case (5): return m_RB;
        case (6): return m_BB;
        default:
            throw new IllegalArgumentException("No such property index " + index + " in " + getClass());
        }
    }

	/**
	 * Get propertyvalue's default value
	 * 
	 * @param index index of property
	 */
    protected Object getDefaultPropertyValue(int index) {
        // None of this class's properties has a default.
        if (index < m_IndexOffset) {
            return super.getDefaultPropertyValue(index);
        }
        return null;
    }

	/** property name string definition */
	private static String[] m_PropertyNameStrings = {
		"ColumnElement.BackgroundStyle".intern(),
		"ColumnElement.BorderColor".intern(),
		"ColumnElement.BorderWidth".intern(),
		"ColumnElement.LB".intern(),
		"ColumnElement.TB".intern(),
		"ColumnElement.RB".intern(),
		"ColumnElement.BB".intern(),
	};

	/** property type string definition */
	private static String[] m_PropertyTypeStrings = {
		"String",
		"String",
		"Integer",
		"Boolean",
		"Boolean",
		"Boolean",
		"Boolean",
	};

	/**
	 * Equals the parent's property count; 0 if the static block fails before setting it.
	 */
	private static int m_IndexOffset;
	private static Name[] m_PropertyNames;
	private static PropertyType[] m_PropertyTypes;

	static {
		try {
			// The parent class must be initialised first so the offset counts every inherited
			// property.
			m_IndexOffset = RawElementHolder.getStaticPropertyCount();
			int len = m_PropertyNameStrings.length;
			m_PropertyNames = new Name[len];
			m_PropertyTypes = new PropertyType[len];
			for (int i = 0; i < len; ++i) {
				m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
				m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
			}
		} catch (Throwable t) {
			// A failure is only logged, so the arrays may stay null and later calls may then
			// throw.
			logError("Error in property initialization", t);
		}
	}

	/**
	 * get property index offset in parent class
	 */
    public static int getIndexOffset() {
        return m_IndexOffset;
    }

	/*--------------------------------------------------------------------------------
	  Object method
	--------------------------------------------------------------------------------*/

	/**
	 * Create deep copy of object
	 */
	public ColumnElement deepCopy() {
		ColumnElement o = new ColumnElement();
		copyInto(o);
		return o;
	}

	/**
	 * override copyInto
	 * 
	 * @param other model object
	 */
	protected void copyInto(ColumnElement other) {
		// Copies the parent's state first, then the field references; the copy shares the same
		// values.
		super.copyInto(other);
		other.m_BackgroundStyle = m_BackgroundStyle;
		other.m_BorderColor = m_BorderColor;
		other.m_BorderWidth = m_BorderWidth;
		other.m_LB = m_LB;
		other.m_TB = m_TB;
		other.m_RB = m_RB;
		other.m_BB = m_BB;
	}

}
