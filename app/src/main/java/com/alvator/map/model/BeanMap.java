package com.alvator.map.model;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.sax.IBean;
import com.alvator.sax.IBeanSAXOut;
import com.alvator.sax.SAXDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a mapping of parser beans and support handlers
 */
public class BeanMap  
{
	/**
	 * Get the associated SAXDelegate for the tag name.
	 * 
	 * @param tagname
	 *            tag name
	 * @return SAXDelegate associated with the tag name or null if none exists
	 */
	public static SAXDelegate getSAXDelegate(String tagname)
	{
		// Stays null when the class cannot be found or built; callers must check.
		SAXDelegate delegate = null;

		StringBuffer sb = new StringBuffer();
		// An unmapped tag gives "null" here, so the lookup fails to class "nullSAX" and is logged.
		sb.append(m_SAX.get(tagname));
		sb.append("SAX");
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try
		{
			// The context class loader is used so classes visible to the calling thread can be
			// found.
			Class c = Class.forName(sb.toString(), true, loader);
			if (c != null)
				delegate = (SAXDelegate)c.newInstance();
		}
		catch (Exception ce)
		{
			m_Log.error("Error loading SAXDelegate for " + tagname,ce);
		}
		return delegate;
	}
    
	/**
	 * Get the associated SAXOut class for the bean.
	 * @param bean IBean to be serialized
	 * @return IBeanSAXOut associated with the bean or <b>null</b>
	 * if none exists
	 */
	public static IBeanSAXOut getSAXOutputter(IBean bean)
	{
		// Naming rule: the bean class name plus "SAXOut", for example BasicMapSource gives
		// BasicMapSourceSAXOut.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		StringBuffer sb = new StringBuffer();
		sb.append(bean.getClass().getName());
		sb.append("SAXOut");
		IBeanSAXOut out = null;
		try
		{
			/*
			 * First attempt to load a bean specific SAXOut class
			 */
			Class c = Class.forName(sb.toString(), true, loader);
			// A bean-specific writer wins; any failure drops through to the tag mapping.
			if (c != null)
				return (IBeanSAXOut)c.newInstance();
		}
		catch (Exception ce)
		{
			// fall back to the class mapped to the bean's tag
		}
                
		// Create the class name for the bean's delegate
		String tagname = bean.getTagName();
		// Fallback uses the class mapped to the bean's tag, which helps subclasses with no writer
		// of their own.
		sb = new StringBuffer();
		sb.append(m_SAX.get(tagname));
		sb.append("SAXOut");

		try
		{
			Class c = Class.forName(sb.toString(), true, loader);
			if (c != null)
				out = (IBeanSAXOut)c.newInstance();
		}
		catch (Exception ce)
		{
			m_Log.error("Error loading SAXOut for " + bean.getTagName(),ce);
		}
		return out;
	}
        
	/**
	 * Add a tag/class mapping entry to the map
	 *
	 * @param key - Key (the tag of the object)
	 * @param value - Value to associate with the key (the object class name)
	 */
	public static void add(String key, String value)
	{
		// A duplicate key replaces the earlier class name.
		m_SAX.put(key, value);
	}


	/**
	 * Returns the mapped class names, not the tags, sorted alphabetically.
	 */
	public static String[] beanNames()
	{
		List values = new ArrayList();
		values.addAll(m_SAX.values());

		Collections.sort(values);
		String retval[] = new String[values.size()];
		values.toArray(retval);

		return retval;
	}

    /**
     * A plain HashMap with no locking; add while others read is not guarded.
     */
    private static Map<String,String> m_SAX = new HashMap<String,String>();
    /** Local logger for logging errors */
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(BeanMap.class);
        
	/**
	 * Static initializer
	 */
	static
	{
		try 
		{
			// Each tag must equal the getTagName of its class, or the SAX lookups fail.
			add("basic-mapsource", "com.alvator.map.model.BasicMapSource");
			add("ds-mapsource", "com.alvator.map.model.DSMapSource");
			add("font", "com.alvator.map.model.Font");
			add("format", "com.alvator.map.model.Format");
			add("layer", "com.alvator.map.model.Layer");
			add("legend", "com.alvator.map.model.Legend");
			add("mapfile", "com.alvator.map.model.MapFile");
			add("mapsource", "com.alvator.map.model.MapSource");
			add("metadata", "com.alvator.report2.raw.model.Metadata");
			add("param", "com.alvator.report2.raw.model.Parameter");
			add("security", "com.alvator.map.model.Security");
			add("shapefile", "com.alvator.map.model.Shapefile");
			add("title", "com.alvator.map.model.Title");
				
		}
		catch (Exception ce)
		{
			System.err.println("Unable to initialize BeanMap");
			ce.printStackTrace();
		}
	}
}
