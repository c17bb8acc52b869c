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
 * Table section whose property table is inherited whole from TableSection; it declares no
 * properties of its own and hides the five positional and fill properties listed in isHidden.
 */
public class TableHeader extends TableSection implements IBean, PropertyImplementor
{

// This is to allow removal of some properties in
// subclasses
static  public boolean isHidden(String potentialName)

	{
	// Every name that is hidden here must also be removed in getPropertyNames, or it will still be
	// listed there.
	if (BeanUtil.methodMatches(potentialName,
		"RawModelElement.LockHandles"))
		{
		return true;
		}
	if (BeanUtil.methodMatches(potentialName,
		"RawModelElement.Fill"))
		{
		return true;
		}
	if (BeanUtil.methodMatches(potentialName,
		"Common.Top"))
		{
		return true;
		}
	if (BeanUtil.methodMatches(potentialName,
		"Common.Left"))
		{
		return true;
		}
	if (BeanUtil.methodMatches(potentialName,
		"Common.Width"))
		{
		return true;
		}

	return false;
	}



// @gen CB begin tag-name
public String getTagName()
	{
	return "table-header";
	}
// @gen CB end tag-name

// @gen CB begin loaded
public void loaded()
	{
	super.loaded();
	}
// @gen CB end loaded

// @gen CB begin dispose
public void dispose()
	{
        // Simple elements gen dispose
	}
// @gen CB end dispose

// @gen CB begin copy-attrs

public void copyAttrs(Element el)
	{

        super.copyAttrs(el);

	}
// @gen CB end copy-attrs

// @gen CB begin shallow-copy
public Object shallowCopy()
	throws InstantiationException, IllegalAccessException
	{
	return (TableHeader) super.shallowCopy();
	}
// @gen CB end shallow-copy

// @gen CB begin cache-properties

public void cacheProperties()
	{
        // The count covers inherited properties too, so parent slots with no local value are
        // filled from their defaults.
        int pcount = getPropertyCount();
	for (int i = 0; i < pcount; ++i)
            {
            // Simple element property
            if (getLocalPropertyValue(i) == null)
                {
                setPropertyValue(i, getDefaultPropertyValue(i));
                }
            }
	}
// @gen CB end cache-properties

// PROPERTIES
// @gen CB begin property-support

public void getPropertyNames(Set<Name> set) 
	{
	set.addAll(Arrays.asList(m_PropertyNames));

	// Own names go in before the parent's, and the removals below run last so they also strip
	// names the parent added.
	super.getPropertyNames(set);

        set.remove(Name.apply("RawModelElement.LockHandles",""));

        set.remove(Name.apply("RawModelElement.Fill",""));

        set.remove(Name.apply("Common.Top",""));

        set.remove(Name.apply("Common.Left",""));

        set.remove(Name.apply("Common.Width",""));

	}

	public int getPropertyCount()
	{
	// Own properties are numbered after every TableSection property; with no own names the count
	// equals the parent count.
	return m_IndexOffset + m_PropertyNameStrings.length;
	}

	public static int getStaticPropertyCount()
	{
	return m_IndexOffset + m_PropertyNameStrings.length;
	}

	public int getPropertyIndex(String name)
	{
	int n = BeanUtil.indexOf(name, m_PropertyNameStrings);
	if (n < 0)
		{
		return super.getPropertyIndex(name);
		}
	return n + m_IndexOffset;
	}

	public Property getProperty(Name propname)
	{
	int n = BeanUtil.indexOf(propname.getName(), m_PropertyNameStrings);
	if (n < 0)
		{
		return super.getProperty(propname);
		}
	n += m_IndexOffset;
	return new Property(this, n);
	}

	public Name getPropertyName(int pnum)
	{
	// Indexes below the offset belong to TableSection; anything at or above it reads the local
	// arrays.
	if (pnum < m_IndexOffset)
		{
		return super.getPropertyName(pnum);
		}
	return m_PropertyNames[pnum - m_IndexOffset];
	}

	public PropertyType getPropertyType(int pnum)
	{
	if (pnum < m_IndexOffset)
		{
		return super.getPropertyType(pnum);
		}
	return m_PropertyTypes[pnum - m_IndexOffset];
	}

	public void setPropertyValue(int pnum, Object pvalue)
	{
	if (pnum < m_IndexOffset)
		{
		super.setPropertyValue(pnum, pvalue);
		return;
		}

	try
		{
		// With no own properties, every index at or above the offset reaches the default branch
		// and throws.
		pnum -= m_IndexOffset;
		switch (pnum)
			{
                default:
                    throw new IllegalArgumentException(
                        "No such property index: " + pnum + " in " + getClass());
			}
		}
	catch (Exception ex)
		{
		// The first exception is wrapped again here; a null pvalue is reported
		// without a class.
		throw new IllegalArgumentException("Error setting " + pnum + " with "
			+ pvalue
			+ "("
			+ (pvalue == null ? null : pvalue.getClass())
			+ ") : "
			+ ex);
		}
	}

	public Object getPropertyValue(Name propname)
	{
	int n = BeanUtil.indexOf(propname.getName(), m_PropertyNameStrings);
	if (n < 0)
		{
		return super.getPropertyValue(propname);
		}
	return getPropertyValue(m_IndexOffset + n);
	}


	public boolean isLocalPropertyValue(int pnum)
	{
	if (pnum < m_IndexOffset) return super.isLocalPropertyValue(pnum);
	return false; // simple elements always have stuff here
	}

	protected Object getLocalPropertyValue(int pnum)
	{
	if (pnum < m_IndexOffset)
		{
		return super.getLocalPropertyValue(pnum);
		}

	switch (pnum - m_IndexOffset)
		{
        default:
		throw new IllegalArgumentException("No such property index " + pnum
			+ " in "
			+ getClass());
		}
	}

	protected Object getDefaultPropertyValue(int pnum)
	{
	if (pnum < m_IndexOffset)
		{
		return super.getDefaultPropertyValue(pnum);
		}
	return null;
        }



// @gen CB begin property-names
// IMPL NOTE: property names MUST be unique!
private static String[] m_PropertyNameStrings = {
	};

private static String[] m_PropertyTypeStrings =
	{
	};
// @gen CB end property-names

// @gen CB begin static-init
private static int m_IndexOffset;
private static Name[] m_PropertyNames;
private static PropertyType[] m_PropertyTypes;
static
	{
	try
	        { 
		// The offset is read from TableSection's static count, so TableSection must finish
		// initializing first; both arrays must stay the same length.
		m_IndexOffset = TableSection.getStaticPropertyCount();
		int length = m_PropertyNameStrings.length;
		m_PropertyNames = new Name[length];
		m_PropertyTypes = new PropertyType[length];
		for (int i = 0; i < length; ++i)
			{
			m_PropertyNames[i] = BeanUtil.getName(m_PropertyNameStrings[i]);
			m_PropertyTypes[i] = BeanUtil.getType(m_PropertyTypeStrings[i]);

			}
		}
	catch (Throwable wowi)
	        {
	        // A failure is only logged, leaving the offset or arrays partly set instead of
	        // stopping class loading.
	        logError("Error in property initialization", wowi);
		}
	}

	public static int getIndexOffset()
	{
	return m_IndexOffset; // not strictly 'static' since it depends on superclass
	}
// @gen CB end static-init

// @gen CB begin copy
// META-INSTANCE support

public TableHeader deepCopy()
	{
	TableHeader nu = new TableHeader();
	copyInto(nu);
	return nu;
	}

protected void copyInto(TableHeader nu)
	{

	super.copyInto(nu);
	}
// @gen CB end copy
}
