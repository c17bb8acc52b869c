/*
 * Converts a cache datasource between its XML element form and a CacheDataSource, in both
 * directions. getDataSource reads the name, description, ref-name, expiry-interval, argument
 * children and security from a ds:datasource element into a new CacheDataSource. setDataSource
 * writes the same values back onto an element built by defineDataSource. The cache type is neither
 * read nor written here, so loaded instances keep the CacheDataSource default.
 */
package com.alvator.data2.datasource.cache2;

import com.alvator.arch.StringUtil;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.Argument;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

import java.util.List;

/**
 * DataSourceDefinition implementation to wrapping another underlying (source) {@link IDataSource} and caching it's results.
 */
public class CacheDefinition extends DataSourceDefinition {

	public static final String REF_NAME = "ref-name";
	public static final String ARGUMENT = "argument";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String EXPIRY_INTERVAL = "expiry-interval";

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.DataSourceDefinition#getDataSource(com.alvator.data2.DataSourceManager, com.alvator.jdom.Element)
	 */
	@Override
	public IDataSource getDataSource(DataSourceManager dataSourceManager, final Element element) throws DataException {
		IDataSource dataSource = null;
		
		// Build an in-memory copy of the datasource from the specified element
		if ("datasource".equals(element.getName()) && (element.getNamespace() == DataSourceDefinition.NS_DATASOURCE)) {
			String name = element.getAttributeValue("name");
			String description = element.getAttributeValue("description");
			String refName = element.getAttributeValue(REF_NAME);
			String interval = element.getAttributeValue(EXPIRY_INTERVAL);
			CacheDataSource cds = new CacheDataSource(name, refName);
			cds.setDescription(description);
			// A missing, empty or non-numeric interval leaves zero, which CacheDataSource treats
			// as never expiring; for example "60" gives 60 seconds, while "1m" fails to parse and
			// gives 0.
			long expirySeconds = 0;
			try {
				if (StringUtil.notEmpty(interval)) {
					expirySeconds = Long.parseLong(interval);
				}
			} catch (final NumberFormatException exception) {
				// Leave interval as zero
			}
			cds.setExpiryInterval(expirySeconds);
			// Argument children with no key attribute are skipped; a missing value attribute is
			// passed on as null.
			for (final Element argument : (List<Element>) element.getChildren(ARGUMENT, NS_DATASOURCE)) {
				String key = argument.getAttributeValue(KEY);
				String value = argument.getAttributeValue(VALUE);
				if (key != null) {
					cds.addArgument(key, value);
				}
			}
			cds.setSecurity(loadSecurity(element));
			dataSource = cds;
		} else {
			throw new IllegalArgumentException("Element " + element.getName() + " is not a ds:datasource");
		}
		
		return dataSource;
	}

	/* (non-Javadoc)
	 * @see com.alvator.data2.datasource.DataSourceDefinition#setDataSource(com.alvator.data2.IDataSource)
	 */
	@Override
	public Element setDataSource(final IDataSource dataSource) throws DataException {
		if (!(dataSource instanceof CacheDataSource)) {
			throw new IllegalArgumentException("Not a RefDataSource");
		}
		CacheDataSource cds = (CacheDataSource) dataSource;
		Element element = defineDataSource(cds);
		
		// Set all required attributes for this datasource
		String refName = cds.getDataSourceName();
		// The interval is always written, zero included, while ref-name is written only when it is
		// set.
		element.setAttribute(EXPIRY_INTERVAL, String.valueOf(cds.getExpiryInterval()));
		if (refName != null) {
			element.setAttribute(REF_NAME, refName);
		}
		
		// Save all arguments under this datasource
		for (final Argument argument : cds.getArguments()) {
			Element argElement = new Element(ARGUMENT, NS_DATASOURCE);
			argElement.setAttribute(KEY, argument.getName());
			argElement.setAttribute(VALUE, argument.getValue());
			element.addContent(argElement);
		}

		// Save the security for this datasource
		saveSecurity(cds.getSecurity(), element);
		
		return element;
	}

}
