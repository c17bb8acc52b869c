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
 * Report-model element for a group footer: one style property, KeepWithNext, indexed after the
 * properties of Chunk, plus the plain fields table-of-contents, owning group and footer number.
 */
public class GroupFooter extends Chunk
	implements IBean, PropertyImplementor
{
	//instance variables backing the properties and attributes
	protected Boolean m_KeepWithNext;
	/**
	 * Transient, like m_FooterNo, so these are not part of the bean's property list; they are
	 * written only by copyAttrs and the copy methods.
	 */
	protected transient Group m_Group;
	protected boolean m_TableOfContents;
	protected transient int m_FooterNo;
	
	
	/**
	 * Hides the inherited RawModelElement.Fill property from bean introspection, matching its
	 * removal in getPropertyNames.
	 */
	public static boolean isHidden(String methName)
	{
		if(BeanUtil.methodMatches(methName, "RawModelElement.Fill"))
		    return true;
		return false;
	}
	
	public String getTagName()
	{
		return "group-footer";	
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
		// A null KeepWithNext means "use the style default", so no attribute is written and the
		// inherited default survives a round trip.
		if(m_KeepWithNext != null)
	        element.setAttribute("keep-with-next",
               m_KeepWithNext.booleanValue() ? "Yes"
					                 : "No");
		element.setAttribute("table-of-contents",
				             m_TableOfContents  ? "Yes"
										: "No");
		// The footer number goes under an empty attribute name; it is not read back by
		// GroupFooterSAX.
		element.setAttribute("", Integer.toString(m_FooterNo));
		
		super.copyAttrs(element);
	}

	/*
	 * This method returns a shallow copy of itself (without children).
	 * It copies just what the parameterless constructor won't give you, 
	 * and calls its superclass to do the same.
	 */
	public Object shallowCopy() throws InstantiationException, IllegalAccessException
	{
		// The superclass builds the copy; m_KeepWithNext is copied here, as copyInto does.
		GroupFooter copy = (GroupFooter)super.shallowCopy();
		copy.m_KeepWithNext = m_KeepWithNext;
		copy.m_Group = m_Group;
		copy.m_TableOfContents = m_TableOfContents;
		copy.m_FooterNo = m_FooterNo;
		return copy;
	}
    
	public Section getSection()
	{
		// A footer not yet attached to a group has no section and returns null.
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
	 * Get the value of m_TableOfContents.
	 * @return value of m_TableOfContents.
	 */
	public boolean isTableOfContents()
	{
		return m_TableOfContents;
	}
	
	/**
	 * Set the value of m_TableOfContents.
	 * @param v  Value to assign to m_TableOfContents.
	 */
	public void setTableOfContents(boolean  v)
	{
		this.m_TableOfContents = v;
	}
	
	
	/**
	 * Get the value of m_FooterNo.
	 * @return value of m_FooterNo.
	 */
	public int getFooterNo()
	{
		return m_FooterNo;
	}
	
	/**
	 * Set the value of m_FooterNo.
	 * @param v  Value to assign to m_FooterNo.
	 */
	public void setFooterNo(int  v)
	{
		this.m_FooterNo = v;
	}
	
	/**
	 * Fills every null local property, including inherited ones, with its resolved default so
	 * later reads need no fallback. After this call isLocalPropertyValue is true for any property
	 * whose default resolved to non-null.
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
	 * Get the value of m_KeepWithNext.
	 * @return value of m_KeepWithNext.
	 */
	public boolean isKeepWithNext()
	{
		// The field stays null until set, so the getter resolves through the style chain; if every
		// level returns null, unboxing throws NullPointerException.
		Boolean val = m_KeepWithNext;
		if(val == null)
		{
            //fall back to the default value
            val = (Boolean)getDefaultPropertyValue(m_IndexOffset+1-1);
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
		// Removed after the superclass adds its names, so the hidden Fill property never shows
		// even though Chunk defines it.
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
		// Own properties follow the superclass block: with an offset of 10 and one own name,
		// indices run 0..10 and the count is 11.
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
	 // Own names are searched first; a hit is shifted past the superclass block, a miss is
	 // delegated.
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
	 // Indices below the offset belong to the superclass; no upper bound check is made here.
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
	 if(indx < m_IndexOffset)
	{
		 super.setPropertyValue(indx, value);
		 return;
	 }

	try
	{
	// Converts to a local index, so the exception messages below report the local index, not the
	// global one.
	indx -= m_IndexOffset;
	switch(indx)
	{
    // A non-Boolean value fails the cast and is rethrown below as IllegalArgumentException; null
    // clears the field back to the style default.
    case 0: this.m_KeepWithNext = (Boolean)value; return;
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
	
		// Past the last own property, the index is rejected rather than passed to the superclass.
		if(indx >= m_IndexOffset+m_PropertyNameStrings.length)
		{
			throw new IllegalArgumentException("No such property index " + indx + " in " + getClass());
		}
	
		//get the actual result.  If null is ok, pass that back.
		switch(indx - m_IndexOffset)
		{
    case 0: return m_KeepWithNext;
		}
		throw new IllegalArgumentException("No such property index " + indx + " in " + getClass());
		
		
	}//getLocalPropertyValue
	
	/**
	 * This method gets the default setting of a style property
	 */
	protected Object getDefaultPropertyValue(int indx)
	{
		// Resolution order: own style, then parent when the property is inherited, then the
		// document default style, then the distribution defaults; the first non-null wins.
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
			"Common.KeepWithNext".intern()
		
		};


	//next the types for each
	private static String m_PropertyTypeStrings[] = 
	{
		"Boolean"
};

	/**
	 * Set once in the static initializer to Chunk's property count, so Chunk must be initialised
	 * first for the indices to line up.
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
			// Any failure here is only logged, leaving the arrays null and every own-property
			// lookup failing later.
			m_IndexOffset = Chunk.getStaticPropertyCount();
			
			int count  = m_PropertyNameStrings.length;
			m_PropertyNames = new Name[count]; 
			m_PropertyTypes = new PropertyType[count]; 
			for(int i = 0; i < count; i++)
			{
				m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
				// Name and type arrays must stay the same length and order as each other.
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
    
	public GroupFooter deepCopy()
	{
		// Unlike shallowCopy, this builds the copy directly and copies all fields through copyInto.
		GroupFooter rawElementCopy = new GroupFooter();
        copyInto(rawElementCopy);
        return rawElementCopy;
	}
	
	protected void copyInto(GroupFooter rawElementCopy)
	{
		super.copyInto(rawElementCopy);
		rawElementCopy.m_KeepWithNext = m_KeepWithNext;
		rawElementCopy.m_Group = m_Group;
		rawElementCopy.m_TableOfContents = m_TableOfContents;
		rawElementCopy.m_FooterNo = m_FooterNo;
	}

    
}//end GroupFooter..
