/*
 * Reads and writes the XML form of a cached data source: a datasource element with a cache child
 * that holds the parent, expiry, filename and mode.
 */
package com.alvator.data2.datasource.cache;

import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

public class CacheDefinition
	extends DataSourceDefinition
{

	public IDataSource getDataSource (
		DataSourceManager mgr,
		Element eDS) throws DataException
	{
		// The namespace is compared by reference, so the element must carry the very NS_DATASOURCE
		// object, not just an equal one.
		if (!"datasource".equals (eDS.getName ()) ||
			(eDS.getNamespace () != NS_DATASOURCE)) {
			throw new IllegalArgumentException ("Element " + eDS.getName ()
				+ " is not a ds:datasource");
		}
		
		String cacheName = eDS.getAttributeValue (NAME);
		IDataSource parent = null;
		Element eCache = eDS.getChild ("cache", NS_DATASOURCE); 
		if (eCache == null) {
			throw new DataException ("Can't load cache element");
		}
		
		String filename = eCache.getAttributeValue ("filename");
		// Throws when the cache element has neither a parent attribute nor a nested datasource.
		parent = getParent (mgr, eCache);
		
		CachedDataSource ds = new CachedDataSource (
			cacheName, filename, parent);
		
		// A missing or unparsable expiry, such as "7d", leaves it at 0.
		long expiry = 0;
		try {
			expiry = Long.parseLong (eCache.getAttributeValue ("expiry"));
		} catch (Exception e) {}
		ds.setExpiry (expiry);
		ds.setMode (Mode.getInstance (eCache.getAttributeValue ("mode")));
		
		return ds;
	}

	public Element setDataSource (IDataSource ds) 
	throws DataException
	{
		if (!(ds instanceof CachedDataSource)) {
			throw new IllegalArgumentException ("Not a CachedDataSource");
		}
		
		CachedDataSource cds = (CachedDataSource) ds;
		Element eDS = defineDataSource (cds);
		
		Element eCache = new Element ("cache", NS_DATASOURCE);
		// The parent is saved by name only, so on reload getParent resolves it through the
		// manager, even if it was first given as a nested element.
		eCache.setAttribute (PARENT, cds.getParent ().getName ());
		eCache.setAttribute ("expiry", Long.toString (cds.getExpiry ()));
		eCache.setAttribute ("filename", cds.getFilename ());
		eCache.setAttribute ("mode", cds.getMode ().toString ());
		
		eDS.addContent (eCache);
		
		return eDS;
	}
	
	

}
