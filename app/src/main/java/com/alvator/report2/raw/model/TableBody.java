/*
 * Models the body section of a table: a TableSection that declares no properties of its own. Its
 * name and type arrays are empty, so its property count equals TableSection's and every valid
 * index-based call is handled by the superclass. It hides six inherited properties (LockHandles,
 * Fill, Top, Left, Width and Height) both through isHidden and by removing them in
 * getPropertyNames. Deep copying builds a new body and lets TableSection copy the shared state.
 */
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

public class TableBody extends TableSection implements IBean, PropertyImplementor {

	/**
	 * The names checked here are the same six that getPropertyNames removes, so the two methods
	 * stay consistent.
	 */
	public static boolean isHidden(String methodName) {
		if (BeanUtil.methodMatches(methodName, "RawModelElement.LockHandles"))
			return true;
		if (BeanUtil.methodMatches(methodName, "RawModelElement.Fill"))
			return true;
		if (BeanUtil.methodMatches(methodName, "Common.Top"))
			return true;
		if (BeanUtil.methodMatches(methodName, "Common.Left"))
			return true;
		if (BeanUtil.methodMatches(methodName, "Common.Width"))
			return true;
		if (BeanUtil.methodMatches(methodName, "Common.Height"))
			return true;
	
		return false;
	}

	public String getTagName() {
		return "table-body";
	}

	public void loaded() {
		super.loaded();
	}

	/**
	 * Does nothing and does not call the superclass.
	 */
	public void dispose() {
	}

	public void copyAttrs(Element parent) {
		super.copyAttrs(parent);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		return (TableBody)super.shallowCopy();
	}


    private static String[] m_PropertyNameStrings = new String[] {
                                
                                };
    private static String[] m_PropertyTypeStrings = new String[] {
      };

    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    static {
		try {
	    // With no properties of its own, this offset is also the total count. For example, if
	    // TableSection reports 25, getPropertyCount returns 25 and any index of 25 or more is
	    // invalid.
	    m_IndexOffset = TableSection.getStaticPropertyCount();
	    m_PropertyNames = new Name[m_PropertyNameStrings.length];
	    m_PropertyTypes = new PropertyType[m_PropertyNameStrings.length];

	    for (int i = 0; i < m_PropertyNameStrings.length; ++ i) {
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
     * Every index belongs to the superclass chain, so this fills TableSection's unset properties
     * with their resolved defaults.
     */
    public void cacheProperties() {
			int count = getPropertyCount();
			for ( int i = 0; i < count; ++ i) {
				if (getLocalPropertyValue(i) == null) {
					setPropertyValue(i, getDefaultPropertyValue(i));
				}
			}

    }

	public TableBody deepCopy() {
		TableBody result = new TableBody();
		copyInto(result);
		return result;
	}



	/**
	 * There are no fields of its own to copy; all copying is done by TableSection.copyInto.
	 */
	protected void copyInto(TableBody parent) {
		super.copyInto(parent);
	}

    
	// ############ BEGIN Properties ####################################

	public void getPropertyNames(Set<Name> set)  {
		
		set.addAll(Arrays.asList(m_PropertyNames));
		
		// The removals must follow the superclass call, because that call is what adds these
		// inherited names.
		super.getPropertyNames(set);
		set.remove(Name.apply("RawModelElement.LockHandles",""));
		set.remove(Name.apply("RawModelElement.Fill",""));
		set.remove(Name.apply("Common.Top",""));
		set.remove(Name.apply("Common.Left",""));
		set.remove(Name.apply("Common.Width",""));
		set.remove(Name.apply("Common.Height",""));
	}

	public int getPropertyCount()  {
		return m_IndexOffset+m_PropertyNameStrings.length;
	}
    
	public static int getStaticPropertyCount() {
		return m_IndexOffset+m_PropertyNameStrings.length;	
	}

	public int getPropertyIndex(String shortName)  {
		int index = BeanUtil.indexOf(shortName, m_PropertyNameStrings);
		if (index < 0) return super.getPropertyIndex(shortName);
		return index + m_IndexOffset;
	}

	public Property getProperty(Name name)  {
		int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (index < 0) return super.getProperty(name);
		int propertyIndex = index + m_IndexOffset;
		return new Property(this, propertyIndex);
	}

	public Name getPropertyName(int index) {
		if (index < m_IndexOffset) return super.getPropertyName(index);
		return m_PropertyNames[index-m_IndexOffset];
	}

	public PropertyType getPropertyType(int index) {
		if (index < m_IndexOffset) return super.getPropertyType(index);
		return m_PropertyTypes[index-m_IndexOffset];
	}

	/**
	 * Any index at or above the offset throws from the default case. It is caught and rethrown as
	 * an IllegalArgumentException starting "Error setting" with the local index, so index 25 with
	 * offset 25 reports 0.
	 */
	public void setPropertyValue(int index, Object value)  {
		if (index < m_IndexOffset) {
		super.setPropertyValue(index, value);
		} else {
			try {
				index -= m_IndexOffset;
				switch ( index) {
					default:
						throw new IllegalArgumentException("No such property index: "+index+" in "+getClass());
				}
			} catch (Exception oops) {
				throw new IllegalArgumentException("Error setting "+index+" with "+value+"("+(value == null ? null : value.getClass())+") : "+oops);
			}
		}          
	}
	public Object getPropertyValue(Name name)  {
		int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (index < 0) return super.getPropertyValue(name);
		int propertyIndex = index + m_IndexOffset;
		return getPropertyValue(propertyIndex);
	}
	
	/**
	 * Inherited indexes are answered by TableSection.
	 */
	public boolean isLocalPropertyValue(int index) {
		if (index < m_IndexOffset) return super.isLocalPropertyValue(index);
		// There are no local properties, so such indexes are never local.
		return false;
	}

	protected Object getLocalPropertyValue(int index) {
		if (index < m_IndexOffset) return super.getLocalPropertyValue(index);
		switch (  index-m_IndexOffset) {
			default:
				throw new IllegalArgumentException("No such property index "+index+" in "+getClass());
		}
	}

	protected Object getDefaultPropertyValue(int index) {
		if (index < m_IndexOffset) return super.getDefaultPropertyValue(index);
		// Indexes past the superclass range resolve to null rather than throwing.
		return null;
	}

	// ############ END Properties ####################################
}
