/*
 * Models a report table as a raw element that owns up to three sections (a header, a body and a
 * footer) and adds four properties of its own to those of RawElement: show-empty-table,
 * keep-together, cache and data range. Lifecycle calls such as loaded, dispose and deep copying
 * are passed on to each section that is present, and generic code sees the sections as slots 0, 1
 * and 2. Each property has a global index: the superclass's properties come first and this class's
 * four follow from m_IndexOffset, so every index-based method checks that boundary and delegates
 * below it. When a property has no local value, a read resolves it through a chain of styles.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Table extends RawElement implements IBean, PropertyImplementor, IRawElementHolder, ISplittableElement {
	public static final String RANGE_ALL = "All";
	public static final String RANGE_GROUP = "Group";
	public static final String RANGE_RECORD = "Record";

	protected TableHeader m_Header;
	protected TableBody m_Body;
	protected TableFooter m_Footer;
	protected Boolean m_ShowEmptyTable;
	protected Boolean m_KeepTogether;
	protected String m_Cache;
	protected String m_DataRange;

	/**
	 * Returns false for every method name, so this class marks none of its property methods
	 * hidden, unlike TableBody, which hides six.
	 */
	public static boolean isHidden(String methodName) {
		return false;
	}

	public String getTagName() {
		return "table";
	}

	/**
	 * Runs the superclass step first, then each section that is present; a missing section is
	 * skipped.
	 */
	public void loaded() {
		super.loaded();
		if (m_Header != null)
			m_Header.loaded();
		if (m_Body != null)
			m_Body.loaded();
		if (m_Footer != null)
			m_Footer.loaded();
	}

	/**
	 * Each section is disposed before its reference is cleared, so a second dispose call finds all
	 * three null and does nothing.
	 */
	public void dispose() {
		if (m_Header != null) {
			if (m_Header != null)
				m_Header.dispose();
			m_Header = null;
		}
		if (m_Body != null) {
			if (m_Body != null)
				m_Body.dispose();
			m_Body = null;
		}
		if (m_Footer != null) {
			if (m_Footer != null)
				m_Footer.dispose();
			m_Footer = null;
		}
	}

	/**
	 * Only locally set values are written, so defaults supplied by styles never appear as
	 * attributes. The two Booleans become "Yes" or "No", for example m_KeepTogether = FALSE gives
	 * keep-together="No". The superclass attributes are added last.
	 */
	public void copyAttrs(Element parent) {
		if (m_ShowEmptyTable != null)
			parent.setAttribute("display-table", m_ShowEmptyTable.booleanValue() ? "Yes" : "No");
		if (m_KeepTogether != null)
			parent.setAttribute("keep-together", m_KeepTogether.booleanValue() ? "Yes" : "No");
		if (m_Cache != null)
			parent.setAttribute("cache", m_Cache);
		if (m_DataRange != null)
			parent.setAttribute("datarange", m_DataRange);
		super.copyAttrs(parent);
	}

	public Object shallowCopy() throws InstantiationException, IllegalAccessException {
		return (Table)super.shallowCopy();
	}

	/**
	 * The count stays three even when sections are missing, so getRawElement, the iterator and the
	 * list can yield null for an absent section.
	 */
	public int getRawElementCount() { return 3; }
	public RawModelElement getRawElement(int index) {
		if (index == 0)
			return getHeader();
		if (index == 1)
			return getBody();
		if (index == 2)
			return getFooter();
		return null;	
	}
	public Iterator<RawModelElement> getRawElementIterator() {
		List list = new ArrayList();
		list.add(getHeader());
		list.add(getBody());
		list.add(getFooter());
		return list.iterator();
	}

	public List<RawModelElement> getRawElementList() {
		List list = new ArrayList();
		list.add(getHeader());
		list.add(getBody());
		list.add(getFooter());
		return list;
	}

	/**
	 * Matches by identity, not equals. A null argument matches the first null section, for example
	 * returning 0 when there is no header.
	 */
	public int indexOfRawElement(RawModelElement raw) {
		if (raw == getHeader()) {
			return 0;
		} else if (raw == getBody()) {
			return 1;
		} else if (raw == getFooter()) {
			return 2;
		} else {
			return -1;
		}		
	}

    /**
     * The position of each name is its local property index. It must stay in step with
     * m_PropertyTypeStrings and with the switch cases in setPropertyValue and
     * getLocalPropertyValue.
     */
    private static String[] m_PropertyNameStrings = {
				/*0*/	"Table.ShowEmptyTable".intern(),
				/*1*/	"Common.KeepTogether".intern(),
				/*2*/  	"Table.Cache".intern(),
				/*3*/  	"Table.DataRange".intern()
                                };
    private static String[] m_PropertyTypeStrings = {
				/*0*/	"Boolean",
				/*1*/	"Boolean",
				/*2*/  	"String",
				/*3*/  	"Choice.DataRange"
      };

    /**
     * Number of properties declared above this class; Table's own properties take global indexes
     * m_IndexOffset to m_IndexOffset+3.
     */
    private static int m_IndexOffset;
    private static Name[] m_PropertyNames;
    private static PropertyType[] m_PropertyTypes;

    static {
		// Resolves the name and type strings into Name and PropertyType objects once per class
		// load. Any failure is logged instead of thrown, so the class still loads.
		try {
	    m_IndexOffset = RawElement.getStaticPropertyCount();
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

    public TableHeader getHeader() {
    	return m_Header;
	}
    /**
     * The new section gets this table as its parent, so the argument must be non-null because
     * setParent is called on it; setBody and setFooter follow the same rule.
     */
    public void setHeader(TableHeader header) {
    	m_Header = header;
    	m_Header.setParent(this);
	}


    public TableBody getBody() {
    	return m_Body;
	}
    public void setBody(TableBody body) {
    	m_Body = body;
    	m_Body.setParent(this);
	}


    public TableFooter getFooter() {
    	return m_Footer;
	}
    public void setFooter(TableFooter footer) {
    	m_Footer = footer;
    	m_Footer.setParent(this);
	}


    /**
     * Walks every global index, including the superclass's, and stores the resolved default
     * wherever no local value exists, so later getter calls find a local value without walking the
     * style chain. A default that also resolves to null leaves the slot null.
     */
    public void cacheProperties() {
			int count = getPropertyCount();
			for ( int i = 0; i < count; ++ i) {
				if (getLocalPropertyValue(i) == null) {
					setPropertyValue(i, getDefaultPropertyValue(i));
				}
			}

    }

	public Table deepCopy() {
		Table result = new Table();
		copyInto(result);
		return result;
	}



	/**
	 * Scalar properties are copied as references to immutable Boolean and String values. Each
	 * present section is deep-copied and re-parented to the copy, so the two tables share no
	 * section objects.
	 */
	protected void copyInto(Table parent) {
		super.copyInto(parent);
		parent.m_ShowEmptyTable = m_ShowEmptyTable;
		parent.m_KeepTogether = m_KeepTogether;
		parent.m_Cache = m_Cache;
		parent.m_DataRange = m_DataRange;
        
		if (m_Header != null) {
	 	    parent.m_Header = m_Header.deepCopy();
	 	    parent.m_Header.setParent(parent);
		}
        
		if (m_Body != null) {
	 	    parent.m_Body = m_Body.deepCopy();
	 	    parent.m_Body.setParent(parent);
		}
        
		if (m_Footer != null) {
	 	    parent.m_Footer = m_Footer.deepCopy();
	 	    parent.m_Footer.setParent(parent);
		}
	}

    
	// ############ BEGIN Properties ####################################

	public boolean isShowEmptyTable() {
		Boolean value = m_ShowEmptyTable;
		// Falls back to the resolved default at global index m_IndexOffset, which is local slot 0.
		// That default must be a non-null Boolean, since it is cast and unboxed.
		if (value == null) value = (Boolean)getDefaultPropertyValue(m_IndexOffset+1-1);
		return value.booleanValue();
	}
	public void setShowEmptyTable(boolean bool) {
		m_ShowEmptyTable = bool;
	}
	public void setShowEmptyTable(Boolean bool) {
		m_ShowEmptyTable = bool;
	}
	public boolean isKeepTogether() {
		Boolean value = m_KeepTogether;
		if (value == null) value = (Boolean)getDefaultPropertyValue(m_IndexOffset+2-1);
		return value.booleanValue();
	}
	public void setKeepTogether(boolean bool) {
		m_KeepTogether = bool;
	}
	public void setKeepTogether(Boolean bool) {
		m_KeepTogether = bool;
	}
	/**
	 * Returns the local value when it is set, otherwise the default from local slot 2. Unlike the
	 * Boolean getters, a null default is returned as is.
	 */
	public String getCache() {
		if (m_Cache != null) return m_Cache;
		return (String)getDefaultPropertyValue(m_IndexOffset+3-1);
	}
	public void setCache(String string) {
		m_Cache = string;
	}

	public String getDataRange() {
		if (m_DataRange != null) return m_DataRange;
		return (String)getDefaultPropertyValue(m_IndexOffset+4-1);
	}
	public void setDataRange(String string) {
		m_DataRange = string;
	}

	@Override
    public void getPropertyNames(Set<Name> set)  {
    	
 	    // Adds this class's four names, then lets the superclass add its own names into the same
 	    // set.
 	    set.addAll(Arrays.asList(m_PropertyNames));
 	    
 	    super.getPropertyNames(set);
    }

	@Override
    public int getPropertyCount()  {
        // For example, if RawElement reports 20 properties, the count is 24 and DataRange sits at
        // index 23.
        return m_IndexOffset+m_PropertyNameStrings.length;
    }
    
    /**
     * Same value as getPropertyCount, but usable without an instance.
     */
    public static int getStaticPropertyCount() {
        return m_IndexOffset+m_PropertyNameStrings.length;	
	}

	@Override
    public int getPropertyIndex(String shortName)  {
        // This class's own names are searched first; an unknown name is passed to the superclass,
        // and the index it returns is passed back unchanged.
        int index = BeanUtil.indexOf(shortName, m_PropertyNameStrings);
        if (index < 0) return super.getPropertyIndex(shortName);
        return index + m_IndexOffset;
    }

	@Override
    public Property getProperty(Name name)  {
		int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (index < 0) return super.getProperty(name);
        int propertyIndex = index + m_IndexOffset;
		// Each call builds a new Property bound to this table and the global index.
		return new Property(this, propertyIndex);
    }

	@Override
    public Name getPropertyName(int index) {
		// Indexes below the offset belong to the superclass. The rest are shifted down into the
		// local arrays, so an index at or above getPropertyCount runs past their end.
		if (index < m_IndexOffset) return super.getPropertyName(index);
		return m_PropertyNames[index-m_IndexOffset];
    }

	@Override
    public PropertyType getPropertyType(int index) {
		if (index < m_IndexOffset) return super.getPropertyType(index);
		return m_PropertyTypes[index-m_IndexOffset];
    }

	@Override
    public void setPropertyValue(int index, Object value)  {
		if (index < m_IndexOffset) {
			super.setPropertyValue(index, value);
		} else {
			try {
				index -= m_IndexOffset;
				switch ( index) {
					case 0:			//ShowEmptyTable
						m_ShowEmptyTable = (Boolean)value;
						break;
					case 1:			//KeepTogether
						m_KeepTogether = (Boolean)value;
						break;
					case 2:			//Cache
						m_Cache = (String)value;
						break;
					case 3:			//DataRange
						m_DataRange = (String)value;
						break;
					default:
						throw new IllegalArgumentException("No such property index: "+index+" in "+getClass());
				}
			} catch (Exception oops) {
				// Any failure in the switch, including a ClassCastException from a value of the
				// wrong type, is rethrown as IllegalArgumentException. Here index already has the
				// offset subtracted. A null value that reaches this handler is
				// reported without a class.
				throw new IllegalArgumentException("Error setting "+index+" with "+value+"("+(value == null ? null : value.getClass())+") : "+oops);
			}
		}          
    }
	@Override
    public Object getPropertyValue(Name name)  {
		int index = BeanUtil.indexOf(name.getName(), m_PropertyNameStrings);
		if (index < 0) return super.getPropertyValue(name);
        int propertyIndex = index + m_IndexOffset;
		// A name found here is turned into its global index and read through the index-based
		// getter.
		return getPropertyValue(propertyIndex);
    }
    
	@Override
    public boolean isLocalPropertyValue(int index) {
        // True only when a value is stored on this object; for superclass indexes the answer comes
        // from the superclass's getLocalPropertyValue.
        return (getLocalPropertyValue(index) != null);
    }

	@Override
	protected Object getLocalPropertyValue(int index) {
		if (index < m_IndexOffset) return super.getLocalPropertyValue(index);
        Object obj = null;
		// Returns the raw field, which is null when unset; no defaults are consulted here.
		switch (  index-m_IndexOffset) {
			case 0:
				obj = m_ShowEmptyTable;
				break;
			case 1:
				obj = m_KeepTogether;
				break;
			case 2:
				obj = m_Cache;
				break;
			case 3:
				obj = m_DataRange;
				break;
            default:
				throw new IllegalArgumentException("No such property index "+index+" in "+getClass());
		}
		return obj;
	}

	@Override
	protected Object getDefaultPropertyValue(int index) {
		// Resolution order: this element's own style, then the parent styled element when
		// StyleManager marks the name as inherited, then the resource provider's style named by
		// getDefaultStyle, then the global DefaultStyle. The first non-null value wins.
		if (index < m_IndexOffset) return super.getDefaultPropertyValue(index);
        Object obj = null;
        Name name = m_PropertyNames[index-m_IndexOffset];
        if (m_Style != null) obj = m_Style.getValue(name);
        if (obj == null && StyleManager.isInherited(name)) {	        //inherited
            IStyledElement parent = getParentStyledElement();
            if (parent != null) obj = parent.getPropertyValue(name);
        }
		if (obj == null) {
	        IResourceProvider provider = getResourceProvider();
	        if (provider != null) {
			    IStyle style = provider.getStyle(getDefaultStyle());
				if (style != null) {
					obj = style.getValue(name);
				}
			}
		}
		if (obj == null) {
			obj = DefaultStyle.current().getValue(name);
		}
		return obj;
	}

	// ############ END Properties ####################################
}
