package com.alvator.data2.output.sql;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.DataType;
import com.alvator.jdom.Element;
import com.alvator.jdom.input.SAXBuilder;
import com.alvator.util.FileUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Provides a uniform way to get SQL information about a dialect
 */
public class Dialect {
	/*--------------------------------------------------------------
	 * STATIC MEMBERS
	 *-------------------------------------------------------------*/
	private static final String FILENAME = "jdbc-dialects.xml";
	public static final String TABLE_OPTIONS = "tableOptions";
	public static final String BATCH_SIZE = "batchSize";

	/**
	 * Attribute names read from each dialect element while loading.
	 */
	private static final String[] ALL = new String[] {
		TABLE_OPTIONS, BATCH_SIZE
	};

	/**
	 * @return the dialect if associated with the name,
	 * ie. the value of the "name" attribute on the dialect element.
	 * Null if it's not found
	 */
	public static Dialect getInstance(String name) {
		return m_Dialects.get(name);
	}
	
	/**
	 * Returns a sorted list of dialect names.
	 * 
	 * @return	The sorted array or an array of size 0.
	 */
	public static String[] getNames() {
		String[] result = new String[m_Dialects.size()];
		m_Dialects.keySet().toArray(result);
		Arrays.sort(result);
		return result;
	}

	public static String[] getAttributeNames() {
		return ALL;
	}
	
	/**
	 * @return the name of the dialect associated with the driver,
	 * as found in jdbc-dialects.xml
	 */
	public static String getDriverDialect(String driverName) {
		if(driverName == null) {
			return null;
		}
		return m_DialectMap.get(driverName);
	}
	
	public static String getDefaultDialect() {
		return m_DefaultDialect;
	}
 	
	/*--------------------------------------------------------------
	 * INSTANCE MEMBERS
	 *-------------------------------------------------------------*/
	public Dialect(String name) {
		m_Name = name;
		// Each constructed dialect registers itself globally by name, replacing any earlier
		// dialect with the same name.
		m_Dialects.put(m_Name, this);
	}

	public void setExtends(String extendedName) {
		m_Extends = extendedName;
	}
	
	/**
	 * sets the dialect-specific attribute value
	 */
	public void setAttribute(String name, String value) {
		m_Attributes.put(name, value);
	}
	
	public String getName() {
		return m_Name;
	}
	
	public String toString() {
		return m_Name;
	}

	public void addType(String key, String substitute) {
		m_Types.put(key, substitute);
	}

	/**
	 * Finds the substitute type name for the parameter type
	 * 
	 * @param type	The datatype to be substituted
	 * @return	The substitute datatype name of null if none specified.
	 */
	public String getTypeName(DataType type) {
		return getTypeName(type.getTypeName());
	}
	/**
	 * Finds the substitute type name for the parameter type
	 * 
	 * @param type	The datatype String to be substituted
	 * @return	The substitute datatype name of null if none specified.
	 */
	public String getTypeName(String type) {
		String sub = m_Types.get(type);
		// Missing types are looked up along the extends chain; a cycle of extends would recurse
		// without end.
		if(sub == null && StringUtil.notEmpty(m_Extends)) {
			Dialect base = getInstance(m_Extends);
			if(base != null) {
				sub = base.getTypeName(type);
				if(sub != null) {
					// Inherited values are cached locally, so later changes to the base dialect
					// are not seen here.
					m_Types.put(type, sub);
				}
			}
		}
		return sub;
	}
	
	/**
	 * @return the attribute value for the parameter name
	 */
	public String getAttribute(String name) {
		String s = m_Attributes.get(name);
		// Same inheritance and caching as getTypeName, applied to attributes.
		if(s == null && StringUtil.notEmpty(m_Extends)) {
			Dialect base = getInstance(m_Extends);
			if(base != null) {
				s = base.getAttribute(name);
				if(s != null) {
					m_Attributes.put(name, s);
				}
			}
		}
		return s;
	}
	
	public void addProperty(String name, String value) {
		m_Properties.setProperty(name, value);
	}

	/**
	 * @return a newly created Properties populated with the properties of
	 * the extended dialects and of this dialect
	 */
	public Properties getProperties() {
		Properties props = new Properties();	
		buildProperties(props);
		return props;
	}
	
	/**
	 * Base properties are added first so this dialect's entries override them.
	 */
	protected void buildProperties(Properties props) {
		if(StringUtil.notEmpty(m_Extends)) {
			Dialect base = getInstance(m_Extends);
			if(base != null) {
				base.buildProperties(props);
			}
		}
		props.putAll(m_Properties);
	}
	
	private Map<String, String> m_Attributes = new HashMap<>();
	private Map<String, String> m_Types = new HashMap<>();
	private Properties m_Properties = new Properties();
	private String m_Name;
	private String m_Extends;
	
	/*--------------------------------------------------------------
	 * PRIVATE INITIALIZATION METHODS
	 *-------------------------------------------------------------*/
	private static void loadDialects() {
		m_Log.info("Loading dialects");
		// Reset before parsing so a missing or broken file still leaves an empty map and empty
		// default.
		m_DialectMap = new HashMap<>();
		m_DefaultDialect = "";
		InputStream ins = null;
		try {
			ins = getConfigStream();
			if(ins != null) {
				SAXBuilder b = new SAXBuilder();
				Element root = b.build(ins).getRootElement();
				loadMap(root);
				loadDialects(root);
			}
		} catch (Exception ex) {
			m_Log.error("Error loading " + FILENAME + ": " + ex, ex);
		} finally {
			FileUtil.close(ins);			
		}
	}
	
	private static void loadMap(Element root) {
		Element map = root.getChild("dialect-map");
		// Throws if dialect-map is absent, which the caller's catch logs, and dialects are then
		// never loaded.
		m_DefaultDialect = map.getAttributeValue("default");
		@SuppressWarnings("rawtypes")
        List list = map.getChildren("driver");
		for(Iterator<?> it = list.iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			String drv = e.getAttributeValue("name");
			String dia = e.getAttributeValue("dialect");
			m_DialectMap.put(drv, dia);
		}		
	}
	
	private static void loadDialects(Element root) {
		@SuppressWarnings("rawtypes")
        List children = root.getChildren("dialect");
		for(Iterator<?> it = children.iterator(); it.hasNext();) {
			Element dialect = (Element) it.next();
			String name = dialect.getAttributeValue("name");
			String extend = dialect.getAttributeValue("extends");
			// Dialects without a name attribute are skipped.
			if(name != null) {
				Dialect d = new Dialect(name);
				if(StringUtil.notEmpty(extend)) {
					d.setExtends(extend);
				}
				String[] attributes = getAttributeNames();
				for(int i = 0; i < attributes.length; i++) {
					String value = dialect.getAttributeValue(attributes[i]);
					if(value != null) {
						d.setAttribute(attributes[i], value);
					}
				}
				addDataTypes(d, dialect.getChild("datatypes"));
				addProperties(d, dialect.getChild("properties"));
			}
		}
	}
	
	private static void addDataTypes(Dialect d, Element element) {
		if(element != null) {
			@SuppressWarnings("rawtypes")
            List children = element.getChildren("type");
			for(Iterator<?> it = children.iterator(); it.hasNext();) {
				Element type = (Element) it.next();
				String key = type.getAttributeValue("id");
				String value = type.getAttributeValue("value");
				// Entries missing either attribute are ignored.
				if(key != null && value != null) {
					d.addType(key, value);
				}
			}
		}
	}
	
	private static void addProperties(Dialect d, Element element) {
		if(element != null) {
			@SuppressWarnings("rawtypes")
            List children = element.getChildren("property");
			for(Iterator<?> it = children.iterator(); it.hasNext();) {
				Element prop = (Element) it.next();
				String key = prop.getAttributeValue("name");
				String value = prop.getAttributeValue("value");
				if(key != null && value != null) {
					d.addProperty(key, value);
				}
			}
		}
	}
	
	/*--------------------------------------------------------------
	 * STATIC INITIALIZATION
	 *-------------------------------------------------------------*/
	private static Map<String, Dialect> m_Dialects = new HashMap<>();
	private static Map<String, String> m_DialectMap;
	private static String m_DefaultDialect;
	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Dialect.class);

	static {
		loadDialects();
	}
	
	private static InputStream getConfigStream() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Loaded from the context class loader, so the file must be on that loader's path under
		// config/.
		return loader.getResourceAsStream("config/" + FILENAME);
	}
}
