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
 * Report-model element for a group header: style properties RepeatSection and KeepWithNext after
 * TOCElementHolder's properties, plus owning group, header number and repeat number.
 */
public class GroupHeader extends TOCElementHolder
	implements IBean, PropertyImplementor
{
	//instance variables backing the properties and attributes
	protected Boolean m_RepeatSection;
	protected Boolean m_KeepWithNext;
	protected transient Group m_Group;
	/**
	 * Transient and outside the property list, like m_Group and m_RepeatNo; they are filled only
	 * by copying.
	 */
	protected transient int m_HeaderNo;
	protected transient int m_RepeatNo;
	
	
	/**
	 * Hides the inherited RawModelElement.Fill property from bean introspection, matching
	 * getPropertyNames.
	 */
	public static boolean isHidden(String methName)
	{
		if(BeanUtil.methodMatches(methName, "RawModelElement.Fill"))
		    return true;
		return false;
	}
	
	public String getTagName()
	{
		return "group-header";	
	}
	
 
	/**
	 * This method is called when all properties are loaded.<P> You
	 * can do last minute calculations if you need to here.<P>
	 */
	public void loaded()
	{
        super.loaded();
	}

    /**
     * Releases references held by this element; there is
     * nothing to release here.
     */
    public void dispose()
    {
    }
    
	/**
	 * This method copies this element's attributes
	 * into an xml element.
	 *
	 * @param element an Element containing all the parameters that describe
	 * this component.
	 */
	public void copyAttrs(Element element)
	{
		// Null properties are left out so the style default still applies after reloading.
		if(m_RepeatSection != null)
	        element.setAttribute("repeat",
               m_RepeatSection.booleanValue() ? "Yes"
					                 : "No");
	 	if(m_KeepWithNext != null)
	        element.setAttribute("keep-with-next",
               m_KeepWithNext.booleanValue() ? "Yes"
					                 : "No");
		// Header and repeat numbers both use the empty attribute name, so the second call writes
		// over the first.
		element.setAttribute("", Integer.toString(m_HeaderNo));
		element.setAttribute("", Integer.toString(m_RepeatNo));
		
		super.copyAttrs(element);
	}

	/*
	 * This method returns a shallow copy of itself (without children).
	 * It copies just what the parameterless constructor won't give you, 
	 * and calls its superclass to do the same.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		// The superclass creates the copy; RepeatSection and KeepWithNext are left to it here,
		// while copyInto copies them.
		GroupHeader copy = (GroupHeader)super.shallowCopy();
		copy.m_Group = m_Group;
		copy.m_HeaderNo = m_HeaderNo;
		copy.m_RepeatNo = m_RepeatNo;
		return copy;
	}
    
	public Section getSection()
	{
		// Returns null until the header is attached to a group.
		if(m_Group != null)
		    return m_Group.getSection();
		else return null;
	}
	
	
	/**
	 * Get the value of m_Group.
	 * @return value of m_Group.
	 */
	public Group getGroup()
	{
		return m_Group;
	}
	
	/**
	 * Set the value of m_Group.
	 * @param v  Value to assign to m_Group.
	 */
	public void setGroup(Group  v)
	{
		this.m_Group = v;
	}
	
	
	/**
	 * Get the value of m_HeaderNo.
	 * @return value of m_HeaderNo.
	 */
	public int getHeaderNo()
	{
		return m_HeaderNo;
	}
	
	/**
	 * Set the value of m_HeaderNo.
	 * @param v  Value to assign to m_HeaderNo.
	 */
	public void setHeaderNo(int  v)
	{
		this.m_HeaderNo = v;
	}
	
	
	/**
	 * Get the value of m_RepeatNo.
	 * @return value of m_RepeatNo.
	 */
	public int getRepeatNo()
	{
		return m_RepeatNo;
	}
	
	/**
	 * Set the value of m_RepeatNo.
	 * @param v  Value to assign to m_RepeatNo.
	 */
	public void setRepeatNo(int  v)
	{
		this.m_RepeatNo = v;
	}
	
	
	/**
	 * Replaces each null local property, inherited ones included, with its resolved default;
	 * afterwards the nulls that mean "inherit" are gone.
	 */
	public void cacheProperties()
	{
		//if any of our properties are null, then get
		//their defaults.  Note we need to do this because
		//these are non-primative types
		final int propCount = getPropertyCount();
		for(int i = 0; i < propCount; i++)
		{
			if(getLocalPropertyValue(i) == null)
			{
				setPropertyValue(i, getDefaultPropertyValue(i));
			}
		}
	}
	
	/**
	 * Get the value of m_RepeatSection.
	 * @return value of m_RepeatSection.
	 */
	public boolean isRepeatSection()
	{
		// Unset means inherit: resolved through the style chain, and a null at every level makes
		// unboxing throw.
		Boolean val = m_RepeatSection;
		if(val == null)
		{
            //fall back to the default value
            val = (Boolean)getDefaultPropertyValue(m_IndexOffset+1-1);
        }
        return val;
	}
	
	/**
	 * Set the value of m_RepeatSection.
	 * @param v  Value to assign to m_RepeatSection.
	 */
	public void setRepeatSection(boolean  v)
	{
		this.m_RepeatSection = v;
	}
	
	public void setRepeatSection(Boolean v)
	{
		m_RepeatSection = v;
	}
	
	
	/**
	 * Get the value of m_KeepWithNext.
	 * @return value of m_KeepWithNext.
	 */
	public boolean isKeepWithNext()
	{
		// Local index 1, global offset + 1, matching the order of m_PropertyNameStrings.
		Boolean val = m_KeepWithNext;
		if(val == null)
		{
            //fall back to the default value
            val = (Boolean)getDefaultPropertyValue(m_IndexOffset+2-1);
        }
        return val;
	}
	
	/**
	 * Set the value of m_KeepWithNext.
	 * @param v  Value to assign to m_KeepWithNext.
	 */
	public void setKeepWithNext(boolean  v)
	{
		this.m_KeepWithNext = v;
	}
	
	public void setKeepWithNext(Boolean v)
	{
		m_KeepWithNext = v;
	}
	
	
	/**
	 * This method is used to get a list of this components
	 * properties.
	 *
	 * @param list a Set where we place all properties
	 */
	public void getPropertyNames(Set<Name> list)
	{
		list.addAll(Arrays.asList(m_PropertyNames));
		super.getPropertyNames(list);
		// Done after the superclass adds its names so the hidden Fill property is really dropped.
		list.remove(Name.apply("RawModelElement.Fill", ""));
	 }

	/**
	 * This method is used to get a count of this components
	 * properties.
	 *
	 * @return the number of properties this component has
	 */
	public int getPropertyCount()
	 {
		// With an offset of 10, own properties occupy 10 and 11 and the count is 12.
		return m_IndexOffset + m_PropertyNameStrings.length;
	 }//getPropertyCount

	public static int getStaticPropertyCount()
	{
		return m_IndexOffset + m_PropertyNameStrings.length;
	}

	/**
	 * This method is used to find the index of a
	 * properties based on its name.
	 *
	 * @param propName The name of the property we are looking for
	 * @return the index, as found here or by the superclass
	 */
	public int getPropertyIndex(String propName)
     {
	 // Own names first; found ones are moved past the superclass block.
	 int ret = BeanUtil.indexOf(propName, m_PropertyNameStrings);
	 if(ret < 0)
		ret = super.getPropertyIndex(propName);
	 else
        ret += m_IndexOffset;

	return ret;
    }//getPropertyIndex

	/**
	 * This method is used to get a property.
	 *
	 * @param propName the name of the property to get.
	 */
	public Property getProperty(Name propName)
	 {
	int indx = BeanUtil.indexOf(propName.getName(), m_PropertyNameStrings);
	if(indx < 0)
		return super.getProperty(propName);

	return new Property(this, m_IndexOffset + indx);
	}

	/**
	 * This method is used to get the name of a property by index.
	 *
	 * @param indx the index of the property to get.
	 */
	public Name getPropertyName(int indx)
	 {
	 if(indx < m_IndexOffset)
		return super.getPropertyName(indx);

	return m_PropertyNames[indx - m_IndexOffset];
	}

	 public PropertyType getPropertyType(int indx)
	 {
	  if(indx < m_IndexOffset)
		 return super.getPropertyType(indx);

	 return m_PropertyTypes[indx - m_IndexOffset];
	 }

	/**
	 * This method is used to set a property value.
	 *
	 * @param indx the index of the property to set.
	 * @param value the value to set for the property.
	 * @throws IllegalArgumentException if we havent heard of the property
	 */
	public void setPropertyValue(int indx, Object value)
	 {
	 // Indices below the offset go to TOCElementHolder unchanged.
	 if(indx < m_IndexOffset)
	{
		 super.setPropertyValue(indx, value);
		 return;
	 }

	try
	{
	// From here indx is local, so error messages give 0 or 1 rather than the global index.
	indx -= m_IndexOffset;
	switch(indx)
	{
    // Cases follow m_PropertyNameStrings order; reordering either breaks the mapping. A null value
    // resets the field to inherit.
    case 0: this.m_RepeatSection = (Boolean)value; return;
    case 1: this.m_KeepWithNext = (Boolean)value; return;
			default:
		throw new IllegalArgumentException("No such property index: " + (indx) + " in " + getClass());
		}
	 }
	 catch(Exception e)
	 {
		throw new IllegalArgumentException("Error setting " + indx + " with " + value + "(" + (value == null ? null : value.getClass()) + ") : " + e);
		}
    }

    /**
     * This method is used to get a property value by name.
     *
     * @param propName The name of the property we want to get
     * @return the value of the property
     */
	public Object getPropertyValue(Name propName)
    {
	int indx = BeanUtil.indexOf(propName.getName(), m_PropertyNameStrings);
	if(indx < 0)
		return super.getPropertyValue(propName);

	return getPropertyValue(m_IndexOffset + indx);
    }//getPropertyValue

	public boolean isLocalPropertyValue(int indx)
	{
		return getLocalPropertyValue(indx) != null;
	}

	 /**
	 * This method is used to get a property
	 * value.
	 *
	 * @param indx the index of the property to get.
	 * @throws IllegalArgumentException if we havent heard of the property
	 */
	protected Object getLocalPropertyValue(int indx)
    {
	 if(indx < m_IndexOffset)
		return super.getLocalPropertyValue(indx);
	
		// Indices past the own block are rejected, not delegated.
		if(indx >= m_IndexOffset+m_PropertyNameStrings.length)
		{
			throw new IllegalArgumentException("No such property index " + indx + " in " + getClass());
		}
	
		//get the actual result.  If null is ok, pass that back.
		switch(indx - m_IndexOffset)
		{
    case 0: return m_RepeatSection;
    case 1: return m_KeepWithNext;
		}
		throw new IllegalArgumentException("No such property index " + indx + " in " + getClass());
		
		
	}//getLocalPropertyValue
	
	/**
	 * This method gets the default setting of a style property
	 */
	protected Object getDefaultPropertyValue(int indx)
	{
		// First non-null wins: own style, inherited parent value, document default style,
		// distribution defaults.
		if(indx < m_IndexOffset)
			return super.getDefaultPropertyValue(indx);
		
		Object ret = null;
		Name propName = m_PropertyNames[indx - m_IndexOffset];
		//first check to see if we have a value on ourselves
		if(m_Style != null)
		{
			ret = m_Style.getValue(propName);
		}
		
		//next check to see if we should inherit this property from our parent
		if(ret == null && StyleManager.isInherited(propName))
		{
			//get the parent.  If there is none, ret is what the default is
			IStyledElement stparent = getParentStyledElement();
			if(stparent != null)
		      ret = stparent.getPropertyValue(propName);
		}
		
		//next get a value from our document, if we have one
		if(ret == null)
		{
			IResourceProvider prov = getResourceProvider();
			if(prov != null)
			{
				IStyle providerStyle = prov.getStyle(getDefaultStyle());
				if(providerStyle != null)
					ret = providerStyle.getValue(propName);
			}
		}
		
		//next get the distribution defaults if we didn't have one 
		if(ret == null)
			ret = DefaultStyle.current().getValue(propName);
		return ret;
	}
	
	//the string equiv of the property names
	private static String m_PropertyNameStrings[] = 
	{ 
			"GroupHeader.RepeatSection".intern(),
    
			"Common.KeepWithNext".intern()
		
		};


	//next the types for each
	private static String m_PropertyTypeStrings[] = 
	{
		"Boolean",
    
		"Boolean"
};

	/**
	 * Taken from TOCElementHolder in the static initializer, which therefore must already hold its
	 * final count.
	 */
	private static int m_IndexOffset;


	//filled in by the static initializer
	private static Name m_PropertyNames[];
	private static PropertyType m_PropertyTypes[];

    //static initializer
    static
    {
        try
        {
			// Errors are only logged; the arrays then stay null and own-property calls fail later.
			m_IndexOffset = TOCElementHolder.getStaticPropertyCount();
			
			int count  = m_PropertyNameStrings.length;
			m_PropertyNames = new Name[count]; 
			m_PropertyTypes = new PropertyType[count]; 
			for(int i = 0; i < count; i++)
			{
				m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
				m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);
			}
			
        }
        catch(Throwable xc)
        {
            logError("Error in property initialization", xc);
        }
    }

    //general accessor methods
	public static int getIndexOffset()
	{
		return m_IndexOffset;	
	}
    
	public GroupHeader deepCopy()
	{
		// Copies every field, including the two style properties, through copyInto.
		GroupHeader rawElementCopy = new GroupHeader();
        copyInto(rawElementCopy);
        return rawElementCopy;
	}
	
	protected void copyInto(GroupHeader rawElementCopy)
	{
		super.copyInto(rawElementCopy);
		rawElementCopy.m_RepeatSection = m_RepeatSection;
		rawElementCopy.m_KeepWithNext = m_KeepWithNext;
		rawElementCopy.m_Group = m_Group;
		rawElementCopy.m_HeaderNo = m_HeaderNo;
		rawElementCopy.m_RepeatNo = m_RepeatNo;
	}

    
}//end GroupHeader..
