/*
 * Converts data sources to and from their XML element form. The static load, save and clone
 * methods look up a concrete definition class in DataSourceRegistry by the element's or the
 * source's type. Each creates a fresh instance through the no-argument constructor and calls its
 * getDataSource or setDataSource. Every failure is logged and returned as null. Subclasses build
 * their element on top of defineDataSource and share the helpers for security, schema, parent
 * lookup and attribute writing. clone is a save followed by a load through one definition
 * instance.
 */
package com.alvator.data2.datasource;

import com.alvator.arch.BasicSecurity;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.ICachedFile;
import com.alvator.arch.ISecurity;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.SchemaHelper;
import com.alvator.jdom.Element;
import com.alvator.repository.RMLFileObject;

import java.util.List;

public abstract class DataSourceDefinition
	implements Data2Constants
{
	/**
	 * Attribute and child names used in datasource elements; SECURITY names a child element, while
	 * PARENT is an attribute that getParent reads from a subclass's own child element.
	 */
	public static final String NAME = "name";
	public static final String PATH = "path";
	public static final String PARENT = "parent";
	public static final String DESCRIPTION = "description";
	public static final String TYPE = "type";
	public static final String SCHEMA = "schema";
	public static final String SECURITY = "security";
	public static final String VERSION = "version";

	/**
	 * Returns null, after logging, when the type attribute has no registered definition or when
	 * creating the definition or building the source throws, so callers must check for null.
	 */
	@SuppressWarnings ("unchecked")
	public static IDataSource load (
		DataSourceManager mgr,
		Element eDS)
	{
		try {
			Class<? extends DataSourceDefinition> cDef = 
				getDefinition (eDS);
			
			if (cDef != null) {
				// newInstance needs a public no-argument constructor in the registered subclass; a
				// new definition object is made per call, so definitions keep no state between
				// loads.
				return (cDef.newInstance (
					).getDataSource (mgr, eDS));
			}
			else {
				m_Log.error (
					"Can't load definition for "
					+ eDS.getAttributeValue (TYPE));
			}
		} catch (Exception e) {
			m_Log.error ("Can't load DataSource: " + e, e);
		}
		return null;
	}

	/**
	 * Returns null when the source's type is unregistered (already logged by getDefinition) or
	 * when setDataSource throws.
	 */
	@SuppressWarnings ("unchecked")
	public static Element save (
		IDataSource ds)
	{
		try {
			Class<? extends DataSourceDefinition> cDef = 
				getDefinition (ds);
			if (cDef == null) return null;
			
			DataSourceDefinition dsDef = cDef.newInstance ();
			if (dsDef == null) return null;
			
			return (dsDef.setDataSource (ds));
		} catch (Exception e) {
			m_Log.error ("Can't save DataSource: " + e, e);
		}
		return null;
	}

	/**
	 * Copies a source by round trip: setDataSource writes it to an element and getDataSource of
	 * the same definition reads it back, so the clone holds only what that definition serializes.
	 */
	public static IDataSource clone (
		DataSourceManager dsMgr,
		IDataSource ds)
	{
		try {
			Class<? extends DataSourceDefinition> cDef = 
				getDefinition (ds);
			
			if (cDef != null) {
				DataSourceDefinition dsDef = cDef.newInstance ();
				
				IDataSource dsClone = dsDef.getDataSource (
					dsMgr, dsDef.setDataSource (ds));
				
				// The file object is taken from the original source rather than from the element,
				// so a clone that adapts to ICachedFile points at the same repository file.
				ICachedFile ds1 = dsClone.getAdapter (
					ICachedFile.class);
				
				if (ds1 != null) {
					ds1.setFileObject (
						ds.getAdapter (ICachedFile.class).getFileObject ());
				}
				
				m_Log.info ("Clone " + ds.getName () 
					+ " complete");
				return (dsClone);
			}
			else {
				m_Log.error (
					"Can't load definition for " + ds.getType ());
			}
		} catch (Exception e) {
			m_Log.error ("Can't clone DataSource: " + e, e);
		}
		return null;
	}

	public abstract IDataSource getDataSource(
		DataSourceManager mgr,
		Element eDS) throws DataException;

	public abstract Element setDataSource (
		IDataSource ds) throws DataException;

	public static boolean isDefined (
		String type)
	{
		return (DataSourceRegistry.isDefined (type));
	}
	
	/**
	 * Looks up by the element's type attribute; unlike the IDataSource overload it logs nothing on
	 * a miss, leaving the report to load.
	 */
	protected static
	Class<? extends DataSourceDefinition> getDefinition (
		Element eDS)
	{
		String dsType = eDS.getAttributeValue (TYPE);
		return (DataSourceRegistry.getDefinitionJ (dsType));
	}

	protected static
	Class<? extends DataSourceDefinition> getDefinition (
		IDataSource ds)
	{
		Class<? extends DataSourceDefinition> cDef = 
			DataSourceRegistry.getDefinitionJ (ds.getType ());
		
		if (cDef == null) {
			m_Log.error ("Can't load definition for " + ds.getType ());
		}
		return cDef;
	}

	/**
	 * Builds the element every subclass starts from: name, type, an optional path, a description
	 * that is empty when null, and a parameter-cache child. The cache lists each parameter with
	 * its name, type and default value, where null is written as empty, plus one dependency child
	 * per dependency. Subclasses append their own children to the returned element.
	 */
	@SuppressWarnings ("unchecked")
	protected Element defineDataSource (
		IDataSource ds)
	{
		Element eDS = new Element ("datasource", NS_DATASOURCE);
		eDS.setAttribute (NAME, ds.getName ());
		eDS.setAttribute (TYPE, ds.getType ());

		ICachedFile cf = ds.getAdapter (ICachedFile.class);
		RMLFileObject f = (cf != null) ? cf.getFileObject () : null;
		// The path is written only when the source adapts to ICachedFile and that adapter has a
		// file object.
		if (f != null) {
			eDS.setAttribute (PATH, f.getPathString ());
		}

		String description = ds.getDescription ();
		if (description == null) {
			description = "";
		}
		eDS.setAttribute (DESCRIPTION, description);

		List<Parameter> parameters = ds.getParameters ();
		Element eCache = new Element ("parameter-cache", NS_DATASOURCE);
		for (Parameter parameter : parameters) {
			Element eParameter = new Element ("parameter", NS_DATASOURCE);
			eParameter.setAttribute (NAME, safe (parameter.getName ()));
			eParameter.setAttribute (TYPE, safe (parameter.getType ()));
			eParameter.setAttribute ("default-value", safe (parameter.getDefaultValue ()));
			for (String dependency : parameter.getDependencies ()) {
				Element eDependency = new Element ("dependency", NS_DATASOURCE);
				eDependency.setAttribute ("on", dependency);
				eParameter.addContent (eDependency);
			}
			eCache.addContent (eParameter);
		}
		eDS.addContent (eCache);
		
		return eDS;
	}

	public static DataSchema loadSchema (
		Element eDS)
	{
		return (SchemaHelper.fromJDOM (eDS));
	}

	public static void saveSchema (
		DataSchema schema,
		Element eDS)
	{
		eDS.addContent (SchemaHelper.toJDOM (schema));
	}

	/**
	 * Always returns a BasicSecurity; without a security child its defaults stand. Each flag is
	 * true only for the exact text "Yes", so "yes", "true" or a missing attribute all give false.
	 * Password and name may be null.
	 */
	protected ISecurity loadSecurity (
		Element eDS)
	{
		ISecurity security = new BasicSecurity ();
		
		Element eSecurity = eDS.getChild (
			SECURITY, NS_DATASOURCE);
		if (eSecurity != null) { 
			String encrypted = eSecurity.getAttributeValue (
				"encrypted");
			String password = eSecurity.getAttributeValue (
				"password");
			String readOnly = eSecurity.getAttributeValue (
				"read-only");
			String hideInternals = eSecurity.getAttributeValue (
				"hide-internals");
			String name = eSecurity.getAttributeValue (
				"name");

			security.setEncrypted ("Yes".equals (encrypted));
			security.setPassword (password);
			security.setReadOnly ("Yes".equals (readOnly));
			security.setHideInternals ("Yes".equals (hideInternals));
			security.setName (name);
		}
		
		return security;
	}

	/**
	 * Writes only the flags that are true, matching loadSecurity, where an absent flag reads as
	 * false. The password is written only for an encrypted source. A null security writes no
	 * child, which reads back as a default BasicSecurity.
	 */
	protected void saveSecurity (
		ISecurity security,
		Element eDS)
	{
		if (security != null) {
			Element eSecurity = new Element (
				SECURITY, NS_DATASOURCE);
			
			if (security.isEncrypted ()) {
				eSecurity.setAttribute ("encrypted", "Yes");
				if (security.getPassword () != null) {
					eSecurity.setAttribute ("password", 
						security.getPassword ());
				}
			}
			
			if (security.isReadOnly ()) {
				eSecurity.setAttribute ("read-only", "Yes");
			}
			
			if (security.isHideInternals ()) {
				eSecurity.setAttribute ("hide-internals", "Yes");
			}
			
			String name = security.getName ();
			if (name != null) {
				eSecurity.setAttribute ("name", name);
			}
				
			eDS.addContent (eSecurity);
		}
	}

	/**
	 * Resolves a parent in one of two ways. A parent attribute names a source looked up through
	 * the manager. Otherwise a nested datasource element is loaded recursively through load, which
	 * can return null on failure. With neither present it throws.
	 */
	protected IDataSource getParent (
		DataSourceManager mgr,
		Element eCache) throws DataException
	{
		IDataSource dsParent = null;
		
		String parent = eCache.getAttributeValue (PARENT);
		if (parent != null) {
			dsParent = mgr.getDataSource (mgr, parent);
		}
		else {
			Element eParent = eCache.getChild (
				"datasource", Data2Constants.NS_DATASOURCE);
			
			if (eParent != null) {
				dsParent = load (mgr, eParent);
			}
			else {
				throw new DataException ("Can't load derivative/base element");
			}
		}
		
		return dsParent;
	}
	
	protected static String safe (String s)
	{
		return (s == null) ? "" : s;
	}

	/**
	 * Returns 0 for null or unparsable text; for example, "12a" logs a warning and yields 0, so a
	 * stored 0 can't be told apart from a bad or missing value.
	 */
	protected static int getInt (
		String attr)
	{
		if (attr != null) {
			try {
				return Integer.parseInt (attr);
			} catch (NumberFormatException e) {
				m_Log.warn ("Bad int value: " + attr);
			}
		}
		return 0;
	}
	
	/**
	 * Null or empty strings add no attribute at all, so readers see them as missing.
	 */
	protected static void setAttribute (
		Element el,
		String attr,
		String value)
	{
		if ((value != null) && (value.length () > 0)) {
			el.setAttribute (attr, value);
		}
	}

	protected static void setAttribute (
		Element el,
		String attr,
		int value)
	{
		el.setAttribute (attr, Integer.toString (value));
	}

	/**
	 * Booleans are written as "Yes"/"No", the same spelling loadSecurity tests for.
	 */
	protected static void setAttribute (
		Element el,
		String attr,
		boolean value)
	{
		el.setAttribute (attr, value ? "Yes" : "No");
	}
	
	private static final ElxLoggerJ m_Log = 
		ElxLoggerJ.getLogger (DataSourceDefinition.class);
}
