/*
 * Maps each DataStore type string to three things held in static maps: a listener class name, a
 * property prefix and a codec. The static initializer fills all three maps when the class loads.
 * The codecs turn a graph Node into an XML Element, and an Element into a DataStore.
 * buildDataStore(Node) chains the two conversions. getDataListener turns a DataStore into a live
 * DataListener2. It loads the class by reflection and copies the resolved properties onto matching
 * bean setters.
 */
package com.alvator.data2.datasource.composite;

import com.alvator.arch.StringUtil;
import com.alvator.canvas.graph.Node;
import com.alvator.data2.DataListener2;
import com.alvator.data2.PushContext;
import com.alvator.data2.datasource.codec.BinaryCodec;
import com.alvator.data2.datasource.codec.CSVCodec;
import com.alvator.data2.datasource.codec.ConnectionPoolCodec;
import com.alvator.data2.datasource.codec.JSONCodec;
import com.alvator.data2.datasource.codec.JavaCodec;
import com.alvator.data2.datasource.codec.MongoDBCodec;
import com.alvator.data2.datasource.codec.TextCodec;
import com.alvator.data2.datasource.codec.XLSXCodec;
import com.alvator.data2.datasource.codec.XMLCodec;
import com.alvator.data2.output.IDataStore2;
import com.alvator.ensemble.ds.DSUtil;
import com.alvator.jdom.Element;
import com.alvator.util.collections.BeanMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DataStoreRegistry
{
	/**
	 * A second registration under the same name replaces the class and prefix recorded before.
	 */
	public static void register(String name, String prefix, String classname)
	{
		m_Map.put(name, classname);
		m_Prefixes.put(name, prefix);
	}
	
	/**
	 * The TreeSet sorts the names and drops duplicates. TYPE_JAVA is added by hand because it has
	 * a codec but no entry in m_Map.
	 */
	public static String[] getNames()
	{
        Set<String> dsNames = new TreeSet<String>();
		dsNames.addAll(m_Map.keySet());
        dsNames.add(DataStore.TYPE_JAVA);
        
        String[] result = new String[dsNames.size()];
        dsNames.toArray(result);
        return result;
	}
	
	/**
	 * Unregistered names fall back to "Java_". For example, TYPE_JAVA is never passed to register,
	 * so its prefix is "Java_", which matches the "Java_ClassName" property that getDataListener
	 * reads.
	 */
	public static String getPrefix(String name)
	{
		String prefix = m_Prefixes.get(name);
		if (prefix == null)
		{
			prefix = "Java_";
		}
		return prefix;
	}
	
	/**
	 * The codec is chosen by the element's type attribute. An unknown type still yields a
	 * DataStore, but one holding only its type, with no name, properties or data source.
	 */
	public static DataStore buildDataStore(Element element)
	{		
		String type = element.getAttributeValue("type");
		
		DataStoreCodec codec = m_Codecs.get(type);
		if (codec != null)
		{
	        DataStore ds = codec.buildDataStore(element);
	        ds.setName(element.getAttributeValue("name"));
	        return ds;
		}
		return new DataStore(type);
	}
	
	/**
	 * Returns null when the node's "DataStore_Type" has no codec; TYPE_NONE is one such type.
	 */
	public static Element buildElement(Node node)
	{
		String type = node.getUserProperty("DataStore_Type");
		
		DataStoreCodec codec = m_Codecs.get(type);
		if (codec != null)
		{
	        return codec.buildElement(node);
		}
		return null;
	}
	
	/**
	 * Wraps the codec's element in a "holder" element that carries the type, then reuses the
	 * element path. The holder has no name attribute, so the name comes from whatever
	 * getAttributeValue returns for a missing attribute.
	 */
	public static DataStore buildDataStore(Node node)
	{
		Element e = new Element("holder");
		e.setAttribute("type", node.getUserProperty("DataStore_Type"));		
		Element child = buildElement(node);
		if (child != null)
		{
			e.addContent(child);
		}
		
		return buildDataStore(e);
	}
	
	public static DataListener2 getDataListener(PushContext ctx, DataStore ds)
	{
		String type = ds.getType();
		
		// Resolve the property values before the class lookup, so they are ready to apply to the
		// new instance.
		Map<String, String> val_map = DSUtil.buildMap(ctx, type, ds);
		
		// The class name is resolved in this order: the registered class for the type; for
		// TYPE_JAVA, the store's "Java_ClassName" property; and if that is still empty, the type
		// string itself used as a class name.
		String className = m_Map.get(type);
		
		if (DataStore.TYPE_JAVA.equals(type))
		{
			className = ds.getProperty("Java_ClassName");
		}
		if (StringUtil.isEmpty(className))
		{
			className = type;
		}
		
		try
		{
			// Loads through the thread's context class loader and needs a no-argument constructor.
			// Any failure, including a class that is not a DataListener2, is rethrown as a
			// RuntimeException.
			DataListener2 dataListener = (DataListener2)Class.forName(className,
					true, Thread.currentThread().getContextClassLoader()).newInstance();

			BeanMap bm = new BeanMap(dataListener);
			for (Map.Entry<String, String> entry : val_map.entrySet())
			{
				String prop = entry.getKey();
				// Only values that have a write method on the bean are applied; other keys are
				// skipped without an error.
				if (bm.getWriteMethod(prop) != null)
				{
					bm.put(prop, entry.getValue());
				}
			}
			// Listeners that implement IDataStore2 also receive the DataStore itself, not only its
			// copied properties.
			if (dataListener instanceof IDataStore2)
			{
				((IDataStore2)dataListener).setDataStore(ds);
			}
			return dataListener;
		}
		catch(Exception e)
		{
			throw new RuntimeException("Unable to initialize DataStore: "+e, e);
		}      
	}
	
	public static void registerCodec(String name, DataStoreCodec codec)
	{
		m_Codecs.put(name, codec);
	}
	
	/**
	 * These maps are declared above the static block, and static initializers run in source order.
	 * If the block were moved above them, the register calls would run against null fields.
	 */
	private static final Map<String, String>		m_Map			= new TreeMap<String, String>();
	private static final Map<String, String>		m_Prefixes		= new HashMap<String, String>();
	private static final Map<String, DataStoreCodec>	m_Codecs		= new HashMap<String, DataStoreCodec>();
	
	// Static Initializer
	
	static
	{
		// Built-in types. TYPE_NONE has a listener class but no codec, while TYPE_JAVA has a codec
		// but gets its class from each store's properties.
		register(DataStore.TYPE_NONE, "Null_", "com.alvator.data2.output.NullDataStore");
		register(DataStore.TYPE_BINARY, "Binary_", "com.alvator.data2.output.BinaryDataStore");
		register(DataStore.TYPE_CSV, "CSV_", "com.alvator.data2.output.CSVDataStore");
	    register(DataStore.TYPE_XLSX, "XLSX_", "com.alvator.data2.output.XlsxDataStore2");
		register(DataStore.TYPE_JSON, "JSON_", "com.alvator.data2.output.JSONDataStore");
		register(DataStore.TYPE_CONNECTION_POOL, "JDBC_", "com.alvator.data2.output.JDBCConnectionPoolStore");
		register(DataStore.TYPE_XML, "XML_", "com.alvator.data2.output.XMLDataStore");
		register(DataStore.TYPE_TEXT, "Text_", "com.alvator.data2.output.TextDataStore");
	  	register(DataStore.TYPE_MONGODB, "MongoDB_", "com.alvator.data2.output.MongoDBDataStore");

		registerCodec(DataStore.TYPE_BINARY, new BinaryCodec());
		registerCodec(DataStore.TYPE_CSV, new CSVCodec());
		registerCodec(DataStore.TYPE_JAVA, new JavaCodec());
		registerCodec(DataStore.TYPE_JSON, new JSONCodec());
		registerCodec(DataStore.TYPE_CONNECTION_POOL, new ConnectionPoolCodec());
		registerCodec(DataStore.TYPE_TEXT, new TextCodec());
		registerCodec(DataStore.TYPE_XLSX, new XLSXCodec());
		registerCodec(DataStore.TYPE_XML, new XMLCodec());
		registerCodec(DataStore.TYPE_MONGODB, new MongoDBCodec());
	}
}
